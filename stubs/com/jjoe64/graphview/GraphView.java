package com.jjoe64.graphview;

import android.content.Context;
import android.view.View;

/**
 * Stand-in (stubs/) for the line graph library's base view. It holds the data point type and the
 * legend places; {@link LineGraphView} draws the graph.
 */
public abstract class GraphView extends View {

    /** One data point of a series. */
    public static class GraphViewData {
        private final double x;
        private final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }

    /** Where the legend is drawn. */
    public enum LegendAlign {
        TOP, MIDDLE, BOTTOM
    }

    /**
     * Extends a plain View with no title here, whereas the library's graph is a titled
     * LinearLayout.
     */
    protected GraphView(Context context) {
        super(context);
    }
}
