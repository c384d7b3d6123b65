package com.google.maps.android.data.kml;

/**
 * A parsed KML document: gives out the top-level containers of the package-private KmlParser.
 */
public class Parser {

  private final KmlParser mParser;

  /**
   * Package-private: only code in this package, after parseKml has run, can build one.
   */
  Parser(KmlParser parser) {
    mParser = parser;
  }

  public Iterable<KmlContainer> getContainers() {
    return mParser.getContainers();
  }
}
