package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Stand-in (stubs/) for the bar chart library's axis: it carries the formatter of its labels.
 */
public class AxisBase {
    private IAxisValueFormatter valueFormatter;

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * Gives null until a formatter is set, unlike the library's axis, which supplies a default
     * one.
     */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
