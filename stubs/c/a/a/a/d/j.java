package c.a.a.a.d;

/**
 * Stand-in (stubs/) for the bar chart library's entry, known to this project only under its short
 * name: an x and y value with optional data, a().
 */
public class j {
    private final float x;
    private final float y;
    private final Object data;

    public j(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Object a() {
        return data;
    }
}
