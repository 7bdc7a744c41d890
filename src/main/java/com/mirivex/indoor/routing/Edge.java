/*
 * A routing-graph edge read from an Item's property map, keyed by the KEY_ constants. It holds
 * ids, building, floors, end nodes, distance, type, a raw geometry string and a raw properties
 * string, with plain getters and setters.
 */
package com.mirivex.indoor.routing;

import com.mirivex.links.sdk.Item;

import java.util.Map;

class Edge {
	private String id;
	private String building;
	private String startFloor;
	private String endFloor;
	private int startFloorNumber;
	private int endFloorNumber;
	private String geometry;					// in the form x1,y1 x2,y2
	private String startNode;
	private String endNode;
	/**
	 * Copied as given from the property map, not computed from the geometry.
	 */
	private double distance;
	private String type;
	/**
	 * Kept as an unparsed string.
	 */
	private String propertiesList;
	
	public static final String KEY_BUILDING = "building";
	public static final String KEY_FLOOR = "floor";
	public static final String KEY_FLOORNUMBER = "floornumber";
	public static final String KEY_GEOMETRY = "geometry";
	public static final String KEY_TYPE = "edgeType";
	public static final String KEY_STARTNODE = "startNode";
	public static final String KEY_ENDNODE = "endNode";
	public static final String KEY_STARTFLOOR = "startFloor";
	public static final String KEY_ENDFLOOR = "endFloor";
	public static final String KEY_STARTFLOORNUMBER = "startFloorNumber";
	public static final String KEY_ENDFLOORNUMBER = "endFloorNumber";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_PROPERTIESLIST = "propertiesList";
	
	public static final String TYPE = "EDGE";
	

	/**
	 * startFloorNumber and endFloorNumber must be present and numeric, or parseInt throws
	 * NumberFormatException; a missing distance makes parseDouble throw NullPointerException.
	 * Missing string properties become null.
	 */
	public Edge(Item item) {
		Map<String, String> props = item.getProperties();
		
		this.id = item.getId();
		building = props.get(KEY_BUILDING);
		startFloor = props.get(KEY_STARTFLOOR);
		startFloorNumber = Integer.parseInt(props.get(KEY_STARTFLOORNUMBER));
		endFloor = props.get(KEY_ENDFLOOR);
		endFloorNumber = Integer.parseInt(props.get(KEY_ENDFLOORNUMBER));
		geometry = props.get(KEY_GEOMETRY);
		type = props.get(KEY_TYPE);
		distance = Double.parseDouble(props.get(KEY_DISTANCE));
		startNode = props.get(KEY_STARTNODE);
		endNode = props.get(KEY_ENDNODE);
		propertiesList = props.get(KEY_PROPERTIESLIST);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getBuilding() {
		return building;
	}
	
	public void setBuilding(String building) {
		this.building = building;
	}
	
	public String getStartFloor() {
		return startFloor;
	}	
	
	public String getEndFloor() {
		return endFloor;
	}
	
	public void setStartFloor(String floor) {
		startFloor = floor;
	}
	
	public void setEndFloor(String floor) {
		endFloor = floor;
	}
	
	/**
	 * Floor names and floor numbers are separate fields whose setters do not update each other, so
	 * a caller changing one must change the matching one to keep them consistent.
	 */
	public int getStartFloorNumber() {
		return startFloorNumber;
	}
	
	public int getEndFloorNumber() {
	    return endFloorNumber;
	}
	
	public void setStartFloorNumber(int floornumber) {
		startFloorNumber = floornumber;
	}
	
	public void setEndFloorNumber(int floornumber) {
	    endFloorNumber = floornumber;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public String getStartNode() {
		return startNode;
	}

	public void setStartNode(String startNode) {
		this.startNode = startNode;
	}

	public String getEndNode() {
		return endNode;
	}

	public void setEndNode(String endNode) {
		this.endNode = endNode;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getPropertiesList() {
		return propertiesList;
	}

	public void setPropertiesList(String propertiesList) {
		this.propertiesList = propertiesList;
	}
}
