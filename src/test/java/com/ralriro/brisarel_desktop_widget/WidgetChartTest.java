/*
 * Checks WidgetUtils.parseGlucoseList and the point geometry of LineChartView, drawing with
 * Robolectric's native graphics so pixels can be read. Every chart is built with the same size and
 * color arguments. The static DisplayConfig.dVersion decides how many time slots span the width,
 * so the test sets it back to 1 at the end.
 */
package com.ralriro.brisarel_desktop_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ralriro.brisarel_desktop_widget.line_chart.LineChartView;

import config.DisplayConfig;

import ik.WidgetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetChartTest {
    private static LineChartView chart(List<Double> values) {
        return new LineChartView(RuntimeEnvironment.getApplication(), values, 1, 15, 485, 150, Color.RED);
    }

    @Test
    public void glucoseListParsesAsNumbersWithGapsAsZero() {
        assertEquals(Arrays.asList(5.1, 5.6, 6.0), WidgetUtils.parseGlucoseList("[5.1, 5.6, 6]"));
        // Bare lists without brackets parse too. A null entry becomes 0.0 instead of being
        // dropped, which keeps later values in their slots.
        assertEquals(Arrays.asList(5.1, 0.0, 6.2), WidgetUtils.parseGlucoseList("5.1,null,6.2"));
        assertEquals(Collections.emptyList(), WidgetUtils.parseGlucoseList("[]"));
        assertEquals(Collections.emptyList(), WidgetUtils.parseGlucoseList(null));
    }

    @Test
    public void dVersionOneGivesNinetySixSlotsElseFourHundredEighty() {
        List<Double> values = Arrays.asList(5.0, 6.0);
        DisplayConfig.dVersion = 1;
        LineChartView hours = chart(values);
        // With dVersion 1 the 480 width holds 96 slots, 5 apart. The first of two values sits two
        // slots before the edge at 480 - 10 = 470, and the second at 475.
        assertEquals(480f / 96, hours.points.get(1).x - hours.points.get(0).x, 0.001f);
        assertEquals(480f - 480f / 96 * 2, hours.points.get(0).x, 0.001f);
        DisplayConfig.dVersion = 2;
        LineChartView day = chart(values);
        // Any other dVersion gives 480 slots, so neighbouring points are 1 apart.
        assertEquals(1f, day.points.get(1).x - day.points.get(0).x, 0.001f);
        DisplayConfig.dVersion = 1;
    }

    @Test
    public void theEndDotSkipsPointsBelowTheBaseline() {
        // The last value is below the baseline: the dot marks the one before it.
        LineChartView view = chart(Arrays.asList(5.0, 7.5, -1.0));
        Bitmap bitmap = Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888);
        view.drawEndPoint(new Canvas(bitmap));
        float x = view.points.get(1).x;
        float y = view.points.get(1).y;
        // The middle value 7.5 maps to y 75, where the white end dot must be drawn. The -1.0 point
        // lies below the baseline, and row 149 under it stays fully transparent.
        assertEquals(75f, y, 0.001f);
        assertEquals(Color.WHITE, bitmap.getPixel(Math.round(x), Math.round(y)));
        assertTrue(view.points.get(2).y > view.baselineY);
        assertEquals(0, Color.alpha(bitmap.getPixel(Math.round(view.points.get(2).x), 149)));
    }
}
