package c.c.a;

/**
 * Stand-in (stubs/) for the line graph library's label formatter, known to this project only under
 * its short name. Returns the label for an axis value; isValueX tells the x axis from the y axis.
 */
public interface a_2 {
    String a(double value, boolean isValueX);
}
