/*
 * Exercises Indoor and IndoorRouting against the demo data, with a fresh copy for each test:
 * log-in and reconnection, building, floor, tile and iBeacon queries, iBeacon scanning and
 * editing, and search. Callbacks never assert. They append data or Exceptions to results, and
 * connection and scan milestones to events, in order. Tests read these through next and login,
 * which wait on the main looper with TestSupport.await. results is a queue drained front first, so
 * each asynchronous call needs exactly one next before the following call, or later assertions
 * read a stale entry.
 */
package com.mirivex.indoor;

import static com.mirivex.indoor.TestSupport.PASSWORD;
import static com.mirivex.indoor.TestSupport.USER;
import static com.mirivex.indoor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.mirivex.indoor.routing.IndoorRouting;
import com.mirivex.indoor.routing.Routing;
import com.mirivex.links.sdk.Shape;
import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResult;
import com.mirivex.links.sdk.search.Term;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import tiles.TileServer;

@RunWith(RobolectricTestRunner.class)
public class IndoorTest {
	/**
	 * Queue of callback outcomes, consumed front first by next.
	 */
	private final List<Object> results = new ArrayList<Object>();
	/**
	 * Ordered log of connection and scan events; tests compare it whole or by its last entries.
	 */
	private final List<String> events = new ArrayList<String>();
	private String url;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own copy of the data, so additions and deletions in one test never
		// reach another.
		url = TestSupport.demoUrl();
	}

	/**
	 * Failures go to results, so a refused log-in is read with next; a success only logs
	 * "connected", which login waits for.
	 */
	private Indoor.ConnectCallback connect = new Indoor.ConnectCallback() {
		public void onSucceed() { events.add("connected"); }
		public void onFailure(Exception exc) { results.add(exc); }
	};

	/**
	 * Passed only where a test expects automatic reconnection; a reconnect logs "disconnected",
	 * then "reconnected" or "gave up".
	 */
	private Indoor.AutoconnectCallback autoconnect = new Indoor.AutoconnectCallback() {
		public void onSuccess() { events.add("reconnected"); }
		public void onFailure() { events.add("gave up"); }
		public void onDisconnected() { events.add("disconnected"); }
	};

	private Indoor.GetBuildingsCallback buildings = new Indoor.GetBuildingsCallback() {
		public void onSucceed(List<Building> b) { results.add(b); }
		public void onFailure(Exception exc) { results.add(exc); }
	};

	private Indoor.GetIbeaconsForBuildingOrFloorCallback ibeacons = new Indoor.GetIbeaconsForBuildingOrFloorCallback() {
		public void onSucceed(List<IBeacon> b) { results.add(b); }
		public void onFailure(Exception exc) { results.add(exc); }
	};

	private Indoor.IbeaconCallback done = new Indoor.IbeaconCallback() {
		public void onSucceed() { results.add("done"); }
		public void onFailure(Exception exc) { results.add(exc); }
	};

	private IndoorRouting login(IndoorRouting indoor) throws Exception {
		// Returns as soon as events holds "connected". It cannot tell which client connected, so
		// each test logs in before it creates any other client.
		await(() -> events.contains("connected"));
		return indoor;
	}

	private Object next() throws Exception {
		// Waits up to 30 s for the oldest outcome and removes it, so repeated calls read outcomes
		// in callback order.
		await(() -> !results.isEmpty());
		return results.remove(0);
	}

	private List<String> names(List<Building> b) {
		List<String> names = new ArrayList<String>();
		for (Building building : b)
			names.add(building.getName());
		return names;
	}

	@Test
	public void logsInAndFailsOnAWrongPassword() throws Exception {
		login(new IndoorRouting(url, USER, PASSWORD, connect));
		// The second client reports its failure through the shared connect callback, so the
		// Exception lands in results.
		new Indoor(url, USER, "wrong", connect);
		assertTrue(next() instanceof Exception);
	}

	@Test
	public void reconnectsAfterAnExpiredSessionAndRerunsTheCall() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect, autoconnect));
		// After disconnect, the next call finds the session expired. With autoconnect, the client
		// logs in again and reruns getBuildings, so the caller gets the buildings, not an error.
		indoor.disconnect();
		indoor.getBuildings(buildings);
		assertEquals(Arrays.asList("Annex", "Demo Hall"), names(TestSupport.list(next())));
		assertEquals(Arrays.asList("connected", "disconnected", "reconnected"), events);

		// refresh keeps a live session, and reconnects an expired one
		indoor.refresh();
		indoor.disconnect();
		indoor.refresh();
		// Only the second refresh logs anything: events grows from 3 entries to 5, so the first
		// refresh, on a live session, added none.
		await(() -> events.size() == 5);
		assertEquals(Arrays.asList("disconnected", "reconnected"), events.subList(3, 5));
	}

	@Test
	public void givesUpWhenEveryReconnectFailsAndTriesAgainLater() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect, autoconnect));
		// The building and a beacon are fetched while the session is live, to give valid arguments
		// to the update calls below.
		Building building = building(indoor);
		indoor.getIbeaconsForBuildingOrFloor("floor-1", ibeacons);
		IBeacon ibeacon = TestSupport.<IBeacon>list(next()).get(0);
		// With the wrong password every reconnect fails. Each call below, from listing to routing,
		// must end in EXCEPTION_IMPOSSIBLE_CONNECT and log "disconnected" then "gave up".
		indoor.password = "wrong";
		indoor.disconnect();
		indoor.getBuildings(buildings);
		assertGaveUp();
		indoor.updateBuilding(building, new Indoor.UpdateBuildingCallback() {
			public void onSucceed() { results.add("done"); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		assertGaveUp();
		indoor.addIbeacon(ibeacon, done);
		assertGaveUp();
		indoor.deleteIbeacon(ibeacon, done);
		assertGaveUp();
		indoor.getArea("building-1", new IndoorRouting.GetAreaCallback() {
			public void onSucceed(List<com.mirivex.indoor.routing.Area> areas) { results.add(areas); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		assertGaveUp();
		indoor.getNotifications("building-1", new IndoorRouting.GetNotificationsCallback() {
			public void onSucceed(List<Notification> notifications) { results.add(notifications); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		assertGaveUp();
		new Routing(indoor, "building-1").init(new Routing.RoutingCallback() {
			public void onSucceed() { results.add("done"); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		assertGaveUp();

		// once it has given up, a later call reconnects again
		indoor.password = PASSWORD;
		indoor.getBuildings(buildings);
		// Both demo buildings come back, and the last two events show the successful reconnect.
		assertEquals(2, TestSupport.list(next()).size());
		assertEquals(Arrays.asList("disconnected", "reconnected"), events.subList(events.size() - 2, events.size()));
	}

	private void assertGaveUp() throws Exception {
		// Checks that the oldest result is the give-up Exception and that the newest events are
		// the failed reconnect, so it must run once after each failing call.
		assertEquals(Indoor.EXCEPTION_IMPOSSIBLE_CONNECT, ((Exception) next()).getMessage());
		assertEquals(Arrays.asList("disconnected", "gave up"), events.subList(events.size() - 2, events.size()));
	}

	@Test
	public void reportsAnExpiredSessionWithoutAutoconnect() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		// Without an AutoconnectCallback, the expired session is not renewed and the call itself
		// fails.
		indoor.disconnect();
		indoor.getBuildings(buildings);
		assertEquals("session expired", ((Exception) next()).getMessage());
	}

	@Test
	public void listsBuildingsWithTheirFloors() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		indoor.getBuildings(buildings);
		List<Building> all = TestSupport.list(next());
		// The list comes back as Annex then Demo Hall. Annex has one floor, and Demo Hall's second
		// floor is number 1.
		assertEquals(Arrays.asList("Annex", "Demo Hall"), names(all));
		assertEquals(1, all.get(0).getFloorsList().size());
		assertEquals(1, all.get(1).getFloorsList().get(1).getFloor());

		// A list of ids limits the result to those buildings.
		indoor.getBuildings(Arrays.asList("building-1"), buildings);
		assertEquals(Arrays.asList("Demo Hall"), names(TestSupport.list(next())));
	}

	@Test
	public void filtersBuildingsByBoxAndPage() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		// the box touches Demo Hall's corner only: touching edges count
		indoor.getBuildings("box;2.3510;48.8510;2.3550;48.8550", buildings);
		assertEquals(Arrays.asList("Demo Hall"), names(TestSupport.list(next())));
		// Ids and box combine: of the two ids, only Annex is returned for this box.
		indoor.getBuildings(Arrays.asList("building-1", "building-2"), "box;2.3590;48.8590;2.3700;48.8700", buildings);
		assertEquals(Arrays.asList("Annex"), names(TestSupport.list(next())));
		// A box that holds no building fails with EXCEPTION_NO_BUILDINGS rather than giving an
		// empty list.
		indoor.getBuildings("box;0;0;1;1", buildings);
		assertEquals(Indoor.EXCEPTION_NO_BUILDINGS, ((Exception) next()).getMessage());

		// pages start at offset 1; offset 0 is no pagination
		indoor.getBuildings(null, null, 1, 1, buildings);
		// Offset 1 with limit 1 gives Demo Hall alone, whereas the unpaged list starts with Annex.
		assertEquals(Arrays.asList("Demo Hall"), names(TestSupport.list(next())));
		indoor.getBuildings(null, null, 0, 1, buildings);
		assertEquals(2, TestSupport.list(next()).size());
		indoor.getBuildings(Arrays.asList("building-2", "building-1"), null, 1, 5, buildings);
		assertEquals(Arrays.asList("Demo Hall"), names(TestSupport.list(next())));
		// Page 1 of these two ids holds only Demo Hall, and page 2 is empty, which fails with
		// EXCEPTION_NO_BUILDINGS.
		indoor.getBuildings(Arrays.asList("building-2", "building-1"), null, 2, 5, buildings);
		assertEquals(Indoor.EXCEPTION_NO_BUILDINGS, ((Exception) next()).getMessage());
	}

	@Test
	public void createsABuilding() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		Shape shape = new Shape();
		shape.id = "building-3";
		// A box far from the demo buildings; once stored through updateBuilding, the building
		// appears third in the list.
		shape.geometry = "box;3;40;3.001;40.001";
		Map<String, String> props = new HashMap<String, String>();
		props.put(Building.KEY_NAME, "Depot");
		props.put(Building.KEY_TYPE, Building.TYPE);
		shape.setProperties(props);
		indoor.updateBuilding(new Building(shape), new Indoor.UpdateBuildingCallback() {
			public void onSucceed() { results.add("done"); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		assertEquals("done", next());
		indoor.getBuildings(buildings);
		assertEquals(Arrays.asList("Annex", "Demo Hall", "Depot"), names(TestSupport.list(next())));
	}

	@Test
	public void listsTheFloorsOfABuilding() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		indoor.getBuildings(Arrays.asList("building-1"), buildings);
		Building building = TestSupport.<Building>list(next()).get(0);
		indoor.getFloors(building, new Indoor.GetFloorsCallback() {
			public void onSucceed(List<Floor> floors) { results.add(floors); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		List<Floor> floors = TestSupport.list(next());
		assertEquals(2, floors.size());
		assertEquals("floor-0", floors.get(0).getId());
		assertEquals(1, floors.get(1).getFloor());
	}

	@Test
	public void givesATileUrlOnlyForATileTheServerHas() throws Exception {
		// Tiles are served from a temporary folder laid out as floor id, then zoom, then two
		// further levels, ending in a png file.
		File folder = Files.createTempDirectory("tiles").toFile();
		// row 0 at zoom 2 is row 3 on the server
		File tile = new File(folder, "floor-0/2/1/3.png");
		tile.getParentFile().mkdirs();
		Files.write(tile.toPath(), new byte[] {1, 2, 3});
		TileServer server = new TileServer(folder);
		try {
			Floor.TILE_SERVER_URL = server.getUrl();
			IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
			indoor.getBuildings(Arrays.asList("building-1"), buildings);
			Floor floor = TestSupport.<Building>list(next()).get(0).getFloorsList().get(0);
			// The call whose row maps to the written file gets a URL; row 1 has no file and gets
			// null.
			assertNotNull(floor.getTileProvider().getTileUrl(1, 0, 2));
			assertNull(floor.getTileProvider().getTileUrl(1, 1, 2));
		} finally {
			// Runs even when an assertion fails, so the server is always stopped.
			server.stop();
		}
	}

	@Test
	public void listsTheIbeaconsOfFloorsAndBuildings() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		indoor.getIbeaconsForBuildingOrFloor("floor-1", ibeacons);
		List<IBeacon> found = TestSupport.list(next());
		assertEquals(2, found.size());
		assertEquals(1, found.get(0).getFloornumber());
		// A floor id and a building id may be passed together. The five results match the demo
		// data's five iBeacons, so beacons covered by both ids appear once.
		indoor.getIbeaconsForBuildingOrFloor(new ArrayList<String>(Arrays.asList("floor-1", "building-1")), ibeacons);
		assertEquals(5, TestSupport.list(next()).size());
	}

	/**
	 * Filled by onStopFailure with what the failed scan heard, keyed by device address.
	 */
	private final Map<String, Integer> scanFailure = new HashMap<String, Integer>();

	/**
	 * Scan milestones go to events; the final outcome, the chosen IBeacon or "failure", goes to
	 * results.
	 */
	private Indoor.ScanIbeaconsCallback scan = new Indoor.ScanIbeaconsCallback() {
		public void onStart() { events.add("start"); }
		public void onImmediateFound() { events.add("immediate"); }
		public void onStopSucceed(IBeacon ibeacon) { results.add(ibeacon); }
		public void onStopFailure(Map<String, Integer> scanned) { scanFailure.putAll(scanned); results.add("failure"); }
	};

	private Building building(IndoorRouting indoor) throws Exception {
		// Fetches Demo Hall through the live session; its floor list holds floor 0, then floor 1.
		indoor.getBuildings(Arrays.asList("building-1"), buildings);
		return TestSupport.<Building>list(next()).get(0);
	}

	@Test
	public void scansTheOneIbeaconInImmediateRange() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		Building building = building(indoor);
		Floor floor = building.getFloorsList().get(1);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		indoor.scanIbeacons(new Handler(Looper.getMainLooper()), adapter, building, floor, scan);
		// One beacon heard at -50 triggers onImmediateFound. Advancing the looper by
		// SCAN_DELAY_AFTER_IMMEDIATE then lets the scan stop and report that beacon.
		TestSupport.hear("00:11:22:33:44:55", -50, 9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Indoor.SCAN_DELAY_AFTER_IMMEDIATE));
		IBeacon found = (IBeacon) next();
		assertEquals(Arrays.asList("connected", "start", "immediate"), events);
		// The identifier comes from the advertisement, major 1 and minor 9, while the building and
		// floor number come from the arguments given to scanIbeacons.
		assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0_1_9", found.getIdentifier());
		assertEquals("building-1", found.getBuilding());
		assertEquals(1, found.getFloornumber());
		// No LE scan callback is left on the adapter after the scan stops.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void failsAScanWithTwoCloseIbeaconsOrNone() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		Building building = building(indoor);
		Floor floor = building.getFloorsList().get(0);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Handler handler = new Handler(Looper.getMainLooper());
		indoor.scanIbeacons(handler, adapter, building, floor, scan);
		TestSupport.hear("00:11:22:33:44:55", -50, 1);
		TestSupport.hear("00:11:22:33:44:66", -55, 2);
		TestSupport.hear("00:11:22:33:44:77", -60, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Indoor.SCAN_DELAY_AFTER_IMMEDIATE));
		// Beacons at -50 and -55 leave no single winner. The failure lists those two, and the
		// beacon at -60 is not among them.
		assertEquals("failure", next());
		assertEquals(2, scanFailure.size());
		assertFalse(scanFailure.containsKey("00:11:22:33:44:77"));

		// a cancelled scan stops at once, with nothing heard
		scanFailure.clear();
		indoor.scanIbeacons(handler, adapter, building, floor, scan);
		indoor.cancelScanIbeacons();
		assertEquals("failure", next());
		assertTrue(scanFailure.isEmpty());
	}

	@Test
	public void addsMovesAndDeletesAnIbeacon() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		Building building = building(indoor);
		Floor floor = building.getFloorsList().get(1);
		// Builds a beacon as heard over the air, with minor 9 on floor 1. A scanned beacon has no
		// position, so one is set before adding it.
		IBeacon heard = new IBeacon(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), -50, TestSupport.advertisement(9), building, floor);
		heard.setPosition(2.3505, 48.8508);
		indoor.addIbeacon(heard, done);
		assertEquals("done", next());
		// Read back from the server as an Item-based IBeacon, which, unlike the heard one, carries
		// an id; the updates and deletes below use this one.
		IBeacon added = findMinor9(indoor);
		assertEquals(2.3505, added.getX(), 0);

		added.setPosition(2.3506, 48.8509);
		// Each update type changes one field, and each change is checked by reading floor-1 again.
		indoor.updateIbeacon(added, Indoor.UpdateIbeaconType.POSITION, done);
		assertEquals("done", next());
		assertEquals(48.8509, findMinor9(indoor).getY(), 0);
		added.setStatus(1);
		indoor.updateIbeacon(added, Indoor.UpdateIbeaconType.STATUS, done);
		assertEquals("done", next());
		assertEquals(1, findMinor9(indoor).getStatus());

		indoor.deleteIbeacon(added, done);
		assertEquals("done", next());
		assertNull(findMinor9(indoor));
		// Deleting the same beacon a second time fails.
		indoor.deleteIbeacon(added, done);
		assertTrue(next() instanceof Exception);
	}

	private IBeacon findMinor9(IndoorRouting indoor) throws Exception {
		// Returns null when floor-1 has no beacon with minor 9.
		indoor.getIbeaconsForBuildingOrFloor("floor-1", ibeacons);
		for (IBeacon b : TestSupport.<IBeacon>list(next()))
			if (b.getMinor() == 9)
				return b;
		return null;
	}

	@Test
	public void searchesLinksObjects() throws Exception {
		IndoorRouting indoor = login(new IndoorRouting(url, USER, PASSWORD, connect));
		Term[][] query = { { new Term("STRING", Indoor.PROP_TYPE, "MATCH_EXACT", Indoor.TYPE_IBEACON),
				new Term("NUMERICAL", "properties.minor", "MATCH_EXACT", "4") } };
		// searches returns its results directly rather than through a callback; only ibeacon-4
		// matches the IBEACON type with minor 4.
		List<SearchResult> res = indoor.searches(new SearchRequest((short) 1, null, query, null, 0, 10));
		assertEquals(1, res.size());
		assertEquals("ibeacon-4", ((SearchResult.Item) res.get(0)).getObject().getId());
	}
}
