/*
 * Snaps an indoor location onto a route's polyline. project walks each pair of consecutive route
 * points, projects the location onto every segment lying wholly on the location's floor, and keeps
 * the nearest result. The returned point carries the snapped coordinates, the distance along the
 * whole polyline up to it, the distance from the location to it, and the bearing of its segment.
 * Jackson can also rebuild such a point through the annotated constructor.
 */
package com.mirivex.indoor.routing;

import com.mirivex.indoor.location.IndoorLocation;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RouteProjectedPoint extends RoutePoint
{
    private static final double EARTH_RADIUS = 6387007.348792;

    public final double distanceFromStart;   //distance from the beginning of the road shape
    public final double distanceToShape;  //distance from the location to the road shape
    public final double bearing;    //heading angle in degrees on the projected point

    @JsonCreator
    public RouteProjectedPoint(@JsonProperty("x") double x, @JsonProperty("y") double y,
                               @JsonProperty("floornumber") int floornumber, @JsonProperty("buildingId") String buildingId,
                               @JsonProperty("distanceStart") double distanceStart, @JsonProperty("distanceShape") double distanceShape,
                               @JsonProperty("bearingAngle") double bearingAngle)
    {
        super(x, y, floornumber, buildingId);

        distanceFromStart = distanceStart;
        distanceToShape = distanceShape;
        bearing = bearingAngle;
    }

    /**
     * Returns null when the route has fewer than two points or no segment has both ends on the
     * location's floor.
     */
    public static RouteProjectedPoint project(IndoorLocation loc, Route route)
    {
        double bestDistance = Double.MAX_VALUE;
        double currentDistance = 0;
        double bearing = 0;
        RouteProjectedPoint ret = null;

        Coordinates P = new Coordinates(loc.longitude, loc.latitude);
        ArrayList<RoutePoint> list = route.route;

        for(int i=0;i<list.size()-1;i++)
        {
            Coordinates A = new Coordinates(list.get(i).x, list.get(i).y);
            Coordinates B = new Coordinates(list.get(i+1).x, list.get(i+1).y);

            if(loc.floornumber == list.get(i).floornumber && loc.floornumber == list.get(i+1).floornumber)
            {
                ProjectionOnSegment pos = new ProjectionOnSegment(P, A, B);
                // Strict comparison keeps the earliest segment when two are equally near.
                if(pos.distance < bestDistance)
                {
                    bestDistance = pos.distance;

                    bearing = getBearingFromAngle(Math.atan2(list.get(i+1).y - list.get(i).y,
                            list.get(i+1).x-list.get(i).x));
                    ret = new RouteProjectedPoint(pos.projectedPoint.x, pos.projectedPoint.y,
                            list.get(i).floornumber, list.get(i).buildingId, currentDistance + pos.position,
                            pos.distance, bearing);
                }
            }

            // Added for every segment, including ones on other floors, so distanceFromStart
            // measures along the full shape.
            currentDistance += ProjectionOnSegment.getDistance(A, B);
        }

        return ret;
    }

    private static double getDistanceInMeters(double x1, double y1, double x2, double y2)
    {
        x1 = Math.toRadians(x1);
        y1 = Math.toRadians(y1);
        x2 = Math.toRadians(x2);
        y2 = Math.toRadians(y2);

        double value = Math.acos(Math.cos(y1) * Math.cos(y2) * (Math.cos(x1) * Math.cos(x2) + Math.sin(x1) * Math.sin(x2)) +
                Math.sin(y1) * Math.sin(y2));

        return value * EARTH_RADIUS;
    }

    /**
     * Turns an atan2 angle, counter-clockwise from the +x axis, into degrees clockwise from +y: a
     * segment heading +y gives -(90 - 90) = 0, one heading +x gives -(0 - 90) = 90, and one
     * heading -x gives -(180 - 90) = -90.
     */
    private static double getBearingFromAngle(double angle)
    {
        return -1 * (Math.toDegrees(angle) - 90);
    }
}
