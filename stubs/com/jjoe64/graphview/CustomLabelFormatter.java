package com.jjoe64.graphview;

/**
 * Stand-in (stubs/) for the line graph library's label formatter. Returns the label for an axis
 * value; isValueX tells the x axis from the y axis.
 */
public interface CustomLabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
