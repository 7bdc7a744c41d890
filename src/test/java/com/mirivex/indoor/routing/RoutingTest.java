/*
 * Robolectric tests of IndoorRouting on the demo data, of the Routing built from it for
 * building-1, of the Route it computes, and of Graph on its own. Every asynchronous callback
 * appends its value or its Exception to results, and next() waits for the oldest entry and takes
 * it, so each test reads outcomes in the order it asked for them. setUp must see the connect
 * succeed before any test runs, and routing() must see init report ready before computeRoute is
 * used. Routes are checked through their instruction types, the points they pass, their distance
 * and time, and how a location projects onto them.
 */
package com.mirivex.indoor.routing;

import static com.mirivex.indoor.TestSupport.PASSWORD;
import static com.mirivex.indoor.TestSupport.USER;
import static com.mirivex.indoor.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mirivex.indoor.Indoor;
import com.mirivex.indoor.Notification;
import com.mirivex.indoor.R;
import com.mirivex.indoor.TestSupport;
import com.mirivex.indoor.location.IndoorLocation;
import com.mirivex.indoor.routing.Instruction.InstructionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
	/**
	 * A queue of callback outcomes, holding the value on success and the Exception on failure, so
	 * an assertEquals on "connected" or "ready" shows the exception when it fails.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private IndoorRouting indoor;

	@Before
	public void setUp() throws Exception {
		indoor = new IndoorRouting(TestSupport.demoUrl(), USER, PASSWORD, new Indoor.ConnectCallback() {
			public void onSucceed() { results.add("connected"); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		assertEquals("connected", next());
	}

	private Object next() throws Exception {
		// Blocks until some callback has answered, then removes the oldest entry; a test that
		// starts two operations reads their outcomes in that order.
		await(() -> !results.isEmpty());
		return results.remove(0);
	}

	@Test
	public void listsAreasAndNotifications() throws Exception {
		indoor.getArea("building-1", new IndoorRouting.GetAreaCallback() {
			public void onSucceed(List<Area> areas) { results.add(areas); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		List<Area> areas = TestSupport.list(next());
		assertEquals(4, areas.size());
		indoor.getNotifications(new ArrayList<String>(Arrays.asList("building-1")), new IndoorRouting.GetNotificationsCallback() {
			public void onSucceed(List<Notification> notifications) { results.add(notifications); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		List<Notification> notifications = TestSupport.list(next());
		// Each notification's place must match the id of one of the four areas, and the
		// notification id is the failure message.
		assertEquals(4, notifications.size());
		for (Notification n : notifications) {
			boolean placed = false;
			for (Area a : areas)
				placed |= a.getId().equals(n.place);
			assertTrue(n.id, placed);
		}
	}

	private Routing routing() throws Exception {
		// A fresh Routing on each call; init answers through the callback, so the route is used
		// only after "ready" has been read.
		Routing routing = new Routing(indoor, "building-1");
		routing.init(new Routing.RoutingCallback() {
			public void onSucceed() { results.add("ready"); }
			public void onFailure(Exception exc) { results.add(exc); }
		});
		assertEquals("ready", next());
		return routing;
	}

	private List<InstructionType> types(Route route) {
		List<InstructionType> types = new ArrayList<InstructionType>();
		for (Instruction i : route.instructions)
			types.add(i.instruction);
		return types;
	}

	/**
	 * Matches only route vertices, within 1e-9 on both axes, so a point in the middle of a segment
	 * never counts.
	 */
	private boolean passes(Route route, double x, double y) {
		for (RoutePoint p : route.route)
			if (Math.abs(p.x - x) < 1e-9 && Math.abs(p.y - y) < 1e-9)
				return true;
		return false;
	}

	@Test
	public void computesARouteWithItsRoadMap() throws Exception {
		// The start lies 0.00001 degrees north of the corridor at 48.8502 on floor 0, and the end
		// is on floor 1.
		Route route = routing().computeRoute(new RoutePoint(2.3501, 48.85021, 0, "building-1"), new RoutePoint(2.3505, 48.85091, 1, "building-1"));
		assertEquals(Arrays.asList(InstructionType.STRAIGHT, InstructionType.TURNLEFT, InstructionType.TURNRIGHT,
				InstructionType.UPSTAIRS, InstructionType.TURNLEFT, InstructionType.ARRIVAL), types(route));
		assertTrue(passes(route, 2.3506, 48.8502));
		// The last point is on floor 1, and the ARRIVAL instruction carries the full route
		// distance.
		assertEquals(1, route.route.get(route.route.size() - 1).floornumber);
		assertEquals(route.distance, route.instructions.get(5).distance, 1e-6);
		// The time must be within 6 of the distance divided by 3; a later test pins it to the
		// truncated quotient.
		assertEquals(route.distance / 3, route.time, 6);

		Context ctx = RuntimeEnvironment.getApplication();
		// Text and icons come from the app's resources, and the left turn shows its angle in
		// degrees.
		assertEquals("Up the stairs to floor 1", InstructionAdapter.getString(ctx, route.instructions.get(3)));
		assertEquals("Turn left (89°)", InstructionAdapter.getString(ctx, route.instructions.get(1)));
		assertEquals(R.drawable.ic_routing_turnright, InstructionAdapter.getImageResource(route.instructions.get(2)));
		assertTrue(route.instructions.get(5).toString().endsWith("m : Arrival"));
	}

	@Test
	public void takesTheShortestAllowedWayEachDirection() throws Exception {
		Routing routing = routing();
		RoutePoint a = new RoutePoint(2.3501, 48.85021, 0, "building-1");
		RoutePoint b = new RoutePoint(2.3505, 48.85091, 1, "building-1");
		Route there = routing.computeRoute(a, b);
		Route back = routing.computeRoute(b, a);
		// the diagonal from the entrance to the stairs is one way: only the way back takes it
		assertTrue(passes(there, 2.3506, 48.8502));
		// The way back avoids both corners, 2.3506/48.8502 and 2.3501/48.8507, and is more than 10
		// shorter than the way there.
		assertFalse(passes(back, 2.3506, 48.8502));
		assertFalse(passes(back, 2.3501, 48.8507));
		assertTrue(back.distance < there.distance - 10);
		// The third instruction going back is DOWNSTAIRS with floor 0, the floor it leads to, just
		// as UPSTAIRS reads "to floor 1" in the other direction.
		assertEquals(InstructionType.DOWNSTAIRS, types(back).get(2));
		assertEquals(0, back.instructions.get(2).getFloornumber());
	}

	@Test
	public void keepsToTheOneWayEdgeItStartsOrEndsOn() throws Exception {
		Routing routing = routing();
		// edge-05, the diagonal from the entrance (2.3502, 48.8502) to the stairs, runs only toward the entrance
		assertTrue(passes(routing.computeRoute(new RoutePoint(2.3504, 48.8504, 0, "building-1"), new RoutePoint(2.3505, 48.85091, 1, "building-1")), 2.3502, 48.8502));
		// From 2.3503, 48.8503 on the diagonal to a point on floor 0, no way respects the one-way
		// edge, and computeRoute gives null.
		assertNull(routing.computeRoute(new RoutePoint(2.3503, 48.8503, 0, "building-1"), new RoutePoint(2.3505, 48.85051, 0, "building-1")));
	}

	@Test
	public void timesAPartOfAnEdgeByTheLengthWalked() throws Exception {
		// Both ends lie on latitude 48.8502, between 2.3503 and 2.3505, so only part of an edge is
		// walked; the time is the distance divided by 3 and truncated, so a distance of 14.6 gives
		// 4.
		Route route = routing().computeRoute(new RoutePoint(2.3503, 48.8502, 0, "building-1"), new RoutePoint(2.3505, 48.8502, 0, "building-1"));
		assertEquals((int) (route.distance / 3), route.time);
	}

	/**
	 * e2 joins n2 to a separate String equal to "n2", so the loop is found only if node names are
	 * compared by value; the ids 0 and 4 show that From -> To of the edge at index k is numbered
	 * 2k, and e2 is never offered.
	 */
	@Test
	public void leavesALoopEdgeOutOfTheGraph() {
		// node names as parsed data gives them: equal strings, not the same object
		EdgeRoute[] edges = { new EdgeRoute("e1", "corridor", "n1", "n2", "b", "f", 0, "f", 0, null, 1, null),
				new EdgeRoute("e2", "corridor", "n2", new String("n2"), "b", "f", 0, "f", 0, null, 1, null),
				new EdgeRoute("e3", "corridor", "n2", "n3", "b", "f", 0, "f", 0, null, 1, null) };
		// arriving on e1 From -> To (id 0), the only way on is e3 From -> To (id 4)
		assertArrayEquals(new int[] { 4 }, new Graph(edges).getNextEdges(0));
	}

	private IndoorLocation at(double x, double y, int floor) {
		return new IndoorLocation(x, y, 1, 1.0, new ArrayList<Double>(), floor, IndoorLocation.TYPE_IBEACON, "Demo Hall", "building-1", 1);
	}

	@Test
	public void followsARoute() throws Exception {
		Route route = routing().computeRoute(new RoutePoint(2.3501, 48.85021, 0, "building-1"), new RoutePoint(2.3505, 48.85091, 1, "building-1"));
		// A point on the stairs leg, still on floor 0, already gets UPSTAIRS.
		IndoorLocation onStairs = at(2.35065, 48.8506, 0);
		assertEquals(InstructionType.UPSTAIRS, route.getRouteInstruction(onStairs).instruction);
		assertEquals(InstructionType.ARRIVAL, route.getRouteInstruction(at(2.3506, 48.85091, 1)).instruction);
		// A location 0.00001 degrees north of the corridor projects straight onto it at 48.8502
		// with bearing 90, due east, because the corridor runs toward growing longitude.
		RouteProjectedPoint p = route.getProjectedPoint(at(2.3504, 48.85021, 0));
		assertEquals(2.3504, p.x, 1e-9);
		assertEquals(48.8502, p.y, 1e-9);
		assertEquals(90, p.bearing, 1e-6);

		RoutingResult near = route.getProjection(at(2.3504, 48.85021, 0));
		// About 1.1 m off the route needs no recompute, while 48.8504, some 22 m off, does.
		assertFalse(near.isRecomputeRequired);
		assertTrue(route.getProjection(at(2.3504, 48.8504, 0)).isRecomputeRequired);
		// No part of the route is on floor 2, so there is no instruction and a recompute is
		// required.
		assertNull(route.getRouteInstruction(at(2.3504, 48.85021, 2)));
		assertTrue(route.getProjection(at(2.3504, 48.85021, 2)).isRecomputeRequired);
		assertTrue(near.toLog().contains("\"isRecomputeRequired\":false"));
		// Route.toLog gives a JSON array, here of three entries.
		assertEquals(3, new JSONArray(route.toLog()).length());
	}
}
