package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanmenix.easytong.xibeishida.R;

/**
 * Pie chart of the amounts per category. Slice i has colour chart_colors[i], the colour that
 * ConsumeSumAdapter gives row i of the legend, which also shows the names.
 */
public class SumPieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int[] colors;
    private float[] amounts = new float[0];

    public SumPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = context.getResources().getIntArray(R.array.chart_colors);
    }

    /**
     * The values are decimal amounts. A slice's size follows the amount's magnitude, so expenses
     * given as negative amounts still draw.
     */
    public void setData(String[] names, String[] values) {
        amounts = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            amounts[i] = Math.abs(Float.parseFloat(values[i]));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (float amount : amounts) {
            total += amount;
        }
        if (total == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Slices run clockwise from twelve o'clock in the order of the legend.
        float startAngle = -90;
        for (int i = 0; i < amounts.length; i++) {
            float sweepAngle = 360 * amounts[i] / total;
            paint.setColor(colors[i]);
            canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
            startAngle += sweepAngle;
        }
    }
}
