package c.c.a;

import java.util.Arrays;

/**
 * Stand-in (stubs/) for the line graph library's data series, known to this project only under its
 * short name: a named, styled list of points.
 */
public class d_2 {

    /** Line style: colour a, thickness b in pixels. */
    public static class a_2 {
        public int a = 0xFFFFFFFF;
        public int b = 3;
    }

    final String name;
    final a_2 style;
    private b_2.d_2[] points;

    public d_2(String name, a_2 style, b_2.d_2[] points) {
        this.name = name;
        this.style = style;
        this.points = points.clone();
    }

    /**
     * Appends the point and keeps the newest maxCount points. Points are kept in the order they
     * come, so an equal or earlier x is taken as it is. The graph always shows every kept point,
     * so scrollToEnd changes nothing here.
     */
    public synchronized void b(b_2.d_2 point, boolean scrollToEnd, int maxCount) {
        int keep = Math.max(0, Math.min(points.length, maxCount - 1));
        b_2.d_2[] newPoints = Arrays.copyOfRange(points, points.length - keep, points.length + 1);
        newPoints[keep] = point;
        points = newPoints;
    }

    public synchronized b_2.d_2[] e() {
        return points.clone();
    }

    public synchronized void f(b_2.d_2[] points) {
        this.points = points.clone();
    }
}
