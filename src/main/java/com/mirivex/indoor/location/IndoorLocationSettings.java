/*
 * Holds tuning values for indoor location: an accuracy, a filter alpha, a beacon distance limit,
 * an RSSI floor and several time spans. Each value is read from a string property of an Item and
 * falls back to its own default when the key is missing or its text does not parse. The
 * no-argument constructor uses every default. toLog renders the getters as JSON through the shared
 * mapper.
 */
package com.mirivex.indoor.location;

import com.mirivex.indoor.JSON;
import com.mirivex.indoor.LogInterface;
import com.mirivex.links.sdk.Item;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class IndoorLocationSettings implements LogInterface{

	//KEYS
	public static final String TYPE = "INDOORLOCATIONSETTINGS";
	public static final String PROP_TYPE = "properties.type";
	public static final String KEY_ACCURACY = "gpsAccuracy";
	public static final String KEY_FILTER_ALPHA = "filterAlpha";
	public static final String KEY_MAX_IBEACON_DISTANCE = "maxIbeaconDistance";
	public static final String KEY_RSSI = "rssi";
	public static final String KEY_TIME = "gpsTime";
	public static final String KEY_TIME_CHANGE_FLOOR = "timeChangeFloor";
	public static final String KEY_TIME_LAST_KNOWN = "timeLastKnown";
	public static final String KEY_TIME_UNKNOWN_DISCOVERY = "timeUnknownDiscovery";
	public static final String KEY_TIME_UNKNOWN_QUERY = "timeUnknownQuery";
	public static final String KEY_TIME_UNKNOWN_RESCAN = "timeUnknownRescan";
	public static final String KEY_TIME_STOP_SCAN = "timeStopScan";
	
	//THRESHOLDS
	private static final double THRESHOLD_ACCURACY = 0.1;
	private static final double THRESHOLD_FILTER_ALPHA = 0.45;
	private static final double THRESHOLD_MAX_IBEACON_DISTANCE = 200.0;
	private static final int THRESHOLD_RSSI = -95;
	private static final long THRESHOLD_TIME = TimeUnit.MINUTES.toMillis(2);
	private static final long THRESHOLD_TIME_CHANGE_FLOOR = TimeUnit.SECONDS.toMillis(10);
	private static final long THRESHOLD_TIME_LAST_KNOWN = TimeUnit.MINUTES.toMillis(2);
	private static final long THRESHOLD_TIME_UNKNOWN_DISCOVERY = TimeUnit.MINUTES.toMillis(1);
	private static final long THRESHOLD_TIME_UNKNOWN_QUERY = TimeUnit.SECONDS.toMillis(5);
	private static final long THRESHOLD_TIME_UNKNOWN_RESCAN = TimeUnit.MINUTES.toMillis(10);
	private static final long THRESHOLD_TIME_STOP_SCAN = TimeUnit.MINUTES.toMillis(2);

	//attributes
	private double accuracy;
	private double filterAlpha;
	private double maxIbeaconDistance;
	private int rssi;
	private long time;
	private long timeChangeFloor;
	private long timeLastKnown;
	private long timeUnknownDiscovery;
	private long timeUnknownQuery;
	private long timeUnknownRescan;
	private long timeStopScan;
	
	//empty constructor, all DEFAULT
	public IndoorLocationSettings(){
		accuracy = THRESHOLD_ACCURACY;
		filterAlpha = THRESHOLD_FILTER_ALPHA;
		maxIbeaconDistance = THRESHOLD_MAX_IBEACON_DISTANCE;
		rssi = THRESHOLD_RSSI;
		time = THRESHOLD_TIME;
		timeChangeFloor = THRESHOLD_TIME_CHANGE_FLOOR;
		timeLastKnown = THRESHOLD_TIME_LAST_KNOWN;
		timeUnknownDiscovery = THRESHOLD_TIME_UNKNOWN_DISCOVERY;
		timeUnknownQuery = THRESHOLD_TIME_UNKNOWN_QUERY;
		timeUnknownRescan = THRESHOLD_TIME_UNKNOWN_RESCAN;
		timeStopScan = THRESHOLD_TIME_STOP_SCAN;
	}
	
	//constructor with Item
	public IndoorLocationSettings(Item item){
		// Each field is parsed in its own try, so one bad value falls back to its default without
		// affecting the others. A missing key yields null, which the parse rejects, and a null map
		// makes every get throw, so all fields take their defaults.
		final Map<String, String> props = item.getProperties();
		try{
			// Double.parseDouble trims surrounding whitespace and accepts forms such as "1e-1".
			accuracy = Double.parseDouble(props.get(KEY_ACCURACY));
		}catch(Exception exc){
			accuracy = THRESHOLD_ACCURACY;
		}
		try{
			filterAlpha = Double.parseDouble(props.get(KEY_FILTER_ALPHA));
		}catch(Exception exc){
			filterAlpha = THRESHOLD_FILTER_ALPHA;
		}
		try{
			maxIbeaconDistance = Double.parseDouble(props.get(KEY_MAX_IBEACON_DISTANCE));
		}catch(Exception exc){
			maxIbeaconDistance = THRESHOLD_MAX_IBEACON_DISTANCE;
		}
		try{
			// Integer.parseInt accepts only whole numbers, so "-80" gives -80 while "-80.5" falls
			// back to -95.
			rssi = Integer.parseInt(props.get(KEY_RSSI));
		}catch(Exception exc){
			rssi = THRESHOLD_RSSI;
		}
		try{
			// Time properties are stored as given, with no unit conversion, so a value matching
			// the two-minute default is written as 120000.
			time = Long.parseLong(props.get(KEY_TIME));
		}catch(Exception exc){
			time = THRESHOLD_TIME;
		}
		try{
			timeChangeFloor = Long.parseLong(props.get(KEY_TIME_CHANGE_FLOOR));
		}catch(Exception exc){
			timeChangeFloor = THRESHOLD_TIME_CHANGE_FLOOR;
		}
		try{
			timeLastKnown = Long.parseLong(props.get(KEY_TIME_LAST_KNOWN));
		}catch(Exception exc){
			timeLastKnown = THRESHOLD_TIME_LAST_KNOWN;
		}
		try{
			timeUnknownDiscovery = Long.parseLong(props.get(KEY_TIME_UNKNOWN_DISCOVERY));
		}catch(Exception exc){
			timeUnknownDiscovery = THRESHOLD_TIME_UNKNOWN_DISCOVERY;
		}
		try{
			timeUnknownQuery = Long.parseLong(props.get(KEY_TIME_UNKNOWN_QUERY));
		}catch(Exception exc){
			timeUnknownQuery = THRESHOLD_TIME_UNKNOWN_QUERY;
		}
		try{
			timeUnknownRescan = Long.parseLong(props.get(KEY_TIME_UNKNOWN_RESCAN));
		}catch(Exception exc){
			timeUnknownRescan = THRESHOLD_TIME_UNKNOWN_RESCAN;
		}
		try{
			timeStopScan = Long.parseLong(props.get(KEY_TIME_STOP_SCAN));
		}catch(Exception exc){
			timeStopScan = THRESHOLD_TIME_STOP_SCAN;
		}
	}


	@Override
	public String toLog(){
		try {
			return JSON.mapper.writeValueAsString(this);
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Getters
	 */
	
	public double getAccuracy() {
		return accuracy;
	}

	public double getFilterAlpha() {
		return filterAlpha;
	}

	public double getMaxIbeaconDistance() {
		return maxIbeaconDistance;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Holds milliseconds when the default applies; a value taken from the Item is returned
	 * unchanged.
	 */
	public long getTime() {
		return time;
	}

	public long getTimeChangeFloor() {
		return timeChangeFloor;
	}

	public long getTimeLastKnown() {
		return timeLastKnown;
	}

	public long getTimeUnknownDiscovery() {
		return timeUnknownDiscovery;
	}

	public long getTimeUnknownQuery() {
		return timeUnknownQuery;
	}

	public long getTimeUnknownRescan() {
		return timeUnknownRescan;
	}

	public long getTimeStopScan() {
		return timeStopScan;
	}
	

}
