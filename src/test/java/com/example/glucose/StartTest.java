/*
 * Starts MainActivity under Robolectric and checks two things: its Flutter engine holds the
 * health-kit plugin, and a call on the flu_health_kit channel answers with success and the
 * device's Android release.
 */
package com.example.glucose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;

import com.example.flu_health_kit.FluHealthKitPlugin;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityRegistersThePluginsAndAChannelAnswers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getFlutterEngine().getPlugins().get(FluHealthKitPlugin.class));

        // The reply is checked without Dart.awaitReply, so this answer is expected as soon as
        // invokeMethod returns.
        DartExecutor.Reply reply = activity.getFlutterEngine().getDartExecutor()
                .invokeMethod("flu_health_kit", "getPlatformVersion", null);
        assertEquals("success", reply.kind);
        assertEquals("Android " + Build.VERSION.RELEASE, reply.value);
    }
}
