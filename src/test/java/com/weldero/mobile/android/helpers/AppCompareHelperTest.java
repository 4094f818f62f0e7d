/*
 * Pins AppCompareHelper.isNewerVersion(candidate, current): segments compare as integers, equal
 * versions are not newer, and a longer version with a trailing zero counts as newer. A non-numeric
 * segment throws NumberFormatException.
 */
package com.weldero.mobile.android.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version rule that decides whether a server app is "updatable". */
public class AppCompareHelperTest {

    @Test
    public void comparesSegmentsAsNumbers() {
        // Segment 10 against 9: numeric order wins, though "1.2.10" sorts before "1.2.9" as text.
        assertTrue(AppCompareHelper.isNewerVersion("1.2.10", "1.2.9"));
        assertFalse(AppCompareHelper.isNewerVersion("1.2.9", "1.2.10"));
        assertFalse(AppCompareHelper.isNewerVersion("2.0", "2.0"));
    }

    @Test
    public void extraSegmentIsNewer() {
        assertTrue(AppCompareHelper.isNewerVersion("1.2.0", "1.2"));
        assertFalse(AppCompareHelper.isNewerVersion("1.2", "1.2.0"));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericSegmentFails() {
        AppCompareHelper.isNewerVersion("1.x", "1.0");
    }
}
