/*
 * Turns a route's EdgeRoute segments into navigation instructions, each tagged with the distance
 * from the start at which it applies. generateRoadMap walks the segments once, keeping a running
 * distance. Floor changes become stairs instructions carrying the floor number, choice points
 * become turns or straight-ahead, and the last segment becomes arrival. Extra values are stored in
 * props as strings and read back by getFloornumber and getTurnAngle, which fall back to 0.
 */
package com.mirivex.indoor.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Instruction {
	static final String KEY_FLOORNUMBER = "floornumber";
	static final String KEY_TURN_ANGLE = "angle";
	
	/**
	 * Distance from the route start, printed in meters by toString.
	 */
	public final double distance;
	public final InstructionType instruction;
	public final HashMap<String,String> props;
	
	public enum InstructionType {
		TURNLEFT, TURNRIGHT, DOWNSTAIRS, UPSTAIRS, DOWNELEVATOR, UPELEVATOR, ARRIVAL, STRAIGHT
	}
	
	public Instruction(double distance,InstructionType instruction,HashMap<String,String> props) {
		this.distance = distance;
		this.instruction = instruction;
		this.props = props;
	}
	
	static List<Instruction> generateRoadMap(EdgeRoute[] path) {
		List<Instruction> list = new ArrayList<Instruction>();
		// Length of all segments before segment i.
		double cd = 0;
		for(int i=0;i<path.length;i++) {
			// The last segment always yields arrival at the full length; a one-segment path yields
			// only that, and an empty path an empty list.
			if(i==path.length-1) {
				list.add(new Instruction(cd+path[i].realDistance(),InstructionType.ARRIVAL,new HashMap<String,String>()));
			} else {
				// changeFloor's sign is the walking direction, its size up (1) or down (2). From -> To
				// (positive) records the end floor; To -> From (negative) records the start floor.
				int cf = path[i].changeFloor();
				if(cf!=0) {
					HashMap<String,String> props = new HashMap<String,String>();
					if(cf>0) {
						// From -> To
						props.put(KEY_FLOORNUMBER, String.valueOf(path[i].endFloorNumber));
						if(cf==EdgeRoute.GOINGUP_FT) {
							list.add(new Instruction(cd+path[i].realDistance(),InstructionType.UPSTAIRS,props));
						} else {
							list.add(new Instruction(cd+path[i].realDistance(),InstructionType.DOWNSTAIRS,props));
						}
					} else {
						// To -> From
						props.put(KEY_FLOORNUMBER, String.valueOf(path[i].startFloorNumber));
						if(cf==EdgeRoute.GOINGUP_TF) {
							list.add(new Instruction(cd+path[i].realDistance(),InstructionType.UPSTAIRS,props));
						} else {
							list.add(new Instruction(cd+path[i].realDistance(),InstructionType.DOWNSTAIRS,props));
						}
					}
				} else {
					// check if it's a left, a right or a continue
					boolean choice = path[i].hasChoice(path[i+1]);
					if(choice) {
						double a = path[i].getAngle(path[i+1]);
						HashMap<String,String> props = new HashMap<String,String>();
						// Angles within 10 either way count as straight: 35 gives TURNLEFT with
						// "35.0", -40 gives TURNRIGHT, and 5 gives STRAIGHT with empty props.
						if(Math.abs(a)>10) {
							// left turn or right turn
							props.put(KEY_TURN_ANGLE, String.valueOf(a));
							if(a>=0) {
								list.add(new Instruction(cd+path[i].realDistance(),InstructionType.TURNLEFT,props));
							} else {
								list.add(new Instruction(cd+path[i].realDistance(),InstructionType.TURNRIGHT,props));
							}
						} else {
							list.add(new Instruction(cd+path[i].realDistance(),InstructionType.STRAIGHT,props));
						}
					}
				}
			}
			cd += path[i].realDistance();
		}
		return list;
		
	}
	
	@Override
	public String toString() {
		String str = "";
		str += "At "+distance+"m : ";
		switch(instruction) {
		case TURNLEFT: str += "Turn left ("+props.get(KEY_TURN_ANGLE)+")"; break;
		case TURNRIGHT: str += "Turn right ("+props.get(KEY_TURN_ANGLE)+")"; break;
		case STRAIGHT: str += "Go straight ahead"; break;
		case ARRIVAL: str += "Arrival"; break;
		case DOWNELEVATOR: str += "Take the elevator down"; break;
		case DOWNSTAIRS: str += "Down the stairs"; break;
		case UPELEVATOR: str += "Take the elevator up"; break;
		case UPSTAIRS: str += "Up the stairs"; break;
		}
		return str;
	}
	
	public int getFloornumber() {
		try {
			// A missing key makes parseInt throw, which returns 0.
			return Integer.parseInt(props.get(KEY_FLOORNUMBER));
		} catch(Exception e) {
			return 0;
		}
	}
	
	public int getTurnAngle() {
		try {
			// the angle is stored as a double string
			return (int) Double.parseDouble(props.get(KEY_TURN_ANGLE));
		} catch(Exception e) {
			return 0;
		}
	}
}
