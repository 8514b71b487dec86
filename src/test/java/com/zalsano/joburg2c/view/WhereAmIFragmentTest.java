/*
 * Drives the WhereAmI screen of MenuView under Robolectric: the route figures in its list, the
 * profile graph, the location-permission flow, and the map's swipes and tap. Before each test the
 * LocationTracker singleton is cleared and a rider is marked as logged in. openWhereAmI then
 * stores a starting latitude and longitude before it builds the activity and picks the screen. fix
 * injects GPS updates through the shadow LocationManager. rows and assertRowsFor read the five
 * list rows back as metres and compare them with Route's own figures.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.model.Route;
import com.zalsano.joburg2c.util.LocationTracker;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.widget.GraphView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhereAmIFragmentTest {

	private Application app;
	private ActivityController<MenuView> controller;
	private MenuView menu;

	@Before
	public void riderOnDayNine() {
		// The tracker is a singleton holding the Application of the test that made it.
		ReflectionHelpers.setStaticField(LocationTracker.class, "_instance", null);
		app = RuntimeEnvironment.getApplication();
		PreferencesHelper.setRiderLoggedIn(app, true);
		PreferencesHelper.getUuid(app);
	}

	private WhereAmIFragment openWhereAmI(double lat, double lng) {
		// The stored position is what the screen shows before any fix arrives, as the first
		// assertRowsFor after opening checks.
		PreferencesHelper.setLatitude(app, lat);
		PreferencesHelper.setLongitude(app, lng);
		controller = Robolectric.buildActivity(MenuView.class).setup();
		menu = controller.get();
		((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 5, 5);
		// idleFor moves the clock on by a second, so delayed posts run too and not only those
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (WhereAmIFragment) menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Stamps the fix with the current wall and elapsed-realtime clocks. It then idles a second so
	 * the main-looper delivery to listeners runs before the caller asserts. Accuracy is in metres.
	 */
	private void fix(double[] point, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(point[0]);
		location.setLongitude(point[1]);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The five rows in metres: "12.3km" is 12300, "-" is -1. */
	private double[] rows(WhereAmIFragment fragment) {
		ListView list = fragment.getView().findViewById(R.id.route_details_list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(5, adapter.getCount());
		double[] values = new double[5];
		for (int i = 0; i < 5; i++) {
			String text = ((TextView) adapter.getView(i, null, list).findViewById(R.id.route_stat_value)).getText().toString();
			// Examples: "12.3km" becomes 12.3 × 1000 = 12300, "850m" becomes 850 and "-" becomes
			// -1. The km test comes first because a km text also ends in 'm'.
			values[i] = text.equals("-") ? -1 : text.endsWith("km")
					? Double.parseDouble(text.replace("km", "")) * 1000 : Double.parseDouble(text.replace("m", ""));
		}
		return values;
	}

	/** Each row shows Route's figure for the point, cut to whole metres or tenths of a km, or "-". */
	private void assertRowsFor(WhereAmIFragment fragment, Route route, double[] p) {
		// Same order as the rows: from start, to end, ascent to end, to next water point, ascent
		// to next water point.
		double[] figures = { route.distanceFromStart(p[0], p[1]), route.distanceToEnd(p[0], p[1]),
				route.ascentToEnd(p[0], p[1]), route.distanceToNextWaterPoint(p[0], p[1]),
				route.ascentToNextWaterPoint(p[0], p[1]) };
		double[] shown = rows(fragment);
		for (int i = 0; i < 5; i++) {
			// A figure of 0 or below must show as "-". Any other figure may only be rounded down,
			// by under 100 m, because km rows keep tenths. For example, 12345 m shown as 12.3km
			// (12300) passes, and 12.4km (12400) fails.
			assertTrue("row " + i + ": " + shown[i] + " for " + figures[i],
					figures[i] <= 0 ? shown[i] == -1 : shown[i] <= figures[i] && figures[i] - shown[i] < 100);
		}
	}

	@Test
	public void riderSeesTheDaysFiguresMoveWithAnAccurateFix() {
		// Granted before the screen opens, unlike in the permission test, so fixes sent later
		// reach the screen.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Route route = FullMapView.getRouteForDay(app);
		double[][] points = route.getRoute();
		WhereAmIFragment fragment = openWhereAmI(points[20][0], points[20][1]);
		assertRowsFor(fragment, route, points[20]);

		// A fix with 150 m accuracy must be ignored: both the rows and the stored latitude stay at
		// point 20.
		fix(points[40], 150f);
		assertRowsFor(fragment, route, points[20]);
		assertEquals(points[20][0], PreferencesHelper.getLatitude(app), 0);

		// A 20 m fix moves both the rows and the stored coordinates to point 60.
		fix(points[60], 20f);
		assertRowsFor(fragment, route, points[60]);
		assertEquals(points[60][0], PreferencesHelper.getLatitude(app), 0);
		assertEquals(points[60][1], PreferencesHelper.getLongitude(app), 0);

		// Acceptance: done and to finish add up to the route, each cut by less than 100 m.
		double[] shown = rows(fragment);
		// The route's length is taken as distanceFromStart of its last point.
		double length = route.distanceFromStart(points[points.length - 1][0], points[points.length - 1][1]);
		// Each of the two rows can lose up to 99 m, so together they may fall short by under 200
		// m. For example, 12345 + 7655 = 20000 shows as 12300 + 7600 = 19900, which is 100 short.
		assertTrue(shown[0] + shown[1] + " of " + length,
				shown[0] + shown[1] <= length && length - (shown[0] + shown[1]) < 200);

		// The profile: a line per step, then the water markers and "me" on the line at the fix.
		GraphView profile = fragment.getView().findViewById(R.id.profile);
		// onDraw is called directly below, so the view must already have been laid out with a
		// width to scale to.
		assertTrue(profile.getWidth() > 0);
		final List<float[]> lines = new ArrayList<>();
		final List<float[]> markers = new ArrayList<>();
		// The Canvas records calls instead of drawing. Each line is kept as its two end points,
		// and each bitmap as the bottom centre of where it was placed, which is where a marker
		// points.
		profile.onDraw(new Canvas() {
			@Override
			public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
				lines.add(new float[] { x1, y1, x2, y2 });
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				markers.add(new float[] { left + bitmap.getWidth() / 2, top + bitmap.getHeight() });
			}
		});
		// One line per pair of neighbouring route points, so n points give n - 1 lines.
		assertEquals(points.length - 1, lines.size());
		// One marker per water point plus one for the rider, and the rider's must be drawn last.
		assertEquals(route.getWaterPoints().length + 1, markers.size());
		float[] me = markers.get(markers.size() - 1);
		// Segment index 59 joins points 59 and 60, so its end (x2, y2) is where point 60, the
		// accepted fix, is plotted. The rider marker must sit within half a pixel of it.
		assertEquals(lines.get(59)[2], me[0], 0.5);
		assertEquals(lines.get(59)[3], me[1], 0.5);
	}

	@Test
	public void locationPermissionIsAskedAndOnlyAGrantStartsTracking() {
		// Opens without granting the permission, so the activity must ask for
		// ACCESS_FINE_LOCATION.
		openWhereAmI(0, 0);
		PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// Feeding a denial back through onRequestPermissionsResult must leave the tracker stopped.
		menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(LocationTracker.getInstance().hasStarted());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// After the grant, a pause and resume is what the test uses to make the tracker start.
		controller.pause().resume();
		assertTrue(LocationTracker.getInstance().hasStarted());
	}

	/**
	 * Sends down, one move at the midpoint and up, 50 ms apart and all at y 100. It then idles a
	 * second so any slide settles before the translation is read.
	 */
	private void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void mapSwipesSlideTheMenuAndATapOpensTheFullMap() {
		WhereAmIFragment fragment = openWhereAmI(0, 0);
		View map = fragment.getView().findViewById(R.id.map_click_view);
		View content = menu.findViewById(R.id.content);
		float menuWidth = menu.findViewById(R.id.menu_list).getLayoutParams().width;

		swipe(map, 50, 300);
		// A rightward swipe opens the menu, pushing the content right by exactly the menu list's
		// width.
		assertEquals(menuWidth, content.getTranslationX(), 0.5);
		swipe(map, 300, 50);
		assertEquals(0, content.getTranslationX(), 0.5);

		map.performClick();
		// A plain tap, unlike a swipe, must start FullMapView.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(FullMapView.class.getName(), intent.getComponent().getClassName());
		// 0 is the fallback when the extra is absent, so a missing DAY also fails here.
		assertEquals(9, intent.getIntExtra("DAY", 0));
	}
}
