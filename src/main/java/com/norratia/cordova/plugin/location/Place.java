package com.norratia.cordova.plugin.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * A named place from the places files: state or province abbreviation, city and coordinates.
 */
public class Place {
  private String state;
  private String city;
  /**
   * All fields are null until set, and nothing here checks them.
   */
  private LatLng coords;

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public LatLng getCoords() {
    return coords;
  }

  public void setCoords(LatLng coords) {
    this.coords = coords;
  }
}
