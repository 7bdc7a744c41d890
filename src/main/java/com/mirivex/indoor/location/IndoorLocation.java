/*
 * Holds one computed position as immutable values and carries it as JSON between the indoor
 * service and its receivers. toLog writes it with the shared mapper, and fromIntent parses it from
 * the KEY_JSON extra. The type code decides which inputs are kept. Beacon positions keep every
 * value; GPS, network and fused positions keep coordinates, accuracy and geofence count but drop
 * floor, beacon list and building. Any other code gives an empty position.
 */
package com.mirivex.indoor.location;

import android.content.Intent;

import com.mirivex.indoor.JSON;
import com.mirivex.indoor.LogInterface;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IndoorLocation implements LogInterface {
    public static final String JSON_TYPE = "OYM_TYPE_INDOORLOCATION";
    public static final String KEY_JSON = "OYM_JSON_INDOORLOCATION";
        
    public static final int TYPE_NO = -1;
    public static final int TYPE_IBEACON = 0;
    public static final int TYPE_GPS = 1;
    public static final int TYPE_NETWORK = 2;
    public static final int TYPE_FUSED = 3;
    
    public final double longitude;
    public final double latitude;
    public final int used;
    public final double accuracy;
    public final ArrayList<Double> found;
    public final int floornumber;
    public final int type;
    public final String bName;
    public final String buildingId;
    public final int geofences;

    /**
     * Jackson calls this from fromIntent. The JSON keys floor and buildingName feed the fields
     * floornumber and bName.
     */
    @JsonCreator
    public IndoorLocation(@JsonProperty("longitude") double longitude, @JsonProperty("latitude") double latitude,
                          @JsonProperty("used") int used, @JsonProperty("accuracy") double accuracy,
                          @JsonProperty("found") ArrayList<Double> found, @JsonProperty("floor") int floor,
                          @JsonProperty("type") int type, @JsonProperty("buildingName") String buildingName, 
                          @JsonProperty("buildingId") String buildingId, @JsonProperty("geofences") int geofences) {
        // Each branch assigns every final field exactly once, which the compiler requires for
        // final fields. For example, type 1 with floor 3 and a building id yields floornumber 0,
        // an empty found list and null building fields.
        switch (type) {
            case TYPE_IBEACON:
                this.type = type;
                this.longitude = longitude;
                this.latitude = latitude;
                this.used = used;
                this.accuracy = accuracy;
                this.found = found;
                this.floornumber = floor;
                this.bName = buildingName;
                this.buildingId = buildingId;
                this.geofences = geofences;
                
                break;
            case TYPE_GPS:
            case TYPE_NETWORK:
            case TYPE_FUSED:
                this.type = type;
                this.longitude = longitude;
                this.latitude = latitude;
                this.used = 0;
                this.accuracy = accuracy;
                this.found = new ArrayList<Double>();
                this.floornumber = 0;
                this.bName = null;
                this.buildingId = null;
                this.geofences = geofences;
                
                break;
            
    
            // An unknown code such as 7 is kept as given, but like TYPE_NO it gets zero
            // coordinates, zero accuracy, zero geofences and no building.
            case TYPE_NO:
            default:
                this.type = type;
                this.longitude = 0;
                this.latitude = 0;
                this.used = 0;
                this.accuracy = 0.0;
                this.found = new ArrayList<Double>();
                this.floornumber = 0;
                this.bName = null;
                this.buildingId = null;
                this.geofences = 0;
        }
    }

    
    /**
     * Returns null rather than throwing when serialization fails.
     */
    @Override
    public String toLog() {
        try {
            return JSON.mapper.writeValueAsString(this);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Package-private; IndoorLocationBroadcast calls it to decode location broadcasts.
     */
    static IndoorLocation fromIntent(Intent intent) throws JsonParseException, JsonMappingException, IOException {
        String json = intent.getStringExtra(IndoorLocation.KEY_JSON);
        return JSON.mapper.readValue(json, IndoorLocation.class);
    }
}
