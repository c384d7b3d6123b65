package com.google.maps.android.data.kml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reaches the maps library's package-private KML parser (this class sits in its package), so KML
 * can be parsed without a map.
 */
public class GoogleMapsUtils {

  private GoogleMapsUtils() {
  }

  /**
   * Parses a whole KML stream, as KmlLayer does, and hands back its containers through a Parser.
   */
  public static Parser createXmlParser(InputStream stream) throws IOException, XmlPullParserException {
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    // Namespace-aware, so tag names reach KmlParser as local names without their prefix.
    factory.setNamespaceAware(true);
    XmlPullParser xmlParser = factory.newPullParser();
    // A null encoding lets the pull parser take the encoding from the XML declaration.
    xmlParser.setInput(stream, null);

    KmlParser kmlParser = new KmlParser(xmlParser);
    // Parsing runs to the end here, so the containers are complete before the Parser is returned.
    kmlParser.parseKml();
    return new Parser(kmlParser);
  }
}
