/*
 * Fetches areas, edges and notifications from the Links search service for one or more building
 * ids, each kind through its own AsyncTask, so the search runs off the main thread and the
 * caller's callback runs in onPostExecute. Each entry method starts a fresh task. The task builds
 * a query of two rows per id, calls searches with the inherited session id and turns each result
 * item into a domain object, skipping items it cannot read. When a search fails with the
 * session-expired message and reconnecting is allowed, the task reconnects with the stored
 * username and password and, once connected, starts a new task with the same ids and callback. The
 * reconnect counter lives on the enclosing instance, so all three task kinds share the same
 * attempt count.
 */
package com.mirivex.indoor.routing;

import android.os.AsyncTask;
import android.util.Log;

import com.mirivex.indoor.Indoor;
import com.mirivex.indoor.Notification;
import com.mirivex.links.sdk.Item;
import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResult;
import com.mirivex.links.sdk.search.Term;

import java.util.ArrayList;
import java.util.List;

public class IndoorRouting extends Indoor {
	/**
	 * Matched against PROP_TYPE by GetArea to pick out area items.
	 */
	public final static String TYPE_AREA = "AREA";
	public final static String TYPE_PLACE = "AREA";
	/**
	 * Package-private, like getEdge, so edges are fetched only from within this package.
	 */
	static final String TYPE_EDGE = "EDGE";
	public final static String TYPE_NOTIFICATION = "NOTIFICATION";

	public IndoorRouting(String oymUrl, String user, String password, ConnectCallback callback) {
		super(oymUrl, user, password, callback);
	}

	// This constructor makes autoconnect working.
	public IndoorRouting(String oymUrl, String user, String password, ConnectCallback callback, AutoconnectCallback callbackAutoconnect) {
		super(oymUrl, user, password, callback, callbackAutoconnect);
	}

	// This constructor makes autoconnect working.
	public IndoorRouting(String oymUrl, String user, String password, ConnectCallback callback, int reconnectMaxAttempts, AutoconnectCallback callbackAutoconnect) {
		super(oymUrl, user, password, callback, reconnectMaxAttempts, callbackAutoconnect);
	}

	public interface GetAreaCallback {
		void onSucceed(List<Area> areas);
		void onFailure(Exception exc);
	}
	
	/**
	 * Wraps the one building into a one-element list; returns at once, and the result arrives
	 * later on the callback.
	 */
	public void getArea(String building, GetAreaCallback callback) {
		ArrayList<String> bl = new ArrayList<String>();
		bl.add(building);
		new GetArea(bl, callback).execute();
	}
	
	public void getArea(ArrayList<String> buildingList, GetAreaCallback callback) {
		new GetArea(buildingList, callback).execute();
	}

	/**
	 * An AsyncTask instance can run only once, so every retry below builds a new GetArea instead
	 * of executing this one again.
	 */
	private class GetArea extends AsyncTask<String, Void, Boolean> {
		private final String TAG = "GetArea";
		/**
		 * Filled on the background thread and handed over whole in onPostExecute; it is never
		 * cleared because the task never runs twice.
		 */
		private List<Area> areas = new ArrayList<Area>();
		private GetAreaCallback callback;
		/**
		 * Set only when doInBackground fails, and read only in the failure branch of
		 * onPostExecute.
		 */
		private Exception exc;
		private ArrayList<String> ids;

