package com.mirivex.indoor.routing;

import com.mirivex.indoor.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an edge for the routing platform
 * (built from an {@link Edge}).
 *
*/
class EdgeRoute implements Comparable<EdgeRoute> {
	/** Id of the edge */
	public String id;
	/** Id of the starting node of the edge */
	public String startNode;
	/** Id of the ending node of the edge */
	public String endNode;
	/** Id of the building the edge belongs to */
	public String buildingId;
	/** Id of the floor the start node belongs to */
	public String startFloorId;
	/** Id of the floor the end node belongs to */
	public String endFloorId;
	/** Number of the start floor the edge belongs to */
	public int startFloorNumber;
	/** Number of the end floor the edge belongs to */
	public int endFloorNumber;
	/** Type of the edge */
	public String type;
	/** Coordinates of the points of the edge */
	public Coordinates[] geometry;
	/** Properties of the edge */
	Map<String,String> properties;
	/** Total length of the edge */
	public double distance;
	/** Memo : computed cost From -> To */
	public double costFT;
	/** Memo : computed cost To -> From */
	public double costTF;
	/** Position on the edge mainly used to designate a route point on an edge {0 to 1} */
	public double position;
	/** Position on the vertex : used when a route starts with a cut edge {0 to 1} */
	public double startPosition;
	/** Position on the vertex :
	 * used when a route starts or ends with a cut edge {0 to 1}
	 * used as a flag for pieces of edge outside of the route
	 */
	public double endPosition;
	/** Orientation of the edge */
	public boolean orientation;
	/** Literal name of the direction of an edge From -> To */
	public static final String FROMTO = "From -> To";
	/** Literal name of the direction of an edge To -> From */
	public static final String TOFROM = "To -> From";
	/** Value for going up while walking an edge From -> To (used in "go up" instruction) */
	public static final int GOINGUP_FT = 1;
	/** Value for going up while walking an edge To -> From (used in "go up" instruction) */
	public static final int GOINGUP_TF = -1;
	/** Value for going down while walking an edge From -> To */
	public static final int GOINGDOWN_FT = 2;
	/** Value for going down while walking an edge To -> From */
	public static final int GOINGDOWN_TF = -2;
	/** Walking speed for "how long does it take to walk that edge" */
	public static final double WALKINGSPEED=3.;
	/** Index of the edge in the complete list of edges */
	public int index;

	/**
	 * Constructor used to create an instance of an edge from an object {@link Edge}
	 * to be used in the route algorithm.
	 * @param edge An {@link Edge} object
	 */
	public EdgeRoute(Edge edge){
		// Builds the routing copy of an edge: start and end positions cover the whole edge (0 to
		// 1), and both cached costs start at 0, which means "not computed yet".
		this.id=edge.getId();
		this.startNode=edge.getStartNode();
		this.endNode=edge.getEndNode();
		this.startFloorId=edge.getStartFloor();
		this.startFloorNumber=edge.getStartFloorNumber();
		this.endFloorId=edge.getEndFloor();
		this.endFloorNumber=edge.getEndFloorNumber();
		this.buildingId=edge.getBuilding();
		this.geometry=Coordinates.parseGeometryString(edge.getGeometry());
		this.distance=edge.getDistance();
		// The "fromto" and "tofrom" restrictions that getCost reads come from the edge's
		// propertiesList JSON; without one the edge is open both ways.
		try {
			this.properties=JSON.mapper.readValue(edge.getPropertiesList(), HashMap.class);
		} catch (Exception e) {
			this.properties=new HashMap<String, String>();
		}
		this.type=edge.getType();
		this.position=0;
		this.costFT=0;
		this.costTF=0;
		this.startPosition=0;
		this.endPosition=1;
		// The distance taken from the Edge is replaced by the sum of the segment lengths of the
		// parsed geometry.
		computeDistance();
}

