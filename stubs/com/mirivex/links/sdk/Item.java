// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk;

import java.util.HashMap;
import java.util.Map;

/*
 * An object of the store: an id, a property map and an access list. liveXY and liveValues hold
 * what Items.liveDataUpdate recorded for it.
 */
public class Item {
	public String id;
	public Map<String, String> properties = new HashMap<String, String>();
	public Map<String, String> acl = new HashMap<String, String>();
	public LiveXY liveXY;
	public Map<String, LiveValue> liveValues = new HashMap<String, LiveValue>();

	public Item() {
	}

	public String getId() {
		return id;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setProperties(Map<String, String> p) {
		this.properties = p;
	}
}
