// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk;

/*
 * A value sent with Items.liveDataUpdate, with its ISO 8601 date.
 */
public class LiveValue {
	public final String date;
	public final String value;

	public LiveValue(String date, String value) {
		this.date = date;
		this.value = value;
	}
}
