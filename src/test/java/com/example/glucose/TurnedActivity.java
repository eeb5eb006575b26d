package com.example.glucose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the activity that takes over when the screen turns; it keeps what it is asked to start. */
public class TurnedActivity extends Activity {
    public final List<Intent> started = new ArrayList<>();

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        started.add(intent);
    }

    /** Turns the screen as Flutter tells a plugin: detached for the change, then reattached to a new activity. */
    public static ActivityPluginBinding turn(ActivityAware plugin) {
        plugin.onDetachedFromActivityForConfigChanges();
        ActivityPluginBinding binding = new ActivityPluginBinding(Robolectric.buildActivity(TurnedActivity.class).setup().get());
        plugin.onReattachedToActivityForConfigChanges(binding);
        return binding;
    }
}
