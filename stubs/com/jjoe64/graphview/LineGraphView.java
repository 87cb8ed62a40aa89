package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in (stubs/) for the line graph library's line graph view. Draws plainly: the title, a grid
 * with labels from the label formatter, one line per series and the legend. The title is also the
 * view's content description.
 */
public class LineGraphView extends GraphView {
    private static final int GRID_LINES = 4;

    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CustomLabelFormatter labelFormatter;
    private boolean showLegend;
    private LegendAlign legendAlign = LegendAlign.MIDDLE;
    private boolean manualMaxY;
    private double manualYMaxBound = Double.MAX_VALUE;
    private float maxYOverflow = 1f;

    public LineGraphView(Context context, String title) {
        super(context);
        setTitle(title);
    }

    /** Adds a series. */
    public void addSeries(GraphViewSeries newSeries) {
        series.add(newSeries);
        redrawAll();
    }

    /** Redraws the graph with the series' current points. */
    public void redrawAll() {
        postInvalidate();
    }

    public void setTitle(String title) {
        setContentDescription(title);
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setLegendAlign(LegendAlign legendAlign) {
        this.legendAlign = legendAlign;
    }

    /** Touch scrolling is not part of this stand-in: every kept point is drawn. */
    public void setScrollable(boolean scrollable) {
    }

    /** Pinch zoom is not part of this stand-in. */
    public void setScalable(boolean scalable) {
    }

    /** The y axis reaches the highest value times this factor. */
    public void setMaxYOverFlowPerCent(float maxYOverflow) {
        this.maxYOverflow = maxYOverflow;
    }

    /** The y axis never reaches above this bound. */
    public void setManualYMaxBound(double manualYMaxBound) {
        this.manualYMaxBound = manualYMaxBound;
    }

    /** With a manual maximum the y axis always reaches the bound. */
    public void setManualMaxY(boolean manualMaxY) {
        this.manualMaxY = manualMaxY;
    }

    public void setCustomLabelFormatter(CustomLabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    private String label(double value, boolean isValueX) {
        if (labelFormatter != null) {
            return labelFormatter.formatLabel(value, isValueX);
        }
        return String.format(Locale.US, "%.1f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<GraphViewData[]> allPoints = new ArrayList<GraphViewData[]>();
        // The y axis always starts at zero here, while the library's graph starts at the lowest y
        // value in the data.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = 0;
        for (GraphViewSeries s : series) {
            GraphViewData[] points = s.getValues();
            allPoints.add(points);
            for (GraphViewData point : points) {
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                maxY = Math.max(maxY, point.getY());
            }
        }
        maxY = manualMaxY ? manualYMaxBound : Math.min(maxY * maxYOverflow, manualYMaxBound);
        if (maxY <= 0) maxY = 1;
        if (minX >= maxX) maxX = minX + 1;

        float text = style.textSize;
        paint.setTextSize(text);
        float legendHeight = showLegend ? (text * 1.5f) * series.size() : 0;
        boolean legendOnTop = legendAlign == LegendAlign.TOP;
        float left = text * 4, right = getWidth() - text;
        float top = text * 2 + (legendOnTop ? legendHeight : 0);
        float bottom = getHeight() - text * 1.5f - (legendOnTop ? 0 : legendHeight);

        paint.setColor(style.horizontalLabelsColor);
        paint.setTextAlign(Paint.Align.CENTER);
        String title = getContentDescription() == null ? "" : getContentDescription().toString();
        canvas.drawText(title, getWidth() / 2f, text * 1.2f, paint);

        for (int i = 0; i <= GRID_LINES; i++) {
            float y = bottom - (bottom - top) * i / GRID_LINES;
            float x = left + (right - left) * i / GRID_LINES;
            paint.setColor(style.gridColor);
            paint.setStrokeWidth(1);
            canvas.drawLine(left, y, right, y, paint);
            canvas.drawLine(x, top, x, bottom, paint);
            paint.setColor(style.verticalLabelsColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(maxY * i / GRID_LINES, false), left - 4, y, paint);
            paint.setColor(style.horizontalLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label(minX + (maxX - minX) * i / GRID_LINES, true), x, bottom + text * 1.2f, paint);
        }

        for (int i = 0; i < series.size(); i++) {
            GraphViewSeries s = series.get(i);
            GraphViewData[] points = allPoints.get(i);
            paint.setColor(s.style.color);
            paint.setStrokeWidth(s.style.thickness);
            for (int p = 1; p < points.length; p++) {
                canvas.drawLine(
                        (float) (left + (points[p - 1].getX() - minX) / (maxX - minX) * (right - left)),
                        (float) (bottom - Math.min(points[p - 1].getY(), maxY) / maxY * (bottom - top)),
                        (float) (left + (points[p].getX() - minX) / (maxX - minX) * (right - left)),
                        (float) (bottom - Math.min(points[p].getY(), maxY) / maxY * (bottom - top)),
                        paint);
            }
            if (showLegend) {
                float y = (legendOnTop ? text * 2 : getHeight() - legendHeight) + text * 1.5f * i;
                float x = right - style.legendWidth;
                canvas.drawRect(x, y + text * 0.25f, x + text, y + text * 1.25f, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(s.name, x + text * 1.5f, y + text * 1.1f, paint);
            }
        }
    }
}
