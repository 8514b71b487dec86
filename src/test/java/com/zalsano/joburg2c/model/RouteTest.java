/*
 * Loads a Route from the app's day 2 route asset with Gson and checks its distance, ascent and
 * water-point queries. The expected figures come from that file and from small routes built by
 * hand. Positions are coordinate pairs taken from the route's own points, and a position too far
 * from the route makes a query return -1 or null.
 */
package com.zalsano.joburg2c.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.io.InputStreamReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Day 2's route file: 77 points, 66,015 m long, water points on points 19, 38 and 58.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	private Route route;
	/**
	 * Route points carry a third value, the height used for ascent, while water points have only
	 * the two coordinates.
	 */
	private double[] start, end, water1, water3;

	@Before
	public void load() throws Exception {
		route = new Gson().fromJson(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("data/day2_route.json")), Route.class);
		start = route.getRoute()[0];
		// Index 76 is the last of the file's 77 points.
		end = route.getRoute()[76];
		water1 = route.getWaterPoints()[0];
		water3 = route.getWaterPoints()[2];
	}

	@Test
	public void distancesRunAlongTheRouteFromTheNearestPointWithin500m() {
		// One degree along the first coordinate from 0, 0 is about 111.2 km, checked to within a
		// metre.
		assertEquals(111171, Route.distanceBetween(0, 0, 1, 0), 1);
		assertEquals(66015.2, route.distanceToEnd(start[0], start[1]), 0.1);
		assertEquals(66015.2, route.distanceFromStart(end[0], end[1]), 0.1);
		assertEquals(16518.4, route.distanceFromStart(water1[0], water1[1]), 0.1);
		assertEquals(66015.2 - 16518.4, route.distanceToEnd(water1[0], water1[1]), 0.1);
		// The straight distance from start to end, 63.1 km, is shorter than the 66.0 km along the
		// route.
		assertEquals(63114.4, route.straightDistanceToEnd(start[0], start[1]), 0.1);
		// About 111 m from the start: on the route, unless the heuristic is under 111 m.
		assertEquals(0, route.distanceFromStart(start[0] + 0.001, start[1]), 0);
		// The third argument sets how far off the route a point may be: 200 m accepts the point
		// 111 m away, and 100 m rejects it.
		assertEquals(66015.2, route.distanceToEnd(start[0] + 0.001, start[1], 200), 0.1);
		assertEquals(-1, route.distanceToEnd(start[0] + 0.001, start[1], 100), 0);
		// About 1.1 km from the start is off the route.
		assertEquals(-1, route.distanceFromStart(start[0] + 0.01, start[1]), 0);
		assertEquals(-1, route.distanceToEnd(start[0] + 0.01, start[1]), 0);
	}

	@Test
	public void ascentIgnoresChangesOf4mOrLess() {
		// From the start, the ascent to the end is the route's whole climb.
		assertEquals(route.getMaxAscent(), route.ascentToEnd(start[0], start[1]), 0.01);
		assertEquals(0, route.ascentToEnd(end[0], end[1]), 0);
		assertEquals(-1, route.ascentToEnd(start[0] + 0.01, start[1]), 0);

		// The expected values fit a reference height that moves only on a change of more than 4 m.
		// 100 to 106 adds 6, 110 is only 4 above 106 and is ignored, and 101 is a drop of 9 that
		// resets the reference. 108 then adds 7, for 13. The end index is exclusive, so ending at
		// 5 covers points 0 to 4 and gives 6.
		route.setRoute(new double[][] { { 0, 0, 100 }, { 0, 0, 103 }, { 0, 0, 106 }, { 0, 0, 104 }, { 0, 0, 110 },
				{ 0, 0, 101 }, { 0, 0, 108 } });
		assertEquals(13, route.ascentBetweenPoints(0, 7), 0);
		assertEquals(6, route.ascentBetweenPoints(0, 5), 0);
	}

	@Test
	public void nextWaterPointIsTheFirstOneAheadOnTheRoute() {
		// From the start, the first water point is next, 16.5 km along with 78.5 m of climb.
		assertArrayEquals(water1, route.nextWaterPoint(start[0], start[1]), 0);
		assertEquals(16518.4, route.distanceToNextWaterPoint(start[0], start[1]), 0.1);
		assertEquals(78.5, route.ascentToNextWaterPoint(start[0], start[1]), 0.01);
		// At a water point the next one counts.
		assertArrayEquals(route.getWaterPoints()[1], route.nextWaterPoint(water1[0], water1[1]), 0);
		// 16,497.7 m separates water point 1 from water point 2 along the route.
		assertEquals(16497.7, route.distanceToNextWaterPoint(water1[0], water1[1]), 0.1);
		// None after the last, and none off the route.
		assertNull(route.nextWaterPoint(water3[0], water3[1]));
		assertEquals(-1, route.distanceToNextWaterPoint(water3[0], water3[1]), 0);
		assertEquals(-1, route.ascentToNextWaterPoint(water3[0], water3[1]), 0);
		assertNull(route.nextWaterPoint(start[0] + 0.01, start[1]));

		// The climb onto the water point itself counts.
		route.setRoute(new double[][] { { 0, 0, 1503 }, { 0.001, 0, 1510 }, { 0.002, 0, 1508 }, { 0.003, 0, 1520 } });
		route.setWaterPoints(new double[][] { { 0.003, 0 } });
		assertEquals(17, route.ascentToNextWaterPoint(0, 0), 0);
	}
}
