/*
 * Opens FullMapView for day 2 and compares it with data/day2_route.json, read through Gson. The
 * first overlay holds the route path and the second holds the markers. The markers are start, end,
 * and one per water point in file order, each with a drawable. A tile from the bundled assets must
 * then load.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Point;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.model.Route;

import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FullMapViewTest {

	@Test
	public void dayTwoShowsItsRouteMarkersAndAssetTiles() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullMapView.class).putExtra("DAY", 2);
		FullMapView map = Robolectric.buildActivity(FullMapView.class, intent).setup().get();
		Route route = new Gson().fromJson(new InputStreamReader(map.getAssets().open("data/day2_route.json")), Route.class);
		double[][] points = route.getRoute();

		final MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.map_layout)).getChildAt(0);
		// Zoom level 10 is also the zoom of the tile checked at the end.
		assertEquals(10, mapView.getZoomLevel());
		// The path overlay keeps its points in the private "mPoints" list as whole microdegrees.
		List<Point> path = ReflectionHelpers.getField(mapView.getOverlays().get(0), "mPoints");
		assertEquals(points.length, path.size());
		for (int i = 0; i < points.length; i++) {
			// Each JSON coordinate is multiplied by 1E6 and cast to int, with a tolerance of 1 for
			// rounding. For example, -26.1234567 becomes -26123456.
			assertEquals((int) (points[i][0] * 1E6), path.get(i).x, 1);
			assertEquals((int) (points[i][1] * 1E6), path.get(i).y, 1);
		}

		// Start, end and the water points; no "Me" on a day's route map.
		ItemizedOverlay<OverlayItem> markers = (ItemizedOverlay<OverlayItem>) mapView.getOverlays().get(1);
		double[][] water = route.getWaterPoints();
		// Items 0 and 1 are start and end, and the water points follow from index 2.
		assertEquals(2 + water.length, markers.size());
		assertMarker("Start", points[0], markers.getItem(0));
		assertMarker("End", points[points.length - 1], markers.getItem(1));
		for (int i = 0; i < water.length; i++) {
			assertMarker("Water Point " + (i + 1), water[i], markers.getItem(2 + i));
		}

		// The tile under the route's centre (zoom 10) comes from assets/maps.
		final MapTile tile = new MapTile(10, 593, 591);
		// The tile need not be ready at once, so the test waits until the provider returns one for
		// zoom 10, x 593, y 591.
		TestSupport.waitUntil(() -> mapView.getTileProvider().getMapTile(tile) != null);
	}

	/**
	 * Positions must match within 1E-5 degrees, and the item must supply a marker drawable for
	 * state 0.
	 */
	private static void assertMarker(String title, double[] at, OverlayItem item) {
		assertEquals(title, item.getTitle());
		assertEquals(at[0], item.getPoint().getLatitude(), 1E-5);
		assertEquals(at[1], item.getPoint().getLongitude(), 1E-5);
		assertNotNull(item.getMarker(0));
	}
}
