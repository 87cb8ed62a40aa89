package c.a.a.a.e;

import c.a.a.a.d.j;

/**
 * Stand-in (stubs/) for the bar chart library's value formatter, known to this project only under
 * its short name: the label drawn over a bar.
 */
public interface d_2 {
    String a(float value, j entry, int dataSetIndex, c.a.a.a.j.j viewPortHandler);
}
