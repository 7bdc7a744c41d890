/*
 * Maps an Instruction to its localized text and icon resource. Turn texts receive the angle and
 * floor-change texts the floor number as format arguments; arrival and straight take none.
 */
package com.mirivex.indoor.routing;

import android.content.Context;

import com.mirivex.indoor.R;

public class InstructionAdapter {
	public static String getString(Context ctx,Instruction inst) {
		switch(inst.instruction) {
		// getTurnAngle truncates toward zero, so 35.7 is shown as 35.
		case TURNLEFT: return ctx.getString(R.string.routing_turnleft,inst.getTurnAngle());
		case TURNRIGHT: return ctx.getString(R.string.routing_turnright,inst.getTurnAngle());
		case DOWNSTAIRS: return ctx.getString(R.string.routing_downstairs,inst.getFloornumber());
		case UPSTAIRS: return ctx.getString(R.string.routing_upstairs,inst.getFloornumber());
		case DOWNELEVATOR: return ctx.getString(R.string.routing_downelevator,inst.getFloornumber());
		case UPELEVATOR: return ctx.getString(R.string.routing_upelevator,inst.getFloornumber());
		case ARRIVAL: return ctx.getString(R.string.routing_arrival);
		case STRAIGHT: return ctx.getString(R.string.routing_straight);
		// Every current constant has its own case, so this applies only to constants added later.
		default: return "";
		}
	}
	
	/**
	 * Get related image
	 * @param inst is the instruction to get the image for
	 * @return 0 if no related image or else the resource id
	 */
	public static int getImageResource(Instruction inst) {
	switch(inst.instruction) {
	case TURNLEFT: return R.drawable.ic_routing_turnleft;
	case TURNRIGHT: return R.drawable.ic_routing_turnright;
	case DOWNSTAIRS: return R.drawable.ic_routing_downstairs;
	case UPSTAIRS: return R.drawable.ic_routing_upstairs;
	case DOWNELEVATOR: return R.drawable.ic_routing_downelevator;
	case UPELEVATOR: return R.drawable.ic_routing_upelevator;
	case ARRIVAL: return R.drawable.ic_routing_arrival;
	case STRAIGHT: return R.drawable.ic_routing_straight;
	default: return 0;
	}
	}
}
