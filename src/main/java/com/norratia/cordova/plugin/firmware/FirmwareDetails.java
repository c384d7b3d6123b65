/*
 * Immutable pairing of a firmware version with the URL it is fetched from; an empty URL makes the
 * updater skip downloading.
 */
package com.norratia.cordova.plugin.firmware;

public class FirmwareDetails {
  private final String fwVersion;
  private final String fwUrl;

  public FirmwareDetails(String fwVersion, String fwUrl) {
    // Trimming and lower-casing makes " V1.2 " and "v1.2" equal; null stays null.
    this.fwVersion = (fwVersion == null ? null : fwVersion.trim().toLowerCase());
    this.fwUrl = fwUrl;
  }

  public String getFwVersion() {
    return fwVersion;
  }

  String getFwUrl() {
    return fwUrl;
  }

  @Override
  public String toString() {
    return "FirmwareDetails{" +
      "fwVersion='" + fwVersion + '\'' +
      ", fwUrl='" + fwUrl + '\'' +
      '}';
  }
}
