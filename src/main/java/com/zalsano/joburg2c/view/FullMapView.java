/*
 * An Android activity that shows a race route on an offline map whose tiles are bundled in the
 * app's assets. onCreate reads the stored position, builds the map with createMapView, loads a
 * Route parsed from a JSON asset, then adds a red path overlay followed by a marker overlay, and
 * centres the map on the route. If a "DAY" extra is present, that day's route is drawn on the
 * "maps" tiles without friends or the user's position; otherwise the current day's route is used.
 * The public static helpers take everything as parameters, so any caller holding a MapView can use
 * them.
 */
package com.zalsano.joburg2c.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.Friend;
import com.zalsano.joburg2c.model.Route;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.PreferencesHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFileAssetsProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.AssetsTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class FullMapView extends BaseView {
	
	private Route route;
	private double latitude;
	private double longitude;
	private MapView mapView;
	private List<Friend> friends;
	private ProgressDialog progress;
	private boolean loggedIn = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.full_map_view);
        
        // This must run before loadRoute, which zeroes latitude and longitude for a chosen day; in
        // the other order the stored position would overwrite those zeros and a "Me" marker would
        // appear on a past day's map.
        loadLocation();
        
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.map_layout);
        
        // The "DAY" extra picks the "maps" tile folder in assets; without it the "two_oceans"
        // folder is used.
        if(getIntent().hasExtra("DAY")){
    		mapView = createMapView(this, layout, "maps");
    	}else{
    		mapView = createMapView(this, layout, "two_oceans");
    	}
        
        loadRoute();
        // osmdroid draws overlays in list order, so adding the path first keeps the markers above
        // it.
        addRouteOverlay(this, mapView, route);
        addOverlays(this, mapView, route, friends, latitude, longitude);//TODO: should be getFriendsOverlay
        // getCentrePoint is read as a latitude, longitude pair.
        final double[] centre = route.getCentrePoint();
        mapView.getController().setCenter(new GeoPoint(centre[0], centre[1]));
	}
    
    
	private void loadRoute(){
		
		//check if a day has been passed in
		Intent intent = getIntent(); 
		
		if(intent.hasExtra("DAY")){
        	int day = intent.getIntExtra("DAY", 1);
        	route = getRoute(this, "day" + day + "_route");
        	//empty friends
        	friends = new ArrayList<Friend>();
        	// Zeros fall inside the ±0.5 window that addOverlays treats as "no position", so no
        	// "Me" marker is drawn. In the other branch friends is left unassigned, and
        	// addOverlays skips a null list.
        	latitude = 0;
        	longitude = 0;
		}else{
			//get route corresponding to current day
			route = getRouteForDay(this);
		}
	}

	private void loadLocation(){
		latitude = PreferencesHelper.getLatitude(this);
		longitude = PreferencesHelper.getLongitude(this);
	}

	public void closeMap(View v){
		finish();
	}
	
	/**
	 * Normal zoom range is 0 to 11, starting at 10; with the test-maps string set to "true" and
	 * the "two_oceans" folder it becomes 12 to 18, starting at 14. Tiles are 256-pixel PNGs read
	 * from the asset folder named by mapfile.
	 */
	public static MapView createMapView(Context context, RelativeLayout layout, String mapfile){
		int minZoom = 0;
		int maxZoom = 11;
    	int initialZoom = 10;
    	
		//used for testing
		if(context.getString(R.string.enable_test_maps).equals("true")){
			if(mapfile.equals("two_oceans")){
		    	maxZoom = 18;
		    	initialZoom = 14;
		    	minZoom = 12;
			}
    	}
    	
    	//FIXME: might want to use EXTERNAL provider
    	final AssetsTileSource assetsTileSource = new AssetsTileSource(context.getAssets(), mapfile, ResourceProxy.string.offline_mode, minZoom, maxZoom, 256, ".png");
    	final MapTileModuleProviderBase moduleProvider = new MapTileFileAssetsProvider(assetsTileSource);
    	final SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(context);
    	// The array holds one module, so tiles come only from the assets provider.
    	final MapTileProviderArray tileProviderArray = new MapTileProviderArray(assetsTileSource, simpleReceiver, new MapTileModuleProviderBase[]{moduleProvider});
    	
    	final ResourceProxy resourceProxy = new DefaultResourceProxyImpl(context.getApplicationContext());
    	final MapView mapView = new MapView(context, 256, resourceProxy, tileProviderArray);
    	// Index 0 puts the map beneath the layout's other children, which RelativeLayout draws
    	// over it.
    	layout.addView(mapView, 0, new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(initialZoom);//TODO: this should depend on the route
		// With the data connection off, tiles missing from assets are never fetched.
		mapView.setUseDataConnection(false);
		
		return mapView;
    }
	
	/**
	 * The day is clamped to 1 to 9, so day 12 loads "day9_route" and day 0 loads "day1_route". The
	 * test-maps flag replaces this with "two_oceans_route", and getRoute adds the "data/" prefix
	 * and ".json" suffix.
	 */
	public static Route getRouteForDay(Context ct){
		int currentDay = Joberg2cHelper.getCurrentDay();
		//just in case - always be cautious
		if(currentDay < 1) currentDay = 1;
		//clamp to the last day that has a route
		if(currentDay > 9) currentDay = 9;
    	String routeFile = "day" + currentDay +  "_route";
    	if(ct.getString(R.string.enable_test_maps).equals("true")){
    		routeFile = "two_oceans" +  "_route";
    	}
		return getRoute(ct, routeFile);
	}
	
	public static void removeOverlays(final MapView mapView){
		 // This clears every overlay, both the route path and the markers.
		 mapView.getOverlays().clear();
	}
	
	public static void addRouteOverlay(Context con, MapView mapView, Route route){
		final PathOverlay path = new PathOverlay(Color.RED, con);
        GeoPoint pnt = null;
        double lat;
        double lng;
        
        // Each entry is a latitude, longitude pair, added in order so the line joins consecutive
        // points.
        for(int i = 0; i < route.getRoute().length; i++){
        	lat = route.getRoute()[i][0];
        	lng = route.getRoute()[i][1];
        	pnt = new GeoPoint(lat, lng);
        	path.addPoint(pnt);
        }
        
        mapView.getOverlays().add(path);
	}
	
	//TODO: add annotations
	public static OverlayItem overlayItem(Context ct, double latitude, double longitude, final String title, final String snippet, int imageId){
        final GeoPoint point = new GeoPoint(latitude, longitude);
        final OverlayItem item = new OverlayItem(title, snippet, point);
        
        Bitmap marker = BitmapFactory.decodeResource(ct.getResources(), imageId);
        BitmapDrawable drawable = new BitmapDrawable(ct.getResources(), marker);
        item.setMarker(drawable);
        
        return item;
	}
	
	/**
	 * Markers are added in this order: start, end, water points numbered from 1, friends inside
	 * the route bounds, then "Me". The first and last route points are read, so the route needs at
	 * least one point.
	 */
	public static void addOverlays(Context ct, MapView mapView, Route route, List<Friend> friends, double latitude, double longitude){
		
		final ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
		
		//start of route
		OverlayItem overlayItem = overlayItem(ct, route.getRoute()[0][0], route.getRoute()[0][1], "Start", null, R.drawable.start);
		overlayItemArray.add(overlayItem);
		
		//end of route
		overlayItem = overlayItem(ct, route.getRoute()[route.getRoute().length - 1][0], route.getRoute()[route.getRoute().length - 1][1], "End", null, R.drawable.finish);
		overlayItemArray.add(overlayItem);
		
		//water points
		if(route.getWaterPoints() != null){
			for(int i = 0; i < route.getWaterPoints().length; i++){
				overlayItem = overlayItem(ct, route.getWaterPoints()[i][0], route.getWaterPoints()[i][1], "Water Point " + (i+1), null, R.drawable.water);
				overlayItemArray.add(overlayItem);
			}
		}
		
		if(friends != null){
			for(int i = 0; i < friends.size(); i++){
				Friend friend = friends.get(i);
				//only shows friend if on route for current day
				if(route.isLocationInBounds(friend.getLatitude(), friend.getLongitude())){
					String name = friend.getName();
					if(name == null || name.length() == 0){
						// The label uses the list index, so an unnamed first friend shows as
						// "Friend 0".
						name = "Friend " + i;
					}
					
					overlayItem = overlayItem(ct, friend.getLatitude(), friend.getLongitude(), name, null, R.drawable.friends);
					overlayItemArray.add(overlayItem);
				}	
			}
		}
		
		//current position - only add if not (0,0) which is a default
		if(!(latitude < 0.5 && latitude > -0.5 && longitude < 0.5 && longitude > -0.5)){
			overlayItem = overlayItem(ct, latitude, longitude, "Me", null, R.drawable.me);
			overlayItemArray.add(overlayItem);	
		}

		// Both gesture callbacks return false, so taps and long presses are not consumed here.
		// setFocusItemsOnTap makes the overlay focus the item that was tapped.
		final FullMapOverlay locationOverlay = new FullMapOverlay(ct, overlayItemArray,
		                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
		                    @Override
		                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
		                        // Returning false leaves the tap unconsumed.
		                        return false;
		                    }
		                    @Override
		                    public boolean onItemLongPress(final int index, final OverlayItem item) {
		                        return false;
		                    }
		                });
		locationOverlay.setFocusItemsOnTap(true);
		mapView.getOverlays().add(locationOverlay);
	}
	
	/**
	 * Opens "data/<fileName>.json" from assets and parses it with Gson. Any exception while
	 * reading or parsing is swallowed, leaving route null, and null is what gets returned.
	 */
	private static Route getRoute( Context ct, String fileName){
		
		InputStream is = null;
		Route route = null;
		
		try{
			is = ct.getAssets().open("data/" + fileName + ".json");
			final Gson gson = new Gson();
			route = gson.fromJson(new InputStreamReader(is), Route.class);
		}catch(Exception e){
			
		}finally{
			try{
				is.close();
			}catch(Exception e){
				
			}
		} 
		
		return route;
	}
	
	@Override
    public void onStart() {
       super.onStart();

        // Pass the app ID that you got from the Flurry web site.
        FlurryAgent.onStartSession(this, PreferencesHelper.FLURRY_ID);
        FlurryAgent.logEvent("FullScreenMapScreen");
    }

    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
    
	/**
	 * Any existing dialog is hidden first, so progress refers to only one dialog. Both methods
	 * post to the UI thread, so they can be called from any thread, and because the posts queue in
	 * order the hide runs before the show.
	 */
	protected void showProgressDialog(){
		hideProgressDialog();

		runOnUiThread(new Runnable() {
			public void run() {
				// will update the UI here
				progress = ProgressDialog.show(FullMapView.this, null, "Loading...");
			}
		});
	}
	
	protected void hideProgressDialog(){
		runOnUiThread(new Runnable() {
			public void run() {
				// will update the UI here
				if(progress != null){
					progress.dismiss();
					progress=null;
				}
			}
		});
	}
}
