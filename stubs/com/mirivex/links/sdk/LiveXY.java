// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk;

/*
 * A position sent with Items.liveDataUpdate, with its ISO 8601 date.
 */
public class LiveXY {
	public final String date;
	public final double x;
	public final double y;

	public LiveXY(String date, double x, double y) {
		this.date = date;
		this.x = x;
		this.y = y;
	}
}
