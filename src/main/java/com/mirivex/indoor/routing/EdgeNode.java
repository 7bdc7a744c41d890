/*
 * An edge id with its cost, parent edge id and chosen flag, ordered by edge id.
 */
package com.mirivex.indoor.routing;

class EdgeNode implements Comparable<EdgeNode> {

	public int edgeId;
	public double cost;
	public int parentEdgeId;
	public boolean chosen;

	public EdgeNode(int edgeId, int parentEdgeId, double cost, boolean chosen) {
		this.edgeId = edgeId;
		this.cost = cost;
		this.chosen = chosen;
		this.parentEdgeId = parentEdgeId;
	}

	/**
	 * Edge id comes first and cost second, so entries for the same edge sit together with the
	 * cheapest first.
	 */
	@Override
	public int compareTo(EdgeNode anotherEdgeNode) {
		if (this.edgeId > anotherEdgeNode.edgeId) {
			return 1;
		}
		if (this.edgeId < anotherEdgeNode.edgeId) {
			return -1;
		}
		if (this.cost > anotherEdgeNode.cost) {
			return 1;
		}
		if (this.cost < anotherEdgeNode.cost) {
			return -1;
		}
		return 0;
	}
}