		public GetArea(ArrayList<String> ids, GetAreaCallback call) {
			this.ids = ids;
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				Term term = null;
				Term termType = new Term("STRING", PROP_TYPE, "MATCH_EXACT", TYPE_AREA);
				// Two rows per id: for ids ["B1","B2"] rows 0 and 1 hold B1 and rows 2 and 3 hold
				// B2. An empty id list builds an empty query, which is still sent.
				Term[][] query = new Term[2 * ids.size()][2];
				for (int i = 0; i < ids.size(); i++) {
					// The same id is matched once as a building and, in the next row, as a floor,
					// each time together with the type term.
					term = new Term("STRING", PROP_BUILDING, "MATCH_EXACT", ids.get(i));
					query[2 * i] = new Term[] { term, termType };
					term = new Term("STRING", PROP_FLOOR, "MATCH_EXACT", ids.get(i));
					query[2 * i + 1] = new Term[] { term, termType };
				}
				SearchRequest req = new SearchRequest((short) 1, null, query, null, 0, MAX_BUCKET_SIZE);
				List<SearchResult> res = searches(sessionId, req);
				for (SearchResult sr : res) {
					try {
						// A result that is not a SearchResult.Item, or whose item Area rejects, is
						// logged and skipped while the rest are kept.
						Item item = ((SearchResult.Item) sr).getObject();
						areas.add(new Area(item));
					} catch (Exception exc) {
						Log.e(TAG, "Area with incorrect format, dismissing it", exc);
					}
				}
				// True even when nothing matched or every item was skipped, so the callback can
				// receive an empty list.
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Links: Error while getting areas: ", e);
				exc = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				callback.onSucceed(areas);
			} else {
				// Retries only for the session-expired message; a null message, a limit of 0 or a
				// counter past the limit sends the error straight to the caller.
				if (exc.getMessage() != null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED)
						&& reconnectMaxAttempts != 0 && reconnectCurrentAttempt <= reconnectMaxAttempts) {
					// The first failure reports the disconnect and then goes on to reconnect.
					if (reconnectCurrentAttempt == 0) {
						autoconnectCallback.onDisconnected();
					} else if (reconnectCurrentAttempt == reconnectMaxAttempts) {
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt = 0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					// On success the attempt counter is reset and the same ids are searched again
					// with the same callback. On failure the counter grows and the attempt is
					// made again, until the attempts run out and the caller hears of it.
					connect(username, password, new ConnectCallback() {

						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt = 0;
							// A fresh task, since this one has already run; it repeats the search
							// under the new session.
							new GetArea(ids, callback).execute();
						}

						@Override
						public void onFailure(Exception e) {
							reconnectCurrentAttempt++;
							// Runs onPostExecute again with exc unchanged, so the session-expired
							// check still passes and the loop goes on until connect succeeds or
							// the count reaches the limit.
							onPostExecute(false);
						}
					});
				} else {
					// Any other error reaches the caller unchanged.
					callback.onFailure(exc);
				}
			}
		}
	}

	interface GetEdgeCallback {
		void onSucceed(ArrayList<Edge> edges);
		void onFailure(Exception exc);
	}
	
	void getEdge(String buildingId, GetEdgeCallback callback) {
		ArrayList<String> bl = new ArrayList<String>();
		bl.add(buildingId);
		new GetEdge(bl, callback).execute();
	}
	
	void getEdge(ArrayList<String> buildingList, GetEdgeCallback callback) {
		new GetEdge(buildingList, callback).execute();
	}

	/**
	 * Same flow as GetArea, but it selects TYPE_EDGE items and builds Edge objects.
	 */
	private class GetEdge extends AsyncTask<String, Void, Boolean> {
		private final String TAG = "GetEdge";
		private ArrayList<Edge> edges = new ArrayList<Edge>();
		private GetEdgeCallback callback;
		private ArrayList<String> ids;
		private Exception exc;

		public GetEdge(ArrayList<String> bl, GetEdgeCallback call) {
			this.ids = bl;
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				Term term = null;
				Term termType = new Term("STRING", PROP_TYPE, "MATCH_EXACT", TYPE_EDGE);
				// Same two rows per id as in GetArea.
				Term[][] query = new Term[2 * ids.size()][2];
				for (int i = 0; i < ids.size(); i++) {
					term = new Term("STRING", PROP_BUILDING, "MATCH_EXACT", ids.get(i));
					query[2 * i] = new Term[] { term, termType };
					term = new Term("STRING", PROP_FLOOR, "MATCH_EXACT", ids.get(i));
					query[2 * i + 1] = new Term[] { term, termType };
				}
				SearchRequest req = new SearchRequest((short) 1, null, query, null, 0, MAX_BUCKET_SIZE);
				List<SearchResult> res = searches(sessionId, req);
				for (SearchResult sr : res) {
					try {
						Item item = ((SearchResult.Item) sr).getObject();
						edges.add(new Edge(item));
					} catch (Exception exc) {
						Log.e(TAG, "Edge with incorrect format, dismissing it", exc);
					}
				}
				// True even with no usable edges.
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Links: Error while getting edges: ", e);
				exc = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				callback.onSucceed(edges);
			} else {
				if (exc.getMessage() != null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED)
						&& reconnectMaxAttempts != 0 && reconnectCurrentAttempt <= reconnectMaxAttempts) {
					if (reconnectCurrentAttempt == 0) {
						autoconnectCallback.onDisconnected();
					} else if (reconnectCurrentAttempt == reconnectMaxAttempts) {
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt = 0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					// Same retry loop as GetArea: success resets the shared count and reruns with
					// the same ids, failure raises it and comes back here.
					connect(username, password, new ConnectCallback() {

						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt = 0;
							new GetEdge(ids, callback).execute();
						}

						@Override
						public void onFailure(Exception e) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				} else {
					// Errors other than an expired session go straight to the caller.
					callback.onFailure(exc);
				}
			}
		}
	}

	public interface GetNotificationsCallback {
		void onSucceed(List<Notification> notifications);
		void onFailure(Exception exc);
	}

	public void getNotifications(String building, GetNotificationsCallback callback) {
		ArrayList<String> bl = new ArrayList<String>();
		bl.add(building);
		new GetNotifications(bl, callback).execute();
	}
	
	public void getNotifications(ArrayList<String> buildingList, GetNotificationsCallback callback) {
		new GetNotifications(buildingList, callback).execute();
	}

	/**
	 * Same flow again, selecting TYPE_NOTIFICATION items and building Notification objects.
	 */
	private class GetNotifications extends AsyncTask<String, Void, Boolean> {
		private final String TAG = "GetNotifications";
		private List<Notification> notifications = new ArrayList<Notification>();
		private ArrayList<String> ids;
		private Exception exc;
		private GetNotificationsCallback callback;

		public GetNotifications(ArrayList<String> ids, GetNotificationsCallback call) {
			this.ids = ids;
			this.callback = call;
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				Term term = null;
				Term termType = new Term("STRING", PROP_TYPE, "MATCH_EXACT", TYPE_NOTIFICATION);
				Term[][] query = new Term[2 * ids.size()][2];
				for (int i = 0; i < ids.size(); i++) {
					term = new Term("STRING", PROP_BUILDING, "MATCH_EXACT", ids.get(i));
					query[2 * i] = new Term[] { term, termType };
					term = new Term("STRING", PROP_FLOOR, "MATCH_EXACT", ids.get(i));
					query[2 * i + 1] = new Term[] { term, termType };
				}
				SearchRequest req = new SearchRequest((short) 1, null, query, null, 0, MAX_BUCKET_SIZE);
				List<SearchResult> res = searches(sessionId, req);
				for (SearchResult sr : res) {
					try {
						Item item = ((SearchResult.Item) sr).getObject();
						notifications.add(new Notification(item));
					} catch (Exception exc) {
						Log.e(TAG, "Notification with incorrect format, dismissing it", exc);
					}
				}
				// True even with no usable notifications.
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Error while getting notifications: ", e);
				exc = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				callback.onSucceed(notifications);
			} else {
				if (exc.getMessage() != null && exc.getMessage().equalsIgnoreCase(LINKS_SESSION_EXPIRED)
						&& reconnectMaxAttempts != 0 && reconnectCurrentAttempt <= reconnectMaxAttempts) {
					if (reconnectCurrentAttempt == 0) {
						autoconnectCallback.onDisconnected();
					} else if (reconnectCurrentAttempt == reconnectMaxAttempts) {
						autoconnectCallback.onFailure();
						reconnectCurrentAttempt = 0;
						callback.onFailure(new Exception(EXCEPTION_IMPOSSIBLE_CONNECT));
						return;
					}
					connect(username, password, new ConnectCallback() {

						@Override
						public void onSucceed() {
							autoconnectCallback.onSuccess();
							reconnectCurrentAttempt = 0;
							// Repeats the search under the new session with the original ids and
							// callback.
							new GetNotifications(ids, callback).execute();
						}

						@Override
						public void onFailure(Exception e) {
							reconnectCurrentAttempt++;
							onPostExecute(false);
						}
					});
				} else {
					// Errors other than an expired session go straight to the caller.
					callback.onFailure(exc);
				}
			}
		}
	}
}
