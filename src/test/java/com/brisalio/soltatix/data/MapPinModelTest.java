/*
 * Checks that a map pin's label is worked out from the configuration each time getLabel is called,
 * not fixed when the pin is built: one pin, built once, shows the stop code and then nothing as
 * the overridden settings change.
 */
package com.brisalio.soltatix.data;

import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MapPinModelTest {

    /**
     * The overrides are set through static calls, so they outlive this test instance; resetting
     * both to null keeps them from reaching later tests.
     */
    @After
    public void clearOverrides() {
        AMConfig.overrideProperty(AMConfig.STOP_NUMBERING_SCHEME, null);
        AMConfig.overrideProperty(AMConfig.MAP_MARKER_STOP_CODE_ENABLED, null);
    }

    @Test
    public void labelFollowsTheNumberingSetting() {
        Stop stop = new Stop();
        stop.code = "12";
        MapPinModel pin = new MapPinModel(stop, new Tour());

        AMConfig.overrideProperty(AMConfig.STOP_NUMBERING_SCHEME, AMConfig.STOP_NUMBERING_SCHEME_CODE);
        assertEquals("12", pin.getLabel());

        AMConfig.overrideProperty(AMConfig.STOP_NUMBERING_SCHEME, AMConfig.STOP_NUMBERING_SCHEME_NONE);
        assertEquals("", pin.getLabel());

        AMConfig.overrideProperty(AMConfig.STOP_NUMBERING_SCHEME, AMConfig.STOP_NUMBERING_SCHEME_CODE);
        // The code scheme alone is not enough: with the marker code switched off, the label is
        // empty as well.
        AMConfig.overrideProperty(AMConfig.MAP_MARKER_STOP_CODE_ENABLED, false);
        assertEquals("", pin.getLabel());
    }
}
