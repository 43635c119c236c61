/*
 * Checks the centres parseGridSquare gives for 4-, 6- and 8-character locators, and how it falls
 * back when one part is bad.
 */
package com.example.fmo_show;

import kotlin.Pair;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Plain JUnit: parseGridSquare is static and touches no Android API. */
public class ParseGridSquareTest {
    static void assertCentre(double longitude, double latitude, String grid) {
        Pair centre = OverlayService.parseGridSquare(grid);
        assertEquals(grid, longitude, (Double) centre.getFirst(), 1e-9);
        assertEquals(grid, latitude, (Double) centre.getSecond(), 1e-9);
    }

    @Test
    public void parseGridSquareGivesTheCentreAsLongitudeLatitude() {
        // JN58: J and N give 0°E and 40°N, and the digits add 10° and 8°. The centre of that 2° by
        // 1° square is 11, 48.5.
        assertCentre(11.0, 48.5, "JN58");
        // T is letter 19 counted from A, in steps of 1/12° of longitude. D is letter 3, in steps
        // of 1/24° of latitude. Half a step is added to reach the centre.
        assertCentre(10 + 19 / 12.0 + 1 / 24.0, 48 + 3 / 24.0 + 1 / 48.0, "JN58TD");
        assertCentre(10 + 19 / 12.0 + 2 / 120.0 + 1 / 240.0, 48 + 3 / 24.0 + 4 / 240.0 + 1 / 480.0, "JN58TD24");
    }

    @Test
    public void badSubsquaresAndBadSquares() {
        assertCentre(11.0, 48.5, " jn58 ");
        assertCentre(11.0, 48.5, "JN58ZA");
        assertCentre(11.0, 48.5, "JN58T");
        assertCentre(10 + 19 / 12.0 + 1 / 24.0, 48 + 3 / 24.0 + 1 / 48.0, "JN58TD2X");
        // Extended digits after a rejected subsquare offset the square's corner.
        assertCentre(10 + 2 / 120.0 + 1 / 240.0, 48 + 4 / 240.0 + 1 / 480.0, "JN58ZZ24");
        assertNull(OverlayService.parseGridSquare("JN5"));
        assertNull(OverlayService.parseGridSquare("SN58"));
        assertNull(OverlayService.parseGridSquare("JN5X"));
    }
}
