/*
 * Draws a large chart panel: a shaded band between currentValue and minValue, three dashed guide
 * lines, the value curve, and an hour axis with value labels. The curve comes from a new
 * LineChartView drawn into an offscreen bitmap on every onDraw, then copied onto this canvas at
 * (paddingX, offsetY). Band and curve share one scale, because LineChartView gets chartHeight as
 * its baseline and valueMax as its range; a value v therefore sits at offsetY + (valueMax −
 * v)·chartHeight/valueMax in both. valueMax is chosen once, in the constructor, by updateYScale.
 */
package com.ralriro.brisarel_desktop_widget.line_chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaxLineChartView extends View {
    public final Paint gridPaint = new Paint();
    public final Paint bitmapPaint = new Paint();
    public final Paint areaPaint = new Paint();
    public final Paint dashPaint = new Paint();
    public final Paint textPaint = new Paint();
    public ArrayList<PointF> points;
    /**
     * Panel width in px. The band and axis end at 524 and the dashed lines at 514, left of the
     * value labels centred on x 550.
     */
    public float chartWidth = 594;
    public int chartHeight = 280;

    /**
     * The curve bitmap is bitmapWidth by chartHeight and is placed with its top-left at (paddingX,
     * offsetY), so it covers y 56 to 336, just above the axis line at 340.
     */
    public int bitmapWidth = 514;
    public int offsetY = 56;
    public int paddingX = 10;

    public List<Double> values;

    // 最大值
    public float currentValue;
    // 最小值
    public float minValue;

    /**
     * Epoch milliseconds as a decimal string; getIntTime parses it to find the hour.
     */
    public String timestamp;

    /**
     * Either 15 or 30 after updateYScale; it is both the curve's value range and the top axis
     * label.
     */
    public int valueMax = 15;

    public MaxLineChartView(Context context, List<Double> array, float currentValue, float minValue, String timestamp) {
        super(context);

        this.values = array;
        this.timestamp = timestamp;
        // Runs outside the try, so a null list throws from the constructor; it reads only values,
        // so it can precede currentValue and minValue.
        updateYScale();

        this.currentValue = currentValue;
        this.minValue = minValue;


        try {
            gridPaint.setColor(Color.parseColor("#DDDDDD"));
            gridPaint.setStrokeWidth(1);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setAntiAlias(true);

            dashPaint.setColor(Color.parseColor("#DDDDDD"));
            dashPaint.setStrokeWidth(1);
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setAntiAlias(true);

            bitmapPaint.setColor(Color.WHITE);
            bitmapPaint.setStrokeWidth(1);
            bitmapPaint.setStyle(Paint.Style.FILL);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            areaPaint.setColor(Color.parseColor("#223B78FF"));
            areaPaint.setStrokeWidth(1);
            areaPaint.setStyle(Paint.Style.FILL);
            areaPaint.setAntiAlias(true);

            textPaint.setColor(Color.parseColor("#A4A8AD"));
            textPaint.setStrokeWidth(1);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(24);
        } catch (Exception e) {
            Log.e("onDraw: ", e.toString());
        }

    }

    private int getIntTime(){
        // A null or non-numeric timestamp throws here; drawTimeAxis calls this outside its try, so
        // onDraw's catch receives the exception and the axis labels are skipped.
        long lt = Long.parseLong(timestamp);
        Date data = new Date(lt);
        // HH gives the hour 00–23 in the device's default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("HH");
        String time = sf.format(data);
        Log.e("getIntTime: ", time);
        return Integer.parseInt(time);
    }


    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }


    // 画背景
    public final void drawBackground(Canvas canvas) {
        float radius = 20;
        float top = 0;
        float left = 0;
        float right = chartWidth;
        float bottom = 212;

        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(rectF, radius, radius, areaPaint);
    }

    // 画虚线
    public final void drawDashedLine(Canvas canvas, float offsetY) {
        Path path = new Path();
        path.moveTo(paddingX, offsetY);
        float y = offsetY;

        // With the defaults this is 594 − 20 − 60 = 514, ten pixels short of where the band and
        // axis end.
        int endX = (int) (chartWidth - 2 * paddingX - 60);

        path.lineTo(endX, y);
        // A 6 px dash, then a 6 px gap, starting 2 px into the pattern; the effect is set on the
        // shared dashPaint on each call.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{6, 6}, 2);
        dashPaint.setPathEffect(pathEffect);
        canvas.drawPath(path, dashPaint);

    }

    public final void drawBitmapChart(Canvas canvas) {

        // Stroke 2 dp; chartHeight goes in as baselineY and valueMax as the range, matching the
        // scale drawRangeBar uses.
        LineChartView lineChartView = new LineChartView(this.getContext(), this.values, 2,
                valueMax, bitmapWidth, chartHeight,
                Color.parseColor("#3B78FF"));
        Bitmap lineBitmap = Bitmap.createBitmap(bitmapWidth, chartHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(lineBitmap);
        lineChartView.draw(bitmapCanvas);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Matrix canvasMatrix = new Matrix();
        canvasMatrix.setTranslate(paddingX, offsetY);
        canvasMatrix.postScale(paddingX, offsetY, paddingX, offsetY);
        canvas.drawBitmap(lineBitmap, paddingX, offsetY, bitmapPaint);
    }

    // 当前值和最小值的区间色块
    public final void drawRangeBar(Canvas canvas) {

        // Example: with valueMax 15, currentValue 12 and minValue 4 the step is 280/15 ≈ 18.67 px,
        // the top edge is 56 + 3·18.67 = 112 and the bottom is 112 + 8·18.67 ≈ 261.3.
        float heightBar = (float) chartHeight / valueMax;

        // 最大值位置
        float timeY = offsetY + (valueMax - currentValue) * heightBar;
        // 最小值位置
        float dataY = timeY + (currentValue - minValue) * heightBar;

        RectF rectF = new RectF(paddingX, timeY, chartWidth - paddingX - 60, dataY);
        canvas.drawRect(rectF, areaPaint);

    }

    // 画时间轴
    public final void drawTimeAxis(Canvas canvas) {
        // 横轴
        canvas.drawLine(paddingX, 340, chartWidth - paddingX - 60, 341, gridPaint);


        // The rightmost label is one hour past the timestamp's hour.
        int basicTime = getIntTime() + 1;

        try {

            // Eight labels sit 72 px apart, oldest on the left: i = 7 is at x 10 and i = 0 at x
            // 514, each centred 3 px to the right.
            for (int i = 7; i >= 0; i--) {

                int intervalX = 72 * (7 - i);
                int midX = paddingX + intervalX;

                canvas.drawLine(midX + 3, 340, midX + 5, 347, gridPaint);

                // Hours wrap into 0–23: with hour 2 the base is 3 and the leftmost label is 3 − 7
                // + 24 = 20; with hour 23 the rightmost label is 24 − 24 = 0.
                int timeH = basicTime - i;
                if (timeH < 0) {
                    timeH += 24;
                }
                if (timeH >= 24) {
                    timeH -= 24;
                }

                // 时间间隔
                String baseTime = String.valueOf(timeH);
                canvas.drawText(baseTime, midX + 3, 375, textPaint);
            }

            // 纵坐标
            for (int i = 0; i < 4; i++) {
                String scaleY = "";
                int intervalY = 0;
                // Labels run top to bottom as valueMax, two thirds, one third and zero, giving 15,
                // 10, 5, 0 or 30, 20, 10, 0. They are centred on x 550 at baseline y 67, 159, 255
                // and 343.
                if (i == 0) {
                    scaleY = String.valueOf(valueMax);
                    intervalY = 40;
                } else if (i == 1) {
                    scaleY = valueMax == 15 ? "10" : "20";
                    intervalY = 132;
                } else if (i == 2) {
                    scaleY = valueMax == 15 ? "5" : "10";
                    intervalY = 228;
                } else if (i == 3) {
                    scaleY = "0";
                    intervalY = 316;
                }
                canvas.drawText(scaleY, 550, intervalY + 27, textPaint);
            }

        } catch (Exception e) {
            Log.e("initData: ", e.toString());
        }
    }

    public void updateYScale() {

        boolean isMax = false;

        // The threshold is the current valueMax, which is 15 when the constructor calls this. Any
        // value above it selects 30, while exactly 15 keeps 15.
        for (int i = 0; i < values.size(); i++) {
            if (valueMax < values.get(i)) {
                isMax = true;
            }
        }

        if (isMax) {
            valueMax = 30;
        } else {
            valueMax = 15;
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // The order sets the stacking: the dashed lines and curve bitmap paint over the band,
            // and the axis comes last.
            drawRangeBar(canvas);
            drawDashedLine(canvas, 56);
            drawDashedLine(canvas, 150);
            drawDashedLine(canvas, 244);
            drawBitmapChart(canvas);
            drawTimeAxis(canvas);
        } catch (Exception e) {
            Log.e("onDraw: ", e.toString());
        }
    }

}
