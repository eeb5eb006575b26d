/*
 * Turns a list of numeric readings into screen points and draws them as a curved line ending in a
 * ringed dot, right-aligned within a fixed number of horizontal slots. The constructor stores the
 * geometry, computes the points once through computePoints, then sets up the paints. onDraw runs
 * drawEndPoint, which draws the curve through drawSmoothLine before placing the dot. A value v
 * maps to y = baselineY − v·baselineY/valueRange, so 0 sits on the baseline and valueRange sits at
 * y 0. Exceptions in the constructor, computePoints and the drawing path are caught and logged.
 */
package com.ralriro.brisarel_desktop_widget.line_chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import config.DisplayConfig;

import java.util.ArrayList;
import java.util.List;

public class LineChartView extends View {

    public final float slotCount;
    public float baselineY;  // 基线
    public float chartWidth; // 长度
    public float strokeWidthPx;  // 线条宽度
    public int valueRange = 15;  // 取值范围

    public Paint basePaint = new Paint();
    public Paint innerDotPaint = new Paint();
    public Paint outerDotPaint = new Paint();
    public Paint linePaint = new Paint();

    public ArrayList<PointF> points;
    public int lineColor;


    public LineChartView(Context context, List<Double> values, float strokeWidth,
                         int valueRange, float chartWidth, float baselineY, int color) {
        super(context);

        lineColor = color;
        // Number of horizontal slots the width is split into: 96 when dVersion is 1, otherwise
        // 480. Values fill the rightmost slots.
        slotCount = DisplayConfig.dVersion == 1 ? 480.f / 5f : 480.f;
        try {
            // Five pixels come off the given width before the points are laid out; a width of 514
            // leaves 509.
            this.chartWidth = (float) (chartWidth - 5);
            this.baselineY = baselineY;
            this.valueRange = valueRange;
            // computePoints reads chartWidth, baselineY and valueRange, so those three assignments
            // must come before this call.
            computePoints(values);
            this.strokeWidthPx = dpToPx(context, strokeWidth);

            linePaint.setColor(lineColor);
            // The curve is two-thirds as thick as the dp width: 2 dp at a density of 3 gives 6 px,
            // so the line is 4 px.
            linePaint.setStrokeWidth((float) (strokeWidthPx / 1.5));
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);
            linePaint.setFilterBitmap(true);

            // 设置连接处样式
            linePaint.setStrokeJoin(Paint.Join.ROUND);

            CornerPathEffect cornerPathEffect = new CornerPathEffect(500);

            linePaint.setPathEffect(cornerPathEffect);

            basePaint.setColor(lineColor);
            basePaint.setStrokeWidth(strokeWidthPx);
            basePaint.setStyle(Paint.Style.STROKE);
            basePaint.setAntiAlias(true);

            outerDotPaint.setColor(Color.parseColor("#3B78FF"));
            outerDotPaint.setStrokeWidth(4);
            outerDotPaint.setStyle(Paint.Style.STROKE);
            outerDotPaint.setAntiAlias(true);

            innerDotPaint.setColor(Color.WHITE);
            innerDotPaint.setStrokeWidth(2);
            innerDotPaint.setStyle(Paint.Style.FILL);
            innerDotPaint.setAntiAlias(true);
        } catch (Exception e) {
            Log.e("LineChartView: ", e.toString());
        }

    }


    /**
     * Converts dp to pixels with the display density and rounds to the nearest whole pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }


    /**
     * 绘制平滑折线（跳过基线以下的点）
     */
    public final void drawSmoothLine(Canvas canvas) {

        try {
            if (points.size() >= 1) {
                List<PointF> myPoints = points;
                Path bezierPath = new Path();
                // Each pass handles one pair of neighbouring points, so a list with a single point
                // draws no curve.
                for (int i = 0; i < myPoints.size() - 1; i++) {
                    PointF startPoint = myPoints.get(i);
                    // Only segments whose start lies above the baseline are drawn, meaning its
                    // value is above zero; zero sits on the baseline and negative values fall
                    // below it.
                    if (startPoint.y < baselineY) {
                        PointF endPoint = myPoints.get(i + 1);
                        // When the next point is on or below the baseline, the end collapses onto
                        // the start, giving a zero-length segment, so the curve stops instead of
                        // running down to that point.
                        if (endPoint.y >= baselineY) {
                            endPoint = startPoint;
                        }

                        // Both control points share the horizontal midpoint, one at the start
                        // height and one at the end height, so the cubic leaves and arrives level
                        // and bends in an S between different heights.
                        PointF midP1 = new PointF();
                        PointF midP2 = new PointF();
                        midP1.x = (startPoint.x + endPoint.x) / 2;
                        midP1.y = startPoint.y;
                        midP2.x = midP1.x;
                        midP2.y = endPoint.y;
                        bezierPath.moveTo(startPoint.x, startPoint.y);
                        bezierPath.cubicTo(midP1.x, midP1.y, midP2.x, midP2.y, endPoint.x, endPoint.y);

                        // bezierPath is not reset between pairs, so each call strokes every
                        // segment added so far.
                        canvas.drawPath(bezierPath, linePaint);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("drawScrollLine: ", e.toString());
        }
    }

    /**
     * 初始化坐标点位
     */
    public void computePoints(List<Double> unitsList) {
        try {
            this.points = new ArrayList<>();
            if (!unitsList.isEmpty()) {
                // Points are spaced chartWidth/slotCount apart and pushed right, so the last one
                // lands one step short of chartWidth whatever the list length: with 509 and 480
                // slots the step is about 1.06 px and the last x is about 507.9.
                float x = chartWidth / slotCount;
                float valuePerStep = baselineY / valueRange;
                // More values than slots make this start negative, so the oldest points fall left
                // of the view.
                x = x * (slotCount - unitsList.size());
                for (int i = 0; i < unitsList.size(); i++, x += chartWidth / slotCount) {
                    // With baselineY 280 and valueRange 15 each unit is about 18.67 px, so a value
                    // of 6 lands at y 168 and a value above 15 goes above y 0.
                    PointF point = new PointF(x, (float) (baselineY - valuePerStep * unitsList.get(i)));
                    this.points.add(point);
                }
            }
        } catch (Exception e) {
            Log.e("initData: ", e.toString());
        }
    }

    /**
     * 绘制终止点
     */
    public final void drawEndPoint(Canvas canvas) {
        // An empty list draws nothing, not even the curve.
        if (points.size() < 1) {
            return;
        }
        drawSmoothLine(canvas);

        PointF endPoint = points.get(points.size() - 1);

        //选择有效的时间点
        for (int i = points.size() - 1; i >= 0; i--) {
            PointF point = points.get(i);
            if (point.y <= baselineY) {
                endPoint = point;
                break;
            }
        }

        canvas.drawCircle(endPoint.x,
                endPoint.y, 4, outerDotPaint);
        canvas.drawCircle(endPoint.x,
                endPoint.y, 2, innerDotPaint);
        // Forces anti-aliasing and bitmap filtering for whatever is drawn on this canvas
        // afterwards, not for the circles just drawn.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            setBackgroundColor(Color.WHITE);
            drawEndPoint(canvas);
        } catch (Exception e) {
            Log.e("onDraw: ", e.toString());
        }
    }
}
