/*
 * Describes a place-based notification rule: the building, floor and place it concerns, the
 * triggering action, and delay, range and repeat values. It is built either from an Item's string
 * properties or by Jackson from JSON. toLog serializes it with the shared mapper, and fromIntent
 * parses it back from the KEY_JSON extra of an Intent. Unknown JSON fields are ignored when
 * reading.
 */
package com.mirivex.indoor;

import android.content.Intent;

import com.mirivex.links.sdk.Item;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification implements LogInterface {
    public static final String TYPE = "NOTIFICATION";
    public static final String JSON_TYPE = "OYM_TYPE_NOTIFICATION";
    public static final String KEY_JSON = "OYM_JSON_NOTIFICATION";
    public static final String KEY_PROPERTIES = "propertiesList";

    public static final String KEY_TYPE = "type";
    public static final String KEY_BUILDING = "building";
    public static final String KEY_FLOOR = "floor";
    public static final String KEY_FLOORNUMBER = "floornumber";
    public static final String KEY_PLACE = "placeId";
    public static final String KEY_ACTION = "action";
    public static final String KEY_DELAY = "delay";
    public static final String KEY_RANGE = "range";
    public static final String KEY_REPEAT = "repeat";

    public enum NotificationAction {
        ENTER, STAY, LEAVE, NEARBY;

        /**
         * Maps the exact upper-case action text to its constant, so lookups are case-sensitive.
         */
        private static Map<String, NotificationAction> nots = new HashMap<String, NotificationAction>(4);

        static {
            nots.put("ENTER", ENTER);
            nots.put("STAY", STAY);
            nots.put("LEAVE", LEAVE);
            nots.put("NEARBY", NEARBY);
        }

        @JsonCreator
        public static NotificationAction forValue(String value) {
            return nots.get(value);
        }

        @JsonValue
        public String toValue() {
            for (Map.Entry<String, NotificationAction> entry : nots.entrySet()) {
                if (entry.getValue() == this)
                    return entry.getKey();
            }

            return null;
        }
    }

    public final String type;
    public final String id;
    public final String building;
    public final String floor;
    public final int floornumber;
    public final String place;
    public final NotificationAction action;
    public final int delay;
    public final int range;
    public final int repeat;
    public final HashMap<String, String> properties;

    public Notification(Item item) {
        Map<String, String> props = item.getProperties();
        type = TYPE;
        id = item.getId();
        building = props.get(KEY_BUILDING);
        floor = props.get(KEY_FLOOR);
        // Every numeric property goes through Integer.parseInt, so a missing or non-numeric
        // floornumber, delay, range or repeat throws, and the Item cannot become a Notification.
        floornumber = Integer.parseInt(props.get(KEY_FLOORNUMBER));
        place = props.get(KEY_PLACE);
        action = NotificationAction.forValue(props.get(KEY_ACTION));
        delay = Integer.parseInt(props.get(KEY_DELAY));
        range = Integer.parseInt(props.get(KEY_RANGE));
        repeat = Integer.parseInt(props.get(KEY_REPEAT));
        HashMap<String,String> p;
        // propertiesList holds a JSON object as a string. If it is missing or fails to parse,
        // properties falls back to an empty map instead of failing the constructor.
        try {
             p = JSON.mapper.readValue(props.get(KEY_PROPERTIES), HashMap.class); 
        } catch (Exception e) {
            p = new HashMap<String,String>();
        }
        properties = p;
    }

    /**
     * Used by Jackson when fromIntent reads JSON. Unlike the Item constructor, type is taken from
     * the JSON rather than fixed to TYPE.
     */
    @JsonCreator
    Notification(@JsonProperty("id") String id,
                @JsonProperty("building") String building,
                @JsonProperty("floor") String floor,
                @JsonProperty("floornumber") int floornumber,
                @JsonProperty("placeId") String place,
                @JsonProperty("action") NotificationAction action,
                @JsonProperty("delay") int delay,
                @JsonProperty("range") int range,
                @JsonProperty("repeat") int repeat,
                @JsonProperty("properties") HashMap<String, String> properties,
                @JsonProperty("type") String type) {
        this.id = id;
        this.building = building;
        this.floor = floor;
        this.floornumber = floornumber;
        this.place = place;
        this.action = action;
        this.delay = delay;
        this.range = range;
        this.repeat = repeat;
        this.properties = properties;
        this.type = type;
    }

    @Override
    public String toLog() {
        try {
            return JSON.mapper.writeValueAsString(this);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing extra or malformed JSON reaches the caller as an exception.
     */
    public static Notification fromIntent(Intent intent) throws Exception {
        String json = intent.getStringExtra(KEY_JSON);
        return JSON.mapper.readValue(json, Notification.class);
    }
}
