/*
 * Tests LocationCalculator under Robolectric. It checks two things: the state name found for a
 * coordinate, and the text that places a coordinate relative to a named place. Each test starts
 * its own Host, which is closed afterwards. The one calculator instance then serves the state
 * lookup, and the text helper feeds that lookup's result back into getGeoLocationText.
 */
package com.norratia.cordova.plugin.location;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.norratia.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationCalculatorTest {

    private Host host;
    private LocationCalculator calc;

    @Before
    public void setUp() {
        // the calculator reads its assets through the plug-in's activity
        host = Host.start();
        calc = LocationCalculator.getLocationCalculator();
    }

    @After
    public void tearDown() {
        // Closing sends the plug-in's deactivate and idles, so the next test's Host starts from an
        // unbound plug-in.
        host.close();
    }

    private String text(double lat, double lon) {
        LatLng coords = new LatLng(lat, lon);
        // The state is looked up first and passed along with the same coordinates, so every text
        // case runs both calls in the order the calculator expects.
        return calc.getGeoLocationText(calc.getStateNameForCoords(coords), coords);
    }

    @Test
    public void statesComeFromThePolygonsOfStatesKml() {
        assertEquals("Texas", calc.getStateNameForCoords(new LatLng(32.80, -96.75)));
        // Maui: one of the polygons of Hawaii's multi-geometry
        assertEquals("Hawaii", calc.getStateNameForCoords(new LatLng(20.8, -156.3)));
        // A point outside every state gives the empty string, not null; this holds both north and
        // south of the border.
        assertEquals("", calc.getStateNameForCoords(new LatLng(43.70, -79.40)));
        assertEquals("", calc.getStateNameForCoords(new LatLng(25.80, -100.20)));
    }

    @Test
    public void withinAMileTheTextIsThePlaceAlone() {
        assertEquals("Dallas, TX", text(32.7831, -96.8067));
    }

    @Test
    public void fartherTheTextGivesMilesAndDirectionFromThePlace() {
        // Beyond a mile the text gives whole miles, then the compass direction of the point as
        // seen from the place, then the place's name.
        assertEquals("14mi NE from Amarillo, TX", text(35.35, -101.65));
    }

    @Test
    public void outsideEveryStateCanadaLiesAboveLatitude37AndMexicoBelow() {
        // two points in the Atlantic, a degree apart: the nearest place is named from one country only
        assertEquals("555mi S from Sherbrooke, QC", text(37.5, -70.0));
        // Moving one degree south switches the nearest named place from a Canadian one to a
        // Mexican one.
        assertEquals("1465mi NE from Cancún, QROO", text(36.5, -70.0));
    }
}
