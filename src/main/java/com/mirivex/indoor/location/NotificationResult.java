package com.mirivex.indoor.location;

import android.content.Intent;

import com.mirivex.indoor.JSON;
import com.mirivex.indoor.Notification;
import com.mirivex.indoor.routing.Area;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class will cover the result of a Notification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationResult {

	/**
	 * KEY for the intent
	 */
	public static final String KEY_JSON = "OYM_JSON_NOTIFICATIONRESULT";
	/**
	 * Sent as the type extra next to the JSON; triggerBroadcast sets both.
	 */
	public static final String JSON_TYPE = "OYM_TYPE_NOTIFICATIONRESULT";

	public final Notification notification;

	/**
	 * The place in which the notification has taken place
	 */
	public final Area place;

	/**
	 * Internal constructor
	 */
	@JsonCreator
	NotificationResult(@JsonProperty("notification") Notification notification, @JsonProperty("place") Area place) {
		// Jackson uses this constructor when reading. Its property names must stay in step with
		// the public field names that get written, or fromIntent loses them; unknown properties
		// are ignored by the class annotation.
		this.notification = notification;
		this.place = place;
	}

	/**
	 * Internal constructor
	 */
	NotificationResult(NotificationWrapper nw) {
		this.notification = nw.notification;
		this.place = nw.place;
	}
	
	/**
	 * Static method to getting object from intent
	 */
	static NotificationResult fromIntent(Intent intent) throws Exception {
		// Expects the string written under KEY_JSON by the notification broadcast. Any parse error
		// propagates to the caller.
		final String json = intent.getStringExtra(KEY_JSON);
		return JSON.mapper.readValue(json, NotificationResult.class);
	}

}
