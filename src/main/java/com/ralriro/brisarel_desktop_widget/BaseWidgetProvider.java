/*
 * An abstract home-screen widget provider that turns app broadcasts into one of four panels: not
 * worn, initializing, normal and disconnected. Subclasses build a fresh `RemoteViews` and
 * `ComponentName` into the shared fields before each base call; when either field is null, most
 * methods here do nothing. The panel choice and the last received readings live in static
 * `DisplayConfig` fields, so any later `onUpdate` can redraw the same panel. An `APPWIDGET_UPDATE`
 * intent whose `appid` extra equals this package goes through `handleStateBroadcast`: it stores
 * the state, calls `refreshViewState`, then calls the matching `show*` method. That method fills
 * panel texts and pushes the views through `AppWidgetManager`.
 */
package com.ralriro.brisarel_desktop_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import config.DisplayConfig;

import java.util.Objects;

/**
 * Fields are per instance, but the state they show comes from static `DisplayConfig`. Each
 * subclass overwrites `widgetViews`, `widgetType` and `componentName` at the start of every
 * `onReceive` and `onUpdate`.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    // 小组件视图
    public RemoteViews widgetViews;
    // 小组件类型 0 mini 1 middle 2 max
    public int widgetType;
    public static String TAG = "DeskWidgetProvider";
    /**
     * Passing a `ComponentName` to `updateAppWidget` replaces the views of every placed instance
     * of that provider class at once, not of a single widget id.
     */
    public ComponentName componentName;

    // 按当前状态只显示对应的布局
    public void refreshViewState(Context context) {
        // Needs both fields set. It hides all four panels, then shows the one picked by
        // `DisplayConfig.state`; a state outside 0–3 leaves all of them hidden. Only state 2
        // pushes anything here, through `updateNormalView`; the other states just change
        // `widgetViews` and leave the push to the caller.
        Log.e(TAG, "updateState: 父类调用更新");

        if (componentName != null && widgetViews != null) {

            Log.e(TAG, "onUpdate: 父类调用更新 valremoteViews+ valremoteViews ");

            // All four are hidden first, so exactly one stays visible whatever the layout's own
            // default visibility is.
            widgetViews.setViewVisibility(R.id.ll_not_worn, View.GONE);
            widgetViews.setViewVisibility(R.id.ll_init, View.GONE);
            widgetViews.setViewVisibility(R.id.ll_normal, View.GONE);
            widgetViews.setViewVisibility(R.id.ll_disconnect, View.GONE);
            switch (DisplayConfig.state) {
                case 0:
                    widgetViews.setViewVisibility(R.id.ll_not_worn, View.VISIBLE);
                    break;
                case 1:
                    widgetViews.setViewVisibility(R.id.ll_init, View.VISIBLE);
                    // A freshly built `RemoteViews` carries no init texts, so the time and AM/PM
                    // stored by `showInitializing` are applied again here.
                    widgetViews.setTextViewText(R.id.tv_init_time, DisplayConfig.initTime);
                    widgetViews.setTextViewText(R.id.tv_init_ampm, DisplayConfig.amPmString);
                    break;
                case 2:
                    widgetViews.setViewVisibility(R.id.ll_normal, View.VISIBLE);
                    // The subclass fills the normal panel from `DisplayConfig` and pushes it
                    // itself.
                    updateNormalView(context);
                    break;
                case 3:
                    widgetViews.setViewVisibility(R.id.ll_disconnect, View.VISIBLE);

                    break;
            }
        }
    }

    // 小组件被更新的时候回调这个方法。
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Redraws the panel for the stored state and pushes it for all instances. Exceptions are
        // only logged, so a failed refresh leaves the widget showing its previous views.
        Log.e(TAG, "onUpdate: 父类调用更新");
        try {
            refreshViewState(context);
            // In state 2 this is a second push, after the one made inside `updateNormalView`.
            appWidgetManager.updateAppWidget(componentName, widgetViews);  // 这里更新了一次。
        } catch (Exception e) {
            Log.e(TAG, "onUpdate:" + e);
        }
    }

    // 当相应广播被发出的时候，判断做处理。
    public void handleStateBroadcast(Context context, Intent intent) {
        // 只处理本应用发来的广播
        try {
            // Only intents whose `appid` extra equals this package name are handled; a missing
            // extra gives null and the intent is ignored.
            Log.e("", "updateAppWidget: 刷新小组件广播");
            String appidString = intent.getStringExtra("appid");
            if (appidString != null && Objects.equals(appidString, context.getPackageName())) {
                // A missing `state` extra counts as 3, which is the disconnected panel.
                int state = intent.getIntExtra("state", 3);
                // Stored statically, so a later `onUpdate`, which reads only
                // `DisplayConfig.state`, redraws the same panel. Example: an intent with state 1
                // shows the init panel now and on every refresh until another state arrives.
                DisplayConfig.state = state;

                // 先按新状态处理视图
                refreshViewState(context);

                // For state 2, `refreshViewState` above already ran `updateNormalView` with the
                // previous readings. `showNormal` then stores the new extras and draws again, so
                // the last push carries the new data.
                if (state == 0) {
                    showNotWorn(context, intent);
                } else if (state == 1) {
                    showInitializing(context, intent);
                } else if (state == 2) {
                    showNormal(context, intent);
                } else if (state == 3) {
                    showDisconnected(context, intent);
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "updateAppWidget:" + e);
        }
    }

    /**
     * Hook for the normal panel. It is empty here, so only a subclass override fills and pushes
     * that panel.
     */
    public void updateNormalView(Context context) {
    }

    /**
     * Copies the reading extras into `DisplayConfig`, then redraws through `updateNormalView`.
     * Missing string extras become null. The defaults are angle 0, max 6.0, min 3.0 and `dVersion`
     * 1.
     */
    public void showNormal(Context context, Intent intent) {
        try {
            Log.e("", "updateAppWidget: 刷新啦正常态");
            String glucoseList;
            String glucose;
            String update;
            String unit;
            float maxGlucose;
            float minGlucose;
            int angle;
            String time;
            int dVersion;

            glucoseList = intent.getStringExtra("glucoseList");
            angle = intent.getIntExtra("angle", 0);
            unit = intent.getStringExtra("unit");
            glucose = intent.getStringExtra("newestGlucose");
            update = intent.getStringExtra("description");
            // The double extras are narrowed to float for storage. Under Bundle's typed getters,
            // an extra stored as a type other than double yields the default.
            maxGlucose = (float) intent.getDoubleExtra("glucoseMax", 6.0);
            minGlucose = (float) intent.getDoubleExtra("glucoseMin", 3.0);
            time = intent.getStringExtra("timestamp");
            dVersion = intent.getIntExtra("dVersion", 1);
            DisplayConfig.glucoseList = glucoseList;
            DisplayConfig.angle = angle;
            DisplayConfig.unit = unit;
            DisplayConfig.newestGlucose = glucose;
            DisplayConfig.description = update;
            DisplayConfig.glucoseMax = maxGlucose;
            DisplayConfig.glucoseMin = minGlucose;
            DisplayConfig.timestamp = time;
            DisplayConfig.dVersion = dVersion;
            // 正常状态来了来数据的时候。
            updateNormalView(context);
        } catch (Exception e) {
            Log.e(TAG, "updateNormal:" + e);
        }
    }

    /**
     * Sets the not-worn texts and pushes them. Only `dVersion` is stored in `DisplayConfig`; the
     * message and button text are not kept. A later `onUpdate` therefore shows this panel without
     * those texts.
     */
    public void showNotWorn(Context context, Intent intent) {
        try {
            if (componentName != null && widgetViews != null) {
                Log.e("", "updateAppWidget: 刷新为未佩戴");
                String katongAppName;
                String buttomStringNotWorn;
                int d_version;
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                katongAppName = intent.getStringExtra("message");
                buttomStringNotWorn = intent.getStringExtra("actionTitle");
                d_version = intent.getIntExtra("dVersion", 1);
                DisplayConfig.dVersion = d_version;

                widgetViews.setTextViewText(R.id.tv_not_worn_button, buttomStringNotWorn);
                widgetViews.setTextViewText(R.id.tv_not_worn_app_name, katongAppName);
                mAppWidgetManager.updateAppWidget(componentName, widgetViews);
            }

        } catch (Exception e) {
            Log.e(TAG, "updateNotWorn:" + e);
        }

    }

    /**
     * The time and AM/PM strings are stored so `refreshViewState` can apply them again in state 1.
     * The message and button text appear only on this push.
     */
    public void showInitializing(Context context, Intent intent) {
        try {
            if (componentName != null && widgetViews != null) {
                Log.e("", "updateAppWidget: 刷新预热中");
                String HH_spm_string;
                String am_pm_string;
                String katongAppName;
                String buttomStringInitializing;
                HH_spm_string = intent.getStringExtra("time");
                am_pm_string = intent.getStringExtra("amPmString");
                DisplayConfig.initTime = HH_spm_string;
                DisplayConfig.amPmString = am_pm_string;
                katongAppName = intent.getStringExtra("message");
                buttomStringInitializing = intent.getStringExtra("actionTitle");
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                widgetViews.setTextViewText(R.id.tv_init_time, HH_spm_string);
                widgetViews.setTextViewText(R.id.tv_init_ampm, am_pm_string);
                widgetViews.setTextViewText(R.id.tv_button, buttomStringInitializing);
                widgetViews.setTextViewText(R.id.tv_app_name, katongAppName);
                mAppWidgetManager.updateAppWidget(componentName, widgetViews);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateInit:" + e);
        }
    }

    /**
     * Sets the disconnected texts and pushes them. It then runs `refreshViewState`, which changes
     * `widgetViews` again but is not followed by another push here.
     */
    public void showDisconnected(Context context, Intent intent) {
        try {
            if (componentName != null && widgetViews != null) {
                // Keeps the stored state at 3 for the `refreshViewState` call below, so the
                // disconnected panel is the one left visible.
                DisplayConfig.state = 3;
                Log.e("", "updateAppWidget: 刷新为断连");
                String katongAppName;
                String buttomStringDisconnect;
                katongAppName = intent.getStringExtra("message");
                buttomStringDisconnect = intent.getStringExtra("actionTitle");
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                widgetViews.setTextViewText(R.id.tv_dis_app_name, katongAppName);
                widgetViews.setTextViewText(R.id.tv_dis_button, buttomStringDisconnect);
                mAppWidgetManager.updateAppWidget(componentName, widgetViews);
                // For state 3 this only edits the in-memory views and pushes nothing.
                refreshViewState(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateDisconnection:" + e);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // An intent without an action returns before `super.onReceive`, so the platform
            // dispatch is skipped as well.
            String action = intent.getAction();

            if (action == null) {
                return;
            }
            switch (action) {
                case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
                    // 当 Widget 第一次被创建时回调，调用此方法
                    onEnabled(context);
                    break;
                case AppWidgetManager.ACTION_APPWIDGET_DISABLED:
                    // 当 Widget 已经被删除并且没有剩余部件时回调，调用此方法。
                    onDisabled(context);
                    break;
                // This standard action also carries the app's own state extras, which
                // `handleStateBroadcast` filters by `appid`.
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    handleStateBroadcast(context, intent);
                    break;
            }
        }catch (Exception e){
            Log.e(TAG, "onReceive:"+e );
        }

        // Runs after the handling above, even when that handling threw. Following
        // `AppWidgetProvider`'s dispatch, an update intent that carries widget ids then reaches
        // `onUpdate` too.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.e(TAG, "onEnabled: 当 Widget 第一次被添加时调用，例如用户添加了两个你的 Widget，那么只有在添加第一个 Widget 时该");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

}
