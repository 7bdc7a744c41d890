package com.mirivex.indoor.location;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mirivex.indoor.Building;
import com.mirivex.indoor.IBeacon;
import com.mirivex.indoor.Indoor;
import com.mirivex.indoor.JSON;
import com.mirivex.indoor.routing.IndoorRouting;
import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResult;
import com.mirivex.links.sdk.search.Term;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Persistent service that computes the location of the device.
 * 
 * <p>
 * Outdoor location is obtained through {@link IndoorLocationServiceApi} and indoor
 * location through iBeacons retrieved from the links platform.
 * <br>
 * Locations are sent as local broadcasts whose extras contain a JSON representation of {@link IndoorLocation}.
 * 
 * Extras read when starting this service:
 * 
 * <ul>
 * <li>OYM_REFRESH : long that indicates the refresh rate in milliseconds of emitting location data. Default is 1 second.
 * <li>OYM_URL : string representing the address of the links platform
 * <li>OYM_USER : string representing the username to access the links platform
 * <li>OYM_PASSWORD : string representing the password to access the links platform
 * <li>OYM_TYPE : int to select the type of algorithm. Actual values: 0 -> grid, 1 -> centroid
 * <li>OYM_SETTINGS : JSON representation of {@link IndoorLocationSettings}
 * </ul>
 */

public class IndoorLocationService extends Service {
    
	// Filter alpha
    private double FILTER_ALPHA = 0.45;    
    // The google position is emitted when its accuracy value is not above this one
    private double THRESHOLD_ACCURACY = 0.1;
    // iBeacons farther than this distance from the last filtered position are ignored
    private double THRESHOLD_MAX_IBEACON_DISTANCE = 200;
    // Under this rssi value ignore signal because it's probably a low-quality signal (optimistic approach)
    private int THRESHOLD_RSSI = -95;
    // If the last iBeacon location is older than this value then the google position is emitted
    private long THRESHOLD_TIME = 60 * 60 * 1000;
    // Time in milliseconds before emitting a new position with floor different from the last one
    private long THRESHOLD_TIME_CHANGE_FLOOR = 10 * 1000;
    // Time in milliseconds without known iBeacons before turning OFF iBeacon bluetooth scan
    private long THRESHOLD_TIME_LAST_KNOWN = TimeUnit.MINUTES.toMillis(2);
    // Time in milliseconds of unknownIbeacons discovery
    private long THRESHOLD_TIME_UNKNOWN_DISCOVERY = TimeUnit.MINUTES.toMillis(1);
    // Delay in milliseconds between queries for unknown iBeacons
    private long THRESHOLD_TIME_UNKNOWN_QUERY = TimeUnit.SECONDS.toMillis(5);
    // Time to the next scan
    private long THRESHOLD_TIME_UNKNOWN_RESCAN = TimeUnit.MINUTES.toMillis(10);
    // Time to wait until disabling iBeacon bluetooth scan
    private long THRESHOLD_TIME_STOP_SCAN = TimeUnit.MINUTES.toMillis(2);

    
    
	public static final long DEFAULT_REFRESH = 1000;
	public static final long DEFAULT_DB_UPDATE = 15;
	public static final int DEFAULT_LRUCACHE_SIZE = 40;
	
	private final String TAG = this.getClass().getName();

    private boolean isRunning;
    private long dbPeriod = TimeUnit.MINUTES.toMillis(DEFAULT_DB_UPDATE);
    private Map<String, IBeacon> dbSnapshot = new HashMap<String, IBeacon>();
    private final Object mutex = new Object();
    private LRUCache emittingBeacons = new LRUCache(DEFAULT_LRUCACHE_SIZE);
    
    private BluetoothAdapter bluetooth;
    private IndoorLocationServiceApi api;

    private IndoorRouting links;
    private ArrayList<String> geofencesBuildingsId = new ArrayList<String>();
    private List<Building> buildings = new ArrayList<Building>();
    private Map<String, Building> buildingsMap = new HashMap<String, Building>();
    private int geofenceCount =  0;

    private String oymUrl, oymUsername, oymPassword;
    private Context context;
	private Handler handler;
	private long refresh;
	private int type;

	private double[] googlePos =  new double[3];
	private boolean isPositionAvailable;
	private IndoorLocation lastPos;
	private long lastPosUpdatedTime;
	// For the filter
	private double[] lastPosFilter = new double[2];
	private long timeFloorChanged =  0;
	private Integer lastFloor = null;
	private long timeLastKnownIbeacon;
	
