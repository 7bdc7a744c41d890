// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk;

import com.mirivex.links.sdk.geometry.Box;

/*
 * An Item with a geometry string. Only the box form "box;x1;y1;x2;y2" is understood.
 */
public class Shape extends Item {
	public String geometry;

	public Shape() {
	}

	public String getGeometry() {
		return geometry;
	}

	// Parses "box;x1;y1;x2;y2" (x1;y1 bottom left, x2;y2 upper right); anything else throws.
	public static Box unmarshal(String geometry) throws Exception {
		if (geometry == null) {
			throw new Exception("no geometry");
		}
		String[] parts = geometry.split(";", -1);
		if (parts.length != 5 || !parts[0].equals("box")) {
			throw new Exception("not a box geometry: " + geometry);
		}
		try {
			return new Box(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
					Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
		} catch (NumberFormatException e) {
			throw new Exception("bad box geometry: " + geometry);
		}
	}
}
