package c.c.a;

import android.content.Context;
import android.view.View;

/**
 * Stand-in (stubs/) for the line graph library's base view, known to this project only under its
 * short name. It holds the data point type and the legend places; {@link f} draws the graph.
 */
public abstract class b_2 extends View {

    /** One data point of a series. */
    public static class d_2 {
        private final double x;
        private final double y;

        public d_2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double a() {
            return x;
        }

        public double b() {
            return y;
        }
    }

    /** Where the legend is drawn. */
    public enum e {
        TOP, MIDDLE, BOTTOM
    }

    protected b_2(Context context) {
        super(context);
    }
}
