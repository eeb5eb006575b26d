package ik;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralriro.brisarel_desktop_widget.R;

import java.util.ArrayList;
import java.util.List;

public final class WidgetUtils {
    private WidgetUtils() {}

    /**
     * Prepares a widget's fresh views: a tap anywhere on it (0 mini, 1 middle, 2 max) opens the app.
     */
    public static void setupRemoteViews(Context context, int widgetType, RemoteViews views) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        PendingIntent open = PendingIntent.getActivity(context, widgetType, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int root = widgetType == 0 ? R.id.fl_mini : widgetType == 2 ? R.id.fl_max : R.id.fl_middle;
        views.setOnClickPendingIntent(root, open);
    }

    /**
     * The glucoseList extra, "[5.1, 5.4, null, 6.0]" or "5.1,5.4", as numbers. An entry that is
     * not a number reads as 0, which the chart leaves out while keeping its slot.
     */
    public static List<Double> parseGlucoseList(String glucoseList) {
        List<Double> values = new ArrayList<>();
        if (glucoseList == null) {
            return values;
        }
        String inner = glucoseList.trim().replaceAll("^\\[|\\]$", "").trim();
        if (inner.isEmpty()) {
            return values;
        }
        for (String entry : inner.split(",")) {
            try {
                values.add(Double.parseDouble(entry.trim()));
            } catch (NumberFormatException e) {
                values.add(0.0);
            }
        }
        return values;
    }
}
