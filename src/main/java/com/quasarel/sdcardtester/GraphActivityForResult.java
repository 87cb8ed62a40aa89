/*
 * Shows a stored test result as two line graphs, current and average speed over time, plus an
 * optional classification bar chart, all driven by extras passed in the launching intent. onCreate
 * reads and checks the extras first, then loads preferences, then builds the chart, and finally
 * parses both series strings into it. maxPoints is shared state: preferences set it, and each
 * loadSeries call can only lower it. Because the average series is loaded first, its point count
 * can cap how many current-speed points are kept.
 */
package com.quasarel.sdcardtester;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.util.Locale;

public class GraphActivityForResult extends Activity {

	/**
	 * Upper limit on points each series keeps when data is appended; it is seeded from preferences
	 * and then reduced to the size of the shortest series parsed so far.
	 */
	private int maxPoints;
	private LineGraphView chart;
	private GraphViewSeries currentSeries;
	private GraphViewSeries averageSeries;
	String avgSpeedSeriesText, currentSpeedSeriesText;
	String storageTypeText;
	TextView titleView;
	String avgSpeedText;
    private BarChart classificationChart;
    TextView warningView;
    TextView classificationView;
    int testType = 0;
    String rawSpeedText = "", rawRunTimeText = "", rawProcessedDataText = "";

	private Button backButton;
	private boolean scalable = false;

	// Parses "x:y" pairs separated by ';' and appends them to the series
	private boolean loadSeries(GraphViewSeries series, String string) {
		// For example "0.5:12.7;1.0:15.2" yields two pairs; each x is rounded to two decimals and
		// each y is truncated to an int, giving points (0.5, 12) and (1.0, 15).
		String[] values = string.split(";");

		if (values.length == 0) {
			chart.setTitle("No data");
		} else {
			// Lowering the cap to this series' length lets appendData keep every parsed point, and
			// the lowered value also applies to any series parsed later.
			if (values.length < maxPoints) {
				maxPoints = values.length;
			}
			for (String value : values) {
				double x, y;
				try {
					x = Double.parseDouble(value.split(":")[0]);
					y = Double.parseDouble(value.split(":")[1]);
				} catch (Exception exception) {
					exception.printStackTrace();
					// Returns on the first malformed pair, so any points appended before it stay
					// in the series.
					return false;
				}
				// Formatting with Locale.US guarantees a '.' decimal separator, so Float.valueOf
				// can parse the rounded text back.
				Float xFloat = Float.valueOf(String.format(Locale.US, "%.2f", x));
				series.appendData(new GraphView.GraphViewData(xFloat.floatValue(), (int) y), false, maxPoints);
			}
		}
		return true;
	}

