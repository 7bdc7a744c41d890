package com.mirivex.indoor.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents an easy way to call successors from initial or final positions.
 *
 */
class Graph {
	
	public int graphTable[];

	
	/**
	 * Constructs a {@link com.mirivex.indoor.routing.Graph} object from
	 * a list of edges to generate an easy way to call successors from initial or
	 * final positions.
	 * @param edges
	 *   the list of edges.
	 */
	public Graph(EdgeRoute[] edges){
		// There are two slots per edge: 2i is edge i seen at its start node and 2i+1 is edge i
		// seen at its end node.
		NodeSort ns[]= new NodeSort[edges.length*2];
		graphTable= new int[edges.length*2];
		//NodeSort is just a helper for better sorts.
		int n=0;
		for (int i=0;i<edges.length;i++){
			// Each slot first points to itself, so a node touched by only one edge has no
			// successors.
			graphTable[i*2]=i*2; //START NODE
			graphTable[i*2+1]=i*2+1; //END NODE
			// A loop edge is left out of the rings below, so it leads nowhere.
			if (edges[i].startNode.equals(edges[i].endNode)) {
				System.out.println("Error : loop detected for edge "+edges[i].id);
				continue;
			}
			ns[n++]=new NodeSort(i,edges[i].startNode);
			ns[n++]=new NodeSort(i,edges[i].endNode);
		}
		ns=Arrays.copyOf(ns,n);
		// The grouping loop below needs all entries for the same node to be next to each other.
		Arrays.sort(ns);
		int start=0,end=0;
		for (int i=0;i<ns.length;i=end){
			start=i; end=start+1;
			while (end<ns.length && ns[start].node.equals(ns[end].node)) end++;
			if (start==end-1) continue; //no successors for this node as it is a final node.
			for (int j=start;j<end;j++){
				// The slots at one node are linked in a ring, and the last one wraps back to the
				// first.
				int next=(j+1==end ? start : j+1);
				if (ns[j].node.equals(edges[ns[j].index].startNode)){
					if (ns[next].node.equals(edges[ns[next].index].startNode)){
						graphTable[ns[j].index*2]=ns[next].index*2;
					}
					else {
						graphTable[ns[j].index*2]=ns[next].index*2+1;
					}
				}
				else {
					if (ns[next].node.equals(edges[ns[next].index].startNode)){
						graphTable[ns[j].index*2+1]=ns[next].index*2;
					} else {
						graphTable[ns[j].index*2+1]=ns[next].index*2+1;
					}
				}
			}
		}
	}

	/**
	 * Computes the next edge ids from the indexes of the edges.
	 * @param edgeId
	 *   The index from which to compute the next edge ids
	 * @return
	 *   the array of successors of the edge.
	 */
	public int[]  getNextEdges(int edgeId){
		List<Integer> list= new ArrayList<Integer>();
		// An edge arriving on id e ends at the node of slot reverse(e). Going round that node's
		// ring until returning to the slot lists every other way out and leaves out the U-turn.
		edgeId=EdgeRoute.reverse(edgeId);
		for (int next=graphTable[edgeId];next!=edgeId;next=graphTable[next]){
			list.add(next);
		}
		int[] intList=new int[list.size()];
		int i=0;
		for (Integer id : list) intList[i++]=id.intValue();
		return intList;
	}
}
