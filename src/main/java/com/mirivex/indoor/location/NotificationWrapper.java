/*
 * Tracks one notification against one place, using a state word and two timestamps. The low four
 * bits of the state word mark events being processed and the next four bits mark events already
 * triggered. On construction the place's geometry string becomes a detection shape. Marker and
 * circle places get a radius in metres. Box and polygon places get an enlarged bounding box in
 * degrees, widened by a fixed margin or by the notification's range for NEARBY actions. isInside
 * and isConsidered test a location against that shape, and callers move event bits through
 * setProcess, trigger and reset.
 */
package com.mirivex.indoor.location;

import android.location.Location;

import com.mirivex.indoor.Notification;
import com.mirivex.indoor.routing.Area;

import java.util.ArrayList;
import java.util.List;

class NotificationWrapper {
	
	Notification notification;
	PlaceGeometry geometry;
	Area place;
	/**
	 * Two 4-bit sets share this field: bits 0-3 hold processing flags and bits 4-7 hold the same
	 * flags once triggered, so trigger(MASK_I) turns 0x2 into 0x20.
	 */
	int state;
	/**
	 * Millisecond wall-clock times, where zero means never set, as after reset; only trigger
	 * writes lastTimeTriggered and only setProcess writes lastTimeChanged.
	 */
	long lastTimeTriggered;
	long lastTimeChanged;
	
	static final int MASK_PROCESS = 0xF;
	static final int MASK_TRIGGERED = 0xF0;
	static final int MASK_SHIFT = 4;
	/**
	 * MASK_E to MASK_N are single bits of the processing nibble; shifting them by MASK_SHIFT
	 * addresses their triggered copy.
	 */
	static final int MASK_E = 1;
	static final int MASK_I = 2;
	static final int MASK_O = 4;
	static final int MASK_N = 8;
	
	/**
	 * Both values are metres, compared against and added to the notification range.
	 */
	private static final double DEFAULT_RADIUS = 10;
	private static final double DEFAULT_INCREASE_MARGIN = 5;
	
	NotificationWrapper(Notification notification, Area place) {
		this.notification = notification;
		this.place = place;
		this.state = 0;
		// Built last because PlaceGeometry reads this wrapper's place and notification.
		this.geometry = new PlaceGeometry(this);
	}
	
	boolean isProcessing() {
		return (state & MASK_PROCESS) != 0;
	}
	
	/**
	 * ANDing with MASK_PROCESS ignores any triggered bits the caller passes in mask.
	 */
	boolean isProcessing(int mask) {
		return (state & MASK_PROCESS & mask) != 0;
	}
	
	/**
	 * Shifting the triggered nibble down lets the same MASK_E to MASK_N values test it.
	 */
	boolean isTriggered(int mask) {
		return ((state & MASK_TRIGGERED) >> MASK_SHIFT & mask) != 0;
	}
	
	/**
	 * The mask is applied unshifted, and the change time is stamped on every call even if the bit
	 * was already set.
	 */
	void setProcess(int mask) {
		state |= mask;
		lastTimeChanged = System.currentTimeMillis();
	}
	
	void clearProcess(int mask) {
		state &= ~mask;
	}
	
	private void setTrigger(int mask) {
		state |= mask << MASK_SHIFT;
	}
	
	private void clearTrigger(int mask) {
		state &= ~(mask << MASK_SHIFT);
	}
	
	/**
	 * Moves bits from processing to triggered; for example, state 0x3 with trigger(MASK_E) clears
	 * bit 0x1 and sets 0x10, giving 0x12.
	 */
	void trigger(int mask) {
		clearProcess(mask);
		setTrigger(mask);
		lastTimeTriggered = System.currentTimeMillis();
	}
	
	void reset() {
		clearProcess(0xFF);	// clear all process and trigger bits
		lastTimeChanged = 0;
		lastTimeTriggered = 0;
	}
	
	class Point {
		
		double x, y;
		
		Point(double x, double y) {
			this.x = x; this.y = y;
		}
		
