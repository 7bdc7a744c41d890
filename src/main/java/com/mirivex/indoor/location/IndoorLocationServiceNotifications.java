/*
 * Turns indoor location updates into notification broadcasts for areas in the given buildings.
 * Construction starts an asynchronous load that fetches areas, then notifications, and pairs each
 * notification with its area. onLocationUpdate does nothing until that load has succeeded. After
 * that, each update either resolves a wrapper's pending enter or leave, which fires only once it
 * has held for more than eight seconds, or runs the check methods in order to trigger a state or
 * start a pending one. Matching notifications go out as JSON in a local broadcast intent.
 */
package com.mirivex.indoor.location;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mirivex.indoor.Building;
import com.mirivex.indoor.JSON;
import com.mirivex.indoor.Notification;
import com.mirivex.indoor.routing.Area;
import com.mirivex.indoor.routing.IndoorRouting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

class IndoorLocationServiceNotifications {
	private static final String TAG = "JC-Not";
	private static final long DELAY_RESET = TimeUnit.MINUTES.toMillis(15);
	/**
	 * How long, in milliseconds, an enter or leave must stay pending before it fires.
	 */
	private static final long DELAY_TRANSITION = TimeUnit.SECONDS.toMillis(8);

	private final IndoorRouting indoor;
	/**
	 * The building IDs sent with both requests come from here; while it is null, no load ever
	 * starts.
	 */
	private List<Building> buildings;

	private final Context context;
	/**
	 * Filled by a successful load with one wrapper per notification, in the order received; null
	 * before that.
	 */
	private List<NotificationWrapper> notifications;
	private HashMap<String, Area> places;

	/**
	 * isRetrieving blocks a second load while one is in flight; isReady becomes true only when
	 * both requests have succeeded.
	 */
	private boolean isRetrieving = false;
	private boolean isReady = false;

	/**
	 * Constructor
	 * 
	 * @param indoor
	 *            indoor routing communication object
	 * @param buildings
	 *            the buildings
	 * @param context
	 *            context used for the broadcasts
	 */
	IndoorLocationServiceNotifications(IndoorRouting indoor, List<Building> buildings, Context context) {
		Log.d(TAG, "IndoorLocationServiceNotifications Creator");
		this.indoor = indoor;
		this.buildings = buildings;
		this.context = context;
		// Loading starts here and finishes asynchronously. Until it succeeds, every location
		// update is ignored, and one that finds no load in flight starts it again.
		getData();
	}

	/** This is the heart of the logic */
	void onLocationUpdate(IndoorLocation loc) {
		if (!isReady) {
			if (!isRetrieving) {
				getData();
			}
			return;
		}
		if (notifications == null || notifications.size() <= 0) {
			return;
		}
		for (NotificationWrapper nw : notifications) {
			// A wrapper with a pending enter or leave is resolved here instead of being checked
			// again; a wrapper that is processing neither of these is left unchanged.
			if (nw.isProcessing()) {
				if (nw.isProcessing(NotificationWrapper.MASK_E)) {
					if (nw.isInside(loc) && loc.floornumber == nw.notification.floornumber) {
						// if it is in the area still, then check for the delay.
						// if passed, trigger the notification
						if (System.currentTimeMillis() > nw.lastTimeChanged + DELAY_TRANSITION) {
							nw.trigger(NotificationWrapper.MASK_E);
							// The enter state is triggered for every notification, but only ENTER
							// ones are broadcast; for other actions it is the base for the leave
							// and stay checks.
							if (nw.notification.action == Notification.NotificationAction.ENTER) {
								triggerBroadcast(nw);
							}
						}
					} else {
						// Leaving the area or the floor before the delay ends drops the pending
						// enter, so a later entry starts the wait again.
						nw.clearProcess(NotificationWrapper.MASK_E);
					}
				} else if (nw.isProcessing(NotificationWrapper.MASK_O)) {
					// back in the area on the same floor: the leave is cancelled
					if (nw.isInside(loc) && loc.floornumber == nw.notification.floornumber) {
						nw.clearProcess(NotificationWrapper.MASK_O);
					} else {
						if (System.currentTimeMillis() > nw.lastTimeChanged + DELAY_TRANSITION) {
							nw.trigger(NotificationWrapper.MASK_O);
							if (nw.notification.action == Notification.NotificationAction.LEAVE) {
								triggerBroadcast(nw);
							}
						}
					}
				}
			} else {
				// the checks run in order until one of them applies
				if (nw.isTriggered(NotificationWrapper.MASK_N) == false && checkN(nw, loc)) {
				} else if (nw.isTriggered(NotificationWrapper.MASK_E) == false && checkE(nw, loc)) {
				} else if (nw.isTriggered(NotificationWrapper.MASK_O) == false && checkO(nw, loc)) {
				} else if (nw.isTriggered(NotificationWrapper.MASK_I) == false && checkI(nw, loc)) {
				}
			}
		}
	}

