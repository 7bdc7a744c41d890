/*
 * An edge id paired with a cost, ordered cheapest first.
 */
package com.mirivex.indoor.routing;

class EdgeBucketNode implements Comparable<EdgeBucketNode> {

	public int edgeId;
	public double cost;

	public EdgeBucketNode(int edgeId, double cost) {
		this.edgeId = edgeId;
		this.cost = cost;
	}

	/**
	 * Cost comes first and edge id breaks ties, so two edges with equal cost still compare unequal
	 * and both stay in a sorted set.
	 */
	@Override
	public int compareTo(EdgeBucketNode anotherEdgeBucketNode) {
		if (this.cost > anotherEdgeBucketNode.cost) {
			return 1;
		}
		if (this.cost < anotherEdgeBucketNode.cost) {
			return -1;
		}
		if (this.edgeId > anotherEdgeBucketNode.edgeId) {
			return 1;
		}
		if (this.edgeId < anotherEdgeBucketNode.edgeId) {
			return -1;
		}
		return 0;
	}
}
