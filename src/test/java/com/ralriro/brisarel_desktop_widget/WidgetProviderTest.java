/*
 * Sends widget update broadcasts to the mini, middle and max providers and inspects the views
 * Robolectric's widget manager holds for each widget. The state extra picks one of four panels
 * (not worn, initialising, normal, disconnected), and the other extras fill its text, arrow and
 * chart. ShadowHomeScreen makes a provider-wide update reach every widget of that provider. Before
 * each test, setUp resets DisplayConfig.state and creates one widget per provider.
 */
package com.ralriro.brisarel_desktop_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import config.DisplayConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHomeScreen.class)
public class WidgetProviderTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private int mini;
    private int middle;
    private int max;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The display state is a static value, so it is set back to 0 before the widgets are
        // created.
        DisplayConfig.state = 0;
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        mini = widgets.createWidget(WidgetProviderMini.class, R.layout.fragment_mini);
        middle = widgets.createWidget(WidgetProvider.class, R.layout.fragment_middle);
        max = widgets.createWidget(WidgetProviderMax.class, R.layout.fragment_max);
    }

    /** The update broadcast reaches the three providers through their manifest entries. */
    private void broadcast(Intent extras) {
        // Receivers run only once the main looper is idled, so the views are read after this.
        app.sendBroadcast(extras.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every update carries this app's package as appid; the last test shows that a broadcast with
     * another appid changes nothing.
     */
    private static Intent state(int state) {
        return new Intent().putExtra("appid", RuntimeEnvironment.getApplication().getPackageName()).putExtra("state", state)
                .putExtra("message", "Acme CGM").putExtra("actionTitle", "Open");
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    /**
     * Each of the four panels must be VISIBLE when it is the expected one and GONE otherwise, in
     * all three widgets.
     */
    private void assertShown(int shownId) {
        for (int widget : new int[] {mini, middle, max}) {
            for (int id : new int[] {R.id.ll_not_worn, R.id.ll_init, R.id.ll_normal, R.id.ll_disconnect}) {
                assertEquals(id == shownId ? View.VISIBLE : View.GONE, view(widget, id).getVisibility());
            }
        }
    }

    @Test
    public void notWornShowsTheMessageAndAction() {
        broadcast(state(0));
        assertShown(R.id.ll_not_worn);
        for (int widget : new int[] {mini, middle, max}) {
            assertEquals("Acme CGM", text(widget, R.id.tv_not_worn_app_name));
            assertEquals("Open", text(widget, R.id.tv_not_worn_button));
        }
    }

    @Test
    public void initialisingShowsTheTime() {
        broadcast(state(1).putExtra("time", "10:45").putExtra("amPmString", "AM"));
        assertShown(R.id.ll_init);
        for (int widget : new int[] {mini, middle, max}) {
            assertEquals("10:45", text(widget, R.id.tv_init_time));
            assertEquals("AM", text(widget, R.id.tv_init_ampm));
            assertEquals("Acme CGM", text(widget, R.id.tv_app_name));
            assertEquals("Open", text(widget, R.id.tv_button));
        }
    }

    @Test
    public void normalShowsTheReadingArrowAndChart() {
        broadcast(state(2).putExtra("newestGlucose", "6.2").putExtra("unit", "mmol/L")
                .putExtra("description", "1 min ago").putExtra("angle", 2)
                .putExtra("glucoseList", "[5.1, 5.6, 6.0, 6.2]").putExtra("glucoseMax", 10.0)
                .putExtra("glucoseMin", 3.9).putExtra("timestamp", "1718000000000").putExtra("dVersion", 1));
        // Angle 2 selects the top-right arrow. The mini layout has no chart view, while the chart
        // bitmap is 280 wide in the middle widget and 564 wide in the max one.
        assertShown(R.id.ll_normal);
        for (int widget : new int[] {mini, middle, max}) {
            assertEquals("6.2", text(widget, R.id.tv_number));
            assertEquals("mmol/L", text(widget, R.id.tv_unit));
            assertEquals("1 min ago", text(widget, R.id.tv_update_time));
            assertArrow(R.mipmap.glu_arrow_tr, widget);
        }
        assertNull(view(mini, R.id.iv_figure));
        assertEquals(280, ((BitmapDrawable) ((ImageView) view(middle, R.id.iv_figure)).getDrawable()).getBitmap().getWidth());
        assertEquals(564, ((BitmapDrawable) ((ImageView) view(max, R.id.iv_figure)).getDrawable()).getBitmap().getWidth());
    }

    private void assertArrow(int mipmap, int widget) {
        // The shown arrow is compared with the expected mipmap pixel by pixel using sameAs, not by
        // reference.
        Bitmap arrow = ((BitmapDrawable) app.getDrawable(mipmap)).getBitmap();
        assertTrue(arrow.sameAs(((BitmapDrawable) ((ImageView) view(widget, R.id.iv_state)).getDrawable()).getBitmap()));
    }

    @Test
    public void eachAngleHasItsArrow() {
        // Angles 0 to 8 map to these arrows in order, and both ends, 0 and 8, show the null image.
        int[] arrows = {R.mipmap.glu_null, R.mipmap.glu_arrow_t, R.mipmap.glu_arrow_tr, R.mipmap.glu_arrow_r,
            R.mipmap.glu_arrow_br, R.mipmap.glu_arrow_b, R.mipmap.glu_arrow_tt, R.mipmap.glu_arrow_bb, R.mipmap.glu_null};
        for (int angle = 0; angle < arrows.length; angle++) {
            // Only the state and angle are sent here; the other normal-state extras are left out.
            broadcast(state(2).putExtra("angle", angle));
            assertArrow(arrows[angle], mini);
        }
    }

    @Test
    public void disconnectedShowsTheMessageAndAction() {
        broadcast(state(3));
        assertShown(R.id.ll_disconnect);
        for (int widget : new int[] {mini, middle, max}) {
            assertEquals("Acme CGM", text(widget, R.id.tv_dis_app_name));
            assertEquals("Open", text(widget, R.id.tv_dis_button));
        }
    }

    @Test
    public void anotherAppsBroadcastChangesNothingAndUpdateRedrawsTheState() {
        broadcast(state(3));
        // A broadcast with a foreign appid leaves the disconnected panel on screen.
        broadcast(state(1).putExtra("appid", "com.other.app"));
        assertShown(R.id.ll_disconnect);

        // A widget created after the broadcasts already shows the disconnected panel and has a
        // click listener on fl_middle.
        int added = widgets.createWidget(WidgetProvider.class, R.layout.fragment_middle);
        assertEquals(View.VISIBLE, view(added, R.id.ll_disconnect).getVisibility());
        assertNotNull(shadowOf(view(added, R.id.fl_middle)).getOnClickListener());
    }
}