	/**
	 * Get the data from the notifications call
	 */
	private void getData() {
		// Returns without setting isRetrieving, so every later update calls this again while
		// buildings is null.
		if (buildings == null) {
			return;
		}
		isRetrieving = true;

		final ArrayList<String> bList = new ArrayList<String>(buildings.size());
		for (final Building b : buildings) {
			bList.add(b.getId());
		}

		// get first the places!
		indoor.getArea(bList, new IndoorRouting.GetAreaCallback() {

			@Override
			public void onSucceed(final List<Area> pls) {
				Log.d(TAG, "Areas succeed");
				// Notifications are requested only after areas succeed, so both lists are in hand
				// when the wrappers are built.
				indoor.getNotifications(bList, new IndoorRouting.GetNotificationsCallback() {

					@Override
					public void onSucceed(final List<Notification> nots) {
						Log.d(TAG, "Notifications succeed");
						places = new HashMap<String, Area>();
						for (final Area p : pls) {
							// Areas that share an ID overwrite each other, and the last one wins.
							places.put(p.getId(), p);
						}
						notifications = new ArrayList<NotificationWrapper>();
						for (final Notification n : nots) {
							// A notification whose place ID matches no area gets a null area.
							notifications.add(new NotificationWrapper(n, places.get(n.place)));
						}

						isReady = true;
						isRetrieving = false;
					}

					@Override
					public void onFailure(Exception exc) {
						Log.e(TAG, "Notifications failed", exc);
						// Clearing the flag without setting isReady lets the next location update
						// retry the whole load, areas included.
						isRetrieving = false;
					}

				});
			}

			@Override
			public void onFailure(Exception exc) {
				Log.e(TAG, "Areas failed", exc);
				isRetrieving = false;
			}

		});
	}

	/**
	 * Triggers the N state when the location is inside the area on the notification's floor. Only
	 * NEARBY notifications are broadcast, and the others just record it; returns true only when it
	 * triggered.
	 */
	boolean checkN(NotificationWrapper nw, IndoorLocation loc) {
		if (loc.floornumber != nw.notification.floornumber) {
			return false;
		}
		if (nw.notification.action == Notification.NotificationAction.NEARBY) {
			if (nw.isInside(loc)) {
				nw.trigger(NotificationWrapper.MASK_N);
				triggerBroadcast(nw);
				return true;
			} else {
				return false;
			}
		} else {
			if (nw.isInside(loc)) {
				nw.trigger(NotificationWrapper.MASK_N);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Starts a pending enter instead of triggering it; onLocationUpdate fires it after the delay.
	 */
	boolean checkE(NotificationWrapper nw, IndoorLocation loc) {
		if (loc.floornumber != nw.notification.floornumber) {
			return false;
		}
		if (nw.isInside(loc)) {
			nw.setProcess(NotificationWrapper.MASK_E);
			return true;
		}
		return false;
	}

	/**
	 * Applies only after enter has been triggered; leaving the area or changing floor starts a
	 * pending leave.
	 */
	boolean checkO(NotificationWrapper nw, IndoorLocation loc) {
		if(nw.isTriggered(NotificationWrapper.MASK_E) == false){
			return false;
		}
		if (!nw.isInside(loc) || nw.notification.floornumber != loc.floornumber) {
			nw.setProcess(NotificationWrapper.MASK_O);
			return true;
		}
		return false;
	}

	boolean checkI(NotificationWrapper nw, IndoorLocation loc) {
		if (nw.isTriggered(NotificationWrapper.MASK_E) == true && nw.isTriggered(NotificationWrapper.MASK_O) == false) {
			if (loc.floornumber != nw.notification.floornumber) {
				return false;
			}
			if (nw.notification.action == Notification.NotificationAction.STAY) {
				if (System.currentTimeMillis() > nw.lastTimeTriggered + TimeUnit.SECONDS.toMillis(nw.notification.delay)) {
					nw.trigger(NotificationWrapper.MASK_I);
					triggerBroadcast(nw);
				}
				return true;
			}
			nw.trigger(NotificationWrapper.MASK_I);
			return true;
		}
		return false;
	}

	/**
	 * LocalBroadcastManager delivers only inside this app's process. Serialization or send errors
	 * are logged and dropped, so one failed broadcast does not stop the loop over the remaining
	 * wrappers.
	 */
	private void triggerBroadcast(NotificationWrapper nw) {
		try {
			// prepare the broadcast
			final Intent intent = new Intent(IndoorLocationBroadcast.KEY_INTENT);
			final NotificationResult nr = new NotificationResult(nw);
			final String json = JSON.mapper.writeValueAsString(nr);
			intent.putExtra(NotificationResult.KEY_JSON, json);
			intent.putExtra(IndoorLocationBroadcast.KEY_TYPE, NotificationResult.JSON_TYPE);

			// send it
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (final Exception exc) {
			Log.e(TAG, "Exception while triggering: ", exc);
		}
	}

}
