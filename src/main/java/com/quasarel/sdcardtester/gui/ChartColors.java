/*
 * Supplies one color palette and label formatters for MPAndroidChart charts: axis formatters turn
 * a value into an "MB/s" label, a blank or a video tier, and a value formatter maps a speed to a
 * speed-class label unless a custom label applies.
 */
package com.quasarel.sdcardtester.gui;

import android.graphics.Color;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Locale;

public class ChartColors {
    /**
     * The reference is final but its eleven elements can still be overwritten.
     */
    public final static int[] colors = new int[]{
            Color.rgb(217, 80, 138), Color.rgb(254, 149, 7), Color.rgb(254, 120, 82),
            Color.rgb(106, 167, 134), Color.rgb(53, 194, 209), Color.rgb(64, 89, 128),
            Color.rgb(193, 37, 82), Color.rgb(192, 255, 140), Color.rgb(207, 248, 246),
            Color.rgb(149, 165, 124), Color.rgb(255, 102, 0)
    };

    public static class SpeedFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // %.0f rounds to a whole number, e.g. 12.6 gives "13 MB/s".
            return String.format(Locale.US, "%.0f MB/s", value);
        }
    }

    public static class BlankFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // An empty string for every value leaves the axis without labels.
            return "";
        }
    }

    public static class VideoLabelFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // 4 itself stays SD/HD because of <=, while 30 and 60 move up a tier, e.g. 30 gives
            // "4K Video".
            if (value <= 4)
                return "SD/HD Video";
            else if (value < 30)
                return "Full HD Video";
            else if (value < 60)
                return "4K Video";
            else
                return "8K Video";
        }
    }

    public static class SpeedClassFormatter implements IValueFormatter {
        /**
         * An empty string turns the override off.
         */
        String customLabel = "";

        public SpeedClassFormatter(String customLabel) {
            this.customLabel = customLabel;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            String autoSpeedClass;

            // Strict < puts each boundary in the higher class: 4 gives "Class 4", 45 gives "C10,
            // U3, V30", and 90 or more gives "C10, U3, V90".
            if (value < 4) {
                autoSpeedClass = "Class 2";
            } else if (value < 6) {
                autoSpeedClass = "Class 4";
            } else if (value < 10) {
                autoSpeedClass = "Class 6";
            } else if (value < 30) {
                autoSpeedClass = "C10, U1, V10";
            } else if (value < 60) {
                autoSpeedClass = "C10, U3, V30";
            } else if (value < 90) {
                autoSpeedClass = "C10, U3, V60";
            } else {
                autoSpeedClass = "C10, U3, V90";
            }

            // The computed class is replaced only when entry.getData() is non-null and the label is
            // non-empty. customLabel must not be null here.
            if (entry.getData() != null && !customLabel.isEmpty())
                autoSpeedClass = customLabel;

            return autoSpeedClass;
        }
    }


}
