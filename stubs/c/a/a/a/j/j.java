package c.a.a.a.j;

/**
 * Stand-in (stubs/) for the bar chart library's view port handler, known to this project only under
 * its short name. The chart hands it to value formatters; this stand-in has no zoom or pan, so it
 * holds nothing.
 */
public class j {
}