		/**
		 * Cross product: positive when p2 lies left of the directed line p0 to p1, negative when
		 * right, zero when collinear.
		 */
		private double isLeft(Point p0, Point p1, Point p2) {
			return ((p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y));
		}
		
		/**
		 * Walks consecutive pairs, so a ring counts its closing edge only if it repeats its first
		 * point at the end; nonzero means enclosed, and fewer than two points gives 0.
		 */
		int windingNumber(List<Point> pts) {
			int wn = 0;
			for (int i=0; i<pts.size()-1; i++) {
				if (pts.get(i).y <= y) {
					if (pts.get(i + 1).y > y && isLeft(pts.get(i), pts.get(i + 1), this) > 0)
						// an upward cross : increment winding number
						wn++;
				}
				else if (pts.get(i + 1).y <= y && isLeft(pts.get(i), pts.get(i + 1), this) < 0)
					// a downward cross : decrement winding number
					wn--;
			}
			return wn;
		}
		
	}
	
	private enum PlaceGeometryType {
		MARKER, BOX, CIRCLE, POLYGON, UNSUPPORTED;
	}
	
	/**
	 * Parses "kind;..." strings with x as longitude and y as latitude, matching the Point that
	 * isInside builds from a location.
	 */
	class PlaceGeometry {
		
		final PlaceGeometryType type;
		ArrayList<Point> points;
		double radius;
		
		PlaceGeometry(NotificationWrapper nw) {
			String geometry = nw.place.getGeometry();
			String[] tokens = geometry.split("[;]");
			switch (tokens[0]) {
				case "marker":
				case "point":
					type = PlaceGeometryType.MARKER;		// points.get(0) = coord
					points = new ArrayList<>(1);
					// Example: a NEARBY range of 20 gives radius 25, a NEARBY range of 8 gives 15,
					// and any other action gives 15.
					points.add(new Point(
							Double.parseDouble(tokens[1]), 
							Double.parseDouble(tokens[2])));
					// NearbyNotification: range > 10m => radius = range + 5; otherwise radius = 15
					if (nw.notification.action == Notification.NotificationAction.NEARBY && nw.notification.range > DEFAULT_RADIUS)
						radius = nw.notification.range + DEFAULT_INCREASE_MARGIN;
					else radius = DEFAULT_RADIUS + DEFAULT_INCREASE_MARGIN;
					break;
				case "circle":	
					type = PlaceGeometryType.CIRCLE;		// points.get(0) = center coord
					points = new ArrayList<>(1);
					points.add(new Point(
							Double.parseDouble(tokens[1]), 
							Double.parseDouble(tokens[2])));
					// NearbyNotification: range > r => radius = range + 5; otherwise radius = r + 5
					if (nw.notification.action == Notification.NotificationAction.NEARBY && nw.notification.range > Double.parseDouble(tokens[3]))
						radius = nw.notification.range + DEFAULT_INCREASE_MARGIN;
					else radius = Double.parseDouble(tokens[3]) + DEFAULT_INCREASE_MARGIN;
					break;
				case "box":		
					type = PlaceGeometryType.BOX;		// points.get(0) = min coord; points.get(1) = max coord
					points = new ArrayList<>(2);
					
					double scale;
					// Tokens are min x, min y, max x, max y; the margin is the NEARBY range when
					// it exceeds 5 m, otherwise 5 m, converted to degrees at the min corner and
					// applied to both axes.
					if (nw.notification.action == Notification.NotificationAction.NEARBY && nw.notification.range > DEFAULT_INCREASE_MARGIN)
						scale = getScale(Double.parseDouble(tokens[2]), Double.parseDouble(tokens[1]), nw.notification.range);
					else scale = getScale(Double.parseDouble(tokens[2]), Double.parseDouble(tokens[1]));
					
					points.add(new Point(
							Double.parseDouble(tokens[1]) - scale, 
							Double.parseDouble(tokens[2]) - scale));
					points.add(new Point(
							Double.parseDouble(tokens[3]) + scale, 
							Double.parseDouble(tokens[4]) + scale));
					break;
				case "polygon":
					// Only the enlarged bounding box of the vertices is kept, under type BOX.
					type = PlaceGeometryType.BOX;		// points.get(0) = min coord; points.get(1) = max coord
					points = getBbox(tokens[1].split("[, ]", -1), nw);
					break;
				default:
					// points stays null and radius 0 here, so isInside and isConsidered return
					// false.
					type = PlaceGeometryType.UNSUPPORTED;
			}
		}
		
