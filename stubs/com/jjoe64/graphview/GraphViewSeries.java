package com.jjoe64.graphview;

import java.util.Arrays;

/**
 * Stand-in (stubs/) for the line graph library's data series: a named, styled list of points.
 */
public class GraphViewSeries {

    /** Line style: colour, thickness in pixels. */
    public static class GraphViewSeriesStyle {
        /**
         * White by default here, unlike the library's default blue line.
         */
        public int color = 0xFFFFFFFF;
        public int thickness = 3;
    }

    final String name;
    final GraphViewSeriesStyle style;
    private GraphView.GraphViewData[] points;

    public GraphViewSeries(String name, GraphViewSeriesStyle style, GraphView.GraphViewData[] points) {
        this.name = name;
        this.style = style;
        this.points = points.clone();
    }

    /**
     * Appends the point and keeps the newest maxCount points. Points are kept in the order they
     * come, so an equal or earlier x is taken as it is. The graph always shows every kept point,
     * so scrollToEnd changes nothing here.
     */
    public synchronized void appendData(GraphView.GraphViewData point, boolean scrollToEnd, int maxCount) {
        int keep = Math.max(0, Math.min(points.length, maxCount - 1));
        GraphView.GraphViewData[] newPoints = Arrays.copyOfRange(points, points.length - keep, points.length + 1);
        newPoints[keep] = point;
        points = newPoints;
    }

    public synchronized GraphView.GraphViewData[] getValues() {
        return points.clone();
    }

    public synchronized void resetData(GraphView.GraphViewData[] points) {
        this.points = points.clone();
    }
}
