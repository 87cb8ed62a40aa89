package c.a.a.a.e;

import c.a.a.a.c.a_2;

/**
 * Stand-in (stubs/) for the bar chart library's axis value formatter, known to this project only
 * under its short name.
 */
public interface c_2 {
    String a(float value, a_2 axis);
}