	private IndoorLocationServiceNotifications notifications;
    
	/**
	 * If an iBeacon is not known, it's cached and sent to links interface in order to retrieve it.
	 */
	private boolean isUnknownBeingRetrieved = false;
	private boolean isLeScanStarted = false;
	private boolean isLeUnknownScanStarted = false;
	private final Object mutexUnknown = new Object();
	private ArrayList<IBeacon> unknownIbeacons = new ArrayList<IBeacon>();
    
    
	
    /**
	 * Runnable launched periodically to emit the location computed from iBeacons or google services.
	 * 
	 * 1) Interpolation position from iBeacons
	 * 
	 */
    private Runnable locRunnable = new Runnable() {
    	
        @Override
        public void run() {
        	IndoorLocation loc = null;
        	Intent intent = new Intent(IndoorLocationBroadcast.KEY_INTENT);
        	
        	// Emit position from iBeacons when some have been received
         	if ((emittingBeacons != null) && (!emittingBeacons.isEmpty())) {
         		// Stop location google updates only if running
         		if (api.isRequestingLocationUpdates()) api.removeLocationUpdates();

        		if (type == IndoorLocationLib.TYPE_AVERAGE) {
                	int num = 0;
                	double x = 0, y = 0, acc = 0, weight = 0, tot = 0, floor=0;
                	ArrayList<Double> list = new ArrayList<Double>();
                	
                	IBeacon ibTmp = null;
                	synchronized (emittingBeacons) {
                    	for (String e: emittingBeacons.getAccuracies().keySet()) {                     		
                    		ibTmp = emittingBeacons.get(e);
                    		// Beacons with a positive status never contribute to the position.
                    		if (ibTmp.getStatus() > 0) continue;
                    		
                    		// The distance check applies only once a filtered position exists; a
                    		// zero or NaN in either coordinate means there is none yet, so every
                    		// beacon is accepted.
                    		if ((lastPosFilter[0] != 0) && (lastPosFilter[1] != 0) && (!Double.isNaN(lastPosFilter[0])) && (!Double.isNaN(lastPosFilter[1]))) {
	                        	float res[] = new float[3];
	                    		// Location.distanceBetween takes latitude before longitude, so Y
	                    		// is treated as latitude and X as longitude, and res[0] is the
	                    		// distance in meters compared against
	                    		// THRESHOLD_MAX_IBEACON_DISTANCE.
	                    		Location.distanceBetween(ibTmp.getY(), ibTmp.getX(), lastPosFilter[1], lastPosFilter[0], res);
	                    		if (res[0] > THRESHOLD_MAX_IBEACON_DISTANCE) continue;
                    		}
                    		
                    		double val = emittingBeacons.getAccuracies().get(e);
                    		// This comparison is false for negative infinity and for NaN, so those
                    		// readings add nothing to the sums or to num.
                    		if (val > Double.NEGATIVE_INFINITY) {
	                    		acc += val;
	                    		// Each beacon is weighted by the inverse of its accuracy value, so
	                    		// smaller values pull harder. For example, beacons at x=0
	                    		// (accuracy 1) and x=10 (accuracy 4) get weights 1 and 0.25, tot
	                    		// is 1.25, and x becomes (0 + 2.5) / 1.25 = 2.
	                    		weight =  1 / val;
	                    		tot += weight;
	                    		x += (ibTmp.getX() * weight);
	                    		y += (ibTmp.getY() * weight);
	                    		list.add(ibTmp.getX());
	                    		list.add(ibTmp.getY());
	                    		list.add(val);
	                    		floor += ibTmp.getFloornumber();
	                    		num++;
                    		}
                    	}
                	}
                	
                	// No beacon survived the filters, so the filter and floor are reset and the
                	// next fix starts fresh. The cache reset and the reschedule have to happen here
                	// because the return skips them at the end of run().
                	if (num == 0)  {
                		lastPosFilter = new double[2];
                		lastFloor = null;
                		emittingBeacons = new LRUCache(DEFAULT_LRUCACHE_SIZE);

                		handler.postDelayed(locRunnable, refresh);
                		return;
                	}

                	x /= tot; 
                	y /= tot;
                	acc /=  num;
                	floor /= num;                	
                	// When closest beacons are known, their average floor replaces the floor
                	// averaged over all used beacons.
                	ArrayList<String> lClosest = emittingBeacons.getClosestIbeacons();
                	if ((lClosest != null) && (lClosest.size() != 0)) {
                		// Floor is computed from closest iBeacons
                		floor = 0;
                		for (String identifier: lClosest) {
                    		floor += emittingBeacons.get(identifier).getFloornumber();
                    	}
                		floor /= lClosest.size();
                	}
                	
                	if (lastFloor != null) {
                		// lastFloor is refreshed as a timestamp on every tick whose floor matches.
                		// A different floor is accepted only after THRESHOLD_TIME_CHANGE_FLOOR ms
                		// have passed since the last matching tick, 10 s by default. An averaged
                		// floor such as 1.5 (floors 1 and 2) does not equal 1, so it counts as a
                		// change.
                		if (floor == lastFloor) //No change of floor
                			timeFloorChanged = System.currentTimeMillis();
                		// Otherwhise there has been a change of floor
                		else if ((timeFloorChanged == 0) || (timeFloorChanged + THRESHOLD_TIME_CHANGE_FLOOR <= System.currentTimeMillis())) {
                			lastFloor = (int) Math.round(floor);
                			timeFloorChanged = System.currentTimeMillis();
                		}
                		// Keep previous floor because another floor has been computed before THRESHOLD_TIME_CHANGE_FLOOR ms
                		else floor = lastFloor; 
                	}
                	else {
            			lastFloor = (int) Math.round(floor);
            			timeFloorChanged = System.currentTimeMillis();
            		}

                	
                	// Filtering
                	if ((lastPosFilter[0] != 0) && (lastPosFilter[1] != 0)&& (!Double.isNaN(lastPosFilter[0])) && (!Double.isNaN(lastPosFilter[1]))) {
                		// This is an exponential filter: new = alpha * raw + (1 - alpha) *
                		// previous. With alpha 0.45, raw 10 and previous 20, the result is 4.5 +
                		// 11 = 15.5.
                		x = (x * FILTER_ALPHA) + (lastPosFilter[0] * (1.0 - FILTER_ALPHA));
                		y = (y * FILTER_ALPHA) + (lastPosFilter[1] * (1.0 - FILTER_ALPHA));                		
                	}
                	lastPosFilter[0] = x;
                	
                	lastPosFilter[1] = y;
                	
                	String buildingName = null, buildingId = null;
                	// The building name and id come from the last beacon visited in the loop
                	// above, and stay null while its building is not among the loaded buildings.
                	if ((ibTmp != null) && (buildingsMap.containsKey(ibTmp.getBuilding()))) {
                		buildingName = buildingsMap.get(ibTmp.getBuilding()).getName();
                		buildingId = buildingsMap.get(ibTmp.getBuilding()).getId();
                	}
                	loc = new IndoorLocation(x, y, num, acc, list, (int) Math.round(floor), IndoorLocation.TYPE_IBEACON, buildingName, buildingId, geofenceCount);
                	try {
						String json = JSON.mapper.writeValueAsString(loc);
						intent.putExtra(IndoorLocation.KEY_JSON, json);
						intent.putExtra(IndoorLocationBroadcast.KEY_TYPE, IndoorLocation.JSON_TYPE);
						LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
	                	// lastPos and lastPosUpdatedTime change only after a successful broadcast.
	                	// That time decides when the google fallback further down takes over.
	                	lastPos = loc;
	                	lastPosUpdatedTime = System.currentTimeMillis();
                	} catch (JsonGenerationException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
        		else if (type == IndoorLocationLib.TYPE_CLOSEST) {
                	// The centroid type uses an unweighted average of the closest beacons only.
                	double x = 0, y = 0, acc = 0, floor = 0;
                	ArrayList<Double> list = new ArrayList<Double>();
                	
                	IBeacon ib = null;
                	ArrayList<String> lClosest;
                	synchronized (emittingBeacons) {
                		lClosest = emittingBeacons.getClosestIbeacons();
                	}
                	
                	if ((lClosest != null) && (lClosest.size() != 0)) {
                    	for (String e: lClosest) {
                    		ib = emittingBeacons.get(e);
                    		list.add(ib.getX());
                    		list.add(ib.getY());
                    		list.add(emittingBeacons.getAccuracies().get(e));
                    		x += ib.getX();
                    		y += ib.getY();
                    		floor += ib.getFloornumber();
                    		acc += emittingBeacons.getAccuracies().get(e);
                    	}
                    	x /= lClosest.size(); 
                    	y /= lClosest.size();
                    	floor /= lClosest.size();
                    	acc /=  lClosest.size();
                    	                    	
                    	// Filtering
                    	if ((lastPosFilter[0] != 0) && (lastPosFilter[1] != 0)) {
                    		x = (x * FILTER_ALPHA) + (lastPosFilter[0] * (1.0 - FILTER_ALPHA));
                    		y = (y * FILTER_ALPHA) + (lastPosFilter[1] * (1.0 - FILTER_ALPHA));                		
                    	}
                    	lastPosFilter[0] = x;
                    	lastPosFilter[1] = y;
                    	
                       	String buildingName = null, buildingId = null;
                    	if ((ib != null) && (buildingsMap.containsKey(ib.getBuilding()))) {
                    		buildingName = buildingsMap.get(ib.getBuilding()).getName();
                    		buildingId = buildingsMap.get(ib.getBuilding()).getId();
                    	}
                    	loc = new IndoorLocation(x, y, lClosest.size(), acc, list, (int) Math.round(floor), IndoorLocation.TYPE_IBEACON, buildingName, buildingId, geofenceCount);
                    	try {
    						String json = JSON.mapper.writeValueAsString(loc);
    						intent.putExtra(IndoorLocation.KEY_JSON, json);
    						intent.putExtra(IndoorLocationBroadcast.KEY_TYPE, IndoorLocation.JSON_TYPE);
    						LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
	                    	lastPos = loc;
	                    	lastPosUpdatedTime = System.currentTimeMillis();
                    	} catch (JsonGenerationException e) {
    						e.printStackTrace();
    					} catch (JsonMappingException e) {
    						e.printStackTrace();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}	
                	}
        		}    
        		else {
    				Log.e(TAG, "Location type not supported. Actual value: " + type);
    				api.requestLocationUpdates();
				}
        		
        		// Each tick starts with an empty cache, so the next emission uses only beacons
        		// heard since this one.
        		emittingBeacons = new LRUCache(DEFAULT_LRUCACHE_SIZE);
         	}

        	else if (!api.isRequestingLocationUpdates()) {
        		// Request location updates only if not running
        		api.requestLocationUpdates();
            	// Last location update not yet received
        		try {
					// When beacons have just disappeared, google updates are started and the
					// previous location is sent again meanwhile.
					String json = JSON.mapper.writeValueAsString(lastPos);
					intent.putExtra(IndoorLocation.KEY_JSON, json);
					intent.putExtra(IndoorLocationBroadcast.KEY_TYPE, IndoorLocation.JSON_TYPE);
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

            	} catch (JsonGenerationException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	
         	// Emit the google position if no iBeacon location is recent enough or google accuracy is sufficient
         	else if ((lastPosUpdatedTime == -1) || ((lastPosUpdatedTime != -1) && ((googlePos[2] <=  THRESHOLD_ACCURACY) || (lastPosUpdatedTime + THRESHOLD_TIME < System.currentTimeMillis())))) {
         		// Do not create a new intent if position and accuracy aren't available
         		if (!isPositionAvailable) {
	            	handler.postDelayed(locRunnable,  refresh);
	            	return;
         		}
         		else loc = new IndoorLocation(googlePos[1], googlePos[0], 0, googlePos[2], null, 0, IndoorLocation.TYPE_FUSED, null, null, geofenceCount);
         		try {
					String json = JSON.mapper.writeValueAsString(loc);
					intent.putExtra(IndoorLocation.KEY_JSON, json);
					intent.putExtra(IndoorLocationBroadcast.KEY_TYPE, IndoorLocation.JSON_TYPE);
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
					// Reset filter
                	lastPosFilter = new double[2];
                	// Setting -1 keeps this branch selected on later ticks until a new iBeacon fix
                	// is emitted.
                	lastPosUpdatedTime = -1;
            	} catch (JsonGenerationException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
         	}
         	else {
         		// Still send last location update even if position doesn't change
         		try {
					String json = JSON.mapper.writeValueAsString(lastPos);
					intent.putExtra(IndoorLocation.KEY_JSON, json);
					intent.putExtra(IndoorLocationBroadcast.KEY_TYPE, IndoorLocation.JSON_TYPE);
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
					// Reset filter
                	lastPosFilter = new double[2];
            	} catch (JsonGenerationException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
         	}
         	
         	// Notifications exist only after buildings arrive. loc stays null in the re-broadcast
         	// branches, so those send no notification.
         	if ((notifications != null) && (loc != null)) notifications.onLocationUpdate(loc);
         	
        	handler.postDelayed(locRunnable,  refresh);	
        }
        
    };
   
    
    
	/**
	 * Scan callback collecting the iBeacons known to the database
	 */
	private BluetoothAdapter.LeScanCallback LEScanCallback =
	        new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			/*
			 * Differents types of BLE messages can be deteceted. 
			 * Checking if it is an iBeacon
			 */
    		if ((IBeacon.detect(scanRecord)) && (rssi > THRESHOLD_RSSI)) {
    			IBeacon currIb = new IBeacon(device, rssi, scanRecord);
    			// Check if iBeacon is inside the database
        		IBeacon knownIb;
        		synchronized (mutex) {
            		// dbSnapshot is replaced as a whole map under the same mutex, so this lookup
            		// sees either the old snapshot or the new one.
            		knownIb = dbSnapshot.get(currIb.getIdentifier());
				}
        		
        		if (knownIb != null) {
    				// Seeing a known beacon keeps the non-forced stopLeScan from turning the scan
    				// off.
    				timeLastKnownIbeacon = System.currentTimeMillis();
                	synchronized (emittingBeacons) {
                		emittingBeacons.putIBeacon(knownIb, rssi);
					}
        		}
    		}
    	}
    };
    
    // Used only for discovery purposes
	private BluetoothAdapter.LeScanCallback LEUnknownScanCallback =
	        new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			/*
			 * Differents types of BLE messages can be deteceted. 
			 * Checking if it is an iBeacon
			 */
        	if ((!isUnknownBeingRetrieved) && (IBeacon.detect(scanRecord)) && (rssi > THRESHOLD_RSSI)) {
                synchronized (mutexUnknown) {
                	IBeacon unknown = new IBeacon(device, rssi, scanRecord);
                	unknownIbeacons.add(unknown);
				}
        	}
    	}
	};
	
	
	private class RetrieveUnknown extends AsyncTask<ArrayList<IBeacon>, Void, Boolean> {
				
		/*
		 * Stops collecting unknown iBeacons while they are being retrieved
		 */
		protected void onPreExecute() { 
			isUnknownBeingRetrieved = true;
		}

        @Override
		protected Boolean doInBackground(ArrayList<IBeacon>... in) {
        	try {
				ArrayList<IBeacon> ibs = in[0];
	        	synchronized(ibs) {
	        		Term termUuid = null;
		    		Term termMajor = null;
		    		Term termMinor = null;
		    		Term termIbeacon = new Term("STRING", Indoor.PROP_TYPE, "MATCH_EXACT", IBeacon.TYPE);
	        		// There is one row of four terms per collected beacon: type, UUID, major and
	        		// minor.
	        		Term[][] query = new Term[ibs.size()][4];
	
		    		for (int i = 0; i < ibs.size(); i++) {
	                	termUuid = new Term("STRING", IBeacon.KEY_UUID, "MATCH_EXACT", ibs.get(i).getUuid());
	                	termMajor = new Term("NUMERICAL", IBeacon.KEY_MAJOR, "MATCH_EXACT", Integer.toString(ibs.get(i).getMajor()));
	                	termMinor = new Term("NUMERICAL", IBeacon.KEY_MINOR, "MATCH_EXACT", Integer.toString(ibs.get(i).getMinor()));
	            		query[i] = new Term[]{termIbeacon, termUuid, termMajor, termMinor};
		    		}
	        		
		    		SearchRequest req = new SearchRequest((short) 1, null, query, null, 0, 10000);
		    		List<SearchResult> res = links.searches(req);
		    		IBeacon ib = null;
		    		ArrayList<String> ids = new ArrayList<String>();
                    for (SearchResult sr : res) {
                            ib = new IBeacon(((SearchResult.Item) sr).getObject());
                            // The building ids of the matched beacons become the building list
                            // that getIbeacons queries.
                            ids.add(ib.getBuilding());
                    }
                    
                    if (ids.size() != 0) {
                    	// Refreshing the timestamp keeps the stopLeScan() in onPostExecute from
                    	// stopping the scan that was just started.
                    	timeLastKnownIbeacon = System.currentTimeMillis();
                    	setGeofencesBuildingsId(ids);
                    	return true;
                    }
		        	return false;
	        	}
        	} catch (Exception exc) { 
        		Log.e(TAG, "Exception while retrieving unknown iBeacons: " + exc.getMessage());
        		return false;
        	}
		}
				
		/**
         * Since there's a timeout for looking for UNKNOWN iBeacons, try to rescan
         *
         * @param succeed whether unknown iBeacons have been found on the server
         */
		@Override
		protected void onPostExecute(Boolean succeed) {			
			// On success, retry to scan for iBeacons
			if (succeed) {
				// Discovery ends and its pending stop and rescan are cancelled. The beacon list is
				// then fetched at once and the main scan is started.
				stopLeUnknownScan();
				handler.removeCallbacks(runnableStopLeUnknownScan);
				handler.removeCallbacks(runnableRescanUnknown);
				updateTask();
				startLeScan();
				// This is a non-forced stop. timeLastKnownIbeacon was just refreshed, so it does
				// not stop the scan; with no geofence it only schedules a later check after
				// THRESHOLD_TIME_STOP_SCAN.
				stopLeScan();
			}
			// Rescan if LeUnknownScan is active
			else if (isLeUnknownScanStarted) {
				// Retry the query every THRESHOLD_TIME_UNKNOWN_QUERY ms for as long as discovery
				// runs.
				handler.postDelayed(runnableUnknown, THRESHOLD_TIME_UNKNOWN_QUERY );
			}
			// This is cleared only after the result is handled, so collection resumes afterwards.
			isUnknownBeingRetrieved = false;
		}
	};
    
    
    /**
     * Callback for the connection between IndoorRouting and the server
     */
    private Indoor.ConnectCallback connectCallback = new Indoor.ConnectCallback() {
		@Override
		public void onSucceed() {
			// Callbacks that arrive after onDestroy are ignored.
			if (!isRunning) return;
			Log.i(TAG, "Links: Logged in");
			links.getBuildings(buildingsCallback);
		}

		@Override
		public void onFailure(Exception exc) {
			Log.e(TAG, "Links: Error while connecting");
			exc.printStackTrace();
		}
	};
   
    /**
     * Callback receiving the buildings: it stores them, adds their geofences and sets up the notifications.
     */
    private Indoor.GetBuildingsCallback buildingsCallback = new Indoor.GetBuildingsCallback() {
		@Override
		public void onSucceed(List<Building> b) {
			if (!isRunning) return;
			buildings = b;
			
			for (Building bui: buildings) buildingsMap.put(bui.getId(), bui);

			api.addGeofences(b);
			notifications = new IndoorLocationServiceNotifications(links, buildings, getBaseContext());
		}


		@Override
		public void onFailure(Exception ex) {
			ex.printStackTrace();
		}
	};
    
	/**
     * Asynchronous query for the iBeacons of the geofenced buildings
     */
    private Runnable getIbeacons = new Runnable() {
		@Override
		public void run() {
			links.getIbeaconsForBuildingOrFloor(geofencesBuildingsId, getIbeaconsCallback);	
		}
	};
    
	/**
	 * Callback receiving the iBeacons of the geofenced buildings
	 */
	private Indoor.GetIbeaconsForBuildingOrFloorCallback getIbeaconsCallback = new Indoor.GetIbeaconsForBuildingOrFloorCallback() {

		@Override
		public void onSucceed(List<IBeacon> iBeacons) {
			if (!isRunning) return;
			Map<String, IBeacon> map = new HashMap<String, IBeacon>();
			
			for (IBeacon i : iBeacons) {
				map.put(i.getIdentifier(), i);
			}

			synchronized (mutex) {
				dbSnapshot =  map;
			}	
			
			// The snapshot is refreshed every dbPeriod, 15 minutes by default.
			if (isRunning) handler.postDelayed(getIbeacons, dbPeriod);
			// Once a snapshot is loaded, the discovery scan is no longer needed.
			stopLeUnknownScan();
		}

		@Override
		public void onFailure(Exception exc) {
			Log.e(TAG, "Exception while retrieving iBeacons: " + exc.getMessage());
			exc.printStackTrace();

			// After a failure the fetch is retried after 1 s instead of waiting for dbPeriod.
			if (isRunning) handler.postDelayed(getIbeacons, 1 * 1000);
		}
	};
    
	
	/*
	 * Listen for Bluetooth OFF/ON
	 */
	private BroadcastReceiver btListener = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
		        // When Bluetooth is turning off, queued work is cancelled and both scans are
		        // stopped. Discovery starts again once the state is ON.
		        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF) {
		        	removeRunnables();
		        	stopLeScan(true);
		        }
                else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) startLeUnknownScan();
			}
		}
	};
	
    
    
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A start command while running changes nothing: the loop, clients, receiver and settings
		// of the first start stay.
		if (isRunning) return START_REDELIVER_INTENT;
		Log.w(TAG, "Starting service...");

    	context = getBaseContext();
        handler = new Handler();
        
        refresh = intent.getLongExtra(IndoorLocationLib.KEY_REFRESH, DEFAULT_REFRESH);
        type = intent.getIntExtra(IndoorLocationLib.KEY_TYPE, IndoorLocationLib.TYPE_AVERAGE);
        api = new IndoorLocationServiceApi(this);

        // -1 marks that there is no iBeacon fix yet, so the google branch of locRunnable is used
        // first.
        lastPosUpdatedTime = -1;
        isPositionAvailable = false;
        
        // A missing or unparsable settings extra falls back to a default IndoorLocationSettings.
        // THRESHOLD_TIME_STOP_SCAN is not read from settings and keeps its initial value.
        IndoorLocationSettings setts = null;
        try {
            String json = intent.getStringExtra(IndoorLocationLib.KEY_SETTINGS);
            setts = JSON.mapper.readValue(json, IndoorLocationSettings.class);
        } catch (Exception e) {
    		setts = new IndoorLocationSettings();
        } finally {
            if (setts != null) {
                FILTER_ALPHA = setts.getFilterAlpha();
                THRESHOLD_ACCURACY = setts.getAccuracy();
                THRESHOLD_MAX_IBEACON_DISTANCE = setts.getMaxIbeaconDistance();
                THRESHOLD_RSSI = setts.getRssi();
                THRESHOLD_TIME = setts.getTime();
                THRESHOLD_TIME_CHANGE_FLOOR = setts.getTimeChangeFloor();
                THRESHOLD_TIME_LAST_KNOWN = setts.getTimeLastKnown();
                THRESHOLD_TIME_UNKNOWN_DISCOVERY = setts.getTimeUnknownDiscovery();
                THRESHOLD_TIME_UNKNOWN_QUERY = setts.getTimeUnknownQuery();
                THRESHOLD_TIME_UNKNOWN_RESCAN = setts.getTimeUnknownRescan();

            }
        }
		
		final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetooth = bluetoothManager.getAdapter();
		registerReceiver(btListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		
		
    	oymUrl = intent.getStringExtra(IndoorLocationLib.KEY_URL);
        oymUsername = intent.getStringExtra(IndoorLocationLib.KEY_USER);
        oymPassword = intent.getStringExtra(IndoorLocationLib.KEY_PASSWORD);

        links = new IndoorRouting(oymUrl, oymUsername, oymPassword, connectCallback);

        // Discovery starts before the first location tick. isRunning is set last.
        startLeUnknownScan();
        
	    handler.postDelayed(locRunnable,  refresh);
	    isRunning = true;
	    // Restart service with the same intent if killed
		return START_REDELIVER_INTENT;
    } 
    

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
			
    @Override
    public void onDestroy() {
    	// This is cleared first so that callbacks still in flight return without acting.
    	isRunning = false;
    	stopLeScan(true);
    	unregisterReceiver(btListener);
    	removeRunnables();
        handler.removeCallbacks(locRunnable);
        api.disconnect();
        links.disconnect();
        Log.w(TAG, "Finishing service...");
    	super.onDestroy();
    }
    
    private void removeRunnables() {
        handler.removeCallbacks(getIbeacons);
    	handler.removeCallbacks(runnableUnknown);
    	handler.removeCallbacks(runnableRescanUnknown);
    }
    
    /*
     * Sets the (coarse) last known position
     */
    void setGooglePos(double pos[]) {
    	// The array is cloned so later changes by the caller do not alter the stored position.
    	googlePos = pos.clone();
    }
    
    /*
     * Tells to the service whenever a position and an accuracy are received from google services.
     */
    void setPositionAvailable(boolean val) {
    	isPositionAvailable = val;
    }
    
    Context getContext() {
    	return context;
    }
   
    long getRefresh() {
    	return refresh;
    }
    
    void incGeofenceCount() {
		// Entering the first geofence starts the main scan.
		if (geofenceCount == 0) startLeScan();
    	geofenceCount++;
    }
    
    void decGeofenceCount() {
    	// 1 -> 0
		if (geofenceCount == 1) {
			geofenceCount--;
	    	stopLeScan();
		}
		else if (geofenceCount > 0) geofenceCount--;
		// else do nothing
    }
    
    
    
	private void startLeScan() {
		// The flag takes the result of startLeScan, so a start that failed is tried again on the
		// next call.
		if (!isLeScanStarted) isLeScanStarted = bluetooth.startLeScan(LEScanCallback);
	}
    
	private void stopLeScan() {
		stopLeScan(false);
	}
	
    /**
     * 
     * @param force Disable immediately BLE scan
     */
    private void stopLeScan(boolean force) {
    	if (force) {
    		bluetooth.stopLeScan(LEScanCallback);
    		isLeScanStarted = false;
    		stopLeUnknownScan();
    	}
    	// If scan is enabled and timeout has expired then disable BLE scanning for iBeacons
    	else if ((isLeScanStarted) && (timeLastKnownIbeacon + THRESHOLD_TIME_LAST_KNOWN < System.currentTimeMillis())) {
    		bluetooth.stopLeScan(LEScanCallback);
    		isLeScanStarted = false;
    		cancelTask();
    		// In the case the service is started and there are not geofences, empty the server iBeacon list
    		if (geofenceCount == 0) setGeofencesBuildingsId(new ArrayList<String>());
    		handler.removeCallbacks(runnableStopLeScan);
    		handler.postDelayed(runnableRescanUnknown, THRESHOLD_TIME_UNKNOWN_RESCAN);
    	}
    	else if ((isLeScanStarted) && (geofenceCount == 0)) handler.postDelayed(runnableStopLeScan, THRESHOLD_TIME_STOP_SCAN);
	}
    
    private Runnable runnableRescanUnknown = new Runnable() {

    	@Override
    	public void run() {
    		startLeUnknownScan();
    	}
    	
    };
    
    private Runnable runnableStopLeScan = new Runnable() {

		@Override
		public void run() {
	    	stopLeScan();
		}
    	
    };
    
    private Runnable runnableStopLeUnknownScan = new Runnable() {

		@Override
		public void run() {
			stopLeUnknownScan();
		}
    	
    };
    
    private void startLeUnknownScan() {
    	if (!isLeUnknownScanStarted) {
    		// The last-known timeout counts from the start of discovery.
    		timeLastKnownIbeacon = System.currentTimeMillis() ; 
    		isLeUnknownScanStarted = bluetooth.startLeScan(LEUnknownScanCallback);
    		// The first query runs after THRESHOLD_TIME_UNKNOWN_QUERY (5 s), and discovery ends
    		// after THRESHOLD_TIME_UNKNOWN_DISCOVERY (1 minute).
    		handler.postDelayed(runnableUnknown, THRESHOLD_TIME_UNKNOWN_QUERY);
            handler.postDelayed(runnableStopLeUnknownScan, THRESHOLD_TIME_UNKNOWN_DISCOVERY);
    	}
	}

	private void stopLeUnknownScan() {
		if (isLeUnknownScanStarted) {
    		bluetooth.stopLeScan(LEUnknownScanCallback);
    		isLeUnknownScanStarted = false;
    		// Rediscovery is scheduled only while the main scan is off.
    		if ((isRunning) && (!isLeScanStarted)) handler.postDelayed(runnableRescanUnknown, THRESHOLD_TIME_UNKNOWN_RESCAN);
    	}
						
	}
	
	
    /**
     * Runnable for retrieving unknown iBeacons.
     */
    private Runnable runnableUnknown = new Runnable() {

		@Override
		public void run() {
            synchronized (mutexUnknown) {
    			// The shared list itself is passed to the task.
    			new RetrieveUnknown().execute(unknownIbeacons);	
			}
		}
    	
    };

    /**
	 * @return the geofencesBuildingsId
	 */
	ArrayList<String> getGeofencesBuildingsId() {
		synchronized (geofencesBuildingsId) {
			return geofencesBuildingsId;
		}
	}

	/**
	 * @param buildingIds the Ids to set
	 */
	void setGeofencesBuildingsId(ArrayList<String> buildingIds) {
		synchronized (buildingIds) {
			this.geofencesBuildingsId = buildingIds;
		}
	}
	
	void addGeofencesBuildingId(String id) {
		synchronized (geofencesBuildingsId) {
			this.geofencesBuildingsId.add(id);
		}
	}
	
	void removeGeofencesBuildingId(String id) {
		synchronized (geofencesBuildingsId) {
			this.geofencesBuildingsId.remove(id);
		}
	}
	
	/*
	 * A new set of iBeacon has to be retrieved from the server and triggered immediately
	 */
	void updateTask() {
		// The pending fetch is removed before posting, so only one fetch is queued.
		handler.removeCallbacks(getIbeacons);
		handler.post(getIbeacons);
	}
	
	private void cancelTask() {
		handler.removeCallbacks(getIbeacons);
	}
	
	
}
