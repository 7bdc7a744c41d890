/*
 * A planar x,y pair, plus parsers that turn comma-separated coordinate text into arrays of such
 * pairs.
 */
package com.mirivex.indoor.routing;

class Coordinates {
	public double x, y;

	public Coordinates() {
	}

	public Coordinates(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Coordinates(Coordinates C) {
		this.x = C.x;
		this.y = C.y;
	}

	/**
	 * Splits only on commas, so "1,2,3,4" gives (1,2),(3,4); an odd count throws at the last pair.
	 */
	public static Coordinates[] makeGeometryFromString(String geometry) {
		String[] points = geometry.split(",");
		Coordinates[] result = new Coordinates[points.length / 2];
		for (int i = 0; i < points.length; i += 2) {
			result[i / 2] = new Coordinates(Double.parseDouble(points[i]), Double.parseDouble(points[i + 1]));
		}
		return result;
	}
	
	/**
	 * For any prefix other than "polyline" it prints an error and returns null, so callers must
	 * check.
	 */
	public static Coordinates[] parseGeometryString(String geometry) {
		Coordinates[] points = null;
		String[] tokens = geometry.split("[;]");
		switch (tokens[0]) {
			case "polyline":
				// expected form: "polyline;x1,y1 x2,y2"
				String[] textPoints = tokens[1].split("[, ]", -1);
				points = new Coordinates[textPoints.length / 2];
				for (int i=0; i<textPoints.length; i +=2) {
					points[i/2] = new Coordinates(
							Double.parseDouble(textPoints[i]), 
							Double.parseDouble(textPoints[i+1]));
				}
				break;
			default:
				System.out.println("Error : geometry string not suitable for an edge");
		}
		return points;
	}
}
