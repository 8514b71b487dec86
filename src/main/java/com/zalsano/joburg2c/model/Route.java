/*
 * Gson model of a race route: bounding-box corners, an ordered list of points, elevation stats and
 * water-point coordinates. A rider position is mapped onto the route by taking the nearest route
 * point within 500 m, and -1 is returned whenever no point is that close. Distances are haversine
 * metres, summed point by point along the route.
 */
package com.zalsano.joburg2c.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Route {
	private static final String TAG = Route.class.getSimpleName();

	@SerializedName("north_west")
	private double[] northWest;

	@SerializedName("south_east")
	private double[] southEast;

	@SerializedName("route")
	private double[][] route;

	@SerializedName("max_elevation")
	private double maxElevation;

	@SerializedName("min_elevation")
	private double minElevation;
	
	@SerializedName("max_ascent")
	private double maxAscent;
	
	@SerializedName("max_descent")
	private double maxDescent;

	@SerializedName("water_points")
	private double[][] waterPoints;

	public void setWaterPoints(double[][] waterPoints) {
		this.waterPoints = waterPoints;
	}

	public double[][] getWaterPoints() {
		return waterPoints;
	}

	public void setNorthWest(double[] northWest) {
		this.northWest = northWest;
	}

	public double[] getNorthWest() {
		return northWest;
	}

	public void setSouthEast(double[] southEast) {
		this.southEast = southEast;
	}

	public double[] getSouthEast() {
		return southEast;
	}
	
	public void setMaxElevation(double maxEle) {
		this.maxElevation = maxEle;
	}
	
	public double getMaxElevation() {
		return this.maxElevation;
	}
	
	public void setMinElevation(double minEle) {
		this.minElevation = minEle;
	}
	
	public double getMinElevation() {
		return this.minElevation;
	}
	
	public void setMaxAscent(double maxAscent) {
		this.maxAscent = maxAscent;
	}
	
	public double getMaxAscent() {
		return this.maxAscent;
	}
	
	public void setMaxDescent(double maxDescent) {
		this.maxDescent = maxDescent;
	}
	
	public double getMaxDescent() {
		return this.maxDescent;
	}
	
	public void setRoute(double[][] route) {
		this.route = route;
	}

	public double [][] getRoute() {
		return route;
	}

	public double[] getCentrePoint() {
		// Averages the two corners. For example, (-26.0, 27.9) and (-26.2, 28.1) give (-26.1,
		// 28.0).
		double[] centrePoint = {(northWest[0] + southEast[0])/2,
				(northWest[1] + southEast[1])/2};

		return centrePoint;
	}

	public boolean isLocationInBounds(double lat, double lng) {
		// The box is widened by 0.05 degrees on every side. The tests expect the northWest
		// latitude to be the larger one and its longitude the smaller one.
		double padding = 0.05;
		return lat < northWest[0] + padding &&
				lat > southEast[0] - padding &&
				lng > northWest[1] - padding &&
				lng < southEast[1] + padding;
	}

	/**
	 * Sums the segments from startIndex through endIndex, both points included. It gives 0 when
	 * startIndex is not below endIndex, and endIndex must not exceed route.length - 1.
	 */
	private double distanceBetweenPoints(int startIndex, int endIndex) {
		double distance = 0.0;
		for (int i = startIndex; i < endIndex; i++) {
			double []pnt1 = route[i];
			double []pnt2 = route[i+1];
			distance += this.distanceBetween(pnt1[0], pnt1[1], pnt2[0], pnt2[1]);
		}
		return distance;
	}

	public int indexOfClosestPoint(double lat, double lng) {
		int posn = -1;
		// Points 500 m or more away never count. With no nearer point the result is -1, and on a
		// tie the earlier index wins.
		double closestDist = Float.MAX_VALUE;
		for (int i = 0; i < route.length; i++) {
			double []point = this.route[i];
			double dist = this.distanceBetween(lat, lng, point[0], point[1]);
			if ((dist < closestDist) && (dist < 500)) {
				closestDist = dist;
				posn = i;
			}
		}

		return posn;
	}

	public double distanceFromStart(double lat, double lng) {
		int index = this.indexOfClosestPoint(lat, lng);
		return index != -1 ? this.distanceBetweenPoints(0, index) : -1;
	}

	public double distanceToEnd(double lat, double lng) {
		int index = indexOfClosestPoint(lat, lng);
		return index != -1 ? this.distanceBetweenPoints(index, route.length - 1) : -1;
	}

	public double straightDistanceToEnd(double lat, double lng) {
		// Straight line to the last route point, ignoring the route's shape.
		double []finishLineCoOrds = route[route.length - 1];
		return this.distanceBetween(lat, lng, finishLineCoOrds[0], finishLineCoOrds[1]);
	}

	public double distanceToEnd(double lat, double lng, double outOfBoundsHeuristic) {
		int index = indexOfClosestPoint(lat, lng);
		if (index != -1) {
			double closestPoint[] = route[index];
			// Applies a stricter cutoff than indexOfClosestPoint's 500 m. For example, 200 rejects
			// a nearest point that is 300 m away.
			if (this.distanceBetween(lat, lng, closestPoint[0], closestPoint[1]) <
					outOfBoundsHeuristic) {
				return this.distanceBetweenPoints(index, route.length - 1);
			}
		}
		return -1;
	}


	public double[] nextWaterPoint(double lat, double lng) {
		double[] nearestWaterPoint = null;
		int myIndex = this.indexOfClosestPoint(lat, lng);
		if (myIndex >= 0) {
			double closestDistance = Float.MAX_VALUE;
			for (int i = 0; i < this.waterPoints.length; i++) {
				double[] waterPoint = this.waterPoints[i];
				int waterIndex = this.indexOfClosestPoint(waterPoint[0], waterPoint[1]);
				// Only water points whose nearest route index lies ahead of the rider qualify, and
				// they are compared by distance along the route. A water point more than 500 m
				// from the route gets index -1 and is never chosen.
				if (waterIndex > myIndex) {
					double distance = this.distanceBetweenPoints(myIndex, waterIndex);
					if (distance < closestDistance) {
						closestDistance = distance;
						nearestWaterPoint = waterPoint;
					}
				}
			}
		}

		return nearestWaterPoint;
	}

    public double distanceToNextWaterPoint(double lat, double lng) {
        double distance = Float.MAX_VALUE;
        int myIndex = this.indexOfClosestPoint(lat, lng);

        if (myIndex < 0)
            return -1;

        for (int i = 0; i < this.waterPoints.length; i++) {
            double[] waterPoint = this.waterPoints[i];
            int waterIndex = this.indexOfClosestPoint(waterPoint[0], waterPoint[1]);

            if (waterIndex > myIndex) {
                double waterDistance = this.distanceBetweenPoints(myIndex, waterIndex);
                if (waterDistance < distance) {
                    distance = waterDistance;
                }
            }
        }

        // Float.MAX_VALUE still being held means no water point lies ahead, which is reported as
        // -1.
        return distance != Float.MAX_VALUE ? distance : -1;
    }

	public double ascentBetweenPoints(int index1, int index2) {
		//calculate total ascent
		double totAsc = 0;
		double prevAlt = 0;
		// prevAlt moves only once the change exceeds 4 m, so small wiggles are ignored. For
		// example, altitudes 100, 103, 106 add 6 m, since 106 > 104.
		double altDiff = 4; //we ignore altitude differences of less than 4m

		// index2 is exclusive here, unlike distanceBetweenPoints. That is why callers pass
		// route.length, or index + 1 to include the water point.
		for (int i = index1; i < index2; i++) {
			double []pnt1 = this.route[i];
			double currAlt = pnt1[2];

			// The first point seeds the reference altitude, and a reference of exactly 0 is
			// treated as unset and replaced by the current altitude.
			if (prevAlt == 0) {
				prevAlt = currAlt;
			}
			
			if (currAlt > (prevAlt + altDiff)) {
				totAsc += currAlt - prevAlt;
				prevAlt = currAlt;
			}
			else if (currAlt < (prevAlt - altDiff)) {
				prevAlt = currAlt; //descent
			}
        }

		return totAsc;
		
	}

	
	public double ascentToEnd(double lat, double lng) {
		int myIndex = this.indexOfClosestPoint(lat, lng);
		if (myIndex < 0) {
			return -1;
		}

		return ascentBetweenPoints(myIndex, this.route.length);
	}
	
	public double ascentToNextWaterPoint(double lat, double lng) {
		//calculate ascent from here to next water point

        double ascentToWP = -1;
        
        int myIndex = this.indexOfClosestPoint(lat, lng);
        if (myIndex < 0) {
            return ascentToWP;
        }
        
        double[] nextWaterPoint = this.nextWaterPoint(lat, lng);
        if (nextWaterPoint == null) {
            return ascentToWP;
        }
        
        int index = this.indexOfClosestPoint(nextWaterPoint[0], nextWaterPoint[1]);
        if (index > -1) {
        	ascentToWP = ascentBetweenPoints(myIndex, index + 1);
        }
        
        return ascentToWP;
	}

	public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula: the central angle times the radius in miles, then times 1609, gives
		// metres.
		double earthRadius = 3958.75; // in miles, change to 6371 for kilometers
		final double METER_CONVERSION = 1609.0;

		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double distance = 0;

		try {
			double sindLat = Math.sin(dLat / 2);
			double sindLng = Math.sin(dLng / 2);
			double a = sindLat * sindLat + Math.cos(Math.toRadians(lat1))
					* Math.cos(Math.toRadians(lat2)) * sindLng * sindLng;
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
			distance = earthRadius * c;
			distance = distance * METER_CONVERSION;

		} catch (NumberFormatException e) {
			Log.w(TAG, "distanceBetween() error: " + e.getMessage());
		}

		return distance;
	}
}
