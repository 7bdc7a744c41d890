/*
 * Holds an AREA Item's id, geometry string and point, all final once built. It can be built from
 * an Item, which parses x and y as doubles, or by Jackson from JSON through the package-private
 * creator, with unknown JSON properties ignored.
 */
package com.mirivex.indoor.routing;

import com.mirivex.links.sdk.Item;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Wraps an Item of type AREA: its geometry string ("marker;x;y", "point;x;y", "circle;x;y;r",
 * "box;x1;y1;x2;y2" or "polygon;x1,y1 x2,y2 ...") and its own point x, y.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Area {
	public static final String KEY_GEOMETRY = "geometry";
	public static final String KEY_X = "x";
	public static final String KEY_Y = "y";

	private final String id;
	private final String geometry;
	private final double x;
	private final double y;

	/**
	 * A missing or malformed x or y makes Double.parseDouble throw, so the Item must carry both.
	 * The geometry string is kept as it stands, without parsing.
	 */
	public Area(Item item) {
		Map<String, String> props = item.getProperties();
		id = item.getId();
		geometry = props.get(KEY_GEOMETRY);
		x = Double.parseDouble(props.get(KEY_X));
		y = Double.parseDouble(props.get(KEY_Y));
	}

	/**
	 * Used by Jackson when a NotificationResult is read back.
	 */
	@JsonCreator
	Area(@JsonProperty("id") String id, @JsonProperty("geometry") String geometry,
			@JsonProperty("x") double x, @JsonProperty("y") double y) {
		this.id = id;
		this.geometry = geometry;
		this.x = x;
		this.y = y;
	}

	public String getId() {
		return id;
	}

	public String getGeometry() {
		return geometry;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
