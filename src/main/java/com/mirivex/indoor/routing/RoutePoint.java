/*
 * Immutable route vertex holding x as longitude, y as latitude, a floor number and a building id;
 * Jackson builds it from JSON through the annotated constructor, ignoring unknown keys, and toLog
 * writes it back as JSON.
 */
package com.mirivex.indoor.routing;

import com.google.android.gms.maps.model.LatLng;
import com.mirivex.indoor.JSON;
import com.mirivex.indoor.LogInterface;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoutePoint implements LogInterface
{
    public final double x;
    public final double y;
    public final int floornumber;
    public final String buildingId;

    @JsonCreator
    public RoutePoint(@JsonProperty("x") double x, @JsonProperty("y") double y,
                      @JsonProperty("floornumber") int floornumber, @JsonProperty("buildingId") String buildingId)
    {
        this.x = x;
        this.y = y;

        this.floornumber = floornumber;
        this.buildingId = buildingId;
    }

    @Override
    public String toLog()
    {
        try
        {
            // On any serialization failure the stack trace is printed and null is returned.
            return JSON.mapper.writeValueAsString(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public double getLatitude()
    {
        return y;
    }

    public double getLongitude()
    {
        return x;
    }

    public LatLng getLatLng()
    {
        // LatLng takes latitude first, so y is passed before x.
        return new LatLng(y, x);
    }

    @Override
    public String toString()
    {
        // Joins x, y and floor with commas; the building id is left out.
        return x + "," + y + "," + floornumber;
    }
}
