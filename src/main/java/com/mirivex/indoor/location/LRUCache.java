/*
 * Keeps the most recently used iBeacons, keyed by identifier, up to a fixed capacity. Alongside
 * them it keeps a running sum and count of accuracy readings per identifier. Averages built from
 * these let callers pick the identifiers with the lowest mean accuracy.
 */
package com.mirivex.indoor.location;

import com.mirivex.indoor.IBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class LRUCache extends LinkedHashMap<String, IBeacon> {
	private static final long serialVersionUID = 7896755182289587927L;

	private final int capacity;
	private Map<String, Double> accuracy = new HashMap<String, Double>();
	private Map<String, Integer> count = new HashMap<String, Integer>();

	public LRUCache(int capacity) {
		// Access order makes each get or put move its entry to the end, so the eldest entry is the
		// least recently used.
		super(capacity + 1, 1.1F, true); // Pass 'true' for accessOrder.
		this.capacity = capacity;
		this.accuracy = new HashMap<String, Double>();
		this.count = new HashMap<String, Integer>();
	}

	/**
	 * Adds this reading's accuracy to the identifier's sum and raises its count; for example,
	 * readings of 2.0 and 4.0 average 3.0 in getAccuracies.
	 */
	public IBeacon putIBeacon(IBeacon ibeacon, int rssi) {
		if (!accuracy.containsKey(ibeacon.getIdentifier())) {
			accuracy.put(ibeacon.getIdentifier(), ibeacon.getAccuracy(rssi));
			count.put(ibeacon.getIdentifier(), 1);
		} else {
			accuracy.put(ibeacon.getIdentifier(), accuracy.get(ibeacon.getIdentifier()) + ibeacon.getAccuracy(rssi));
			count.put(ibeacon.getIdentifier(), count.get(ibeacon.getIdentifier()) + 1);
		}
		return super.put(ibeacon.getIdentifier(), ibeacon);
	}

	public Map<String, Double> getAccuracies() {
		Map<String, Double> newAcc = new HashMap<String, Double>();
		for (String identifier : accuracy.keySet()) {
			newAcc.put(identifier, accuracy.get(identifier) / count.get(identifier));
		}
		return newAcc;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, IBeacon> eldest) {
		// Called after each insert. Once size passes capacity, the eldest beacon is dropped
		// together with its accuracy sum, and a re-added identifier starts again at count 1
		// because the check looks at the accuracy map.
		if (size() > capacity) {
			accuracy.remove(eldest.getKey());
			return true;
		} else {
			return false;
		}
	}

	public ArrayList<String> getClosestIbeacons() {
		// Ranks by average accuracy. Throws NoSuchElementException when empty. All tied identifiers
		// are returned, and exact equality works because the minimum is one of those averages.
		final Map<String, Double> averages = getAccuracies();
		final double min = Collections.min(averages.values());
		final ArrayList<String> res = new ArrayList<String>();
		for (String s : averages.keySet()) {
			if (averages.get(s) == min) {
				res.add(s);
			}
		}
		return res;
	}

}
