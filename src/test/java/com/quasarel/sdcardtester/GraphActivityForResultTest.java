package com.quasarel.sdcardtester;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GraphActivityForResultTest {

    private static GraphActivityForResult open(String avgSeries, String testType, String runTime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphActivityForResult.class)
                .putExtra("avgSpeedSeriesAsString", avgSeries)
                .putExtra("avgSpeed", "22 MB/s")
                .putExtra("currentSpeedSeriesAsString", "0.0:0.0;1.0:25.0;2.0:19.0;")
                .putExtra("storageType", "SD card")
                .putExtra("rawTestType", testType)
                .putExtra("rawSpeed", "22")
                .putExtra("rawRunTime", runTime)
                .putExtra("rawProcessedData", "2000");
        return Robolectric.buildActivity(GraphActivityForResult.class, intent).setup().get();
    }

    private static CharSequence graphTitle(GraphActivityForResult activity) {
        return ((LinearLayout) activity.findViewById(R.id.graphSpeedForTestRunDetails)).getChildAt(0).getContentDescription();
    }

    private static GraphView.GraphViewData[] averagePoints(GraphActivityForResult activity) {
        return ((GraphViewSeries) ReflectionHelpers.getField(activity, "averageSeries")).getValues();
    }

    @Test
    public void showsStoredWriteResultWithClassChart() {
        GraphActivityForResult activity = open("0.0:0.0;1.0:20.0;2.0:22.0;", "1", "3");
        assertEquals("Storage type: SD card", ((TextView) activity.findViewById(R.id.tvResultGraphTitle)).getText().toString());
        assertEquals("C: N/A, A: 22 MB/s", graphTitle(activity));
        GraphView.GraphViewData[] points = averagePoints(activity);
        assertEquals(3, points.length);
        assertEquals(22.0, points[2].getY(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chartBarStoredResultClassification).getVisibility());
        TextView warning = (TextView) activity.findViewById(R.id.textViewSpeedStoredResultClassificationWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Not classified: the test must run at least 15 s and process at least 1000 MB.", warning.getText().toString());

        // a long enough run gets no warning
        warning = (TextView) open("0.0:0.0;", "1", "15").findViewById(R.id.textViewSpeedStoredResultClassificationWarning);
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void badPairStopsTheSeriesAndReadResultHasNoChart() {
        GraphActivityForResult activity = open("0.0:0.0;1.0:5.0;oops;2.0:6.0;", "2", "3");
        assertEquals("Unknown data during processing graph values!", graphTitle(activity));
        GraphView.GraphViewData[] points = averagePoints(activity);
        assertEquals(5.0, points[points.length - 1].getY(), 0);
        assertEquals(View.GONE, activity.findViewById(R.id.chartBarStoredResultClassification).getVisibility());
    }

    @Test
    public void missingExtrasToastAndClose() {
        GraphActivityForResult activity = Robolectric.buildActivity(GraphActivityForResult.class).setup().get();
        assertEquals("No data for graph! Please run a newer test.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
