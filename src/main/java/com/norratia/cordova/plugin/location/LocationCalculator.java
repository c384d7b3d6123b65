/*
 * Turns coordinates into readable location text. It finds the state whose KML boundary contains a
 * point, and builds a phrase like "12mi NE from City, ST" relative to the nearest known place.
 * Place lists come from three CSV assets and state polygons from states.kml, all loaded once by
 * the constructor of an eagerly created singleton. If loading fails, the error is logged and
 * getLocationCalculator returns null. The nearest place is found by a linear scan of one country's
 * list; a given state selects US, otherwise latitude splits Mexico from Canada.
 */
package com.norratia.cordova.plugin.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.GoogleMapsUtils;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlMultiGeometry;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPolygon;
import com.google.maps.android.data.kml.Parser;
import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.shared.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class LocationCalculator {
  private static final String TAG = "LocationCalculator";
  private static final Logger log = AppLogger.getLogger(TAG);

  /**
   * Stays null if the constructor throws, for example on a missing or malformed asset.
   */
  private static LocationCalculator mInstance = null;
  static {
    try {
      mInstance = new LocationCalculator();
    } catch (Throwable e) {
      log.error("Error creating instance of LocationCalculator: " + e.getMessage(), e);
    }
  }

  /**
   * Filled once by readPlacesFiles with one list per Country.
   */
  private Map<Country, List<Place>> places;
  private List<State> states;

  /**
   * "N" sits at both ends because, after getDirection's 180-degree shift, indexes 0 and 16 both
   * fall in the north sector.
   */
  private static final String[] DIRECTIONS = new String[]{ "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N" };

  enum Country {
    Canada,
    Mexico,
    US
  }

  public static LocationCalculator getLocationCalculator() {
    return mInstance;
  }

  private LocationCalculator() throws IOException, XmlPullParserException {
    log.info("Creating new instance of LocationCalculator");

    readPlacesFiles();
    readStatesFile();
  }

  public String getGeoLocationText(String state, LatLng coords) {
    Place nearestPlace = getNearestPlace(state, coords);
    // Distance and direction are measured from the given coordinates to the nearest place.
    double miles = getDistanceInMiles(coords, nearestPlace.getCoords());
    String direction = getDirection(coords, nearestPlace.getCoords());

    String city = nearestPlace.getCity();
    // The parameter is overwritten with the place's own state, so a state passed in only steers
    // the country choice.
    state = nearestPlace.getState();

    String place = city + ", " + state;
    // Within one mile only "City, ST" is returned; otherwise 12.4 miles, for example, rounds to
    // "12mi NE from City, ST".
    if (miles <= 1) {
      return place;
    }

    place = Math.round(miles) + "mi " + direction + " from " + place;
    return place;
  }

  /**
   * Returns the first state, in HashMap key order from loading, whose polygons contain the point,
   * or "" when none does.
   */
  public String getStateNameForCoords(LatLng coords) {
    for (State state : states) {
      if (state.containsLocation(coords)) {
        return state.getName();
      }
    }

    return "";
  }

  /**
   * Package-private so State can delegate its containment test; null inputs count as outside.
   */
  static boolean isInsideAnyPolygon(List<KmlPolygon> polygons, LatLng coords) {
    if (polygons == null || coords == null) {
      return false;
    }

    for (KmlPolygon polygon : polygons) {
      if (isInsidePolygon(polygon, coords)) {
        return true;
      }
    }

    return false;
  }

  private static boolean isInsidePolygon(KmlPolygon polygon, LatLng coords) {
    if (polygon == null || coords == null) {
      return false;
    }

    // The geodesic flag makes PolyUtil treat edges as great-circle segments.
    boolean isInside = PolyUtil.containsLocation(coords, polygon.getOuterBoundaryCoordinates(), true);
    if (isInside) {
      List<List<LatLng>> innerBoundaries = polygon.getInnerBoundaryCoordinates();
      if (innerBoundaries != null && !innerBoundaries.isEmpty()) {
        log.debug("isInsidePolygon | contains inner boundaries");
        // a location inside a hole is outside the polygon
        for (List<LatLng> innerBoundary : innerBoundaries) {
          if (PolyUtil.containsLocation(coords, innerBoundary, true)) {
            isInside = false;
            break;
          }
        }
      }
    }

    return isInside;
  }

  private Place getNearestPlace(String state, LatLng coords) {
    Country country = determineCountry(state, coords);
    log.debug("getNearestPlace | country: " + country);

    List<Place> places = getPlacesForCountry(country);
    // The country's list must be non-empty; an empty list throws here.
    Place nearest = places.get(0);
    double nearestDistance = getDistance(coords, nearest.getCoords());
    for (Place place : places) {
      double distance = getDistance(coords, place.getCoords());
      // With >=, ties go to the later place in the list.
      if (nearestDistance >= distance) {
        nearest = place;
        nearestDistance = distance;
      }
    }
    return nearest;
  }

  private Country determineCountry(String state, LatLng coords) {
    if (state != null && !state.trim().isEmpty()) {
      return Country.US;
    }

    // Without a state, points below latitude 37 count as Mexico and all others as Canada; for
    // example, 32.7 picks Mexico.
    if (coords.latitude < 37) {
      return Country.Mexico;
    }

    return Country.Canada;
  }

  private double getDistance(LatLng c1, LatLng c2) {
    // Great-circle distance in metres.
    return SphericalUtil.computeDistanceBetween(c1, c2);
  }

  private double getDistanceInMiles(LatLng c1, LatLng c2) {
    // Metres to kilometres, then to miles via Util.kmToMi.
    double km = getDistance(c1, c2) / 1000.0;
    return Util.kmToMi(km);
  }

  private String getDirection(LatLng c1, LatLng c2) {
    double heading = SphericalUtil.computeHeading(c1, c2);
    // Adding 180 reverses the heading, so the text says where the coordinates lie from the place,
    // and the extra 11.25 centres each 22.5-degree sector. For example, heading 0 gives 191.25 /
    // 22.5 = 8.5, which is index 8, "S"; heading 170 gives 16.06, which is index 16, "N".
    int direction = (int)((heading + 180 + 11.25) / 22.5);
    return DIRECTIONS[direction];
  }

  /**
   * A missing asset aborts construction.
   */
  private void readPlacesFiles() throws IOException {
    places = new HashMap<>();
    readPlacesFile(Country.Canada, "places_canada.csv");
    readPlacesFile(Country.Mexico, "places_mexico.csv");
    readPlacesFile(Country.US, "places_us.csv");
  }

  private void readPlacesFile(Country country, String fileName) throws IOException {
    // This local list shadows the field; the field map is updated through this.places below.
    List<Place> places = new ArrayList<>();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(Util.getActivity().getAssets().open(fileName), "UTF-8"))) {
      String line;
      boolean isFirstLine = true;
      while ((line = br.readLine()) != null) {
        // The first line is a header.
        if (isFirstLine) {
          isFirstLine = false;
          continue;
        }

        // Columns are state, city, latitude and longitude; a short or non-numeric row throws and
        // aborts construction.
        String[] parts = line.split(",");
        Place place = new Place();
        place.setState(parts[0]);
        place.setCity(parts[1]);
        place.setCoords(new LatLng(Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
        places.add(place);
      }
    }

    this.places.put(country, places);
  }

  private void readStatesFile() throws IOException, XmlPullParserException {
    states = new ArrayList<>();

    try (InputStream stream = Util.getActivity().getAssets().open("states.kml")) {
      Parser parser = GoogleMapsUtils.createXmlParser(stream);
      // Grouping by placemark name merges a state split across several placemarks into one State
      // with all their polygons.
      Map<String, List<KmlPolygon>> polygonsByState = new HashMap<>();
      addPolygonsFromContainers(polygonsByState, parser.getContainers());

      for (String key : polygonsByState.keySet()) {
        // strip the markup around the state name
        String name = key.trim();
        // Drops the first 15 characters and everything from the last '<' on; a shorter key throws.
        name = name.substring(15, name.lastIndexOf("<"));
        State state = new State(name, polygonsByState.get(key));
        states.add(state);
      }
    }

    log.debug("readStatesFile | done");
  }

  private List<Place> getPlacesForCountry(Country country) {
    return this.places.get(country);
  }

  /**
   * Recursively walks containers and their nested containers, collecting polygons per placemark
   * name into the shared map.
   */
  private static void addPolygonsFromContainers(final Map<String, List<KmlPolygon>> polygonsByState, final Iterable<KmlContainer> containers) {
    if (containers == null) {
      return;
    }

    for (KmlContainer container : containers) {
      addPolygonsFromContainer(polygonsByState, container);
    }
  }

  private static void addPolygonsFromContainer(final Map<String, List<KmlPolygon>> polygonsByState, final KmlContainer container) {
    if (container == null) {
      return;
    }

    Iterable<KmlPlacemark> placemarks = container.getPlacemarks();
    if (placemarks != null) {

      for (KmlPlacemark placemark : placemarks) {
        final String name = placemark.getProperty("name");
        // The list is created on first sight of a name, so later placemarks with that name append
        // to it.
        List<KmlPolygon> polygons = polygonsByState.get(name);
        if (polygons == null) {
          polygons = new ArrayList<>();
          polygonsByState.put(name, polygons);
        }

        final Geometry geometry = placemark.getGeometry();
        addPolygonsFromGeometry(polygons, geometry, name);
      }
    }

    if (container.hasContainers()) {
      addPolygonsFromContainers(polygonsByState, container.getContainers());
    }
  }

  private static void addPolygonsFromGeometry(final List<KmlPolygon> polygons, final Geometry geometry, String name) {
    // Polygons are added directly and multi-geometries are flattened recursively; any other
    // geometry type is only logged and ignored.
    if (geometry instanceof KmlPolygon) {
      polygons.add((KmlPolygon)geometry);
    } else if (geometry instanceof KmlMultiGeometry) {
      final KmlMultiGeometry outerMultiGeometry = (KmlMultiGeometry)geometry;
      for (Geometry innerGeometry : outerMultiGeometry.getGeometryObject()) {
        addPolygonsFromGeometry(polygons, innerGeometry, name);
      }
    } else {
      log.warn("placemark: " + name + ", geometry type: " + geometry.getClass().getSimpleName());
    }
  }
}
