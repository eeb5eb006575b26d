/*
 * Drives the mi_oauth_kit channel through a MainActivity engine. miOauthInit stores an app id and
 * redirect URL, miOauthStart launches CustomizedAuthorizedActivity from the attached activity, and
 * the outcome comes back to Dart as an onMiOauthAuthResult message. The tests check that the code
 * differs between app ids, and that a start without init, or without an activity, yields an empty
 * code. They also check that a screen turn moves the launch to the new activity, and that
 * miOauthStop answers notImplemented.
 */
package com.example.mi_oauth_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.example.glucose.Dart;
import com.example.glucose.MainActivity;
import com.example.glucose.TurnedActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MiOauthKitPluginTest {
    private static final String CHANNEL = "mi_oauth_kit";

    /**
     * Builds the argument map for miOauthInit, under the keys appId and redirectUrl.
     */
    private static Map<String, Object> init(String appId, String redirectUrl) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("appId", appId);
        arguments.put("redirectUrl", redirectUrl);
        return arguments;
    }

    /**
     * Waits for exactly one message sent to Dart, checks that it is the auth result callback and
     * returns its payload, the code. More or fewer messages fail the test.
     */
    private static Object authResult(DartExecutor dart) throws InterruptedException {
        List<DartExecutor.Message> sent = Dart.awaitSent(dart, 1);
        assertEquals(1, sent.size());
        assertEquals("onMiOauthAuthResult", sent.get(0).method);
        return sent.get(0).value;
    }

    @Test
    public void signInSendsTheCodeOfTheRequestBack() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        assertEquals("Android " + Build.VERSION.RELEASE, dart.invokeMethod(CHANNEL, "getPlatformVersion", null).value);

        assertEquals("success", dart.invokeMethod(CHANNEL, "miOauthInit", init("2882303761517", "https://example.com/cb")).kind);
        assertEquals("success", dart.invokeMethod(CHANNEL, "miOauthStart", null).kind);
        Object code = authResult(dart);
        assertNotEquals("", code);
        assertEquals(CustomizedAuthorizedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second app id must give a different code, so the result is not the same for every
        // init.
        dart.invokeMethod(CHANNEL, "miOauthInit", init("2882303761518", "https://example.com/cb"));
        dart.invokeMethod(CHANNEL, "miOauthStart", null);
        assertNotEquals(code, authResult(dart));

        // After the screen turns, the sign-in starts from the new activity.
        TurnedActivity turned = (TurnedActivity) TurnedActivity.turn((MiOauthKitPlugin)
                activity.getFlutterEngine().getPlugins().get(MiOauthKitPlugin.class)).getActivity();
        // Start runs again after the turn with no fresh init. TurnedActivity records the launch
        // instead of performing it, so started.get(0) is the sign-in intent.
        dart.invokeMethod(CHANNEL, "miOauthStart", null);
        authResult(dart);
        assertEquals(CustomizedAuthorizedActivity.class.getName(), turned.started.get(0).getComponent().getClassName());
    }

    @Test
    public void startBeforeInitSendsAnEmptyCode() throws InterruptedException {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        dart.invokeMethod(CHANNEL, "miOauthStart", null);
        assertEquals("", authResult(dart));
    }

    @Test
    public void aFailedSignInSendsAnEmptyCode() throws InterruptedException {
        // An engine with no activity attached: the sign-in can't be shown and is cancelled.
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        // The plugin is registered on a bare engine, so no activity binding exists when start is
        // called.
        engine.getPlugins().add(new MiOauthKitPlugin());
        DartExecutor dart = engine.getDartExecutor();
        dart.invokeMethod(CHANNEL, "miOauthInit", init("2882303761517", "https://example.com/cb"));
        dart.invokeMethod(CHANNEL, "miOauthStart", null);
        assertEquals("", authResult(dart));

        assertEquals("notImplemented", dart.invokeMethod(CHANNEL, "miOauthStop", null).kind);
    }
}
