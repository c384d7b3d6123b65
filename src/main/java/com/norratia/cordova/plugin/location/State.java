/*
 * Named region whose area is a list of KML polygons; a point lies in the state when it is inside
 * any polygon and outside that polygon's holes.
 */
package com.norratia.cordova.plugin.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.kml.KmlPolygon;
import com.norratia.cordova.plugin.AppLogger;

import java.util.List;

import org.slf4j.Logger;

public class State {
  private static final String TAG = "State";
  private static final Logger log = AppLogger.getLogger(TAG);

  private final String mName;
  private final List<KmlPolygon> mPolygons;

  public State(String name, List<KmlPolygon> polygons) {
    mName = name;
    mPolygons = polygons;

    log.trace("State | name: " + name + ", num polygons: " + polygons.size());
  }

  public String getName() {
    return mName;
  }

  boolean containsLocation(LatLng coords) {
    // Null coordinates yield false.
    return LocationCalculator.isInsideAnyPolygon(mPolygons, coords);
  }
}
