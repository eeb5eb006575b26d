/*
 * The large widget. It follows the medium provider's flow but inflates the max layout and sets
 * `widgetType` to 2. In the normal state it also passes `DisplayConfig.timestamp` to its chart and
 * renders into a larger 564×400 bitmap. The views and `ComponentName` are rebuilt before every
 * `onReceive` and `onUpdate`, so the base class always works on fresh views for this class.
 */
package com.ralriro.brisarel_desktop_widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ralriro.brisarel_desktop_widget.line_chart.MaxLineChartView;

import config.DisplayConfig;

import ik.WidgetUtils;

import java.util.List;

public class WidgetProviderMax extends BaseWidgetProvider {
    /**
     * Builds a fresh max layout each time. When it fails, the old or null fields stay, and the
     * base checks on `componentName` and `widgetViews` then skip most work.
     */
    private void initRemoteViews(Context context) {
        try {

            // max 类型
            widgetType = 2;

            widgetViews = new RemoteViews(context.getPackageName(), R.layout.fragment_max);

            componentName = new ComponentName(context, WidgetProviderMax.class);

            WidgetUtils.setupRemoteViews(context, widgetType, widgetViews);

        } catch (Exception e) {

            Log.e(TAG, "initValremoteViews: " + e);

        }
    }
    @Override
    public void updateNormalView(Context context) {
        // The base version is an empty hook, so this call has no effect.
        super.updateNormalView(context);
        // Hiding all panels first keeps only the normal panel visible, however this method was
        // reached.
        try {
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            widgetViews.setViewVisibility(R.id.ll_not_worn, View.GONE);
            widgetViews.setViewVisibility(R.id.ll_init, View.GONE);
            widgetViews.setViewVisibility(R.id.ll_normal, View.GONE);
            widgetViews.setViewVisibility(R.id.ll_disconnect, View.GONE);
            widgetViews.setViewVisibility(R.id.ll_normal, View.VISIBLE);
            widgetViews.setTextViewText(R.id.tv_number, DisplayConfig.newestGlucose);
            widgetViews.setTextViewText(R.id.tv_unit, DisplayConfig.unit);
            widgetViews.setTextViewText(R.id.tv_update_time, DisplayConfig.description);
            // 箭头
            if (DisplayConfig.angle == 1) {
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_arrow_t);
            } else if (DisplayConfig.angle == 2) {
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_arrow_tr);
            } else if (DisplayConfig.angle == 3) {
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_arrow_r);
            } else if (DisplayConfig.angle == 4) {
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_arrow_br);
            } else if (DisplayConfig.angle == 5) {
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_arrow_b);
            } else if (DisplayConfig.angle == 6) {
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_arrow_tt);
            } else if (DisplayConfig.angle == 7) {
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_arrow_bb);
            } else {
                // Covers angle 0, the default when the intent lacks the extra, and every value
                // other than 1–7.
                widgetViews.setImageViewResource(R.id.iv_state, R.mipmap.glu_null);
            }
            // 曲线
            List<Double> glu_Double_list = WidgetUtils.parseGlucoseList(DisplayConfig.glucoseList);
            // Unlike the medium chart, this one also receives the stored timestamp string, which
            // may be null when the broadcast omitted it.
            View view = new MaxLineChartView(context,glu_Double_list, DisplayConfig.glucoseMax, DisplayConfig.glucoseMin, DisplayConfig.timestamp);
            // 564×400 pixels at 4 bytes each is 902,400 bytes per push, nearly four times the
            // medium widget's bitmap.
            Bitmap bitmap = Bitmap.createBitmap(564, 400, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            view.draw(canvas);
            widgetViews.setImageViewBitmap(R.id.iv_figure, bitmap);
            // Pushes to every instance of this provider; `refreshViewState` and `showNormal` can
            // each trigger one push.
            mAppWidgetManager.updateAppWidget(componentName, widgetViews);
        } catch (Exception e) {
            Log.e(TAG, "updateNormal: " + e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Must come first, because the base `onReceive` path reads `widgetViews` and
        // `componentName`.
        initRemoteViews(context);

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The views are rebuilt before the base redraw so `DisplayConfig.state` is applied to a
        // fresh max layout.
        initRemoteViews(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
