/*
 * Computes the great-circle distance between two points given in degrees with the spherical law of
 * cosines. The result is in statute miles by default, in kilometres for "K" and in nautical miles
 * for "N"; any other unit string gives miles.
 */
package lct.vdispatch.appBase.utils;

import android.text.TextUtils;

public class GeoMath {

  public static double distanceInMiles(double lat1, double lon1, double lat2, double lon2) {
    return distance(lat1, lon1, lat2, lon2, "M");
    }

  public static double distanceInKm(double lat1, double lon1, double lat2, double lon2) {
    return distance(lat1, lon1, lat2, lon2, "K");
    }

  public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
    double theta = lon1 - lon2;
    double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
    // Rounding can push the sum of the same point just above 1, where acos is NaN.
    dist = Math.acos(Math.min(dist, 1));
    dist = rad2deg(dist);
    // The angle in degrees times 60 gives nautical miles, and 1.1515 turns those into statute
    // miles, so one degree of latitude is about 69.09 miles, or 111.19 km after the "K" factor.
    dist = dist * 60 * 1.1515;
    if (TextUtils.equals(unit, "K")) {
      dist = dist * 1.609344;
    } else if (TextUtils.equals(unit, "N")) {
      dist = dist * 0.8684;
    }
    return (dist);
  }

  private static double deg2rad(double deg) {
    return (deg * Math.PI / 180.0);
    }

  private static double rad2deg(double rad) {
    return (rad * 180.0 / Math.PI);
  }
}