		// Degrees of latitude that span the default margin in metres
		private double getScale(double lat, double lon){
			return getScale(lat, lon, DEFAULT_INCREASE_MARGIN);
		}
		
		// Degrees of latitude that span the given distance in metres
		private double getScale(double lat, double lon, double increase){
			float[] results = new float[3];
			Location.distanceBetween(lat, lon, lat+0.1, lon, results);
			// results[0] is the metres spanned by 0.1 degree of latitude; if that is 11,100 m, a 5
			// m margin gives 0.5 / 11,100 ≈ 0.000045 degrees.
			return increase*0.1/results[0];
		}
		
		private ArrayList<Point> getBbox(String[] tokens, NotificationWrapper nw) {
			// Tokens alternate x and y: an odd count throws ArrayIndexOutOfBoundsException, an
			// empty token such as from ", " throws NumberFormatException, and no points at all
			// fails at pts.get(0).
			ArrayList<Point> pts = new ArrayList<Point>(tokens.length/2);
			for (int i=0; i<tokens.length; i +=2) {
				pts.add(new Point(
						Double.parseDouble(tokens[i]), 
						Double.parseDouble(tokens[i+1])));
			}
			double minX = pts.get(0).x, minY = pts.get(0).y;
			double maxX = pts.get(0).x, maxY = pts.get(0).y;
			for (int i=1; i<pts.size(); i++) {
				if (minX > pts.get(i).x) minX = pts.get(i).x;
				if (minY > pts.get(i).y) minY = pts.get(i).y;
				if (maxX < pts.get(i).x) maxX = pts.get(i).x;
				if (maxY < pts.get(i).y) maxY = pts.get(i).y;
			}
			Point min = new Point(minX, minY), max = new Point(maxX, maxY);
			
			// process the notification range (Notification::range)
			ArrayList<Point> ret = new ArrayList<Point>(2);
			double scale;
			// NearbyNotification:
			if (nw.notification.action == Notification.NotificationAction.NEARBY && nw.notification.range > DEFAULT_INCREASE_MARGIN)
				scale = getScale(min.y, min.x, nw.notification.range);
			else scale = getScale(min.y, min.x);
			
			ret.add(new Point(min.x - scale, min.y - scale));
			ret.add(new Point(max.x + scale, max.y + scale));
			return ret;
		}
		
	}
	
	boolean isInside(IndoorLocation loc) {
		Point p = new Point(loc.longitude, loc.latitude);
		switch (geometry.type) {
			case MARKER:
			case CIRCLE:
				float[] results = new float[2];
				// Measures from the place's own y,x as latitude and longitude rather than from the
				// parsed point; a distance equal to the radius counts as outside.
				Location.distanceBetween(place.getY(), place.getX(), loc.latitude, loc.longitude, results);
				return results[0] < geometry.radius;
			case BOX:
				// Bounds are inclusive, so a point exactly on an edge of the box is inside.
				return (p.x < geometry.points.get(0).x) || (p.x > geometry.points.get(1).x) ||
						(p.y < geometry.points.get(0).y) || (p.y > geometry.points.get(1).y) ? false : true;
			case POLYGON:
				return p.windingNumber(geometry.points) == 0 ? false : true;
			case UNSUPPORTED:
			default:
				return false;
		}
	}
	
	/**
	 * Only marker and circle places can be considered nearby; any other type returns false.
	 */
	boolean isConsidered(IndoorLocation loc) {
		switch (geometry.type) {
			case MARKER:
			case CIRCLE:
				float[] results = new float[2];
				Location.distanceBetween(place.getY(), place.getX(), loc.latitude, loc.longitude, results);
				return results[0] < geometry.radius;
			case BOX:
			case POLYGON:
			case UNSUPPORTED:
			default:
				return false;
		}
	}
}
