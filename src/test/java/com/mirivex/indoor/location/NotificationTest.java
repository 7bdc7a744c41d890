/*
 * Robolectric tests of place notifications, all observed through one IndoorLocationBroadcast that
 * appends each NotificationResult and its action to two lists kept in step. The walk test rewrites
 * the demo data so every notification sits on the entrance. It then starts IndoorLocationLib,
 * builds the service that the lib started, and moves the test position while advancing the main
 * looper clock. The other tests call the margin checks of NotificationWrapper and the checkN,
 * checkE and checkO steps of IndoorLocationServiceNotifications directly. They also feed updates
 * through a routing whose first search fails, and read a Notification back from an Intent.
 */
package com.mirivex.indoor.location;

import static com.mirivex.indoor.TestSupport.PASSWORD;
import static com.mirivex.indoor.TestSupport.USER;
import static com.mirivex.indoor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mirivex.indoor.Building;
import com.mirivex.indoor.Indoor;
import com.mirivex.indoor.Notification;
import com.mirivex.indoor.Notification.NotificationAction;
import com.mirivex.indoor.TestSupport;
import com.mirivex.indoor.routing.Area;
import com.mirivex.indoor.routing.IndoorRouting;
import com.mirivex.links.sdk.Item;
import com.mirivex.links.sdk.Shape;
import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in step with results: actions.get(i) is always results.get(i).notification.action,
	 * because the receiver below is the only code that fills either list.
	 */
	private final List<NotificationAction> actions = new ArrayList<NotificationAction>();
	private final List<NotificationResult> results = new ArrayList<NotificationResult>();

	/**
	 * Location fixes are ignored and only notification results are recorded; the walk test hands
	 * this receiver to startLocate, while the direct tests register it with LocalBroadcastManager
	 * under KEY_INTENT.
	 */
	private final IndoorLocationBroadcast receiver = new IndoorLocationBroadcast() {
		public void onReceive(IndoorLocation il) { }
		public void onReceive(NotificationResult nr) { results.add(nr); actions.add(nr.notification.action); }
	};

	/**
	 * Each call moves the test location and then runs the main looper for one simulated second, so
	 * inside an await loop every round advances time by a second and lets delayed notifications
	 * come due.
	 */
	private void standAt(double lat, double lon) {
		TestSupport.moveTo(app, lat, lon);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void notifiesEachActionOfAWalk() throws Exception {
		// the demo data with all four notifications on the entrance, floor 0, where the fused
		// position is
		File data = new File(TestSupport.demoUrl().substring(5));
		// The first pattern moves notifications on floor-1 to floor-0 and to the entrance in one
		// go, the second points every remaining placeId at the entrance, and the last shortens a
		// delay of 5 to 1.
		String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)
				.replaceAll("\"floor\": \"floor-1\", \"floornumber\": \"1\", \"placeId\": \"[a-z-]+\"", "\"floor\": \"floor-0\", \"floornumber\": \"0\", \"placeId\": \"area-entrance\"")
				.replaceAll("\"placeId\": \"[a-z-]+\"", "\"placeId\": \"area-entrance\"")
				.replace("\"delay\": \"5\"", "\"delay\": \"1\"");
		// Written back to the same file, because IndoorLocationLib loads the data from this file's
		// URL, not from the string.
		Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));

		// Holds "started" on success or the Exception on failure, so the await below ends either
		// way.
		List<Object> started = new ArrayList<Object>();
		IndoorLocationLib lib = new IndoorLocationLib(app, "file:" + data.getAbsolutePath(), USER, PASSWORD);
		lib.startLocate(receiver, new IndoorLocationLib.StartLocateCallback() {
			public void onSucceed() { started.add("started"); }
			public void onFailure(Exception e) { started.add(e); }
		});
		await(() -> !started.isEmpty());
		// Robolectric only records the Intent that startLocate started, so the await on started
		// must come first; the service is then built from that Intent and driven through onCreate
		// and onStartCommand.
		ServiceController<IndoorLocationService> service = Robolectric.buildService(IndoorLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// nearby at once; enter after 8 s inside; stay 1 s after entering
		await(() -> {
			// Standing still at the entrance point each round lets NEARBY, ENTER and STAY fire in
			// turn as simulated seconds pass.
			standAt(48.8502, 2.3502);
			return actions.contains(NotificationAction.STAY);
		});
		// NEARBY comes before ENTER, and results.get(1) is therefore the ENTER result, whose place
		// and message come from the rewritten data.
		assertEquals(NotificationAction.NEARBY, actions.get(0));
		assertEquals(NotificationAction.ENTER, actions.get(1));
		assertEquals("area-entrance", results.get(1).place.getId());
		assertEquals("Welcome", results.get(1).notification.properties.get("message"));
		// leave after 8 s away
		await(() -> {
			// About 0.0006 degrees north and east of the entrance point, roughly 67 m in latitude
			// alone.
			standAt(48.8508, 2.3508);
			return actions.contains(NotificationAction.LEAVE);
		});
		// Exactly four actions, NEARBY, ENTER, STAY and LEAVE, so none was told twice while
		// standing still.
		assertEquals(4, actions.size());
		lib.stopLocate();
		service.destroy();
	}

	/**
	 * Props are alternating key/value pairs: item("a", "k", "v") sets k to v, and an odd count
	 * throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Item item(String id, String... props) {
		Item item = new Item();
		item.setId(id);
		for (int i = 0; i < props.length; i += 2)
			item.getProperties().put(props[i], props[i + 1]);
		return item;
	}

	/**
	 * A notification on floor 0 with no delay and no repeat, attached to area "a" centred at x
	 * 2.35, y 48.85, so only the action, the range and the geometry string vary.
	 */
	private static NotificationWrapper wrapper(String action, int range, String geometry) {
		Notification n = new Notification(item("n", Notification.KEY_FLOORNUMBER, "0", Notification.KEY_ACTION, action,
				Notification.KEY_DELAY, "0", Notification.KEY_RANGE, Integer.toString(range), Notification.KEY_REPEAT, "0"));
		return new NotificationWrapper(n, new Area(item("a", Area.KEY_GEOMETRY, geometry, Area.KEY_X, "2.35", Area.KEY_Y, "48.85")));
	}

	/**
	 * Longitude comes first, as in the IndoorLocation constructor; no building name or id is set.
	 */
	private static IndoorLocation at(double lon, double lat, int floor) {
		return new IndoorLocation(lon, lat, 1, 1.0, new ArrayList<Double>(), floor, IndoorLocation.TYPE_IBEACON, null, null, 0);
	}

	@Test
	public void testsEachKindOfPlaceWithItsMargin() throws Exception {
		// 1e-4 degree of latitude is about 11 m: markers reach 15 m, or range + 5 for NEARBY
		assertTrue(wrapper("ENTER", 0, "marker;2.35;48.85").isInside(at(2.35, 48.85012, 0)));
		// 48.85012 is 0.00012 degrees, about 13.4 m, from the marker, so it is inside 15 m;
		// 48.85015, at about 16.7 m, is outside.
		assertFalse(wrapper("ENTER", 0, "marker;2.35;48.85").isInside(at(2.35, 48.85015, 0)));
		// 0.0003 degrees is about 33 m, within a NEARBY range of 30 plus 5.
		assertTrue(wrapper("NEARBY", 30, "point;2.35;48.85").isInside(at(2.35, 48.8503, 0)));
		// The 20 m circle holds at 0.00022 degrees, about 24.5 m, and not at 0.00023, about 25.6
		// m, so circles also gain about 5 m.
		assertTrue(wrapper("ENTER", 0, "circle;2.35;48.85;20").isInside(at(2.35, 48.85022, 0)));
		assertFalse(wrapper("ENTER", 0, "circle;2.35;48.85;20").isInside(at(2.35, 48.85023, 0)));
		// boxes and polygons (taken as their box) widen by 5 m, or by a NEARBY range
		assertTrue(wrapper("ENTER", 0, "box;2.35;48.85;2.351;48.851").isInside(at(2.35104, 48.85104, 0)));
		// In latitude, 48.85104 lies about 4.5 m above the box's top edge of 48.851 and still
		// counts as inside.
		assertFalse(wrapper("ENTER", 0, "box;2.35;48.85;2.351;48.851").isInside(at(2.35106, 48.851, 0)));
		// The polygon's box tops out at 48.851, and 48.85115 is about 16.7 m above it, within the
		// NEARBY range of 20.
		assertTrue(wrapper("NEARBY", 20, "polygon;2.35,48.85 2.351,48.85 2.351,48.851 2.35,48.85").isInside(at(2.35, 48.85115, 0)));
		// A line is never inside, not even at its own point.
		assertFalse(wrapper("ENTER", 0, "line;2.35;48.85").isInside(at(2.35, 48.85, 0)));

		// only the place's floor counts, and only NEARBY is told at once
		IndoorLocationServiceNotifications notifications = new IndoorLocationServiceNotifications(null, null, app);
		android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
				new android.content.IntentFilter(IndoorLocationBroadcast.KEY_INTENT));
		NotificationWrapper nearby = wrapper("NEARBY", 0, "marker;2.35;48.85");
		// The same spot on floor 1 gives false, since the place is on floor 0.
		assertFalse(notifications.checkN(nearby, at(2.35, 48.85, 1)));
		assertTrue(notifications.checkN(nearby, at(2.35, 48.85, 0)));
		NotificationWrapper enter = wrapper("ENTER", 0, "marker;2.35;48.85");
		// For ENTER both checks return true at the marker, yet nothing is broadcast for it by the
		// idle below, so true marks only that the condition is met.
		assertTrue(notifications.checkN(enter, at(2.35, 48.85, 0)));
		assertTrue(notifications.checkE(enter, at(2.35, 48.85, 0)));
		// leaving counts only once the enter was told
		assertFalse(notifications.checkO(enter, at(2.36, 48.85, 0)));
		// LocalBroadcastManager delivers through the main looper, so actions stays empty until the
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, actions.size());
		assertEquals(NotificationAction.NEARBY, actions.get(0));
	}

	@Test
	public void loadsItsPlacesAgainAfterAFailure() throws Exception {
		// the network is down for the first search
		final boolean[] down = { true };
		// The override makes the first searches call fail with an IOException and passes every
		// later call to the real search, so NEARBY can arrive only after the places are searched
		// again.
		IndoorRouting links = new IndoorRouting(TestSupport.demoUrl(), USER, PASSWORD, new Indoor.ConnectCallback() {
			public void onSucceed() { }
			public void onFailure(Exception exc) { }
		}) {
			protected List<SearchResult> searches(String session, SearchRequest sr) throws Exception {
				if (down[0]) {
					down[0] = false;
					throw new IOException("network is unreachable");
				}
				return super.searches(session, sr);
			}
		};
		// A building with only its id set, matching the building in the demo data.
		Shape hall = new Shape();
		hall.setId("building-1");
		IndoorLocationServiceNotifications notifications = new IndoorLocationServiceNotifications(links, Collections.singletonList(new Building(hall)), app);
		android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
				new android.content.IntentFilter(IndoorLocationBroadcast.KEY_INTENT));
		// beside the lounge, on its floor
		await(() -> {
			// Each round feeds a fresh update on floor 1 near the lounge; the await passes once a
			// later update has loaded the places and NEARBY is told.
			notifications.onLocationUpdate(at(2.35055, 48.8509, 1));
			return actions.contains(NotificationAction.NEARBY);
		});
	}

	@Test
	public void readsANotificationBackFromJson() throws Exception {
		Notification n = wrapper("STAY", 0, "marker;2.35;48.85").notification;
		// toLog's JSON goes into the KEY_JSON extra and fromIntent parses it back, so equal toLog
		// output shows that every logged field survives.
		Intent intent = new Intent().putExtra(Notification.KEY_JSON, n.toLog());
		Notification back = Notification.fromIntent(intent);
		assertEquals(NotificationAction.STAY, back.action);
		assertEquals(n.toLog(), back.toLog());
		assertTrue(at(2.35, 48.85, 1).toLog().contains("48.85"));
	}
}
