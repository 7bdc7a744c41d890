// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk.geometry;

/*
 * A rectangle given by its bottom left and upper right corners, as Shape.unmarshal reads it.
 */
public class Box {
	public double bottomLeftX, bottomLeftY, upperRightX, upperRightY;

	public Box(double bottomLeftX, double bottomLeftY, double upperRightX, double upperRightY) {
		this.bottomLeftX = bottomLeftX;
		this.bottomLeftY = bottomLeftY;
		this.upperRightX = upperRightX;
		this.upperRightY = upperRightY;
	}
}
