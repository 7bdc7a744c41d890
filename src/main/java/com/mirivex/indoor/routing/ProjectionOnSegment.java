package com.mirivex.indoor.routing;

/**
 * Finds the point of segment s1–s2 closest to p. It tries s1, then s2, then the foot of the
 * perpendicular, and keeps the nearest.
 */
class ProjectionOnSegment {
	public double distance;
	public Coordinates projectedPoint;
	// Position of the projected point, from the seg start. calculated with the
	// distances, not with coordinates
	public double position;
	public double positionPercent; // 0-1 percent over the distance position

	public ProjectionOnSegment(Coordinates p, Coordinates s1, Coordinates s2) {
		double minDist = Double.MAX_VALUE;
		Coordinates v = new Coordinates(s2.x - s1.x, s2.y - s1.y);
		double lenV = Math.sqrt(v.x * v.x + v.y * v.y);
		Coordinates w = new Coordinates(p.x - s1.x, p.y - s1.y);
		// dSeg, position and distance are in meters from getDistance, while v, w, lenV and minDist
		// are in raw coordinate units.
		double dSeg = getDistance(s1, s2);
		// First case, the projection is on the vertex s1
		position = 0;
		positionPercent = 0;
		projectedPoint = new Coordinates(s1);
		distance = getDistance(s1, p);
		minDist = Math.sqrt((p.x - s1.x) * (p.x - s1.x) + (p.y - s1.y) * (p.y - s1.y));
		// Second case, the projection is on the vertex s2
		double dToB = getDistance(s2, p);
		if (dToB < distance) {
			position = dSeg;
			positionPercent = 1;
			projectedPoint = new Coordinates(s2);
			distance = dToB;
			minDist = Math.sqrt((p.x - s2.x) * (p.x - s2.x) + (p.y - s2.y) * (p.y - s2.y));
		}
		// Third case, the projection is on the segment
		// if the angles between v and w is < pi/2, then the intersection
		// between AB and the perpendicular to AB passing through point P belong
		// to the segment AB.
		double alpha1 = Math.atan2(v.y, v.x);
		double alpha2 = Math.atan2(w.y, w.x);
		double delta;
		// Wraps the difference across ±π so delta stays within [0, π]. For example, 170° and -170°
		// give 20°, not 340°.
		if (alpha1 > Math.PI / 2 && alpha2 < -Math.PI / 2) {
			delta = Math.abs(Math.PI * 2 + alpha2 - alpha1);
		} else if (alpha2 > Math.PI / 2 && alpha1 < -Math.PI / 2) {
			delta = Math.abs(Math.PI * 2 + alpha1 - alpha2);
		} else {
			delta = Math.abs(alpha2 - alpha1);
		}
		// Below π/2, p lies ahead of s1 along the segment. len2 is the length along the segment
		// and len3 is the distance at right angles to it.
		if (delta < Math.PI / 2) {
			double lenW = Math.sqrt(w.x * w.x + w.y * w.y);
			double len3 = lenW * Math.sin(delta);
			double len2 = lenW * Math.cos(delta);
			// The foot is used only if it falls before s2 and is nearer than the best endpoint.
			if (len2 < lenV && len3 < minDist) {
				// found
				projectedPoint.x = s1.x + v.x / lenV * len2;
				projectedPoint.y = s1.y + v.y / lenV * len2;
				position = getDistance(s1, projectedPoint);
				positionPercent = position / dSeg;
				distance = getDistance(p, projectedPoint);
				minDist = len3;
			}
		}
	}

	// Returns the distance between two coordinates in meters
	public static double getDistance(Coordinates c1, Coordinates c2) {
		double DEG2RAD = 0.017453292516666667;
		double EARTH_RADIUS = 6.387007348792E06;
		double x1 = c1.x * DEG2RAD;
		double y1 = c1.y * DEG2RAD;
		double x2 = c2.x * DEG2RAD;
		double y2 = c2.y * DEG2RAD;
		return EARTH_RADIUS * Math.acos(Math.cos(y1) * Math.cos(y2) * (Math.cos(x1) * Math.cos(x2) + Math.sin(x1) * Math.sin(x2)) + Math.sin(y1) * Math.sin(y2));
	}
}
