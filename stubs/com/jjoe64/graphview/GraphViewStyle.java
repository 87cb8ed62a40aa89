package com.jjoe64.graphview;

import android.graphics.Color;

/**
 * Stand-in (stubs/) for the line graph library's style: grid and label colours, text size and
 * legend width.
 */
public class GraphViewStyle {
    int gridColor = Color.GRAY;
    int horizontalLabelsColor = Color.WHITE;
    int verticalLabelsColor = Color.WHITE;
    float textSize = 15f;
    int legendWidth = 150;

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setHorizontalLabelsColor(int horizontalLabelsColor) {
        this.horizontalLabelsColor = horizontalLabelsColor;
    }

    public void setVerticalLabelsColor(int verticalLabelsColor) {
        this.verticalLabelsColor = verticalLabelsColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setLegendWidth(int legendWidth) {
        this.legendWidth = legendWidth;
    }
}
