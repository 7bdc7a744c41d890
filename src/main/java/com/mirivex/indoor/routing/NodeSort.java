/*
 * Pairs a node string with an index and orders the pairs by the string alone, leaving the index
 * out of the comparison.
 */
package com.mirivex.indoor.routing;

class NodeSort implements Comparable<NodeSort> {
	public String node;
	public int index;

	public NodeSort(int index, String node) {
		this.index = index;
		this.node = node;
	}

	@Override
	public int compareTo(NodeSort anotherNodeSort) {
		return this.node.compareTo(anotherNodeSort.node);
	}
}
