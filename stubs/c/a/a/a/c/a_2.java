package c.a.a.a.c;

import c.a.a.a.e.c_2;

/**
 * Stand-in (stubs/) for the bar chart library's axis, known to this project only under its short
 * name: it carries the formatter of its labels.
 */
public class a_2 {
    private c_2 valueFormatter;

    public void setValueFormatter(c_2 valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public c_2 getValueFormatter() {
        return valueFormatter;
    }
}
