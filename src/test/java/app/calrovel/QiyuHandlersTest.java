/*
 * Runs the SDK's permission callbacks against two handler classes, PermissionRequestHandler and
 * PermissionEventHandler, with the same expectations for each. It also checks QiyuManager's
 * one-time initSdk and QiyuImageLoader. Handlers are called with a fresh activity and an Answer
 * that records whether they proceeded or intercepted. The dialog's text and buttons are read
 * through ShadowDialog, toasts through ShadowToast, and launched screens through the application
 * shadow. Native graphics mode lets real bitmaps be encoded and decoded.
 */
package app.calrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.example.flu_qiyu_service.PermissionEventHandler;
import com.example.flu_qiyu_service.R;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Qiyu handlers, called as the SDK calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiyuHandlersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both handlers run through every test below with the same expectations.
     */
    private List<UnicornEventBase<RequestPermissionEventEntry>> handlers() {
        return Arrays.asList(new PermissionRequestHandler(app), new PermissionEventHandler(app));
    }

    /**
     * Builds the event the SDK would send: a scene number and the permissions asked for.
     */
    private static RequestPermissionEventEntry entry(int scene, String... permissions) {
        RequestPermissionEventEntry entry = new RequestPermissionEventEntry();
        entry.setScenesType(scene);
        entry.setPermissionList(Arrays.asList(permissions));
        return entry;
    }

    /** Records how the handler answered the SDK. */
    private static final class Answer implements EventCallback<RequestPermissionEventEntry> {
        /**
         * Stays null when the handler neither proceeds nor intercepts.
         */
        String how;

        @Override
        public void onProcessEventSuccess(RequestPermissionEventEntry entry) {
            how = "proceed";
        }

        @Override
        public void onInterceptEvent() {
            how = "intercept";
        }
    }

    /**
     * Reads the content text of the dialog most recently shown.
     */
    private static String shownText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
    }

    private static void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        // Either button must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void initSdkStartsOnceAndRetriesAfterAFailure() throws InterruptedException {
        // A call on another thread must leave the manager uninitialized. The first call on the
        // test thread then initializes it, and calling again keeps it initialized.
        QiyuManager manager = new QiyuManager();
        Thread background = new Thread(manager::initSdk);
        background.start();
        background.join();
        assertFalse(manager.isInitialized());

        manager.initSdk();
        assertTrue(manager.isInitialized());
        manager.initSdk();
        assertTrue(manager.isInitialized());
    }

    private Object load(String uri, int width, int height) throws InterruptedException {
        // A one-slot array, so the anonymous listener can store its result.
        Object[] result = new Object[1];
        new QiyuImageLoader(app).loadImage(uri, width, height, new ImageLoaderListener() {
            @Override
            public void onLoadComplete(Bitmap bitmap) {
                result[0] = bitmap;
            }

            @Override
            public void onLoadFailed(Throwable cause) {
                result[0] = "failed";
            }
        });
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so results
        // posted there are delivered; the result is a bitmap, "failed", or null on timeout.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void imageLoaderLoadsThroughGlide() throws Exception {
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Width 0 with height 200 still yields the image at its own 80 by 40 size, while a 40 by
        // 20 request yields width 40.
        Bitmap original = (Bitmap) load(file.getAbsolutePath(), 0, 200);
        assertEquals(80, original.getWidth());
        assertEquals(40, original.getHeight());
        Bitmap sized = (Bitmap) load(file.getAbsolutePath(), 40, 20);
        assertEquals(40, sized.getWidth());

        // A missing file must reach onLoadFailed.
        assertEquals("failed", load(new File(app.getCacheDir(), "missing.png").getAbsolutePath(), 40, 20));
    }

    @Test
    public void onEventExplainsTheSceneAndAnswersByButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (UnicornEventBase<RequestPermissionEventEntry> handler : handlers()) {
            Answer answer = new Answer();
            // Scene 7 with the camera permission shows that scene's text naming the permission,
            // and the positive button proceeds.
            handler.onEvent(entry(7, Manifest.permission.CAMERA), activity, answer);
            assertEquals("为保证您拍照功能的正常使用，需要使用您的：相机权限。", shownText());
            click(R.id.positiveButton);
            assertEquals("proceed", answer.how);

            answer = new Answer();
            // An unlisted scene, 42, falls back to a general text, and the negative button
            // intercepts.
            handler.onEvent(entry(42, Manifest.permission.RECORD_AUDIO), activity, answer);
            assertTrue(shownText().startsWith("为保证您客服功能"));
            click(R.id.negativeButton);
            assertEquals("intercept", answer.how);
        }
    }

    @Test
    public void notificationSceneOnlyShowsAToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (UnicornEventBase<RequestPermissionEventEntry> handler : handlers()) {
            // Reset, so the null check sees only what this handler shows and not the previous
            // handler's dialog.
            ShadowDialog.reset();
            ShadowToast.reset();
            Answer answer = new Answer();
            // Scene 10 with the notification permission shows only a toast: no dialog, and no
            // answer recorded.
            handler.onEvent(entry(10, Manifest.permission.POST_NOTIFICATIONS), activity, answer);
            assertEquals("没有通知栏权限", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(answer.how);
        }
    }

    @Test
    public void onDenyEventOffersTheAppSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (UnicornEventBase<RequestPermissionEventEntry> handler : handlers()) {
            // onDenyEvent returns true and offers the app's settings; the positive button opens
            // the details screen for this package.
            assertTrue(handler.onDenyEvent(activity, entry(7, Manifest.permission.CAMERA)));
            assertEquals("您没有：相机权限，\n是否进入应用设置？", shownText());
            click(R.id.positiveButton);
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());

            // This time the negative button closes the dialog without launching anything.
            handler.onDenyEvent(activity, entry(7, Manifest.permission.CAMERA));
            click(R.id.negativeButton);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void permissionNamesJoinWithoutRepeatsAndSkipUnknownOnes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (UnicornEventBase<RequestPermissionEventEntry> handler : handlers()) {
            // The two storage permissions share one display name, so it appears once, and the
            // unknown NFC permission adds nothing; the names are sorted because their order is not
            // fixed.
            handler.onDenyEvent(activity, entry(0, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, "android.permission.NFC"));
            String names = shownText().replace("您没有：", "").replace("权限，\n是否进入应用设置？", "");
            List<String> parts = Arrays.asList(names.split("、"));
            Collections.sort(parts);
            assertEquals(Arrays.asList("存储", "相机"), parts);

            // With only unknown permissions, the text uses a generic name instead of an empty one.
            handler.onDenyEvent(activity, entry(0, "android.permission.NFC"));
            assertEquals("您没有：相关权限，\n是否进入应用设置？", shownText());
        }
    }
}
