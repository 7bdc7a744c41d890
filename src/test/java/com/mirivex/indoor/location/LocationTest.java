/*
 * Checks the location side end to end. IndoorLocationLib logs in and starts IndoorLocationService.
 * The test then plays the host: it builds that service from the started Intent, feeds it iBeacon
 * advertisements and GPS fixes, and advances the main looper one second at a time. Positions and
 * notifications reach the lists through the receiver, and tests mostly inspect the latest
 * position. Some tests first rewrite the demo data with a regular expression, and tearDown
 * destroys whatever service a test built.
 */
package com.mirivex.indoor.location;

import static com.mirivex.indoor.TestSupport.PASSWORD;
import static com.mirivex.indoor.TestSupport.USER;
import static com.mirivex.indoor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mirivex.indoor.Notification.NotificationAction;
import com.mirivex.indoor.TestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	// iBeacon minor numbers in the demo data: 1 to 3 on floor 0, 4 and 5 on floor 1
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<IndoorLocation> locations = new ArrayList<IndoorLocation>();
	private final List<NotificationResult> notifications = new ArrayList<NotificationResult>();
	/**
	 * Outcomes of startLocate: "started", the Exception, or "failed" when onFailure gets null.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private IndoorLocationLib lib;
	private ServiceController<IndoorLocationService> service;

	private final IndoorLocationBroadcast receiver = new IndoorLocationBroadcast() {
		public void onReceive(IndoorLocation il) { locations.add(il); }
		public void onReceive(NotificationResult nr) { notifications.add(nr); }
	};

	private final IndoorLocationLib.StartLocateCallback started = new IndoorLocationLib.StartLocateCallback() {
		public void onSucceed() { results.add("started"); }
		public void onFailure(Exception e) { results.add(e == null ? "failed" : e); }
	};

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	/*
	 * What the app and the host do: startLocate, then Android runs the service it started
	 */
	private Intent start(String url, int type) throws Exception {
		// lib is kept so a test can call stopLocate. startLocate must report success before there
		// is a service Intent to build from.
		lib = new IndoorLocationLib(app, url, USER, PASSWORD, type);
		lib.startLocate(receiver, started);
		await(() -> !results.isEmpty());
		assertEquals("started", results.remove(0));
		Intent intent = shadowOf(app).getNextStartedService();
		// create and startCommand run the service as Android would after a start request; service
		// is kept for tearDown.
		service = Robolectric.buildService(IndoorLocationService.class, intent).create().startCommand(0, 1);
		return intent;
	}

	/*
	 * The demo data with each match of a regular expression replaced
	 */
	private static String demoUrl(String regex, String replacement) throws Exception {
		String url = TestSupport.demoUrl();
		// Drops the five characters of "file:" to reach the copy made by demoUrl.
		Path data = Paths.get(url.substring(5));
		// The whole file is read, every match is replaced, and the result is written back in place
		// before any client reads it.
		Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
		return url;
	}

	/**
	 * Each minor is heard from its own address ending in that digit, so addresses are distinct
	 * only for minors 0 to 9.
	 */
	private void hear(int rssi, int... minors) {
		for (int minor : minors)
			TestSupport.hear("00:00:00:00:00:0" + minor, rssi, minor);
	}

	private void tick() {
		// One simulated second of the main looper, letting timed work due within it run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private IndoorLocation last() {
		return locations.get(locations.size() - 1);
	}

	/*
	 * Hears the beacons each second until the service gives an iBeacon position
	 */
	private IndoorLocation locate(int rssi, int... minors) throws Exception {
		locations.clear();
		await(() -> {
			hear(rssi, minors);
			tick();
			// The wait ends only when the latest position comes from iBeacons and used equals the
			// number of minors heard. A position left from an earlier round with fewer beacons
			// therefore cannot end the wait.
			return !locations.isEmpty() && last().type == IndoorLocation.TYPE_IBEACON && last().used == minors.length;
		});
		return last();
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		new IndoorLocationLib(app, TestSupport.demoUrl(), USER, "wrong").startLocate(receiver, started);
		await(() -> !results.isEmpty());
		assertTrue(results.get(0) instanceof Exception);
		// No service is started when the log-in fails.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void stopsBeforeTheCheckEnds() throws Exception {
		lib = new IndoorLocationLib(app, TestSupport.demoUrl(), USER, PASSWORD);
		lib.startLocate(receiver, started);
		lib.stopLocate();
		// a check queued behind it ends after it
		new IndoorLocationLib(app, TestSupport.demoUrl(), USER, "wrong").startLocate(receiver, started);
		await(() -> !results.isEmpty());
		assertTrue(results.get(0) instanceof Exception);
		// The first outcome is the wrong password's failure: the stopped start reported nothing
		// before it, and neither started a service.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void locatesFromIbeaconsUntilStopped() throws Exception {
		Intent intent = start(TestSupport.demoUrl(), IndoorLocationLib.TYPE_AVERAGE);
		// The Intent carries the settings as JSON, here with a floor-change delay of 3000.
		assertTrue(intent.getStringExtra(IndoorLocationLib.KEY_SETTINGS).contains("\"timeChangeFloor\":3000"));
		IndoorLocation loc = locate(-70, 4, 5);
		// equal signals: halfway between the two beacons of floor 1
		assertEquals(2.35055, loc.longitude, 1e-9);
		assertEquals(48.8509, loc.latitude, 1e-9);
		assertEquals(1, loc.floornumber);
		assertEquals("Demo Hall", loc.bName);
		assertEquals("building-1", loc.buildingId);

		lib.stopLocate();
		// stopLocate stops the service by its class.
		assertEquals(IndoorLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		locations.clear();
		hear(-70, 4, 5);
		tick();
		// After the stop, heard beacons produce no position.
		assertTrue(locations.isEmpty());
	}

	@Test
	public void aSecondStartKeepsOneLocationLoop() throws Exception {
		start(TestSupport.demoUrl(), IndoorLocationLib.TYPE_AVERAGE);
		// started again while running
		service.startCommand(0, 2);
		locate(-70, 4, 5);
		locations.clear();
		hear(-70, 4, 5);
		tick();
		// One second of beacons gives exactly one position, so the second start did not add a
		// second loop.
		assertEquals(1, locations.size());
	}

	@Test
	public void locatesWithoutTheBuildings() throws Exception {
		// no building listed: the iBeacons are still found, and give positions without a building
		start(demoUrl("\"BUILDING\"", "\"HALL\""), IndoorLocationLib.TYPE_AVERAGE);
		// With no BUILDING item, bName is null, yet the beacons still give a position.
		assertEquals(null, locate(-70, 4, 5).bName);
	}

	@Test
	public void notifiesInBuildingsWithoutABox() throws Exception {
		// buildings drawn as polygons have no geofence
		start(demoUrl("box;([0-9.]+);([0-9.]+);([0-9.]+);([0-9.]+)", "polygon;$1,$2 $3,$2 $3,$4 $1,$4"), IndoorLocationLib.TYPE_AVERAGE);
		await(() -> {
			hear(-70, 4, 5);
			tick();
			return !notifications.isEmpty();
		});
		assertEquals(NotificationAction.NEARBY, notifications.get(0).notification.action);
	}

	@Test
	public void takesTheClosestIbeacon() throws Exception {
		start(TestSupport.demoUrl(), IndoorLocationLib.TYPE_CLOSEST);
		hear(-80, 5);
		// Beacon 5 is heard once at -80, then beacon 4 at -60 each round. The closest-beacon mode
		// gives beacon 4's longitude, 2.3507.
		IndoorLocation loc = locate(-60, 4);
		assertEquals(2.3507, loc.longitude, 1e-9);
		assertEquals(1, loc.floornumber);
		// heard often, the near one is still the closest
		hear(-70, 5);
		hear(-60, 4, 4, 4, 4);
		tick();
		assertEquals(2.3507, last().longitude, 1e-9);
	}

	@Test
	public void changesFloorOnlyAfterTheDelay() throws Exception {
		start(TestSupport.demoUrl(), IndoorLocationLib.TYPE_AVERAGE);
		locate(-70, 4, 5);
		// floor 0 is heard, but the settings' timeChangeFloor (3 s) has not passed
		assertEquals(1, locate(-70, 1, 2).floornumber);
		// Lets 3.1 s of real time pass, beyond the 3000 ms timeChangeFloor, before floor 0 is
		// heard again.
		Thread.sleep(3100);
		assertEquals(0, locate(-70, 1, 2).floornumber);
	}

	@Test
	public void fallsBackToFusedAndFollowsBuildingGeofences() throws Exception {
		start(TestSupport.demoUrl(), IndoorLocationLib.TYPE_AVERAGE);
		// inside Demo Hall: its geofence starts the scan and loads its iBeacons, no discovery needed
		await(() -> {
			// moveTo takes latitude, then longitude.
			TestSupport.moveTo(app, 48.8505, 2.3505);
			tick();
			// Waits for a fused position that reports one geofence.
			return !locations.isEmpty() && last().type == IndoorLocation.TYPE_FUSED && last().geofences == 1;
		});
		assertEquals(48.8505, last().latitude, 1e-9);
		// With a single beacon heard, the average is that beacon's own longitude, 2.3506.
		assertEquals(2.3506, locate(-70, 2).longitude, 1e-9);

		// leaving it drops them: the same beacon no longer gives a position
		await(() -> {
			TestSupport.moveTo(app, 48.9, 2.4);
			hear(-70, 2);
			tick();
			// Ends when the position is fused at the new fix and no geofence remains.
			return last().type == IndoorLocation.TYPE_FUSED && last().latitude == 48.9 && last().geofences == 0;
		});
	}

	@Test
	public void fallsBackToFusedWhenNoHeardIbeaconCounts() throws Exception {
		// iBeacon 3 has a positive status: it never counts
		start(demoUrl("(\"minor\": \"3\".*?\"status\": )\"0\"", "$1\"1\""), IndoorLocationLib.TYPE_AVERAGE);
		locate(-70, 2);
		hear(-70, 3);
		tick();
		// With no counting beacon heard, the fused GPS fix becomes the position.
		await(() -> {
			TestSupport.moveTo(app, 48.9, 2.4);
			tick();
			return last().type == IndoorLocation.TYPE_FUSED;
		});
	}
}
