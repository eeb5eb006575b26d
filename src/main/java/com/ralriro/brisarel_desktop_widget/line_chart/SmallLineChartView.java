/*
 * Draws a compact version of the same chart with white strokes on a translucent rounded panel: the
 * background, a shaded band between currentValue and minValue, two dashed guide lines, the value
 * curve and an unlabeled tick axis. As in the larger view, a new LineChartView draws the curve
 * into an offscreen bitmap on each onDraw, and the bitmap is copied to (paddingX, offsetY).
 * chartHeight and valueMax are passed along, so the band and the curve share the scale offsetY +
 * (valueMax − v)·chartHeight/valueMax. valueMax is picked once, in the constructor, by
 * updateYScale.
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
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SmallLineChartView extends View {

    public Paint gridPaint = new Paint();
    public Paint bitmapPaint = new Paint();
    public Paint areaPaint = new Paint();
    public Paint dashPaint = new Paint();

    public int valueMax = 15;
    public float chartWidth = 280;
    public int chartHeight = 140;
    /**
     * The curve bitmap is 232 by 140 and is drawn at (20, 40), so it fills y 40 to 180, where the
     * axis line starts.
     */
    public int bitmapWidth = 232;
    public int offsetY = 40;
    public int paddingX = 20;

    public List<Double> values;
    // 最大值
    public float currentValue;
    // 最小值
    public float minValue;
    public ArrayList<PointF> points;

    public SmallLineChartView(Context context, List<Double> array, float currentValue, float minValue) {
        super(context);

        // If array is null, updateYScale throws here and the catch skips every paint setting
        // below, leaving default paints and valueMax at 15.
        try {
            this.values = array;
            updateYScale();

            this.currentValue = currentValue;
            this.minValue = minValue;

            gridPaint.setColor(Color.parseColor("#99FFFFFF"));
            gridPaint.setStrokeWidth(1);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setAntiAlias(true);

            dashPaint.setColor(Color.parseColor("#99FFFFFF"));
            dashPaint.setStrokeWidth(1);
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setAntiAlias(true);

            bitmapPaint.setColor(Color.WHITE);
            bitmapPaint.setStrokeWidth(1);
            bitmapPaint.setStyle(Paint.Style.FILL);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            areaPaint.setColor(Color.parseColor("#22FFFFFF"));
            areaPaint.setStrokeWidth(1);
            areaPaint.setStyle(Paint.Style.FILL);
            areaPaint.setAntiAlias(true);
        } catch (Exception e) {
            Log.e("SmallLineChartView: ", e.toString());
        }
    }

    // 画背景
    public final void drawBackground(Canvas canvas) {
        float radius = 20;
        float top = 0;
        float left = 0;
        float right = chartWidth;
        // The panel is 280 px wide and 212 px tall, filled with the translucent areaPaint; the
        // band drawn next uses the same paint, so its area is shaded twice.
        float bottom = 212;

        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(rectF, radius, radius, areaPaint);
    }

    // 画虚线
    public final void drawDashedLine(Canvas canvas, float offsetY) {
        try {
            Path path = new Path();
            path.moveTo(paddingX, offsetY);
            float y = offsetY;
            // Runs from x 20 to 260, the same span as the band and the axis.
            path.lineTo(chartWidth - paddingX, y);
            // A 2 px dash, then a 2 px gap, with phase 1.
            DashPathEffect pathEffect = new DashPathEffect(new float[]{2, 2}, 1);
            dashPaint.setPathEffect(pathEffect);
            canvas.drawPath(path, dashPaint);
        } catch (Exception e) {
            Log.e("onDrawLine: ", e.toString());
        }
    }


    public final void drawBitmapChart(Canvas canvas) {

        try {
            // Stroke 1 dp in white; LineChartView trims the width to 227 px, which with 480 slots
            // puts points about 0.47 px apart.
            LineChartView lineChartView = new LineChartView(this.getContext(), this.values, 1,
                    this.valueMax, bitmapWidth, chartHeight, Color.WHITE);
            Bitmap lineBitmap = Bitmap.createBitmap(bitmapWidth, chartHeight, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(lineBitmap);
            lineChartView.draw(bitmapCanvas);

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Matrix canvasMatrix = new Matrix();
            canvasMatrix.setTranslate(paddingX, offsetY);
            canvasMatrix.postScale(paddingX, offsetY, paddingX, offsetY);
            canvas.drawBitmap(lineBitmap, paddingX, offsetY, bitmapPaint);
        } catch (Exception e) {
            Log.e("onDrawLine: ", e.toString());
        }

    }


    // 当前值和最小值的区间色块
    public final void drawRangeBar(Canvas canvas) {

        try {
            // Example: valueMax 15 gives 140/15 ≈ 9.33 px per unit, and currentValue 12 with
            // minValue 4 puts the band from 40 + 3·9.33 = 68 down to 68 + 8·9.33 ≈ 142.7.
            float heightBar = (float) chartHeight / valueMax;

            // 最大值位置
            float timeY = offsetY + (valueMax - currentValue) * heightBar;
            // 最小值位置
            float dataY = timeY + (currentValue - minValue) * heightBar;

            RectF rectF = new RectF(paddingX, timeY, chartWidth - paddingX, dataY);
            canvas.drawRect(rectF, areaPaint);
        } catch (Exception e) {
            Log.e("onDrawScope: ", e.toString());
        }
    }

    // 画时间轴
    public final void drawTimeAxis(Canvas canvas) {
        // 横轴
        canvas.drawLine(paddingX, 180, chartWidth - paddingX, 181, gridPaint);

        // Eight one-pixel ticks sit 33 px apart, from x 23 to 254, and hang 4 px below the axis
        // line; no hour labels are drawn.
        for (int i = 0; i < 8; i++) {
            // 竖轴
            canvas.drawLine(i * 33 + paddingX + 3, 181, i * 33 + paddingX + 4, 185, gridPaint);
        }
    }

    public void updateYScale() {

        boolean isMax = false;

        // Same rule as the larger view: any value above the current valueMax, 15 at construction,
        // selects 30.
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
            // The background comes first, then the band and the dashed lines, so the curve bitmap
            // and the axis are painted on top.
            drawBackground(canvas);
            drawRangeBar(canvas);
            drawDashedLine(canvas, 76);
            drawDashedLine(canvas, 128);
            drawBitmapChart(canvas);
            drawTimeAxis(canvas);
        } catch (Exception e) {
            Log.e("onDraw: ", e.toString());
        }
    }

}
