/*
 * Wraps a remote Links session for an indoor-positioning app. It handles login, logout and
 * refresh, reading buildings with their floors, saving buildings, and listing, adding, deleting
 * and updating iBeacon items, plus a Bluetooth LE scan that picks out one nearby iBeacon. Each
 * remote call runs in its own AsyncTask that reads the shared sessionId, username, password and
 * workspace, which the constructors' login fills in. When a call fails with "session expired",
 * each task except logout logs in again with the stored credentials, counting tries in the shared
 * reconnectCurrentAttempt, and a data task then reruns itself. The scan keeps its state in
 * instance fields shared by scanIbeacons, the LE callback and stopRunnable.
 */
package com.mirivex.indoor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.mirivex.links.sdk.Item;
import com.mirivex.links.sdk.LiveValue;
import com.mirivex.links.sdk.LiveXY;
import com.mirivex.links.sdk.OYMLinks;
import com.mirivex.links.sdk.Shape;
import com.mirivex.links.sdk.geometry.Box;
import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResult;
import com.mirivex.links.sdk.search.Term;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Indoor{

	//PROPERTIES CONSTANTS
	public static final String PROP_BUILDING = "properties.building";
	/**
	 * Compared against the TYPE_ constants so that searches can tell buildings, floors and
	 * iBeacons apart.
	 */
	public static final String PROP_TYPE = "properties.type";
	/**
	 * Holds the id of a parent floor; iBeacon lookups match it as an alternative to PROP_BUILDING.
	 */
	public static final String PROP_FLOOR = "properties.floor";
	/**
	 * Sort key, ascending, for floors in GetFloorsFromLinks.
	 */
	public static final String PROP_FLOORNUMBER = "properties.floornumber";
	/**
	 * Sort key, ascending, for buildings when they are fetched by search rather than by id.
	 */
	public static final String PROP_NAME = "properties.name";

	//TYPE CONSTANTS
	public static final String TYPE_IBEACON = "IBEACON";
	public static final String TYPE_BUILDING = "BUILDING";
	public static final String TYPE_FLOOR = "FLOOR";

	//AUTOCONNECT CONSTANTS
	public static final int RSSI_IMMEDIATE_THRESHOLD = -55; //more than...
	/**
	 * After the first reading at or above RSSI_IMMEDIATE_THRESHOLD, the scan stop is brought
	 * forward to this delay; with no such reading the scan ends after SCAN_DELAY_NO_IMMEDIATE.
	 * Example: -50 qualifies because -50 >= -55, while -60 is ignored.
	 */
	public static final long SCAN_DELAY_AFTER_IMMEDIATE = 3000; //ms
	public static final long SCAN_DELAY_NO_IMMEDIATE = 10000; //ms
	/**
	 * Used by the five-argument constructor; with 3, a stale-session task tries to log in three
	 * times before giving up.
	 */
	public static final int DEFAULT_RECONNECT_ATTEMPTS = 3;
	/**
	 * Handed to the caller's onFailure once the reconnect attempts run out, in place of the
	 * session error.
	 */
	public static final String EXCEPTION_IMPOSSIBLE_CONNECT = "Impossible to connect";
	/**
	 * Thrown when a building fetch finds no matching shapes, which sends the caller to onFailure.
	 */
	public static final String EXCEPTION_NO_BUILDINGS = "No Buildings";

	//LINKS PRIVATE & PROTECTED CONSTANTS
	protected static final String LINKS_SESSION_EXPIRED = "session expired";
	/**
	 * Upper bound on results per search and on an accepted bucketSize; a larger bucket falls back
	 * to the first MAX_BUCKET_SIZE buildings.
	 */
	protected static final int MAX_BUCKET_SIZE = 10000;
	/**
	 * Joined with the login workspace to form ACL keys on saved iBeacons: workspace north gives
	 * user-north with R and admin-north with R W.
	 */
	protected static final String ID_USER = "user-";
	protected static final String ID_ADMIN = "admin-";
	protected static final String ACL_R = "R";
	protected static final String ACL_RW = "R W";

	protected OYMLinks oymLinks; //OYM Links library

	protected String sessionId; //Current logged user session ID
	protected String username; //Current logged user username
	protected String password; //Current logged user password
	protected String workspace; //Current logged user workspace
	/**
	 * Zero turns auto-reconnect off, because every session-expired branch requires a nonzero
	 * value; the error then goes to the caller's callback, or is dropped by refresh.
	 */
	protected final int reconnectMaxAttempts;
	/**
	 * Shared by every task in this instance. It is reset to 0 when a reconnect succeeds or when
	 * the attempts run out.
	 */
	protected int reconnectCurrentAttempt;
	/**
	 * Called only from the reconnect branches, which run only when reconnectMaxAttempts is
	 * nonzero; the four-argument constructor leaves it null and the limit at zero.
	 */
	protected AutoconnectCallback autoconnectCallback;

	/*
	 * Initializes Indoor
	 */
	public Indoor(String oymUrl, String user, String password, ConnectCallback callback){
		// With the limit at zero and no autoconnect callback, a session-expired error is reported
		// to each caller unchanged.
		this.reconnectMaxAttempts = 0;
		this.oymLinks = new OYMLinks(oymUrl);
		ConnectToLinks task = new ConnectToLinks(callback);
		task.execute(user, password);
	}


	/*
	 * Initializes Indoor setting autoconnectCallback
	 */
	public Indoor(String oymUrl, String user, String password, ConnectCallback callback, AutoconnectCallback acCallback){
		this(oymUrl, user, password, callback, DEFAULT_RECONNECT_ATTEMPTS, acCallback);
	}
	/*
	 * Initializes Indoor setting autoconnectCallback and max number of attempts to reconnect
	 */
	public Indoor(String oymUrl, String user, String password, ConnectCallback callback, int reconnectMaxAttempts, AutoconnectCallback acCallback){
		// Negative counts clamp to zero, which turns auto-reconnect off.
		this.reconnectMaxAttempts = reconnectMaxAttempts > 0 ? reconnectMaxAttempts : 0;
		this.autoconnectCallback = acCallback;
		this.oymLinks = new OYMLinks(oymUrl);
		ConnectToLinks task = new ConnectToLinks(callback);
		task.execute(user, password);
	}

	/*
	 * Called for reconnect
	 */
	protected void connect(String user, String password, ConnectCallback callback){
		// Starts a fresh login task with the given credentials; the reconnect branches use it, and
		// on success it overwrites sessionId, username, password and workspace.
		ConnectToLinks task = new ConnectToLinks(callback);
		task.execute(user, password);
	}

	/*
	 * AsyncTask base class for Links login
	 */
	private class ConnectToLinks extends AsyncTask<String, Void, Boolean>{

		private ConnectCallback callback;
		private Exception exc;
		public ConnectToLinks(ConnectCallback call) {
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Runs off the main thread, while onPostExecute reports on the main thread, so callers
			// see the new session fields by the time onSucceed fires.
			try{
				// try to connect
				sessionId = oymLinks.Users.login(params[0],params[1]);
				username = params[0];
				password = params[1];
				// The workspace is the text between the first and second periods: operator.north
				// gives north, and a.b.c gives b. A username without a period makes index 1 out of
				// range, and the login is reported as a failure.
				workspace = username.split("\\.")[1]; //after the period
				return true;
			}
			catch (Exception e){
				exc = e;
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean connected) {
			// connected is false only after the catch, so exc is always set when onFailure
			// receives it.
			if (connected) {
				this.callback.onSucceed();
			} else {
				this.callback.onFailure(exc);
			}
		}

	}

	/*
	 * Call logout
	 */
	public void disconnect(){
		// The task has no onPostExecute, so a failed logout is not reported, and the local session
		// fields stay as they are.
		new DisconnectFromLinks().execute(sessionId);
	}

	/*
	 * AsyncTask base class for Links logout
	 */
	private class DisconnectFromLinks extends AsyncTask<String, Void, Boolean>{


		@Override
		protected Boolean doInBackground(String... params) {
			try {
				oymLinks.Users.logout(params[0]);
				return true;
			}
			catch (Exception e){ //Unable to disconnect, ignored
				return false;
			}
		}
	}
	
	/*
	 * Refresh session
	 */
	public void refresh(){
		// A failed refresh has no visible effect except through the reconnect flow in
		// RefreshLinks.
		new RefreshLinks().execute();
	}
	
	/*
	 * AsyncTask base class for Links refresh
	 */
	private class RefreshLinks extends AsyncTask<Void, Void, Boolean>{

		private Exception exc;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				oymLinks.Users.refresh(sessionId);
				return true;
			} catch (Exception e) {
				this.exc = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (!succeeded){
				// Only a failure whose message equals "session expired" (ignoring case) triggers a
				// reconnect, and only while attempts are enabled and up to the maximum. Any other
				// refresh failure is silent.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					// Trace with 3 attempts: at 0 it raises onDisconnected and logs in; each
					// failed login bumps the counter and comes back here, so logins also run at 1
					// and 2; at 3 it reports onFailure, resets and stops, three logins in all. The
					// refresh itself is not rerun after a successful login.
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
						}
						@Override
						public void onFailure(Exception exc) {
							// A failed reconnect bumps the shared counter and tries again until
							// the attempts run out.
							reconnectCurrentAttempt++;
							// Inside the anonymous callback this resolves to the enclosing task's
							// onPostExecute, which still holds the task's original session-expired
							// exception, so the branch above is entered again with the new count.
							onPostExecute(false);
						}
					});
				}
			}
		}

	}

	/*
	 * Get buildings
	 */
	public void getBuildings(GetBuildingsCallback callback) {
		// -1 for offset and bucketSize means no paging; null ids fetch every building by search,
		// and a null box skips filtering.
		this.getBuildings(null, null, -1, -1, callback);
	}

	public void getBuildings(List<String> buildingIdList, GetBuildingsCallback callback) {
		this.getBuildings(buildingIdList, null, -1, -1, callback);
	}

	public void getBuildings(String boundingBox, GetBuildingsCallback callback) {
		this.getBuildings(null, boundingBox, -1, -1, callback);
	}

	public void getBuildings(List<String> buildingIdList, String boundingBox, GetBuildingsCallback callback) {
		this.getBuildings(buildingIdList, boundingBox, -1, -1, callback);
	}

	/**
	 * Paging differs by path. With ids, offset and bucketSize slice the filtered shapes locally.
	 * Without ids, they reach the search only when offset > 0 and 0 < bucketSize <=
	 * MAX_BUCKET_SIZE.
	 */
	public void getBuildings(List<String> buildingIdList, String boundingBox, int offset, int bucketSize, GetBuildingsCallback callback) {
		GetBuildingsFromLinks task = new GetBuildingsFromLinks(buildingIdList, boundingBox, offset, bucketSize, callback);
		task.execute();
	}

	/*
	 * AsyncTask base class for Links Get buildings
	 */
	private class GetBuildingsFromLinks extends AsyncTask<Void, Void, Boolean> {

		private static final String TAG="GetBuildingsFromLinks";

		private final List<String> buildingId;
		private final String boundingBox;
		private final int offset;
		private final int bucketSize;
		private final GetBuildingsCallback callback;

		private Exception exc;
		/**
		 * Stays empty unless doInBackground reaches its end; onSucceed receives it.
		 */
		private List<Building> buildings = new ArrayList<Building>();

		public GetBuildingsFromLinks(List<String> buildingIdList, String boundingBox, int offset, int bucketSize, GetBuildingsCallback callback) {
			this.buildingId = buildingIdList;
			this.boundingBox = boundingBox;
			this.offset = offset;
			this.bucketSize = bucketSize;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// Keyed by building id in insertion order, so the result order follows the search
				// sort or the id lookup; a repeated id keeps its first position but holds the
				// later Building.
				LinkedHashMap<String, Building> buildingsMap = new LinkedHashMap<String, Building>();
				String[] criteria = {PROP_NAME, "asc"};
				String[][] sort = {criteria};
				List<SearchResult> res;

				if (this.buildingId == null){ //Only BUILDINGS
					Term term = new Term("STRING", PROP_TYPE, "MATCH_EXACT", TYPE_BUILDING);
					Term[][] query = {
							{ term }
					};

					SearchRequest sreq;

					// Offset 0 means no paging: offset 10 with bucket 20 asks for that page, while
					// offset 0, or a bucket of 20000, asks for the first 10000 buildings.
					if (this.offset>0 && bucketSize>0 && bucketSize<=MAX_BUCKET_SIZE) //true pagination
						sreq = new SearchRequest((short) 32, null, query, sort, this.offset, this.bucketSize);
					else //no valid pagination: get up to MAX_BUCKET_SIZE Building Shapes
						sreq = new SearchRequest((short) 32, null, query, sort, 0, MAX_BUCKET_SIZE);
					res = searches(sessionId, sreq);

					for(SearchResult sr: res){
						// A result that is not a shape result fails the cast, and the whole fetch
						// fails; the same holds when a Building cannot be built on this path.
						Shape shape = ((SearchResult.Shape) sr).getObject();
						Box bbox;
						if (this.boundingBox!=null){
							Box box = (Box) Shape.unmarshal(this.boundingBox);
							bbox = (Box) Shape.unmarshal(shape.getGeometry());

							// Tests axis-aligned overlap on both axes with edges included: a query
							// box x 0..10 and a building at x 10..15 overlap, since 10 <= 10 and
							// 15 >= 0. The box is applied after the search, so a page can lose
							// buildings that lie outside it.
							if (bbox.bottomLeftX <= box.upperRightX && bbox.upperRightX >= box.bottomLeftX && bbox.bottomLeftY <= box.upperRightY && bbox.upperRightY >= box.bottomLeftY){
								Building b = new Building(shape);
								buildingsMap.put(b.getId(), b);
							}
						}
						else{
							Building b = new Building(shape);
							buildingsMap.put(b.getId(), b);
						}

					}
					// A box that misses every building counts as no buildings too, so the caller
					// gets an error rather than an empty list.
					if (buildingsMap.size()==0) //nothing has been set
						throw new Exception(EXCEPTION_NO_BUILDINGS);
				}
				else{
					// Shapes are fetched by id directly, and here the box filter runs before
					// paging, unlike the search path.
					List<Shape> shapes = oymLinks.Shapes.get(sessionId, this.buildingId);
					Box bbox;
					if (this.boundingBox!=null){
						Box box = (Box) Shape.unmarshal(this.boundingBox);
						// drop shapes outside the bounding box
						Iterator<Shape> shapeIterator = shapes.iterator();
						while (shapeIterator.hasNext()){
							Shape s = shapeIterator.next();
							bbox = (Box) Shape.unmarshal(s.getGeometry());

							if (! (bbox.bottomLeftX <= box.upperRightX && bbox.upperRightX >= box.bottomLeftX && bbox.bottomLeftY <= box.upperRightY && bbox.upperRightY >= box.bottomLeftY))
								shapeIterator.remove();
						}
					}
					// Example with 5 shapes left: offset 2, bucket 10 keeps items 2..4; offset 2,
					// bucket 2 keeps 2 and 3; offset 6 logs a warning and keeps all 5; offset 5
					// gives an empty slice and the No Buildings error.
					if (this.offset >0 && this.bucketSize>0){
						if (this.offset > shapes.size()){
							Log.w(TAG, "GetBuildings | Pagination is not correct. Using all list");
						}
						else if (this.offset+this.bucketSize > shapes.size())
							shapes = shapes.subList(this.offset, shapes.size());
						else
							shapes = shapes.subList(this.offset, this.offset+this.bucketSize);
					}
					if (shapes == null || shapes.size() == 0) //nothing has been set
						throw new Exception(EXCEPTION_NO_BUILDINGS);
					// A shape that cannot become a Building is logged and skipped here. If every
					// one is skipped, the caller receives an empty list.
					for (Shape sh : shapes){ //unmarshal data
						try{
							Building b = new Building(sh);
							buildingsMap.put(b.getId(), b);
						}
						catch(Exception exc){
							Log.e(TAG, "Building with incorrect format, dismissing it", exc);
						}
					}
					Log.i(TAG, "Links: Buildings retrieved");
				}

				/* Getting all floors in the list */
				ArrayList<Floor> floors = getFloorsSync(new ArrayList<String>(buildingsMap.keySet()));
				for (Floor f: floors){
					try{
						// A floor whose building is not in the map gets null here; the resulting
						// exception is swallowed, so that floor is dropped.
						buildingsMap.get(f.getBuilding()).addFloor(f);
					}catch(Exception exc){
						/* floor without building; discarding */
					}
				}
				this.buildings = new ArrayList<Building>(buildingsMap.values());
				return true;
			}
			catch (Exception e){
				Log.e(TAG, "Links: Error while getting buildings: ", e);
				this.exc = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded)
				this.callback.onSucceed(this.buildings);
			else{
				// Same counting as in RefreshLinks, but when the attempts run out the caller's
				// onFailure also gets EXCEPTION_IMPOSSIBLE_CONNECT. A successful login reruns the
				// fetch as a new task, because an AsyncTask executes only once.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
							new GetBuildingsFromLinks(buildingId, boundingBox, offset, bucketSize, callback).execute();
						}
						@Override
						public void onFailure(Exception exc) {
							reconnectCurrentAttempt++;
							// Re-enters this task's onPostExecute with its original exception, so
							// each failed login loops back through the counter check.
							onPostExecute(false);
						}
					});
				}
				else
					this.callback.onFailure(this.exc);
			}
		}
	}




	/*
	 * Update/Create building
	 */
	public void updateBuilding(Building building, UpdateBuildingCallback callback) {
		UpdateBuilding task = new UpdateBuilding(callback);
		task.execute(building);
	}

	/*
	 * AsyncTask base class for Links building update
	 */
	private class UpdateBuilding extends AsyncTask<Building, Void, Boolean>{

		private UpdateBuildingCallback callback;
		private Exception exc;
		private Building building;
		public UpdateBuilding(UpdateBuildingCallback call) {
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(Building... params) {
			try{
				building = params[0];
				Shape shape = building.toShape();
				// A single create-or-update call, so new and existing buildings take the same
				// path.
				oymLinks.Shapes.createOrUpdate(sessionId, shape);
				return true; // It was succesfull, check Exceptions
			}
			catch (Exception e){
				exc = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded)
				callback.onSucceed();
			else{
				// Reconnect flow as in GetBuildingsFromLinks; after a new login, the building kept
				// from doInBackground is saved again.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
							new UpdateBuilding(callback).execute(building);
						}
						@Override
						public void onFailure(Exception exc) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				}
				else
					callback.onFailure(exc);
			}
		}
	}


	/*
	 * Retrieve Floors Synchronously
	 */
	private ArrayList<Floor> getFloorsSync(ArrayList<String> ids) throws Exception{
		ArrayList<Floor> floors = new ArrayList<Floor>();
		Term term1 = null;
		Term termFloor = new Term("STRING", PROP_TYPE, "MATCH_EXACT", TYPE_FLOOR);
		// One row per building id, each pairing that id on PROP_BUILDING with the floor type; two
		// ids give a 2 x 2 array. Search errors propagate to the caller.
		Term[][] query = new Term[ids.size()][2];
		for (int i=0; i<ids.size(); i++){
			term1 = new Term("STRING", PROP_BUILDING, "MATCH_EXACT", ids.get(i));
			query[i] = new Term[] {term1,termFloor};
		}

		// Unsorted and capped at MAX_BUCKET_SIZE floors across all buildings; results that are not
		// items, or do not build a Floor, are logged and skipped.
		SearchRequest req = new SearchRequest((short) 1, null, query, null, 0, MAX_BUCKET_SIZE);
		List<SearchResult> res = searches(sessionId, req);
		for (SearchResult sr: res){
			try{
				Item item = ((SearchResult.Item) sr).getObject();
				floors.add(new Floor(item));
			}catch(Exception exc){
				Log.e(GetBuildingsFromLinks.TAG, "Floor with incorrect format, dismissing it", exc);
			}
		}
		return floors;
	}

	/*
	 * Get Floors of a building
	 */
	public void getFloors(Building building, GetFloorsCallback callback) {
		GetFloorsFromLinks task = new GetFloorsFromLinks(building, callback);
		task.execute();
	}



	/*
	 * AsyncTask base class for Links Get Floors
	 */
	private class GetFloorsFromLinks extends AsyncTask<Void, Void, Boolean>{
		private final String TAG = "GetFloorsFromLinks";

		private GetFloorsCallback callback;

		private List<Floor> floors = new ArrayList<Floor>();

		private Building building;
		private Exception exc;

		public GetFloorsFromLinks(Building bui, GetFloorsCallback call) {
			this.building = bui;
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				String[] criteria={PROP_FLOORNUMBER, "asc"};
				String[][] sort ={criteria};
				// A single-row query holding both terms: this building's id and the floor type.
				Term term1 = new Term("STRING", PROP_BUILDING, "MATCH_EXACT", building.getId());
				Term term2 = new Term("STRING", PROP_TYPE, "MATCH_EXACT", TYPE_FLOOR);
				Term[][] query = { { term1, term2 } };
				// Capped at 5000 floors, sorted by floor number ascending; any further floors are
				// not fetched.
				SearchRequest req=new SearchRequest((short) 1, null, query, sort, 0, 5000);
				List<SearchResult> res = searches(sessionId, req);
				for(SearchResult sr: res){
					try{
						Item item = ((SearchResult.Item) sr).getObject();
						floors.add(new Floor(item));
					}
					catch(Exception exc){
						Log.e(TAG, "Floor with incorrect format, dismissing it", exc);
					}
				}
				return true; // It was succesfull, check Exceptions
			}
			catch (Exception e){
				Log.e(TAG,"Links: Error while getting floors: ", e);
				this.exc = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded)
				this.callback.onSucceed(this.floors);
			else {
				// Reconnect flow as in the other tasks; a new login refetches the floors of the
				// same building.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
							new GetFloorsFromLinks(building, callback).execute();
						}
						@Override
						public void onFailure(Exception exc) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				}
				else
					this.callback.onFailure(this.exc);
			}
		}

	}

	/*
	 * Receive list of Ibeacons of a Building or Floor
	 */
	public void getIbeaconsForBuildingOrFloor(String id, GetIbeaconsForBuildingOrFloorCallback callback) {
		// Wraps the single id in a list so both overloads share one task.
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(id);
		new GetIbeaconsForBuildingOrFloor(ids, callback).execute();
	}
	public void getIbeaconsForBuildingOrFloor(ArrayList<String> ids, GetIbeaconsForBuildingOrFloorCallback callback) {
		new GetIbeaconsForBuildingOrFloor(ids, callback).execute();
	}

	/*
	 * Ibeacons for a Building or Floor
	 */
	private class GetIbeaconsForBuildingOrFloor extends AsyncTask<String, Void, Boolean> {
		private final String TAG = "GetIbeacons";
		private GetIbeaconsForBuildingOrFloorCallback callback;
		private List<IBeacon> iBeacons = new ArrayList<IBeacon>();
		private Exception exc;
		private ArrayList<String> ids; //can be building or floor ID

		public GetIbeaconsForBuildingOrFloor(ArrayList<String> ids, GetIbeaconsForBuildingOrFloorCallback call) {
			this.ids = ids;
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				Term term1 = null;

				Term termType = new Term("STRING", PROP_TYPE, "MATCH_EXACT", TYPE_IBEACON);
				// Two rows per id, one matching it as a building and one as a floor, so the same
				// call serves either kind: ids A and B give four rows.
				Term[][] query = new Term[2*ids.size()][2];
				for (int i=0; i<ids.size(); i++){
					term1 = new Term("STRING", PROP_BUILDING, "MATCH_EXACT", ids.get(i));
					query[(2*i)] = new Term[] {term1,termType};
					term1 = new Term("STRING", PROP_FLOOR, "MATCH_EXACT", ids.get(i));
					query[(2*i)+1] = new Term[] {term1,termType};
				}
				// No sort, at most MAX_BUCKET_SIZE beacons; results that do not build an IBeacon
				// are logged and skipped.
				SearchRequest req = new SearchRequest((short) 1, null, query, null ,0, MAX_BUCKET_SIZE);

				List<SearchResult> res = searches(sessionId, req);

				for(SearchResult sr: res){
					try{
						Item item = ((SearchResult.Item) sr).getObject();
						iBeacons.add(new IBeacon(item));
					}
					catch(Exception exc){
						Log.e(TAG, "IBeacon with incorrect format, dismissing it", exc);
					}
				}

				return true;
			}
			catch (Exception e){
				Log.e(TAG,"Error while getting iBeacons: ", e);
				this.exc = e;
				return false;

			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded)
				this.callback.onSucceed(this.iBeacons);
			else{
				// Same reconnect flow; a new login reruns the search with the same id list.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
							new GetIbeaconsForBuildingOrFloor(ids, callback).execute();
						}
						@Override
						public void onFailure(Exception exc) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				}
				else
					this.callback.onFailure(this.exc);
			}
		}

	}

	private boolean isScanning; // true while a scan is running
	/**
	 * Set by each scanIbeacons call; stopRunnable and the LE callback report to whichever callback
	 * was passed last.
	 */
	private ScanIbeaconsCallback callback;
	private BluetoothAdapter bluetooth;
	/**
	 * The stop timer and cancelScanIbeacons both post to this handler, so stopRunnable runs on its
	 * thread.
	 */
	private Handler handler;
	/**
	 * Keyed by address, so repeated advertisements from one device count once and keep the latest
	 * RSSI.
	 */
	private Map<String, Integer> scanned; // List of iBeacons scanned (Bluetooth address and Rssi)
	private boolean isImmediateFound; // Flag to set if (has found or not) one iBeacon in immediate
	private IBeacon iBeacon; // The iBeacon found (only if one found)

	private Building building; // Building and floor of the current scan
	private Floor floor;

	/*
	 * Scans iBeacons. Receives Building (and Floor) where is being used
	 * @param handler
	 * @param Bluetooth adapter (BluetoothAdapter)
	 * @param Scanned Building
	 * @param Scanned floor
	 * @param callback
	 */
	public void scanIbeacons(Handler handler, BluetoothAdapter bluetoothAdapter, Building building, Floor floor, ScanIbeaconsCallback callback) {
		this.bluetooth = bluetoothAdapter;
		this.handler = handler;
		this.building = building;
		this.floor = floor;
		this.callback = callback;
		this.isScanning = true;
		this.isImmediateFound = false;
		this.scanned = new HashMap<String, Integer>();

		// The long stop is scheduled before scanning starts, so a scan that hears no strong beacon
		// still ends.
		handler.postDelayed(this.stopRunnable, SCAN_DELAY_NO_IMMEDIATE);

		callback.onStart();
		this.bluetooth.startLeScan(LEScanCallback);
	}
	/*
	 * Force stop the scanner. It launch the stopRunnable
	 */
	public void cancelScanIbeacons() {
		// Acts only while scanning: the pending stop is dropped and stopRunnable is posted at
		// once, so it still reports success or failure.
		if (this.isScanning) {
			handler.removeCallbacks(stopRunnable);
			handler.post(stopRunnable);
		}
	}

	/*
	 * Bluetooth scan
	 */
	private BluetoothAdapter.LeScanCallback LEScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

			// Readings below the threshold and records that are not iBeacons are ignored and never
			// enter scanned.
			if(rssi >= RSSI_IMMEDIATE_THRESHOLD && IBeacon.detect(scanRecord)) {

				scanned.put(device.getAddress(), rssi);

				// Only the first qualifying device becomes iBeacon and triggers onImmediateFound;
				// later strong devices only add entries to scanned. The stop moves to 3 seconds
				// after this first hit.
				if (!isImmediateFound) {
					handler.removeCallbacks(stopRunnable);
					handler.postDelayed(stopRunnable, SCAN_DELAY_AFTER_IMMEDIATE); // shorter to prevent unnecessary beacon scanning
					isImmediateFound = true;
					iBeacon = new IBeacon(device, rssi, scanRecord, building, floor);
					callback.onImmediateFound();
				}
			}
		}
	};

	/*
	 * Runner stops the scanning
	 */
	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			bluetooth.stopLeScan(LEScanCallback);

			isScanning = false;
			// Success needs exactly one distinct strong device: one address gives onStopSucceed
			// with the beacon built at the first hit, while none, or two or more, give
			// onStopFailure with the address-to-RSSI map.
			if (scanned.size() == 1)
				callback.onStopSucceed(iBeacon);
			else
				callback.onStopFailure(scanned);
		}
	};

	/*
	 * Add an iBeacon
	 */
	public void addIbeacon(IBeacon iBeacon, IbeaconCallback callback) {
		new AddIbeacon(callback).execute(iBeacon);
	}

	/*
	 * AsyncTask base class for Links Add iBeacon
	 */
	private class AddIbeacon extends AsyncTask<IBeacon, Void, Boolean>{

		private IbeaconCallback callback;
		private Exception exc;
		private IBeacon iBeacon;
		public AddIbeacon(IbeaconCallback call) {
			this.callback = call;
		}
		@Override
		protected Boolean doInBackground(IBeacon... params) {
			try{
				iBeacon = params[0];
				Item item = params[0].toItem();
				// The item's ACL is replaced, not merged: read for user-<workspace> and read-write
				// for admin-<workspace>, using the workspace taken at login.
				item.acl.clear();

				item.acl.put(ID_USER+workspace, ACL_R);
				item.acl.put(ID_ADMIN+workspace, ACL_RW);

				oymLinks.Items.createOrUpdate(sessionId, item);
				return true; // It was succesfull, check Exceptions
			}
			catch (Exception e){
				exc = e;
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded)
				this.callback.onSucceed();
			else{
				// Same reconnect flow; after a new login, the kept beacon is sent again.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
							new AddIbeacon(callback).execute(iBeacon);
						}
						@Override
						public void onFailure(Exception exc) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				}
				else
					callback.onFailure(exc);
			}
		}
	}

	/*
	 * Delete iBeacon
	 */
	public void deleteIbeacon(IBeacon iBeacon, IbeaconCallback callback) {
		new DeleteIbeacon(callback).execute(iBeacon);
	}

	/*
	 * AsyncTask base class for Links Delete iBeacon
	 */
	private class DeleteIbeacon extends AsyncTask<IBeacon, Void, Boolean>{

		private IbeaconCallback callback;
		private Exception exc;
		private IBeacon iBeacon;
		public DeleteIbeacon(IbeaconCallback call) {
			this.callback = call;
		}
		@Override
		protected Boolean doInBackground(IBeacon... params) {
			try{
				iBeacon = params[0];
				// Deletes by the beacon's id only; nothing else of the object is sent.
				oymLinks.Items.delete(sessionId, params[0].getId());
				return true; // It was succesfull, check Exceptions
			}
			catch (Exception e){
				exc = e;
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded)
				this.callback.onSucceed();
			else{
				// Same reconnect flow; after a new login, the kept beacon is deleted again.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
							new DeleteIbeacon(callback).execute(iBeacon);
						}
						@Override
						public void onFailure(Exception exc) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				}
				else
					callback.onFailure(exc);
			}
		}
	}

	/*
	 * Update position or status of an iBeacon
	 */
	public enum UpdateIbeaconType { POSITION, STATUS }
	public void updateIbeacon(IBeacon iBeacon, UpdateIbeaconType type, IbeaconCallback callback) {
		new UpdateIbeacon(type, callback).execute(iBeacon);
	}

	/*
	 * AsyncTask base class for Links Update iBeacon
	 */
	private class UpdateIbeacon extends AsyncTask<IBeacon, Void, Boolean>{

		private UpdateIbeaconType type;
		private IbeaconCallback callback;
		private Exception exc;
		private IBeacon iBeacon;
		public UpdateIbeacon(UpdateIbeaconType type, IbeaconCallback call) {
			this.type = type;
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(IBeacon... params) {
			try{
				iBeacon = params[0];
				Item item = params[0].toItem();
				item.acl.clear();

				item.acl.put(ID_USER+workspace, ACL_R);
				item.acl.put(ID_ADMIN+workspace, ACL_RW);

				LiveXY xy;
				HashMap<String, LiveValue> map;

				// The item record is saved before the live update, so a failing live update still
				// leaves the item written.
				oymLinks.Items.createOrUpdate(sessionId, item);

				// A null type throws at the switch and is handled like any other failure.
				switch(type){
				case POSITION:
					// Position live data: the current UTC time with the beacon's x and y, plus an
					// empty value map.
					xy = new LiveXY(OYMLinks.getIso8601UTCDateString(new Date()), params[0].getX(), params[0].getY());
					oymLinks.Items.liveDataUpdate(sessionId, params[0].getId(), xy, new HashMap<String, LiveValue>(), false);
					return true;
				case STATUS:
					map = new HashMap<String, LiveValue>(); //beacons status
					// Status goes as a string under IBeacon.KEY_STATUS with the current UTC time
					// and no position; a status of 2 is sent as "2".
					map.put(IBeacon.KEY_STATUS, new LiveValue(OYMLinks.getIso8601UTCDateString(new Date()), Integer.toString(params[0].getStatus())));
					oymLinks.Items.liveDataUpdate(sessionId, params[0].getId(), null, map, false);
					return true;
				}

				return false;
			}
			catch (Exception e){
				exc = e;
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded)
				this.callback.onSucceed();
			else{
				// Same reconnect flow; the retry keeps the update type.
				if (exc.getMessage()!=null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED) && reconnectMaxAttempts!=0 && reconnectCurrentAttempt<=reconnectMaxAttempts){
					if (reconnectCurrentAttempt==0)
						autoconnectCallback.onDisconnected();
					else if (reconnectCurrentAttempt==reconnectMaxAttempts){
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt=0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback(){
						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt=0;
							new UpdateIbeacon(type, callback).execute(iBeacon);
						}
						@Override
						public void onFailure(Exception exc) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				}
				else
					callback.onFailure(exc);
			}
		}
	}

	/*
	 * Search query
	 */
	protected List<SearchResult> searches(String session, SearchRequest sr) throws Exception {
		// Returns the result list of a single search call; the caller chooses the session.
		return oymLinks.Searches.searchObjects(session, sr).searchResults;
	}
	/**
	 * Uses the current session field, so it follows the latest login or reconnect.
	 */
	public List<SearchResult> searches(SearchRequest sr) throws Exception{
		return this.searches(this.sessionId, sr);
	}

	/*
	 * Interfaces
	 */
	/*
	 * Connect
	 */
	public interface ConnectCallback{
		public void onSucceed();
		public void onFailure(Exception exc);
	}
	/*
	 * Autoconnect callback (used in case of setting reconnectCallback)
	 */
	public interface AutoconnectCallback{
		/**
		 * onDisconnected fires when a stale session is first seen, onSuccess after each reconnect
		 * login, and onFailure when the attempts run out.
		 */
		public void onSuccess();
		public void onFailure();
		public void onDisconnected();
	}
	/*
	 * Get Buildings
	 */
	public interface GetBuildingsCallback{
		/**
		 * Buildings arrive in name order from the search or in id-lookup order, each carrying the
		 * floors the bulk floor search matched to it.
		 */
		public void onSucceed(List<Building> buildings);
		public void onFailure(Exception exc);
	}
	/*
	 * Update Building callback
	 */
	public interface UpdateBuildingCallback{
		public void onSucceed();
		public void onFailure(Exception exc);
	}
	/*
	 * Get Floors
	 */
	public interface GetFloorsCallback{
		public void onSucceed(List<Floor> floors);
		public void onFailure(Exception exc);
	}
	/*
	 * Get Ibeacons in a Building or floor
	 */
	public interface GetIbeaconsForBuildingOrFloorCallback{
		public void onSucceed(List<IBeacon> iBeacons);
		public void onFailure(Exception exc);
	}
	/*
	 * Scan iBeacons
	 */
	public interface ScanIbeaconsCallback{
		// Before scan
		public void onStart();
		// While scanning
		public void onImmediateFound();
		// After scan start: prompt user
		public void onStopSucceed(IBeacon ibeacon);
		/**
		 * Receives every strong iBeacon address with its last RSSI; the map is empty when none was
		 * heard.
		 */
		public void onStopFailure(Map<String, Integer> scanned);
	}
	/*
	 * Ibeacon operation (CRUD)
	 */
	public interface IbeaconCallback{ //to abstract Delete and update with Add
		public void onSucceed();
		public void onFailure(Exception exc);
	}
}
