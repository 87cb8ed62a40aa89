package c.c.a;

import android.graphics.Color;

/**
 * Stand-in (stubs/) for the line graph library's style, known to this project only under its short
 * name: grid and label colours, text size and legend width.
 */
public class c_2 {
    int gridColor = Color.GRAY;
    int horizontalLabelsColor = Color.WHITE;
    int verticalLabelsColor = Color.WHITE;
    float textSize = 15f;
    int legendWidth = 150;

    public void o(int gridColor) {
        this.gridColor = gridColor;
    }

    public void p(int horizontalLabelsColor) {
        this.horizontalLabelsColor = horizontalLabelsColor;
    }

    public void s(int verticalLabelsColor) {
        this.verticalLabelsColor = verticalLabelsColor;
    }

    public void r(float textSize) {
        this.textSize = textSize;
    }

    public void q(int legendWidth) {
        this.legendWidth = legendWidth;
    }
}
