/*
 * Drives the CGM notification path by calling updateForeground over the channel and reading back
 * what is posted under id 42: which custom layout is chosen, what text it shows and which trend
 * arrow is visible. show builds the call's map with the other test's arguments helper and fetches
 * the notification from the notification manager. apply inflates the notification's RemoteViews
 * into real views so the ids inside can be looked up. Every show call posts under the same id, so
 * each assertion reads the latest update.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.example.glucose.MainActivity;
import com.ralriro.platform_native_feature.R;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** How the CGM notification is built from what the channel saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CgmNotificationTest {
    /**
     * Every arrow image the value layouts hold. assertOnlyTrend walks all seven, so a layout that
     * lacks one of these ids fails on a null view.
     */
    private static final int[] TRENDS = {R.id.trend_up, R.id.trend_up_little, R.id.trend_normal, R.id.trend_down_little,
        R.id.trend_down, R.id.trend_up_large, R.id.trend_down_large};
    private Application app;
    private DartExecutor dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Notification permission is granted before any update is posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs the activity through its lifecycle so its Flutter engine exists with the
        // plugin attached. The executor is how these tests call the channel the way Dart would.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    /**
     * An empty glucose also sends an empty formattedTimestamp, which is the no-reading case.
     * viewSupport picks between the small layouts (0) and the full ones (1).
     */
    private Notification show(String glucose, String trend, int viewSupport, String appName) {
        Map<String, Object> reading = PlatformNativeFeaturePluginTest.arguments("runtimeType", "cgm", "notifyId", 42,
                "channelId", "cgm", "appName", appName, "formattedTimestamp", glucose.isEmpty() ? "" : "10:05",
                "content", "Sensor warming up", "glucose", glucose, "glucoseUnit", "mmol/L", "trend", trend,
                "viewSupport", viewSupport);
        dart.invokeMethod("platform_native_feature:feature", "updateForeground", reading);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
    }

    /**
     * RemoteViews only describe a layout. Applying them against a throwaway FrameLayout parent
     * inflates real views, so their text and visibility can be read.
     */
    private View apply(RemoteViews views) {
        return views.apply(app, new FrameLayout(app));
    }

    /**
     * Exactly the given arrow must be VISIBLE and every other one INVISIBLE. A hidden arrow set to
     * GONE fails here, as does a second visible arrow.
     */
    private void assertOnlyTrend(View view, int shown) {
        for (int trend : TRENDS) {
            assertEquals(trend == shown ? View.VISIBLE : View.INVISIBLE, view.findViewById(trend).getVisibility());
        }
    }

    @Test
    public void layoutFollowsViewSupportAndWhetherAReadingIsPresent() {
        // With a reading and viewSupport 0, the collapsed view and the heads-up view use two
        // different small-value layouts.
        Notification notification = show("6.2", "up", 0, "Glucose");
        assertEquals(R.layout.cgm_foreground_small_value, notification.contentView.getLayoutId());
        assertEquals(R.layout.cgm_foreground_small_value_headsup, notification.headsUpContentView.getLayoutId());
        View view = apply(notification.contentView);
        assertEquals("6.2", ((TextView) view.findViewById(R.id.glucose)).getText().toString());
        assertEquals("10:05", ((TextView) view.findViewById(R.id.time)).getText().toString());
        assertOnlyTrend(view, R.id.trend_up);

        // With viewSupport 1, both views share the one full value layout, and that layout also
        // carries the app name.
        notification = show("6.2", "down", 1, "Glucose");
        assertEquals(R.layout.cgm_foreground_value, notification.contentView.getLayoutId());
        assertEquals(R.layout.cgm_foreground_value, notification.headsUpContentView.getLayoutId());
        view = apply(notification.contentView);
        assertEquals("Glucose", ((TextView) view.findViewById(R.id.appName)).getText().toString());
        assertOnlyTrend(view, R.id.trend_down);

        // An empty glucose switches to the content layouts, which show the content text in place
        // of a value.
        notification = show("", "none", 0, "Glucose");
        assertEquals(R.layout.cgm_foreground_small_content, notification.contentView.getLayoutId());
        assertEquals("Sensor warming up", ((TextView) apply(notification.contentView).findViewById(R.id.content)).getText().toString());
        assertEquals(R.layout.cgm_foreground_content, show("", "none", 1, "Glucose").contentView.getLayoutId());
    }

    @Test
    public void largeArrowsTakeTheBrandedArtForTheBrandedApp() {
        // For this app name the up-large arrow must show its own branded drawable rather than the
        // plain one.
        View view = apply(show("15.2", "upLarge", 1, "Acme CGM").contentView);
        assertOnlyTrend(view, R.id.trend_up_large);
        assertTrue(sameArt(view, R.id.trend_up_large, R.drawable.up_large_brisarel));

        // Any other app name keeps the plain down_large art.
        view = apply(show("2.9", "downLarge", 1, "Glucose").contentView);
        assertOnlyTrend(view, R.id.trend_down_large);
        assertTrue(sameArt(view, R.id.trend_down_large, R.drawable.down_large));
    }

    /**
     * The view's drawable and a fresh getDrawable are different instances, so the bitmaps are
     * compared pixel by pixel with sameAs. Both casts assume BitmapDrawable resources, and the
     * class's NATIVE graphics mode gives the bitmaps real pixels to compare.
     */
    private boolean sameArt(View view, int imageId, int drawableId) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) view.findViewById(imageId)).getDrawable();
        return ((BitmapDrawable) app.getDrawable(drawableId)).getBitmap().sameAs(shown.getBitmap());
    }
}
