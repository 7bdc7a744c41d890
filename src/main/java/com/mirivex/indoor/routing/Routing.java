/*
 * Loads one building's edges through IndoorRouting, keeps them as a sorted EdgeRoute array whose
 * index field equals each edge's array position, builds a Graph over them, and answers route
 * requests with a Dijkstra search over oriented edges. An oriented edge id divided by two gives
 * the array index, and its parity gives the direction; even ids are laid out from position 0 to 1.
 * init must have succeeded before computeRoute is called, since edges and graph stay null until
 * then. computeRoute projects both points onto edges, findShortestPath picks the edge sequence,
 * and computeRoute stitches geometry, totals and instructions from it.
 */
package com.mirivex.indoor.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Routing
{
    public interface RoutingCallback
    {
        void onSucceed();

        void onFailure(Exception exception);
    }

    /**
     * Message of the exception reported when the edge list is null or empty.
     */
    public static final String EXCEPTION_NO_EDGES = "Edge list is empty";

    /**
     * Sorted by EdgeRoute's own ordering; after init each element's index equals its position,
     * which findShortestPath relies on when it reads edges[id / 2].
     */
    EdgeRoute[] edges;

    Graph graph;
    private IndoorRouting indoor;
    private String buildingId;

    // building Id
    public Routing(IndoorRouting indoor, String bId)
    {
        this.indoor = indoor;
        this.buildingId = bId;
    }

    /**
     * Asynchronous: the callback fires from inside getEdge's callback, either after edges and
     * graph have been replaced, or with getEdge's failure or the empty-list exception.
     */
    public void init(final RoutingCallback callback)
    {
        indoor.getEdge(this.buildingId, new IndoorRouting.GetEdgeCallback()
        {
            @Override
            public void onSucceed(ArrayList<Edge> edgeList)
            {
                if(edgeList == null || edgeList.size() == 0)
                {
                    callback.onFailure(new Exception(EXCEPTION_NO_EDGES));
                }
                else
                {
                    // Sized for the whole list and trimmed to n below, since edges of type
                    // lift-icon are dropped.
                    EdgeRoute[] edgesJc = new EdgeRoute[edgeList.size()];

                    int n = 0;
                    for(Edge e : edgeList)
                    {
                        // Add edge except for lift-icon
                        if(!e.getType().equals("lift-icon"))
                        {
                            edgesJc[n++] = new EdgeRoute(e);
                        }
                    }

                    edges = Arrays.copyOf(edgesJc, n);
                    Arrays.sort(edges);

                    // Indexes are assigned after sorting so they match array positions; reversing
                    // these steps would break the edges[id / 2] lookups.
                    for (int i = 0; i < edges.length; i++)
                    {
                        edges[i].index = i;
                    }

                    buildGraph();
                    callback.onSucceed();
                }
            }

            @Override
            public void onFailure(Exception exception)
            {
                callback.onFailure(exception);
            }
        });
    }

    void buildGraph()
    {
        graph = new Graph(edges);
    }

    private void updateEdges(List<Edge> edges) throws Exception
    {
        if(edges == null || edges.size() == 0)
        {
            throw new Exception(EXCEPTION_NO_EDGES);
        }

        this.edges = new EdgeRoute[edges.size()];

        int n = 0;
        for(Edge e : edges)
        {
            this.edges[n++] = new EdgeRoute(e);
        }

        Arrays.sort(this.edges);

        for (int i = 0; i < this.edges.length; i++)
        {
            this.edges[i].index = i;
        }

        buildGraph();
    }

    /**
     * Returns null when no path exists. Both points are first projected onto edges by
     * EdgeRoute.projectTo, and the time is summed per edge and then truncated to whole units, so
     * 95.8 becomes 95.
     */
    public Route computeRoute(RoutePoint start, RoutePoint destination)
    {
        EdgeRoute startEdge = EdgeRoute.projectTo(start, edges);
        EdgeRoute endEdge = EdgeRoute.projectTo(destination, edges);

        startEdge.debug();
        endEdge.debug();

        double time = 0;
        double distance = 0;

        // Null when no oriented edge of the destination edge can be reached, or when both points
        // lie on one edge and its one-way rule forbids walking from the start to the destination.
        EdgeRoute[] path = findShortestPath(startEdge, endEdge);
        if(path == null)
        {
            return null;
        }

        ArrayList<RoutePoint> roadShape = new ArrayList<>();

        // create roadShape from Original Edges Shape points
        for(int i = 0; i < path.length; i++)
        {
            System.out.println("Edge " + path[i].id + ", FT : " + path[i].orientation +
                    ", cost : " + path[i].getCost(path[i].orientation) * Math.abs(path[i].endPosition - path[i].startPosition)+
                    ", position : " + path[i].startPosition + "-" + path[i].endPosition);

            time += path[i].getTravelTime();
            distance += path[i].realDistance();

            RoutePoint[] routeEdgeGeometry = path[i].getGeometryForRoute();
            for(int j = 0; j < routeEdgeGeometry.length; j++)
            {
                // Skip the first point of every edge after the first one, it is shared with the previous edge
                if(!((i > 0) & (j == 0)))
                {
                    roadShape.add(routeEdgeGeometry[j]);
                }
            }
        }

        List<Instruction> roadMap = Instruction.generateRoadMap(path);
        return new Route(roadShape, roadMap, distance, (int)time);
    }

    /**
     * Dijkstra search in which each node is an oriented edge and a node's cost is the cost of
     * reaching the end of that edge. Returns the edges from start to destination, each carrying
     * its direction and the travelled part as start and end positions; for a multi-edge path these
     * are copies.
     */
    EdgeRoute[] findShortestPath(EdgeRoute startEdge, EdgeRoute endEdge)
    {
        EdgeRoute[] route = null;
        // Find shortest path
        // Same edge
        if(startEdge.id == endEdge.id)
        {
            // Both points lie on one edge, so the route is a single partial edge, oriented to run
            // from the start position to the end position, or none if that direction is forbidden.
            route = new EdgeRoute[1];

            // This mutates the startEdge object itself rather than a copy.
            route[0] = startEdge;

            route[0].startPosition = startEdge.position;
            route[0].endPosition = endEdge.position;

            // For example, start 0.7 and end 0.2 give orientation false, walking the edge
            // backwards.
            if(route[0].startPosition > route[0].endPosition)
            {
                route[0].orientation = false;
            }
            else
            {
                route[0].orientation = true;
            }

            return route[0].getCost(route[0].orientation) < 0 ? null : route;
        }

        // nodeList keeps each reached oriented id's cost, parent and settled flag; bucket orders
        // pending ids so that first() is taken as the cheapest; bucketList finds an id's bucket
        // entry so it can be removed and re-added.
        HashMap<Integer, EdgeNode> nodeList = new HashMap<>();
        HashMap<Integer, EdgeBucketNode> bucketList = new HashMap<>();
        SortedSet<EdgeBucketNode> bucket = new TreeSet<>();
        EdgeNode destination = null;
        EdgeBucketNode nodeB;

        // The search is seeded with both directions of the start edge, each costing only the part
        // left to travel. With position 0.25 and a cost of 8 both ways, forward costs 6 and
        // reverse costs 2. A direction the edge forbids is not seeded. Each seed is its own parent,
        // which stops the backtrack below.
        if(startEdge.getCost(true) >= 0)
        {
            nodeB = new EdgeBucketNode(startEdge.ft(), startEdge.getCost(true) * (1 - startEdge.position));
            bucket.add(nodeB);
            bucketList.put(nodeB.edgeId, nodeB);
            nodeList.put(startEdge.ft(), new EdgeNode(startEdge.ft(), startEdge.ft(), startEdge.getCost(true) * (1 - startEdge.position), false));
        }

        if(startEdge.getCost(false) >= 0)
        {
            nodeB = new EdgeBucketNode(startEdge.tf(), startEdge.getCost(false) * startEdge.position);
            bucket.add(nodeB);
            bucketList.put(nodeB.edgeId, nodeB);
            nodeList.put(startEdge.tf(), new EdgeNode(startEdge.tf(), startEdge.tf(), startEdge.getCost(false) * startEdge.position, false));
        }

        // Each pass settles the cheapest pending oriented edge, then relaxes its successors.
        while(!bucket.isEmpty())
        {
            EdgeBucketNode nodeBucket = bucket.first();

            System.out.println(nodeBucket.edgeId + " : " + nodeBucket.cost +" picked from bucket");

            EdgeNode node = nodeList.get(nodeBucket.edgeId);
            node.chosen = true;

            // The search stops at the first settled direction of the end edge; that edge's
            // positions are set to the full span here, before it is copied into the path.
            if(endEdge.index == node.edgeId / 2 && node.chosen)
            {
                destination = node;

                if(destination.edgeId % 2 == 0)
                {
                    endEdge.startPosition = 0;
                    endEdge.endPosition = 1;
                }
                else
                {
                    endEdge.startPosition = 1;
                    endEdge.endPosition = 0;
                }

                break;
            }

            int[] nextEdges = graph.getNextEdges(node.edgeId);
            for (int i = 0; i < nextEdges.length; i++)
            {
                int id = nextEdges[i];
                EdgeRoute e = edges[id / 2];
                boolean orientation = EdgeRoute.orientation(id);

                // cost < 0 -> No Route oriented.
                if(e.getCost(orientation) < 0)
                {
                    continue;
                }

                // First reach: the cost is the current node's cost plus the full cost of the next
                // edge, with the current node as parent.
                if(!nodeList.containsKey(id))
                {
                    nodeB = new EdgeBucketNode(e.getOrientedEdgeId(orientation), node.cost + e.getCost(orientation));

                    bucket.add(nodeB);
                    bucketList.put(nodeB.edgeId, nodeB);
                    nodeList.put(e.getOrientedEdgeId(orientation), new EdgeNode(e.getOrientedEdgeId(orientation), node.edgeId, node.cost + e.getCost(orientation), false));
                }
                else
                {
                    EdgeNode previousNode = nodeList.get(id);

                    // Settled nodes already hold their lowest cost and are not reopened.
                    if(previousNode.chosen)
                    {
                        continue;
                    }

                    // Relaxation: for example, a pending cost of 12 against 5 + 4 = 9 updates the
                    // parent and sets the cost to 9. The entry leaves the TreeSet before its cost
                    // changes and is re-added afterwards, because a TreeSet locates entries by
                    // comparison and would misplace, or fail to remove, one whose cost changed in
                    // place.
                    if(node.cost + e.getCost(orientation) < previousNode.cost)
                    {
                        previousNode.parentEdgeId = node.edgeId;
                        previousNode.cost = node.cost + e.getCost(orientation);

                        EdgeBucketNode previousBucket = bucketList.get(id);
                        bucket.remove(previousBucket);
                        bucketList.remove(id);

                        previousBucket.cost = previousNode.cost;

                        bucket.add(previousBucket);
                        bucketList.put(previousBucket.edgeId, previousBucket);
                    }
                }
            }

            // Removed only after expansion; its cost was not changed meanwhile, so the TreeSet
            // still finds it.
            bucketList.remove(nodeBucket.edgeId);
            bucket.remove(nodeBucket);
        }

        if(destination != null)
        {
            System.out.println("route found !");
        }
        else
        {
            System.out.println("route not found ...");
            return null;
        }

        List<EdgeRoute> path = new ArrayList<>();

        EdgeNode start = destination;
        EdgeRoute newEdge;

        // The path is rebuilt backwards from the destination through parent ids, using new
        // EdgeRoute objects so that the shared edges array is not altered.
        newEdge = new EdgeRoute();
        newEdge.copy(endEdge);
        newEdge.orientation = EdgeRoute.orientation(start.edgeId);
        path.add(newEdge);

        while(start.edgeId != start.parentEdgeId)
        {
            start = nodeList.get(start.parentEdgeId);

            newEdge = new EdgeRoute();
            newEdge.copy(edges[start.edgeId / 2]);
            newEdge.orientation = EdgeRoute.orientation(start.edgeId);

            // Intermediate edges are travelled in full: 0 to 1 forward, 1 to 0 backward.
            if(newEdge.orientation)
            {
                newEdge.startPosition = 0;
                newEdge.endPosition = 1;
            }
            else
            {
                newEdge.startPosition = 1;
                newEdge.endPosition = 0;
            }

            path.add(newEdge);
        }

        // Reverses the backwards list into start-to-destination order.
        route = new EdgeRoute[path.size()];
        int n = 0;
        for (int i = path.size()-1; i >= 0; i--)
        {
            route[n++] = path.get(i);
        }

        // Only the outer edges are partial: with start position 0.25 going forward, the first edge
        // runs from 0.25 to 1, and the last edge stops at the destination's projected position.
        route[0].startPosition = startEdge.position;
        route[n - 1].endPosition = endEdge.position;

        return route;
    }
}
