/*
 * Walks the library's main flows in order against a fresh copy of the demo data, printing each
 * outcome: log-in, buildings and floors, an expired session that cannot reconnect, a route between
 * two points, and location with notifications from simulated iBeacons. Every asynchronous call
 * reports through its callback into the shared done list. The example waits on that list with
 * TestSupport.await, which keeps the main looper turning. done is emptied after each step, so the
 * next wait sees only the new result.
 */
package com.mirivex.indoor;

import static com.mirivex.indoor.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mirivex.indoor.location.IndoorLocation;
import com.mirivex.indoor.location.IndoorLocationBroadcast;
import com.mirivex.indoor.location.IndoorLocationLib;
import com.mirivex.indoor.location.IndoorLocationService;
import com.mirivex.indoor.location.NotificationResult;
import com.mirivex.indoor.routing.IndoorRouting;
import com.mirivex.indoor.routing.Instruction;
import com.mirivex.indoor.routing.InstructionAdapter;
import com.mirivex.indoor.routing.Route;
import com.mirivex.indoor.routing.RoutePoint;
import com.mirivex.indoor.routing.Routing;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the app on the demo data, with Robolectric as the Android host. Run it with
 * mvn -q test -Dtest=IndoorExample
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorExample {
	/**
	 * Results of whichever step is running: success strings, Exceptions, Buildings or
	 * NotificationResults, in callback order.
	 */
	private final List<Object> done = new ArrayList<Object>();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String url = TestSupport.demoUrl();

		IndoorRouting indoor = new IndoorRouting(url, TestSupport.USER, TestSupport.PASSWORD, new Indoor.ConnectCallback() {
			public void onSucceed() { done.add("logged in"); }
			public void onFailure(Exception exc) { done.add(exc); }
		});
		await(() -> !done.isEmpty());
		// remove(0) prints either the success string or the Exception's toString.
		say("Log in as " + TestSupport.USER + ": " + done.remove(0));

		indoor.getBuildings(new Indoor.GetBuildingsCallback() {
			public void onSucceed(List<Building> buildings) { done.addAll(buildings); }
			public void onFailure(Exception exc) { done.add(exc); }
		});
		await(() -> !done.isEmpty());
		// Expects done to hold only the Buildings delivered by onSucceed; each building prints one
		// line per floor.
		for (Object b : done)
			for (Floor f : ((Building) b).getFloorsList())
				say("Building " + ((Building) b).getName() + ", floor " + f.getFloor() + " (" + f.getId() + ")");
		done.clear();

		// a second log-in whose session expires while the server refuses its password
		IndoorRouting expiring = new IndoorRouting(url, TestSupport.USER, TestSupport.PASSWORD, new Indoor.ConnectCallback() {
			public void onSucceed() { done.add("logged in"); }
			public void onFailure(Exception exc) { done.add(exc); }
		}, new Indoor.AutoconnectCallback() {
			public void onSuccess() { say("Reconnected"); }
			public void onFailure() { say("Reconnecting given up"); }
			public void onDisconnected() { say("Session expired, reconnecting"); }
		});
		await(() -> !done.isEmpty());
		done.clear();
		// The password changes before the session is dropped, so the automatic reconnect fails.
		// getBuildings then ends in onFailure, after the AutoconnectCallback has printed the
		// expiry and the giving up.
		expiring.password = "changed";
		expiring.disconnect();
		expiring.getBuildings(new Indoor.GetBuildingsCallback() {
			public void onSucceed(List<Building> buildings) { done.addAll(buildings); }
			public void onFailure(Exception exc) { done.add(exc); }
		});
		await(() -> !done.isEmpty());
		// The entry is the Exception from the refused reconnect; IndoorTest expects its message to
		// be Indoor.EXCEPTION_IMPOSSIBLE_CONNECT.
		say("Buildings: " + ((Exception) done.remove(0)).getMessage());

		// Routing uses the first client, whose session is still live; init must have reported
		// success before computeRoute is called.
		Routing routing = new Routing(indoor, "building-1");
		routing.init(new Routing.RoutingCallback() {
			public void onSucceed() { done.add("ready"); }
			public void onFailure(Exception exc) { done.add(exc); }
		});
		await(() -> !done.isEmpty());
		done.clear();
		// computeRoute returns the Route directly, and its distance, time, points and instructions
		// are printed, each instruction made readable by InstructionAdapter.
		Route route = routing.computeRoute(new RoutePoint(2.3501, 48.85021, 0, "building-1"), new RoutePoint(2.3505, 48.85091, 1, "building-1"));
		say(String.format("Route: %.1f m, %d s, %d points", route.distance, route.time, route.route.size()));
		for (Instruction i : route.instructions)
			say(String.format("  at %.1f m: %s", i.distance, InstructionAdapter.getString(app, i)));
		// A location close to the route's end, passed to getRouteInstruction.
		IndoorLocation beside = new IndoorLocation(2.3506, 48.85091, 1, 1.0, new ArrayList<Double>(), 1, IndoorLocation.TYPE_IBEACON, "Demo Hall", "building-1", 1);
		say("Next instruction beside the destination: " + InstructionAdapter.getString(app, route.getRouteInstruction(beside)));

		IndoorLocationLib lib = new IndoorLocationLib(app, url, TestSupport.USER, TestSupport.PASSWORD);
		lib.startLocate(new IndoorLocationBroadcast() {
			public void onReceive(IndoorLocation il) {
				say("Position: " + il.toLog());
			}
			public void onReceive(NotificationResult nr) {
				say("Notification " + nr.notification.action + " at " + nr.place.getId() + ": " + nr.notification.properties.get("message"));
				done.add(nr);
			}
		}, new IndoorLocationLib.StartLocateCallback() {
			public void onSucceed() { done.add("started"); }
			public void onFailure(Exception e) { done.add(e); }
		});
		await(() -> !done.isEmpty());
		// The first entry is startLocate's outcome, "started" or the Exception.
		say("Locate: " + done.remove(0));
		// the host runs the service that startLocate started
		ServiceController<IndoorLocationService> service = Robolectric.buildService(IndoorLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// two iBeacons of floor 1 are heard, the first one louder, until a notification comes
		await(() -> {
			// Each round hears beacon 4 at -65 and beacon 5 at -75, then advances the main looper
			// one second so the service's timed work can run. Rounds repeat until a notification
			// adds to done, or await times out after 30 s.
			TestSupport.hear("00:00:00:00:00:04", -65, 4);
			TestSupport.hear("00:00:00:00:00:05", -75, 5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !done.isEmpty();
		});
		// stopLocate ends the library's side, and destroy ends the service that Robolectric is
		// hosting.
		lib.stopLocate();
		service.destroy();
		say("Stopped");
	}

	private static void say(String line) {
		System.out.println(line);
	}
}
