package com.mirivex.indoor.routing;

import com.mirivex.indoor.LogInterface;
import com.mirivex.indoor.location.IndoorLocation;
import com.mirivex.links.sdk.OYMLinks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.json.JSONArray;

/**
 * Jackson skips unknown JSON properties instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route implements LogInterface {
	public final ArrayList<RoutePoint> route;
	public final double distance;
	public final List<Instruction> instructions;
	public final int time;
	
	public Route(ArrayList<RoutePoint> route,List<Instruction> instructions, double distance,int time) {
		this.route = route;
		this.instructions = instructions;
		this.distance = distance;
		this.time = time;
	}
	
	/**
	 * The log entry is a JSON array of start, destination and the current UTC time. It returns
	 * null if anything throws, for example when the route is empty.
	 */
	@Override
	public String toLog() {
		try {
			JSONArray ja = new JSONArray();
			ja.put(route.get(0).toLog()); // start
			ja.put(route.get(route.size()-1).toLog()); // destination
			ja.put(OYMLinks.getIso8601UTCDateString(new Date())); // date
			return ja.toString();
		} catch(Exception e) {return null;}
	}
	
    /**
     * Returns the first instruction at or after the projected distance, which is the next one
     * ahead, given the increasing order generateRoadMap builds. Returns null once past the last
     * instruction, and when the location projects onto no segment of the route.
     */
    public Instruction getRouteInstruction(IndoorLocation loc) {
		RouteProjectedPoint rpp = getProjectedPoint(loc);
		if(rpp==null) return null;
		for(Instruction in : instructions) {
			if(in.distance>=rpp.distanceFromStart) {
				return in;
			}
		}
		return null;
    }
	
	/**
	 * Project the given location on the route and return a RouteProjectedPoint
	 * object containing needed info.
	 */
	public RouteProjectedPoint getProjectedPoint(IndoorLocation loc) {
		return RouteProjectedPoint.project(loc, this);
	}

	/**
	 * Builds a new RoutingResult on each call; nothing is cached.
	 */
	public RoutingResult getProjection(IndoorLocation loc) {
		return new RoutingResult(this, loc);
	}
}
