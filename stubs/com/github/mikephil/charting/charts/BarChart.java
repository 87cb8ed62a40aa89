/*
 * Draws the entries as bars scaled to 1.1 times the largest value, with gridlines and left and
 * right axis labels at five evenly spaced levels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the bar chart library's bar chart. A plain view that draws one bar per
 * entry, the value formatter's label over each bar, the x axis labels under them and the left and
 * right axis labels at five levels.
 */
public class BarChart extends View {
    private static final int LEVELS = 4;

    private final AxisBase xAxis = new AxisBase();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Entry> entries = new ArrayList<Entry>();
    private int[] colors = {Color.GRAY};
    private IValueFormatter valueFormatter;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    /** Shows the entries as bars, coloured in turn from colors. */
    public void setData(List<Entry> entries, int[] colors, IValueFormatter valueFormatter) {
        this.entries = new ArrayList<Entry>(entries);
        this.colors = colors;
        this.valueFormatter = valueFormatter;
        invalidate();
    }

    private static String label(AxisBase axis, float value) {
        IAxisValueFormatter formatter = axis.getValueFormatter();
        return formatter == null ? String.valueOf(value) : formatter.getFormattedValue(value, axis);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no entries this stub draws nothing, whereas the library's chart shows its no-data
        // text.
        if (entries.isEmpty()) return;
        float maxY = 0;
        for (Entry entry : entries) {
            maxY = Math.max(maxY, entry.getY());
        }
        maxY = maxY <= 0 ? 1 : maxY * 1.1f;

        float text = Math.max(12f, getHeight() / 20f);
        paint.setTextSize(text);
        float left = getWidth() / 6f, right = getWidth() * 0.75f;
        float top = text * 1.5f, bottom = getHeight() - text * 1.5f;

        paint.setColor(Color.LTGRAY);
        for (int i = 0; i <= LEVELS; i++) {
            float value = maxY * i / LEVELS;
            float y = bottom - (bottom - top) * i / LEVELS;
            canvas.drawLine(left, y, right, y, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(axisLeft, value), left - 4, y, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label(axisRight, value), right + 4, y, paint);
        }

        float slot = (right - left) / entries.size();
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float x = left + slot * i;
            float barTop = bottom - (bottom - top) * entry.getY() / maxY;
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect(x + slot * 0.1f, barTop, x + slot * 0.9f, bottom, paint);
            paint.setColor(Color.WHITE);
            if (valueFormatter != null) {
                canvas.drawText(valueFormatter.getFormattedValue(entry.getY(), entry, 0, viewPortHandler), x + slot / 2, barTop - 4, paint);
            }
            canvas.drawText(label(xAxis, entry.getX()), x + slot / 2, bottom + text * 1.2f, paint);
        }
    }
}
