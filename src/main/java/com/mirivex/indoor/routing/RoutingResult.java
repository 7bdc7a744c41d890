package com.mirivex.indoor.routing;

import com.mirivex.indoor.JSON;
import com.mirivex.indoor.LogInterface;
import com.mirivex.indoor.location.IndoorLocation;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoutingResult implements LogInterface
{
    private static final double THRESHOLD_DISTANCE = 10.0;
    public final RouteProjectedPoint projectedPoint;
    public final boolean isRecomputeRequired;

    /**
     * The route is flagged for recomputation once the location lies more than THRESHOLD_DISTANCE
     * from the route shape, measured in the units of distanceToShape, or projects onto no segment
     * of it (projectedPoint is then null).
     */
    RoutingResult(@JsonProperty("route") Route route, @JsonProperty("loc") IndoorLocation loc)
    {
        projectedPoint = route.getProjectedPoint(loc);
        isRecomputeRequired =  projectedPoint == null || projectedPoint.distanceToShape > THRESHOLD_DISTANCE;
    }

    @Override
    public String toLog()
    {
        try
        {
            return JSON.mapper.writeValueAsString(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