	/**
	 * Constructor used to initialize a new edge
	 * @param id
	 * @param type
	 * @param startNode
	 * @param endNode
	 * @param buildingId
	 * @param startFloorId
	 * @param startFloor
	 * @param endFloorId
	 * @param endFloor
	 * @param geometry
	 * @param distance
	 * @param properties
	 */
	public EdgeRoute(String id, String type,
			String startNode, String endNode, String buildingId,
			String startFloorId, int startFloor, String endFloorId, int endFloor,
			Coordinates[] geometry, double distance,
			Map<String, String> properties ) {
		super();
		this.id = id;
		this.type=type;
		this.startNode = startNode;
		this.endNode = endNode;
		this.buildingId = buildingId;
		this.startFloorId = startFloorId;
		this.startFloorNumber = startFloor;
		this.endFloorId = endFloorId;
		this.endFloorNumber=endFloor;
		this.distance = distance;
		this.geometry = geometry;
		this.properties=properties;
		this.position=0;
		this.costFT=0;
		this.costTF=0;
		this.startPosition=0;
		this.endPosition=1;
	}

	/**
	 * Constructor used to create a new edge
	 * @param id
	 * @param type
	 * @param startNode
	 * @param endNode
	 * @param buildingId
	 * @param startFloorId
	 * @param startFloor
	 * @param endFloorId
	 * @param endFloor
	 * @param geometry
	 * @param distance
	 * @param properties
	 * @param position
	 */
	public EdgeRoute(String id, String type,
			String startNode, String endNode, String buildingId,
			String startFloorId, int startFloor, String endFloorId,
			int endFloor, Coordinates[] geometry, double distance,
			Map<String, String> properties, float position) {
		super();
		this.id = id;
		this.type=type;
		this.startNode = startNode;
		this.endNode = endNode;
		this.buildingId = buildingId;
		this.startFloorId = startFloorId;
		this.startFloorNumber = startFloor;
		this.endFloorId = endFloorId;
		this.endFloorNumber=endFloor;
		this.distance = distance;
		this.geometry = geometry;
		this.properties=properties;
		this.position=position;
		this.costFT=0;
		this.costTF=0;
		this.startPosition=0;
		this.endPosition=1;
	}

	/**
	 * Constructor used to create an instance of an edge
	 */
	public EdgeRoute(){
	}

