/*
 * Plain JUnit tests for OverlayConfig.INSTANCE. The helper sets connection status and level, and
 * the tests check the colour, background, arrow icon, validity and window flags derived from them.
 * packageName, status and level are static fields, so tearDown puts them back to "", "none" and
 * "none" for the next test.
 */
package com.example.flu_over_ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;

public class OverlayConfigTest {
    private final OverlayConfig config = OverlayConfig.INSTANCE;

    @After
    public void tearDown() {
        OverlayConfig.packageName = "";
        OverlayConfig.status = "none";
        OverlayConfig.level = "none";
    }

    /**
     * Sets status and then level, the two inputs most getters here are derived from.
     */
    private void reading(String status, String level) {
        config.setStatus(status);
        config.setLevel(level);
    }

    @Test
    public void levelPicksColourAndBackgroundAndThePartnerTheme() {
        // errorHigh maps to the very-high colour and edge, veryLow to the very-low pair, and
        // normal to primary. disconnectSmall with normal still gives the primary colour.
        reading("connected", "errorHigh");
        assertEquals(R.color.primaryVeryHigh, config.getLevelColor());
        assertEquals(R.drawable.edge_veryhigh_bg, config.getLevelBackground());
        reading("connected", "veryLow");
        assertEquals(R.color.primaryVeryLow, config.getLevelColor());
        assertEquals(R.drawable.edge_verylow_bg, config.getLevelBackground());
        reading("connected", "normal");
        assertEquals(R.color.primary, config.getLevelColor());
        assertEquals(R.drawable.edge_primary_bg, config.getLevelBackground());
        reading("disconnectSmall", "normal");
        assertEquals(R.color.primary, config.getLevelColor());

        // The partner package overrides the level's colour and edge background. Here the level is
        // still normal from the last reading.
        config.setPackageName(OverlayConfig.partnerPackage);
        assertEquals(R.color.primaryCofoe, config.getLevelColor());
        assertEquals(R.drawable.edge_cofoe_bg, config.getLevelBackground());
    }

    @Test
    public void arrowIconByDirection() {
        // "doubleBottom" and "topRight" map to their arrow drawables. An empty direction gives
        // null rather than a default icon.
        config.setArrowDirection("doubleBottom");
        assertEquals(Integer.valueOf(R.drawable.glu_arrow_db), config.getArrowIcon());
        config.setArrowDirection("topRight");
        assertEquals(Integer.valueOf(R.drawable.glu_arrow_tr), config.getArrowIcon());
        config.setArrowDirection("");
        assertNull(config.getArrowIcon());
    }

    @Test
    public void primaryBackgroundAndValidReadingFollowStatusBeforeLevel() {
        // Status is judged before level. disconnectLong and warmUp give a primary background and
        // an invalid reading whatever the level. disconnectSmall gives a valid reading without a
        // primary background. When connected, normal is primary, high is not, and errorLow is
        // invalid.
        reading("disconnectLong", "low");
        assertTrue(config.isPrimaryBackground());
        assertFalse(config.getIsReadingValid());
        reading("disconnectSmall", "normal");
        assertFalse(config.isPrimaryBackground());
        assertTrue(config.getIsReadingValid());
        reading("connected", "normal");
        assertTrue(config.isPrimaryBackground());
        reading("warmUp", "high");
        assertTrue(config.isPrimaryBackground());
        assertFalse(config.getIsReadingValid());
        reading("connected", "high");
        assertFalse(config.isPrimaryBackground());
        assertTrue(config.getIsReadingValid());
        reading("connected", "errorLow");
        assertFalse(config.getIsReadingValid());
    }

    @Test
    public void flagNamesReplaceTheWindowFlags() {
        // Each name replaces the flags as a whole. CLICKTHROUGH sets defaultFlags and focusPointer
        // sets NOT_TOUCH_MODAL. An unknown name leaves the previous flags in place, and
        // "defaultFlag" sets NOT_FOCUSABLE.
        config.applyFlagName("CLICKTHROUGH");
        assertEquals(OverlayConfig.defaultFlags, config.getWindowFlags());
        config.applyFlagName("focusPointer");
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, config.getWindowFlags());
        config.applyFlagName("unknown");
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, config.getWindowFlags());
        config.applyFlagName("defaultFlag");
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, config.getWindowFlags());
    }
}
