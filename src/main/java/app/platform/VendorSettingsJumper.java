/*
 * Opens settings screens that differ by device maker, plus arbitrary view links, through a shared
 * singleton. openVendorSettings picks a screen from the manufacturer string and falls back to the
 * system battery saver settings. Settings screens are launched through startIntentSafely, which
 * adds the new-task flag and swallows failures, so callers get no result. openUrl instead reports
 * success as a boolean.
 */
package app.platform;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 跳转到各手机品牌的耗电管理页面
 */
public final class VendorSettingsJumper {
    @NotNull
    public static final VendorSettingsJumper INSTANCE = new VendorSettingsJumper();
    /**
     * Static and mutable, so setTag changes the tag for every user, including the log line in the
     * plugin's deep-link method.
     */
    @NotNull
    public static String tag = "JumpUtil";

    @NotNull
    public final String getTag() {
        return tag;
    }

    /**
     * 跳转到设置-电池使用情况
     */
    public final void openVendorSettings(@NotNull Context context) {
        // Lowercasing makes the match case-insensitive. The first name found wins, and any maker
        // not listed gets the generic battery saver screen.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("xiaomi")) {
            openMiuiSettings(context);
        } else if (manufacturer.contains("oppo")) {
            openOppoSettings(context);
        } else if (manufacturer.contains("vivo")) {
            openVivoSettings(context);
        } else if (manufacturer.contains("meizu")) {
            openMeizuSettings(context);
        } else {
            openBatterySaverSettings(context);
        }
    }

    public final void openBatterySaverSettings(Context context) {
        Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
        startIntentSafely(context, intent);
    }

    public final void openMeizuSettings(Context context) {
        Intent intent = new Intent();
        // An explicit component names another app's activity. If that app or activity is absent,
        // startActivity throws and startIntentSafely only prints the stack trace.
        intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"));
        startIntentSafely(context, intent);
    }

    public final void openOppoSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
        startIntentSafely(context, intent);
    }

    public final void openVivoSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
        startIntentSafely(context, intent);
    }

    public final void openVivoPermissionSettings(@NotNull Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"));
        startIntentSafely(context, intent);
    }

    public final void openMiuiSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"));
        startIntentSafely(context, intent);
    }

    /**
     * 启动目标应用
     */
    public final boolean openUrl(@NotNull Context context, @Nullable String url, @Nullable String packageName) {
        boolean opened = false;
        try {
            // A null or empty URL returns false before any intent is built.
            if (TextUtils.isEmpty(url)) return false;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // A non-empty package pins the link to that app, so the launch fails rather than
            // falling back to another handler when that app is missing.
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            // NEW_TASK is needed because the plugin passes the application context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            opened = true;
        } catch (ActivityNotFoundException e) {
            Log.e("IntentError", "Activity not found: " + e.getMessage());
        } catch (Exception e) {
            Log.e("IntentError", "Activity not found: " + e.getMessage());
        }
        return opened;
    }

    public final void startIntentSafely(Context context, Intent intent) {
        try {
            // setFlags replaces any flags already on the intent; the new-task flag lets a
            // non-activity context start it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures are only printed, so callers cannot tell whether a screen opened.
            e.printStackTrace();
        }
    }

    public final void setTag(@NotNull String str) {
        tag = str;
    }
}
