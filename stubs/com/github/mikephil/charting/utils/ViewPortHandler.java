package com.github.mikephil.charting.utils;

/**
 * Stand-in (stubs/) for the bar chart library's view port handler. The chart hands it to value
 * formatters; this stand-in has no zoom or pan, so it holds nothing.
 */
public class ViewPortHandler {
}