	/**
	 * Rebuilds a TestResult from the raw strings carried in the intent and hands it to
	 * MainActivity's shared chart routine; onCreate calls this only after checking that those
	 * strings are present.
	 */
	private void showClassification() {
		TestResult testResult = new TestResult();
		testResult.setKeyRawSpeed(rawSpeedText);
		testResult.setRunTime(rawRunTimeText);
		testResult.setProcessedData(rawProcessedDataText);
		MainActivity.showClassificationChart(GraphActivityForResult.this, classificationChart, testResult, warningView);
	}


	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Keeps 90% of the stored graph data limit before scaling, so a stored limit of 1000
		// passes 900 and 200 to SpeedTestTask.scaleSpeed.
		maxPoints = SpeedTestTask.scaleSpeed((int) (prefs.getLong(MainActivity.graphDataLimitKey, MainActivity.defaultGraphDataLimit) * 0.9), 200);
		// Scaling falls back to the pro-features flag when the user has never set this preference.
		scalable = prefs.getBoolean(MainActivity.scalableGraphKey, MainActivity.proFeaturesEnabled);
	}

	/**
	 * Returns false when the bundle or any of the four strings the graph needs is missing; the raw
	 * classification fields are optional and may stay null here, so onCreate checks them before
	 * use.
	 */
	private boolean readIntentExtras() {
		Bundle bundle = getIntent().getExtras();

		if (bundle == null) {
			showToast("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);
			return false;
		}
		avgSpeedSeriesText = bundle.getString("avgSpeedSeriesAsString");
		if (avgSpeedSeriesText == null) {
			showToast("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);
			return false;
		}
		avgSpeedText = bundle.getString("avgSpeed");
		if (avgSpeedText == null) {
			showToast("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);
			return false;
		}
		currentSpeedSeriesText = bundle.getString("currentSpeedSeriesAsString");
		if (currentSpeedSeriesText == null) {
			showToast("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);
			return false;
		}
		storageTypeText = bundle.getString("storageType");
		if (storageTypeText == null) {
			showToast("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);
			return false;
		}
        String testTypeTemp = bundle.getString("rawTestType");
        // A missing, empty or non-numeric test type leaves testType at 0, so the classification
        // view stays hidden.
        if (testTypeTemp != null && !testTypeTemp.isEmpty()) {
            try {
                testType = Integer.valueOf(testTypeTemp);
            } catch (Exception ex) {
                testType = 0;
            }
        }
        rawSpeedText = bundle.getString("rawSpeed");
        rawRunTimeText = bundle.getString("rawRunTime");
        rawProcessedDataText = bundle.getString("rawProcessedData");
		return true;
	}

	/**
	 * Clears both series back to a single origin point; the title set here is replaced by onCreate
	 * straight after this call.
	 */
	private void resetGraph() {
		GraphView.GraphViewData[] initialSeriesDataset = {new GraphView.GraphViewData(0, 0)};
		chart.setManualMaxY(false);
		averageSeries.resetData(initialSeriesDataset);
		currentSeries.resetData(initialSeriesDataset);

		setLabelFormatter();
		chart.setTitle("C: 0 MB/s, A: 0 MB/s");
	}

	private void setLabelFormatter() {
		chart.setCustomLabelFormatter(new CustomLabelFormatter() {
			@Override
			public String formatLabel(double value, boolean isValueX) {
				if (isValueX) {
					return String.format(Locale.US, "%.1f s", value);
				} else {
					return String.format(Locale.US, "%d MB", (int) value);
				}
			}
		});
	}

	private void setupBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Skips the toast when the activity is already finishing.
	 */
	private void showToast(String message, int length) {
		if (!isFinishing()) {
			Toast.makeText(GraphActivityForResult.this, message, length).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graph_layout_for_test_result);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Leaving before any view lookup means no chart is built when the intent data is
		// incomplete.
		if (readIntentExtras() == false) {
			finish();
			return;
		}
		// Must run before the chart setup, because setScalable reads the flag and loadSeries reads
		// maxPoints.
		loadPreferences();

		backButton = (Button) findViewById(R.id.buttonGraphLayoutBack);
		backButton.requestFocus();
		backButton.setBackgroundResource(R.drawable.btn_selector_dark);
		backButton.setTextColor(ContextCompat.getColor(this, R.color.dark_theme_orange));
		setupBackButton();

		titleView = (TextView) findViewById(R.id.tvResultGraphTitle);
        warningView = (TextView) findViewById(R.id.textViewSpeedStoredResultClassificationWarning);
        classificationView = (TextView) findViewById(R.id.textViewSpeedStoredResultClassification);
        classificationChart = (BarChart) findViewById(R.id.chartBarStoredResultClassification);

		// Both series start from the same one-point array; resetGraph later gives them fresh data
		// before parsing.
		GraphView.GraphViewData[] initialSeriesDataset = {new GraphView.GraphViewData(0, 0)};
		GraphViewSeries.GraphViewSeriesStyle avgSpeedSeriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
		GraphViewSeries.GraphViewSeriesStyle currentSpeedSeriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
		avgSpeedSeriesStyle.color = Color.rgb(200, 50, 0);
		avgSpeedSeriesStyle.thickness = 4;
		currentSpeedSeriesStyle.color = Color.rgb(90, 250, 0);
		currentSpeedSeriesStyle.thickness = 4;

		currentSeries = new GraphViewSeries(getString(R.string.visualization_tab_current_speed),
				currentSpeedSeriesStyle, initialSeriesDataset);
		averageSeries = new GraphViewSeries(getString(R.string.visualization_tab_average_speed),
				avgSpeedSeriesStyle, initialSeriesDataset);

		chart = new LineGraphView(GraphActivityForResult.this, "");

		chart.addSeries(currentSeries);
		chart.addSeries(averageSeries);
		chart.setShowLegend(true);
		chart.getGraphViewStyle().setGridColor(getResources().getColor(R.color.white));
		chart.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.white));
		chart.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.white));
		chart.setScrollable(true);
		// Narrow displays under 480 pixels get half-size labels and a narrower legend.
		if (getWindowManager().getDefaultDisplay().getWidth() < 480) {
			chart.getGraphViewStyle().setTextSize(15.0f);
			chart.getGraphViewStyle().setLegendWidth(180);
		} else {
			chart.getGraphViewStyle().setTextSize(30.0f);
			chart.getGraphViewStyle().setLegendWidth(250);
		}
		chart.setLegendAlign(GraphView.LegendAlign.BOTTOM);
		chart.setScalable(scalable);
		chart.setMaxYOverFlowPerCent(1.1f);


        LinearLayout graphLayout = (LinearLayout) findViewById(R.id.graphSpeedForTestRunDetails);
		graphLayout.addView(chart);
		chart.setManualYMaxBound(MainActivity.maxSpeedMbps);
		resetGraph();
		chart.setTitle(String.format(Locale.US, "C: %s, A: %s", "N/A", avgSpeedText));

		// A parse failure only changes the title; the activity stays open and shows whatever
		// points were appended.
		if (!loadSeries(averageSeries, avgSpeedSeriesText)) {
			chart.setTitle("Unknown data during processing graph values!");
		}
		if (!loadSeries(currentSeries, currentSpeedSeriesText)) {
			chart.setTitle("Unknown data during processing graph values!");
		}
		chart.redrawAll();
		titleView.setText(String.format("%s: %s", getString(R.string.results_storage_type_title), storageTypeText));

        // Classification is shown only for the classification test type with a non-empty raw speed
        // and non-null runtime and processed-data strings; otherwise all three related views are
        // removed from the layout.
        if (testType == MainActivity.classificationTestType && rawSpeedText != null && !rawSpeedText.isEmpty()
                && rawProcessedDataText != null && rawRunTimeText != null) {
            classificationChart.setVisibility(View.VISIBLE);
            warningView.setVisibility(View.VISIBLE);
            classificationView.setVisibility(View.VISIBLE);
            showClassification();
        } else {
            classificationChart.setVisibility(View.GONE);
            warningView.setVisibility(View.GONE);
            classificationView.setVisibility(View.GONE);
        }
	}

}
