package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Stand-in (stubs/) for the bar chart library's axis value formatter.
 */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