	/**
	 * @param anotherEdge
	 * Copies the information coming from another instance of an {@link EdgeRoute} object
	 */
	public void copy(EdgeRoute anotherEdge){
		type=anotherEdge.type;
		buildingId=anotherEdge.buildingId;
		distance=anotherEdge.distance;
		endNode=anotherEdge.endNode;
		startFloorId=anotherEdge.startFloorId;
		startFloorNumber=anotherEdge.startFloorNumber;
		endFloorId=anotherEdge.endFloorId;
		endFloorNumber=anotherEdge.endFloorNumber;
		id=anotherEdge.id;
		position=anotherEdge.position;
		// Each point of the geometry is copied, so moving points here leaves the other edge
		// unchanged. The properties map is shared between both edges.
		geometry=new Coordinates[anotherEdge.geometry.length];
		for (int i=0; i<anotherEdge.geometry.length; i++){
			geometry[i]=new Coordinates(anotherEdge.geometry[i]);
		}
		startNode=anotherEdge.startNode;
		properties=anotherEdge.properties;
		costFT=anotherEdge.costFT;
		costTF=anotherEdge.costTF;
		position=anotherEdge.position;
		startPosition=anotherEdge.startPosition;
		endPosition=anotherEdge.endPosition;
		index=anotherEdge.index;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public int compareTo(EdgeRoute anotherEdge) {
		// Edges are ordered by their id string only.
		return id.compareTo(anotherEdge.id);
	}

	/**
	 * @param point
	 * @param edges
	 * @return the edge the first parameter is projected to
	 */
	public static EdgeRoute projectTo(RoutePoint point, EdgeRoute[] edges){
		// Keeps the closest segment found so far over every edge on the point's floor. If no edge
		// matches the floor, or the array is empty, the returned edge is blank and its fields are
		// null.
		double distance=Double.MAX_VALUE,currentDistance=0;
		EdgeRoute projEdge=new EdgeRoute();
		Coordinates P=new Coordinates(point.x,point.y);
		for (EdgeRoute edge : edges){
			if (point.floornumber==edge.startFloorNumber){
				Coordinates[] geometry=edge.geometry;
				currentDistance=0;
				for (int i=0;i<geometry.length-1;i++){
					ProjectionOnSegment p=new ProjectionOnSegment(P,
							geometry[i],geometry[i+1]);
					if (p.distance<distance) {
						projEdge.copy(edge);
						// The position is a fraction of the edge length. For segments of length 4
						// and 6 with a projection 2 units into the second one, it is (4+2)/10 =
						// 0.6. The tiny divisor avoids dividing by a zero length.
						projEdge.position=(currentDistance+p.position)/(edge.distance==0 ? 0.0000001 : edge.distance);
						distance=p.distance;
					}
					currentDistance+=ProjectionOnSegment.getDistance(geometry[i],geometry[i+1]);
				}
			}
		}
		return projEdge;
	}

	/**
	 * Writes the position of an edge on the console for debug's sake
	 */
	public void debug(){
		System.out.println("Edge "+id+" at "+((int)(position*100))+"%");
	}

	/**
	 * @param orientation
	 * @return the cost of the whole edge in the given direction (memoized).
	 * If a property in an edge does not allow the user to walk on it in that direction,
	 * the cost is set to -1.
	 */
	public double getCost(boolean orientation){
		if (orientation){
			// The value 0 marks a cost that is not cached yet, so a zero cost is recomputed on
			// every call. The value -1 marks a forbidden direction. The cost is for the whole edge
			// whatever its start and end positions; callers scale it by the part they cover.
			if (costFT==0){
				if (properties!=null && properties.containsKey("fromto") && "no".equals(properties.get("fromto"))) costFT=-1;
				else
					costFT=distance/EdgeRoute.WALKINGSPEED;
			}
			return costFT;
		}
		else {
			if (costTF==0){
				if (properties!=null && properties.containsKey("tofrom") && "no".equals(properties.get("tofrom"))) costTF=-1;
				else costTF=distance/EdgeRoute.WALKINGSPEED;
			}
			return costTF;
		}

	}

	/**
	 * Computes the total distance covered on an edge
	 */
	public void computeDistance(){
		distance=0;
		for (int i=0;i<geometry.length-1;i++){
			distance+=ProjectionOnSegment.getDistance(geometry[i],geometry[i+1]);
		}
	}

	/**
	 * @return oriented edge id From -> To
	 */
	public int ft(){
		// Oriented ids put both directions of the edge at index i next to each other: 2i is From
		// -> To and 2i+1 is To -> From. For index 5 these are 10 and 11.
		return this.index*2;
	}

	/**
	 * @return oriented edge id To -> From
	 */
	public int tf(){
		return this.index*2+1;
	}

	/**
	 * @param edgeId
	 * @return The "reversed edge" id
	 */
	public static int reverse(int edgeId){
		// Switches between the two ids of the same edge, for example 10 to 11 and 11 to 10.
		return (edgeId%2==0? edgeId+1 : edgeId-1);
	}

	/**
	 * @param orientation
	 * @return the right oriented id for an edge (FROMTO or TOFROM)
	 */
	public int getOrientedEdgeId(boolean orientation){
		if (orientation) return this.index*2;
		else return this.index*2+1;
	}

	/**
	 * @param edgeId
	 * @return the orientation for an edge (FROMTO or TOFROM)
	 */
	public static boolean orientation(int edgeId){
		return edgeId%2==0;
	}

	/**
	 * Generates an {@link com.mirivex.indoor.routing.RoutePoint}[] object to provide a legible geometry
	 * for the {@link com.mirivex.indoor.routing.RouteStep} steps
	 * @return the legible geometry
	 */
	public RoutePoint[] getGeometryForRoute(){
		// There is at most one point per segment plus a final point, so geometry.length slots are
		// enough. The array is cut down to n at the end.
		RoutePoint[] rGeometry=new RoutePoint[geometry.length];
		int n=0; double currentDistance=0;
		if (orientation){
			for (int i=0;i<geometry.length-1;i++){
				double dSeg=ProjectionOnSegment.getDistance(geometry[i],geometry[i+1]);
				// A segment of zero length is given a tiny length so the divisions below stay
				// finite.
				if (dSeg==0) dSeg= 0.000001;
				double start=currentDistance/distance;
				double end=(currentDistance+=dSeg)/distance;
				// A segment spans the fractions [start, end] of the edge. Segments entirely
				// outside [startPosition, endPosition] add no point.
				if (endPosition<start || startPosition>end){
					continue;
				}
				else if (startPosition<start){
					rGeometry[n++]=new RoutePoint(geometry[i].x,
							geometry[i].y,
							startFloorNumber, buildingId);
					System.out.println("added point to shape : "+rGeometry[n-1].x+" "+rGeometry[n-1].y+" "+rGeometry[n-1].floornumber);
				} else {
					// (startPosition-start)*distance is the length into the segment, and dividing
					// it by dSeg gives the fraction of the segment. With distance 10, dSeg 4 and
					// startPosition 0.1 on the first segment, the point lies 0.25 of the way
					// along.
					rGeometry[n++]=new RoutePoint(geometry[i].x+(geometry[i+1].x-geometry[i].x)/dSeg*(startPosition-start)*distance,
							geometry[i].y+(geometry[i+1].y-geometry[i].y)/dSeg*(startPosition-start)*distance,
							startFloorNumber,
							buildingId);
					System.out.println("added point to shape : "+rGeometry[n-1].x+" "+rGeometry[n-1].y+" "+rGeometry[n-1].floornumber);
				}
				if (endPosition<=end){
					rGeometry[n++]=new RoutePoint(geometry[i].x+(geometry[i+1].x-geometry[i].x)/dSeg*(endPosition-start)*distance,
							geometry[i].y+(geometry[i+1].y-geometry[i].y)/dSeg*(endPosition-start)*distance,
							startFloorNumber,
							buildingId);
					System.out.println("added point to shape : "+rGeometry[n-1].x+" "+rGeometry[n-1].y+" "+rGeometry[n-1].floornumber);
					// Once the end position is placed, the remaining segments are outside the
					// covered part.
					break;
				}
			}
		}
		else { //reverse orientation
			// The walk goes from the last point back to the first. The positions are mirrored as
			// 1-x so they are measured from that end.
			for (int i=geometry.length-1;i>0;i--){
				double dSeg=ProjectionOnSegment.getDistance(geometry[i],geometry[i-1]);
				if (dSeg==0) dSeg= 0.000001;
				double start=currentDistance/distance;
				double end=(currentDistance+=dSeg)/distance;
				double revEndPosition=1-endPosition;
				double revStartPosition=1-startPosition;
				if (revEndPosition<start || revStartPosition>end){
					continue;
				}
				else if (revStartPosition<start){
					rGeometry[n++]=new RoutePoint(geometry[i].x,
							geometry[i].y,
							startFloorNumber, buildingId);
					System.out.println("added point to shape : "+rGeometry[n-1].x+" "+rGeometry[n-1].y+" "+rGeometry[n-1].floornumber);
				} else {
					rGeometry[n++]=new RoutePoint(geometry[i].x+(geometry[i-1].x-geometry[i].x)/dSeg*(revStartPosition-start)*distance,
							geometry[i].y+(geometry[i-1].y-geometry[i].y)/dSeg*(revStartPosition-start)*distance,
							startFloorNumber,
							buildingId);
					System.out.println("added point to shape : "+rGeometry[n-1].x+" "+rGeometry[n-1].y+" "+rGeometry[n-1].floornumber);
				}
				if (revEndPosition<=end){
					rGeometry[n++]=new RoutePoint(geometry[i].x+(geometry[i-1].x-geometry[i].x)/dSeg*(revEndPosition-start)*distance,
							geometry[i].y+(geometry[i-1].y-geometry[i].y)/dSeg*(revEndPosition-start)*distance,
							startFloorNumber,
							buildingId);
					System.out.println("added point to shape : "+rGeometry[n-1].x+" "+rGeometry[n-1].y+" "+rGeometry[n-1].floornumber);
					break;
				}
			}
		}
		RoutePoint[] finalArray=new RoutePoint[n];
		for (int i=0;i<n;i++) finalArray[i]=rGeometry[i];
		return finalArray;
	}

	/**
	 * @return the distance covered by an edge
	 */
	public double realDistance(){
		// Covered length, for example 0.25 to 0.75 on a 40-unit edge gives 20.
		return Math.abs(endPosition-startPosition)*distance;
	}

	/**
	 * @return ETA for an edge
	 */
	public int getTravelTime(){
		return (int)(getCost(orientation)*Math.abs(endPosition-startPosition));
	}

	/**
	 * Checks whether a user took a choice along the route he created. If a lift
	 * is involved, it does not count.
	 * @param nextEdge
	 * @return true if a user takes a choice, false otherwise
	 */
	public boolean hasChoice(EdgeRoute nextEdge){
		// A step into or out of a lift-connecting edge never counts as a choice.
		return !(type.equals("lift-connecting") || nextEdge.type.equals("lift-connecting"));
	}

	/**
	 * Returns the right code corresponding to the direction of the user : up or down.
	 * @return an int defining whether the user has to go up or down, and in which edge direction
	 */
	public int changeFloor(){
		if (startFloorNumber==endFloorNumber) return  0;
		else if (orientation) {
			return (startFloorNumber>endFloorNumber ? GOINGDOWN_FT : GOINGUP_FT);
		}
		else {
			// Walking To -> From swaps the floors, so a start floor higher than the end floor
			// means going up.
			return (startFloorNumber>endFloorNumber ? GOINGUP_TF : GOINGDOWN_TF);
		}
	}

	/**
	 * Computes the angle in degrees between the current edge and the next one. Uses a dot product
	 * to calculate the angle between two vectors.
	 * @param dest the next edge on the route
	 * @return the angle in degrees between the current edge and the next one
	 */
	public double getAngle(EdgeRoute dest){
		// Each geometry needs at least two points. V is the direction of the last segment walked
		// on this edge, and W is the direction of the first segment walked on dest.
		Coordinates V=new Coordinates();
		Coordinates W=new Coordinates();
		if (this.orientation){
			V.x=this.geometry[this.geometry.length-1].x-this.geometry[this.geometry.length-2].x;
			V.y=this.geometry[this.geometry.length-1].y-this.geometry[this.geometry.length-2].y;
		}
		else {
			V.x=this.geometry[0].x-this.geometry[1].x;
			V.y=this.geometry[0].y-this.geometry[1].y;
		}
		if (dest.orientation){
			W.x=dest.geometry[1].x-dest.geometry[0].x;
			W.y=dest.geometry[1].y-dest.geometry[0].y;
		}
		else {
			W.x=dest.geometry[dest.geometry.length-2].x-dest.geometry[dest.geometry.length-1].x;
			W.y=dest.geometry[dest.geometry.length-2].y-dest.geometry[dest.geometry.length-1].y;
		}
		double dV=Math.sqrt(V.x*V.x+V.y*V.y);
		double dW=Math.sqrt(W.x*W.x+W.y*W.y);
		double sVW=V.x*W.x+V.y*W.y;
		// 57.2957795 is 180/pi, which converts radians to degrees. The result is 0 for straight on
		// and runs from -180 to 180. A zero-length segment gives NaN.
		double angle=Math.acos(sVW/(dV*dW))*57.2957795;
		double vVW=V.x*W.y-V.y*W.x;
		// The sign comes from the cross product: it is negative when W is rotated clockwise from
		// V.
		if (vVW<0) angle*=-1;
		return angle;
	}
}
