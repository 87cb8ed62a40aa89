/*
 * Runs one read or write speed benchmark on app-private storage, a removable-card path or a
 * document tree, and records the outcome. Setters configure the task before execute.
 * doInBackground fills a 1 MiB random buffer, starts threadCount workers that stream files and add
 * to the shared bytesDone counter, and polls them, publishing a sample about every 200 ms. Each
 * sample in onProgressUpdate turns the counter and the clock into average and current speeds for
 * the gauge, graph, progress bar and notification. onPostExecute builds, classifies and inserts a
 * TestResult, then passes the created files and the write digest to the listener.
 */
package com.quasarel.sdcardtester;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.sdcardtester.gui.SpeedMeter;
import com.quasarel.sdcardtester.gui.TextProgressBar;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asynchronous benchmark runner.
 *
 * <p>This task performs the actual I/O work for both read and write tests and
 * updates the UI with incremental progress samples. The implementation keeps
 * the user interface responsive by writing to a temporary test file or a
 * removable-storage file and publishing progress updates from
 * {@link #onProgressUpdate(Boolean...)}.</p>
 *
 * <p>The task also computes the summary values of a run, including the
 * speed classification, and stores them through the content provider.</p>
 *
 */
class SpeedTestTask extends AsyncTask<String, Boolean, String> {

    /**
     * The hosting activity also serves as the listener, and it supplies the storage paths, the
     * strings and the views looked up in the constructor.
     */
    private MainActivity activity;
    private String filesDirPath;
    /**
     * Stays empty until doInBackground asks the activity for the removable card path; the saved
     * storage path is only taken from it when it is non-empty.
     */
    private String removableRootPath = "";
    private TestListener listener;
    private LineGraphView graph;
    private GraphViewSeries averageSeries;
    private GraphViewSeries currentSeries;
    private ProgressDialog progressDialog;
    /**
     * Set by the dialog's cancel button or by a rejected graph point. Workers check it between
     * writes or reads and the poll loops stop on it. Once it is set, notifications are no longer
     * updated and no completion dialog or toast is shown.
     */
    private boolean cancelled = false;
    /**
     * Largest number of points each graph series keeps, already multiplied by scaleSpeed.
     */
    private int graphScale;
    /**
     * Bytes each worker writes or reads per file. setFileSize takes megabytes, and
     * getFilesPerThread may lower the value to 4,000,000,000 on VFAT.
     */
    private long fileSize;
    // processed bytes so far
    private AtomicLong bytesDone = new AtomicLong();
    // processed bytes at the start of the current speed sample
    private AtomicLong bytesAtLastSample = new AtomicLong();
    /**
     * Set when the workers start; every elapsed time and average speed is measured from here.
     */
    private long startNanos;
    /**
     * Both durations are only stored in the saved record, converted to milliseconds.
     */
    private long readDurationNanos;
    private long writeDurationNanos;
    // test files created on the file system
    private List<File> createdFiles = Collections.synchronizedList(new ArrayList<File>());
    // test documents created in the document tree
    private List<DocumentFile> createdDocuments = Collections.synchronizedList(new ArrayList<DocumentFile>());
    /**
     * Either computed by a write run or supplied by setWriteDigest, then compared with readDigest
     * after a read run.
     */
    private byte[] writeDigest;
    private byte[] readDigest;
    /**
     * Captured on the background thread right after the run so that onPostExecute can store them.
     */
    private String averageSeriesText;
    private String currentSeriesText;
    private TestResult result = new TestResult();
    private boolean verifyData = false;
    private MessageDigest writeMessageDigest = null;
    private MessageDigest readMessageDigest = null;
    // one digest per worker thread
    private MessageDigest[] threadDigests;
    /**
     * Start of the current-speed window. Zero means no window has started yet, and the first
     * sample then anchors the window at startNanos.
     */
    private long lastSampleNanos = 0;
    /**
     * Elapsed seconds of the last point added to the graph, used to skip points that would go back
     * in time.
     */
    private float lastGraphSeconds = 0;

    private SpeedMeter speedMeter;
    private TextProgressBar progressBar;
    private RadioButton writeRadio;
    private RadioButton readRadio;
    private RadioButton writeReadAllRadio;
    private TextView writeSpeedText;
    private TextView readSpeedText;
    private TextView slowCardText;
    private TextView writeSlowText;
    private EditText customNameEdit;
    private  TextView writeClassText;
    private TextView readClassText;

    // number of parallel worker threads
    private int threadCount = 1;
    // file system type of the tested storage
    private String filesystemType = "";
    /**
     * Without it, the saved verification status is replaced by the pro summary text.
     */
    private boolean proVersion = false;
    private boolean removable;
    private boolean internal;
    /**
     * Prefix of every test file. The worker id and the file index are appended, as in
     * sdcardtester-file-0-1.txt for worker 0's second file.
     */
    private static final String fileName = "sdcardtester-file";
    /**
     * Bytes expected for the whole run, fileSize times threadCount, in decimal units.
     */
    private long totalBytes;
    private Random random;
    private StorageUtils storageChecker;
    /**
     * Document tree used when the storage is internal rather than file based; without it, no test
     * file can be opened on that path.
     */
    private DocumentFile removableRoot;

    /**
     * Static and replaced by every new task, so inserts go through the content resolver of the
     * most recently constructed task's activity.
     */
    private static AsyncQueryHandler queryHandler;
    // notifications
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;

    /**
     * Minimum run length in seconds before a write class or a memory type is reported.
     */
    public static int minRunSeconds = 15;
    /**
     * Minimum processed data in megabytes, as kept by the speed meter, before a class or a memory
     * type is reported.
     */
    public static int minRunBytes = 1000;

    // processed MB needed before a fast memory type is considered
    public static int highSpeedBytes = 8000;

    /**
     * Passed on to the activity's slow-card warning check with every sample.
     */
    public static int graphRefreshCount = 6;

    /**
     * Binds the task to the activity's views and prepares the notification; file size, thread
     * count, storage kind and other options still come from the setters before execute.
     */
    SpeedTestTask(MainActivity activity, LineGraphView graph, GraphViewSeries averageSeries, GraphViewSeries currentSeries, boolean proVer) {
        this.activity = activity;
        speedMeter = (SpeedMeter) activity.findViewById(R.id.speedmeterSpeed);
        progressBar = (TextProgressBar) activity.findViewById(R.id.tpbStatus);
        writeRadio = (RadioButton) activity.findViewById(R.id.radioWrite);
        readRadio = (RadioButton) activity.findViewById(R.id.radioRead);
        writeReadAllRadio = (RadioButton) activity.findViewById(R.id.rbtnWriteReadAll);
        writeSpeedText = (TextView) activity.findViewById(R.id.textViewWriteSpeed);
        readSpeedText = (TextView) activity.findViewById(R.id.textViewReadSpeed);
        slowCardText = (TextView) activity.findViewById(R.id.textViewSlowCardDetected);
        writeSlowText = (TextView) activity.findViewById(R.id.textViewWriteOperationSlow);
        customNameEdit = (EditText) activity.findViewById(R.id.editTextRemovableCustomSdCardName);
        readClassText = (TextView) activity.findViewById(R.id.textViewReadSpeedClassification);
        writeClassText = (TextView) activity.findViewById(R.id.textViewWriteSpeedClassification);
        storageChecker = new StorageUtils();

        this.graph = graph;
        this.averageSeries = averageSeries;
        this.currentSeries = currentSeries;
        listener = activity;
        random = new Random();
        // An empty anonymous subclass is enough, because saveResult only starts inserts and no
        // completion callback is overridden.
        queryHandler = new AsyncQueryHandler(activity.getContentResolver()) {
        };
        proVersion = proVer;

        Intent notificationIntent = new Intent(activity, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification brings up the main activity through a launcher-style intent,
        // and FLAG_IMMUTABLE keeps the wrapped intent fixed.
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Only alerts once, so the many progress updates of a run refresh the notification
        // quietly. It starts ongoing, and updateNotification clears that on the final sample.
        notificationBuilder = new NotificationCompat.Builder(activity, MainActivity.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.sdcard_notification)
                .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher))
                .setContentTitle("")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory("progress")
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(true);
        notificationManager = NotificationManagerCompat.from(activity);
    }

    /**
     * Runs on the UI thread before the background work starts: it locks the mode choice and shows
     * the starting dialog.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // getTestMode reads the write radio every time it is called, so the radios stay locked
        // until onPostExecute to keep the mode fixed for the whole run.
        readRadio.setEnabled(false);
        writeRadio.setEnabled(false);
        writeReadAllRadio.setEnabled(false);

        // Back press cannot dismiss it. Its cancel button only sets the flag, and the first
        // progress sample dismisses the dialog.
        progressDialog = new ProgressDialog(activity, R.style.DarkDialogStyle);
        progressDialog.setMessage(activity.getString(R.string.dialog_starting_test));
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCancel();
            }
        });
        // Showing a dialog on a finishing activity would fail, so the dialog is skipped then.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }

        // Only the label of the mode about to run is cleared; the other mode's earlier class stays
        // visible.
        if (getTestMode() == MainActivity.MODE_WRITE) {
            writeClassText.setText("");
        } else {
            readClassText.setText("");
        }
    }

    /**
     * Runs on a background thread and blocks until the workers finish, cancel or fail. It returns
     * an error message, or null on success.
     */
    @Override
    protected String doInBackground(String... params) {
        filesDirPath = activity.getFilesDir().getPath();
        removableRootPath = activity.getRemovableSdCardPath();
        // For example, 4 workers of 500 MB each expect 2,000,000,000 bytes; getFilesPerThread may
        // lower this later on VFAT.
        totalBytes = fileSize * threadCount;
        bytesDone.set(0);
        bytesAtLastSample.set(0);
        // One MiB of random data, filled once; without verification, every write sends these same
        // bytes.
        byte[] buffer = new byte[1048576];
        random.nextBytes(buffer);
        // Unknown storage is tested even when the external-storage check fails. For internal or
        // removable storage, a failed check ends the task with the not-writable message.
        if (isUnknownStorage() || storageChecker.isExternalStorageWritable()) {
            if (verifyData) {
                try {
                    // Writing and reading each hash their own data in a separate digest, and the
                    // two results are compared in onPostExecute. Each worker hashes its own data,
                    // and the run's digest covers the workers' digests in thread order.
                    writeMessageDigest = MessageDigest.getInstance("SHA-1");
                    readMessageDigest = MessageDigest.getInstance("SHA-1");
                    threadDigests = new MessageDigest[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        threadDigests[i] = MessageDigest.getInstance("SHA-1");
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    // A missing SHA-1 provider ends the run before any file is touched, with the
                    // exception text as the error.
                    return e.getMessage();
                }
            }
            // Only the chosen run's error is returned, and null means success.
            String error = getTestMode() == MainActivity.MODE_WRITE ? runWriteTest(buffer) : runReadTest(buffer);
            averageSeriesText = serializeSeries(averageSeries);
            currentSeriesText = serializeSeries(currentSeries);
            return error;
        }
        return activity.getString(R.string.error_removable_sd_not_writable);
    }

    /**
     * Runs on the UI thread with the string returned by doInBackground. The gauge holds the
     * elapsed time, average speed and megabytes stored by the last sample, and the result is built
     * from those.
     */
    @Override
    protected void onPostExecute(String exception) {
        speedMeter.invalidate();

        readRadio.setEnabled(true);
        writeRadio.setEnabled(true);
        writeReadAllRadio.setEnabled(true);

        boolean dataValidationResult = false;
        // Nothing is saved if no sample ever recorded any time or data.
        if (speedMeter.getElapsedTime() > 0 || speedMeter.getProcessedDataSize() > 0) {
            result.setProcessedData(String.valueOf(speedMeter.getProcessedDataSize()));
            result.setRunTime(String.valueOf(speedMeter.getElapsedTime()));
            result.setNumberOfFiles(String.valueOf(threadCount));
            // The speed is rounded to whole MB/s; for example, 23.6 gives "24 MB/s" and a raw
            // speed of "24".
            result.setSpeed(String.format(Locale.US, "%.0f MB/s", speedMeter.getAvgSpeed()));
            result.setKeyRawSpeed(String.format(Locale.US, "%.0f", speedMeter.getAvgSpeed()));
            if (getTestMode() == MainActivity.MODE_WRITE) {
                result.setTestType(activity.getString(R.string.write_title));
                // Write runs get an SD speed class from the average speed, and read runs are
                // always marked as not rated.
                String memoryClass = classifyWriteSpeed(speedMeter.getAvgSpeed(), speedMeter.getElapsedTime(), speedMeter.getProcessedDataSize());
                result.setKeyClass(memoryClass);
            } else {
                result.setTestType(activity.getString(R.string.read_title));
                result.setKeyClass(activity.getString(R.string.text_sd_class_not_rated));
            }
            result.setKeyRawTestType(String.valueOf(getTestMode()));
            // Internal and removable storage are both labelled as a removable card and given a
            // removable file size. Only unknown storage falls to the internal branch, which
            // carries a memory type guess.
            if (isInternal() || isRemovable()) {
                result.setStorageType(activity.getString(R.string.removable_sd_card));
                result.setInternalFileSize(null);
                // totalBytes in whole megabytes; for example, 2,000,000,000 gives "2000 MB".
                result.setRemovableFileSize(String.format(Locale.US, "%s MB", Long.toString(totalBytes / 1000000)));
                // A document tree is identified by its URI path with the encoded colon restored. A
                // file-based run uses the card path when one was found.
                if (isInternal() && removableRoot != null) {
                    Uri documentUri = removableRoot.getUri();
                    if (documentUri != null) result.setStoragePath(documentUri.getEncodedPath().replace("%3A", ":"));
                } else if (isFileBased() && !removableRootPath.isEmpty()) {
                    result.setStoragePath(removableRootPath);
                }
                result.setMemoryType(activity.getString(R.string.memory_type_warning_message));
                result.setKeyCustomSdCardName(customNameEdit.getText().toString());
                // write class
                if (speedMeter.getElapsedTime() >= minRunSeconds && speedMeter.getProcessedDataSize() >= minRunBytes) {
                    // The label only appears for a write run that met both minimums; the record
                    // keeps the class text either way.
                    if (getTestMode() == MainActivity.MODE_WRITE) {
                        writeClassText.setText(result.getKeyClass());
                    }
                }
            } else {
                result.setStorageType(activity.getString(R.string.internal_sd_card));
                result.setInternalFileSize(String.format(Locale.US, "%s MB", Long.toString(totalBytes / 1000000)));
                result.setRemovableFileSize(null);
                result.setStoragePath(filesDirPath);
                // very rough memory type estimation
                String memoryType = classifyMemoryType(speedMeter.getAvgSpeed(), !(getTestMode() == MainActivity.MODE_WRITE), speedMeter.getElapsedTime(), speedMeter.getProcessedDataSize(), false);
                result.setMemoryType(memoryType);
                result.setKeyCustomSdCardName("");
                // With skip set, this call gives the bare type name, or an empty string for a
                // short run, for the current mode's label. The call above gives the formatted text
                // stored in the record.
                String writeMemoryType = classifyMemoryType(speedMeter.getAvgSpeed(), !(getTestMode() == MainActivity.MODE_WRITE), speedMeter.getElapsedTime(), speedMeter.getProcessedDataSize(), true);
                if (getTestMode() == MainActivity.MODE_WRITE) {
                    writeClassText.setText(writeMemoryType);
                } else {
                    readClassText.setText(writeMemoryType);
                }
            }
            result.setAvgSpeedSeries(averageSeriesText);
            result.setCurrentSpeedSeries(currentSeriesText);
            result.setDataVerificationStatus(activity.getString(R.string.unknown_text));
            // Verification is only judged after a read run; otherwise the status stays unknown.
            if (verifyData && getTestMode() == MainActivity.MODE_READ) {
                dataValidationResult = isDataValid(verifyData, writeDigest, readDigest);
                if (dataValidationResult) {
                    result.setDataVerificationStatus(activity.getString(R.string.success_text));
                } else {
                    result.setDataVerificationStatus(activity.getString(R.string.failed_text));
                }
            }
            // Without the pro flag, the verification field shows the pro summary text instead of
            // any result.
            if (!proVersion) {
                result.setDataVerificationStatus(activity.getString(R.string.setting_pro_summary));
            }
            // The write and read durations are divided by 1,000,000 to get milliseconds, and are
            // stored under the card size and free space keys.
            result.setKeyCardSize(String.valueOf(writeDurationNanos / 1000000));
            result.setKeyCardFreeSpace(String.valueOf(readDurationNanos / 1000000));
            result.setKeyDeviceName(String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL));
            result.setErrorMessage(exception);

            // The insert runs asynchronously, and this method does not wait for it.
            saveResult(result);
        }
        // The verification dialog appears even when no record was saved.
        if (verifyData && getTestMode() == MainActivity.MODE_READ) {
            showVerificationResult(dataValidationResult, writeDigest, readDigest);
        }

        dismissProgress();
        // The listener receives the created files and documents, the write digest, the cancel flag
        // and the result.
        listener.onResults(createdFiles, createdDocuments, writeDigest, cancelled, result);
        // A cancelled run ends silently; otherwise an error dialog or a short finish toast is
        // shown.
        if (!activity.isFinishing() && !cancelled) {
            if (exception != null) {
                new AlertDialog.Builder(activity, R.style.DarkDialogStyle)
                        .setTitle(activity.getString(R.string.general_error))
                        .setMessage(exception)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            } else {
                showToast(activity.getString(R.string.test_finished), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Called on the UI thread for every publishProgress. The single flag tells whether this is the
     * final sample, and a missing flag counts as final.
     */
    @Override
    protected void onProgressUpdate(Boolean... finished) {
        super.onProgressUpdate(finished);

        boolean isFinished = true;
        if (finished.length > 0) {
            isFinished = finished[0];
        }

        // Workers keep adding while this runs, so one snapshot feeds every value in this sample.
        long processedBytes = bytesDone.get();

        // read precise time again
        long currentNanos = System.nanoTime();
        float elapsedSeconds = (float)(currentNanos - startNanos) / 1000000000.0f;
        float avgSpeedBytesPerSecond = (float)processedBytes / elapsedSeconds;
        // Decimal megabytes: 150,000,000 bytes in 3 s give 50 MB/s.
        float avgSpeedMBPerSecond = avgSpeedBytesPerSecond / 1000000;

        // The first sample removes the starting dialog; later calls do nothing because it is no
        // longer showing.
        dismissProgress();

        // For example, 500,000,000 of 2,000,000,000 bytes gives 25. Anything under 1 % is shown as
        // 1, so the bar moves at once.
        int currentProgress = (int) (processedBytes / (float) totalBytes * 100);
        // progress at least 1
        int progress = currentProgress == 0 ? 1 : currentProgress;
        // ensure having some initial last point
        if (lastGraphSeconds == 0) {
            // The first sample sets the reference to its own time, so its graph point passes the
            // time check below.
            lastGraphSeconds = elapsedSeconds;
        }
        // ensure having some initial sample for the current speed
        if (lastSampleNanos == 0) {
            lastSampleNanos = startNanos;
            bytesAtLastSample.set(0);
        }
        // calculate current speed
        float deltaSeconds = (float)(currentNanos - lastSampleNanos) / 1000000000.0f;
        // show real current data
        float currentSpeedMBPerSecond = 0.0f;
        // Window speed example: 60,000,000 bytes over a 1.2 s window give 50 MB/s. Windows shorter
        // than 0.1 s report 0.
        if (deltaSeconds >= 0.1) currentSpeedMBPerSecond = (processedBytes - bytesAtLastSample.get()) / deltaSeconds / 1000000;
        // start a new current speed sample every second
        if (deltaSeconds >= 1) {
            // After at least one second, the window restarts from this sample, so each current
            // speed only covers the data since the last restart.
            bytesAtLastSample.set(processedBytes);
            lastSampleNanos = currentNanos;
        }
        // Maps MB/s onto the dial's degrees in proportion. With a 200 MB/s scale over 240 degrees,
        // 50 MB/s would point to 60.
        int gaugeSpeed = Math.round(avgSpeedMBPerSecond * ((float)speedMeter.getMaxDegree() / speedMeter.getMaxValue()));
        // speed is greater than max value, increase it
        if (avgSpeedMBPerSecond > speedMeter.getMaxValue()) {
            // When the average exceeds the scale, the scale grows by 200 and the needle is left
            // unchanged for this sample. Later samples grow the scale again until the speed fits.
            speedMeter.setMaxValue(speedMeter.getMaxValue() + 200);
        } else {
            speedMeter.setCurrentSpeed(gaugeSpeed);
        }
        // display gauge
        String valueOfSpeed = String.format(Locale.US, "%.0f MB/s", avgSpeedMBPerSecond);
        speedMeter.setValueString(valueOfSpeed);
        // The text goes to the write or read label by the same radio test that getTestMode uses.
        if (writeRadio.isChecked()) {
            writeSpeedText.setText(valueOfSpeed);
        } else {
            readSpeedText.setText(valueOfSpeed);
        }
        refreshMeter(speedMeter);
        // graph speed
        if (elapsedSeconds >= lastGraphSeconds && elapsedSeconds >= 0) {
            // Points are only added while time has not gone back; a point at the same time as the
            // last one is still accepted.
            try {
                // The x value is rounded to two decimals by formatting with Locale.US and parsing
                // it back, so the decimal point always parses.
                String currentElapsedSeconds = String.format(Locale.US, "%.2f", elapsedSeconds);
                // graph series track
                averageSeries.appendData(new GraphView.GraphViewData(Float.valueOf(currentElapsedSeconds), Math.round(avgSpeedMBPerSecond)), false, graphScale);
                // graphScale is passed as the largest number of points the series keeps, and the
                // view is not scrolled to the end.
                currentSeries.appendData(new GraphView.GraphViewData(Float.valueOf(currentElapsedSeconds), Math.round(currentSpeedMBPerSecond)), false, graphScale);
                lastGraphSeconds = elapsedSeconds;
            } catch(IllegalArgumentException e) {
                showToast(activity.getString(R.string.error, e.getMessage()), Toast.LENGTH_SHORT);
                requestCancel();
            }
        } else {
            Log.e("SDCARDTESTER", String.format(Locale.US,"Graph: skipped value as it went back to the past; %s < %s", elapsedSeconds, lastGraphSeconds));
        }
        // The title shows the current (C) and average (A) speeds even when the graph is hidden;
        // the warning check and the redraw only run while the graph is shown.
        graph.setTitle(String.format(Locale.US, "C: %.0f MB/s, A: %.0f MB/s", currentSpeedMBPerSecond, avgSpeedMBPerSecond));
        if (graph.isShown()) {
            MainActivity.setWarningVisibility(verifyData, getTestMode() == MainActivity.MODE_WRITE, currentSpeedMBPerSecond, slowCardText, writeSlowText, graphRefreshCount);
            graph.redrawAll();
        }

        // progress bar
        progressBar.setProgress(progress - 1);
        // Because the previous call set one less, this call always changes the value, even when
        // the progress has not moved since the last sample.
        progressBar.setProgress(progress);
        // For example, "500/2000 MB in 10 s": processed and total data in decimal megabytes, and
        // rounded seconds.
        String progressBarText = String.format(Locale.US, "%.0f/%s MB in %s s", processedBytes / 1000000.0f, Long.toString(totalBytes / 1000000), Integer.valueOf(Math.round(elapsedSeconds)));
        progressBar.setText(progressBarText);
        // notify
        String notificationTitle = String.format(Locale.US,"%s: %s, %s", writeRadio.isChecked() ? activity.getString(R.string.write_title) : activity.getString(R.string.read_title), valueOfSpeed, progressBarText);
        // On the final update, the notification stops being ongoing.
        updateNotification(notificationTitle, 100, progress, isFinished);

        // keep the values on the meter
        speedMeter.setElapsedTime(Math.round(elapsedSeconds));
        // Together with the elapsed time above, these kept values are what onPostExecute reads, so
        // the last sample decides what is saved; processed data is kept in whole megabytes.
        speedMeter.setAvgSpeed(avgSpeedMBPerSecond);
        speedMeter.setProcessedDataSize(processedBytes / 1000000);
        // notify the listener
        if (speedMeter.isShown()) {
            // The listener's onFinished is called on every sample while the gauge is visible, not
            // only at the end.
            listener.onFinished();
        }
    }

    /**
     * Maps each TestResult field to a provider column and starts an asynchronous insert.
     */
    public void saveResult(TestResult result) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("comment", result.getComment());
        contentValues.put("internal_file_size", result.getInternalFileSize());
        contentValues.put("number_of_files", result.getNumberOfFiles());
        contentValues.put("processed_data", result.getProcessedData());
        contentValues.put("removable_file_size", result.getRemovableFileSize());
        contentValues.put("run_time", result.getRunTime());
        contentValues.put("speed", result.getSpeed());
        contentValues.put("storage_path", result.getStoragePath());
        contentValues.put("storage_type", result.getStorageType());
        contentValues.put("test_type", result.getTestType());
        // The timestamp is the time of saving, formatted with the US locale.
        contentValues.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));

        // graph values, in a format of: point.x:point.y;point.x:point.y;...
        contentValues.put("avg_speed_series", result.getAvgSpeedSeries());
        contentValues.put("current_speed_series", result.getCurrentSpeedSeries());
        contentValues.put("key_class", result.getKeyClass());
        contentValues.put("memory_type", result.getMemoryType());
        contentValues.put("data_verification_status", result.getDataVerificationStatus());
        contentValues.put("error_message", result.getErrorMessage());
        contentValues.put("key_custom_sd_card_name", result.getKeyCustomSdCardName());
        contentValues.put("key_raw_test_type", result.getKeyRawTestType());
        contentValues.put("key_raw_speed", result.getKeyRawSpeed());
        contentValues.put("KEY_CARD_SIZE", result.getKeyCardSize());
        contentValues.put("KEY_CARD_FREE_SPACE", result.getKeyCardFreeSpace());
        contentValues.put("KEY_DEVICE_NAME", result.getKeyDeviceName());

        // Uses token -1 and a null cookie, since no completion callback is overridden.
        queryHandler.startInsert(-1, null, MyContentProvider.CONTENT_URI, contentValues);
    }

    /**
     * Gives read mode unless the write radio is checked, so the write-read-all radio alone also
     * gives read mode.
     */
    private int getTestMode() {
        int testMode = MainActivity.MODE_READ;
        if (writeRadio.isChecked()) {
            testMode = MainActivity.MODE_WRITE;
        }
        return testMode;
    }

    private boolean isDataValid(boolean verifyData, byte[] writeDigest, byte[] readDigest) {
        // True only after a read run with verification on and both digests present. A short read
        // sets readDigest to null, which makes this false.
        if(verifyData && getTestMode() == MainActivity.MODE_READ && writeDigest!= null && readDigest!= null) {
            return Arrays.equals(this.writeDigest, this.readDigest);
        }

        return false;
    }

    /**
     * Storage counts as unknown when neither setInternal nor setRemovable has set it. Unknown
     * storage is tested as plain files under the app's files directory.
     */
    private boolean isUnknownStorage() {
        return !(isInternal() || isRemovable());
    }

    private boolean isRemovable() {
        return removable;
    }

    private boolean isInternal() {
        return internal;
    }

    // on VFAT the data is split into files of at most 4000 MB
    private long getFilesPerThread() {
        long filesPerThread = 1;
        // Unknown storage always uses one file per worker. Other file systems, and VFAT shares of
        // up to 4000 MB per worker, keep the sizes unchanged.
        if (isUnknownStorage()) {
            return filesPerThread;
        }
        if (filesystemType.contains("VFAT")) {
            long mbNum = totalBytes / threadCount / 1000000;
            if (mbNum > 4000) {
                filesPerThread = mbNum / 4000;
                // Rounds each thread's share down to whole 4000 MB files. For example, 10,000 MB
                // per thread gives 2 files per thread, with totalBytes set to 8,000,000,000 per
                // thread and fileSize to 4,000,000,000. A later call then yields the same count,
                // because each share is already a multiple of 4000 MB.
                totalBytes = filesPerThread * 4000 * 1000000 * threadCount;
                fileSize = 4000L * 1000000;
            }
        }

        return filesPerThread;
    }

    /**
     * Unknown and removable storage use java.io files, while internal storage goes through the
     * document tree in removableRoot.
     */
    private boolean isFileBased() {
        return (isUnknownStorage() || isRemovable());
    }

    /**
     * Starts one worker per thread, each writing filesPerThread files, then polls from the calling
     * thread until every worker has counted down, cancel is set or an error appears.
     */
    private String runWriteTest(final byte[] buffer) {
        // Each worker counts down once after all its files, even after an error, so a finished
        // latch means every worker has ended.
        final CountDownLatch latch = new CountDownLatch(threadCount);
        startNanos = System.nanoTime();
        // One shared slot for the error. Any worker may overwrite it, and any non-null value ends
        // the poll loop.
        final String[] exception = new String[1];

        for (int i = 0; i < threadCount; i++) {
            final int threadId = i;
            new TestWorker("") {
                @Override
                public void run() {
                    // Called before this worker's first file, so any VFAT split is applied to
                    // fileSize before writing.
                    long filesPerThread = getFilesPerThread();
                    // With verification on, each worker refills and hashes its own copy.
                    byte[] data = verifyData ? buffer.clone() : buffer;
                    // multiple files on VFAT because of its file size limit
                    for (int x = 0; x < filesPerThread; x++) {
                        long threadProcessedBytes = 0;
                        FileOutputStream fos = null;
                        // The name pattern matches the read test, so a read run finds the files of
                        // a write run that used the same thread count and split.
                        String sdTesterFileName = String.format("%s-%s-%s.txt", fileName, threadId, x);
                        if (isFileBased()) {
                            final File testFile = new File(getStoragePath(), sdTesterFileName);
                            // Any old file is deleted first so createNewFile starts a fresh one,
                            // and each created file is recorded for the listener.
                            testFile.delete();
                            try {
                                testFile.createNewFile();
                                createdFiles.add(testFile);
                                fos = new FileOutputStream(testFile);
                            } catch (IOException e) {
                                exception[0] = e.getMessage();
                                e.printStackTrace();
                            }
                        } else if (removableRoot != null) {
                            // remove existing file
                            DocumentFile existingFile = removableRoot.findFile(sdTesterFileName);
                            // An existing document with that name is deleted before a new one is
                            // created.
                            if (existingFile != null && existingFile.exists()) {
                                existingFile.delete();
                            }

                            // Create a new file
                            DocumentFile createFile = removableRoot.createFile("application/octet-stream", sdTesterFileName);
                            // A null document leaves fos null, which the check below reports as an
                            // error.
                            if (createFile != null) {
                                createdDocuments.add(createFile);
                                try {
                                    fos = (FileOutputStream) activity.getContentResolver().openOutputStream(createFile.getUri());
                                } catch (FileNotFoundException | IllegalArgumentException | SecurityException e) {
                                    e.printStackTrace();
                                    exception[0] = e.getMessage();

                                }
                            }
                        }
                        // A missing stream, or an earlier error from any worker, skips writing
                        // this file.
                        if (fos != null && exception[0] == null) {
                            int sequenceCounter = 0;
                            try {
                                // Writes whole 1 MiB buffers until at least fileSize bytes are
                                // written. For 100,000,000 bytes that takes 96 writes, or
                                // 100,663,296 bytes, and bytesDone counts all of them.
                                while (threadProcessedBytes < fileSize && !cancelled) {
                                    if (verifyData) {
                                        // The counter starts at 0, so the data is refreshed before
                                        // the first write and again every 50th write; the digest
                                        // sees exactly the bytes written.
                                        if (sequenceCounter % 50 == 0) {
                                            // refresh the random data every 50 writes
                                            random.nextBytes(data);
                                        }
                                        sequenceCounter++;
                                    }
                                    fos.write(data);
                                    if (verifyData) {
                                        threadDigests[threadId].update(data);
                                    }
                                    threadProcessedBytes += buffer.length;
                                    bytesDone.addAndGet(buffer.length);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                exception[0] = e.getMessage();
                            }
                            // Flush and close run even after a write error, so the stream is
                            // released. A close error replaces the earlier message.
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                exception[0] = e.getMessage();
                            }
                        } else {
                            // Closing a null stream does nothing. The message gets the
                            // create-destination prefix, followed by any exception text.
                            closeQuietly(fos);
                            if (exception[0] == null) {
                                exception[0] = "";
                            }
                            exception[0] = String.format(Locale.US, "%s %s", activity.getString(R.string.error_unable_to_create_destination_file), exception[0]);
                        }
                    }
                    latch.countDown();
                }
            }.start();
        }
        // wait for threads
        long lastUpdate = 0;
        // The first pass only records the time, so progress is published at most every 200 ms,
        // with 200 ms sleeps in between.
        while (latch.getCount() > 0 && !cancelled && exception[0] == null) {
            long now = System.nanoTime();
            if (lastUpdate == 0) lastUpdate = now;
            if (nanosToMillis(now - lastUpdate) >= 200) {
                publishProgress(false);
                lastUpdate = now;
            } else {
                pause(200);
            }
        }

        // The combined digest is only built when every worker has finished; a cancelled or failed
        // run leaves writeDigest unchanged.
        if (verifyData && latch.getCount() == 0) {
            writeDigest = combineDigests(writeMessageDigest);
        }
        // make sure graph is up-to-date
        publishProgress(true);
        // Returns whichever error a worker wrote last, or null when none did.
        return exception[0];
    }

    /**
     * Works like runWriteTest, but opens existing files by the same names and reads them back,
     * hashing what was read when verifying.
     */
    private String runReadTest(final byte[] buffer) {
        final CountDownLatch latch = new CountDownLatch(threadCount);
        startNanos = System.nanoTime();
        final String[] exception = new String[1];

        for (int i = 0; i < threadCount; i++) {
            final int threadId = i;
            new TestWorker("") {
                @Override
                public void run() {
                    // Called before the loop, so the read run applies the same VFAT split that
                    // named the written files.
                    long filesPerThread = getFilesPerThread();
                    // With verification on, each worker reads into its own buffer.
                    byte[] data = verifyData ? new byte[buffer.length] : buffer;
                    for (int x = 0; x < filesPerThread; x++) {
                        long threadProcessedBytes = 0;
                        int chunkOfBytes = 0;
                        FileInputStream fis = null;
                        String sdTesterFileName = String.format("%s-%s-%s.txt", fileName, threadId, x);
                        // The file must already exist; a missing file sets the error, which ends
                        // the poll loop.
                        if (isFileBased()) {
                            final File testFile = new File(getStoragePath(), sdTesterFileName);
                            try {
                                fis = new FileInputStream(testFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                exception[0] = e.getMessage();
                            }
                        } else if (removableRoot != null) {
                            // find file
                            DocumentFile sourceFile = removableRoot.findFile(sdTesterFileName);
                            // A missing document leaves fis null, which is reported as an open
                            // error below.
                            if (sourceFile != null) {
                                try {
                                    fis = (FileInputStream) activity.getContentResolver().openInputStream(sourceFile.getUri());
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    exception[0] = e.getMessage();
                                }
                            }
                        }
                        if (fis != null && exception[0] == null) {
                            try {
                                // Reads up to 1 MiB per call until fileSize bytes or the end of
                                // the file. Only the bytes actually read are counted and hashed,
                                // so short reads are handled.
                                while (threadProcessedBytes < fileSize && !cancelled) {
                                    chunkOfBytes = fis.read(data);
                                    // Reaching the end of the file before fileSize just ends this
                                    // file; the total check after the poll reports the shortfall.
                                    if (chunkOfBytes == -1) break;
                                    threadProcessedBytes += chunkOfBytes;
                                    bytesDone.addAndGet(chunkOfBytes);
                                    if (verifyData) {
                                        threadDigests[threadId].update(data, 0, chunkOfBytes);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                exception[0] = e.getMessage();
                            }
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                exception[0] = e.getMessage();
                            }
                        } else {
                            closeQuietly(fis);
                            if (exception[0] == null) {
                                exception[0] = "";
                            }
                            exception[0] = String.format(Locale.US, "%s %s", activity.getString(R.string.error_unable_to_open_source_file), exception[0]);
                        }
                    }
                    latch.countDown();
                }
            }.start();
        }
        // wait for threads
        long lastUpdate = 0;
        // Same polling as in the write test: at most one sample every 200 ms until the workers
        // end, cancel is set or an error appears.
        while (latch.getCount() > 0 && !cancelled && exception[0] == null) {
            long now = System.nanoTime();
            if (lastUpdate == 0) lastUpdate = now;
            if (nanosToMillis(now - lastUpdate) >= 200) {
                publishProgress(false);
                lastUpdate = now;
            } else {
                pause(200);
            }
        }
        // Built only when every worker has counted down, from the per-worker digests in array
        // order.
        if (verifyData && latch.getCount() == 0) {
            readDigest = combineDigests(readMessageDigest);
        }
        // fewer bytes were read than expected
        if (bytesDone.get() < totalBytes && exception[0] == null && !cancelled) {
            // For example, 4 workers of 100 MB expect 400,000,000 bytes. Fewer bytes read, with no
            // other error and no cancel, become this error, and the read digest is dropped so
            // verification fails.
            exception[0] = String.format(Locale.US, "%s\n %s read bytes < %s expected bytes.\n\n%s",
                    activity.getString(R.string.error_unknown_error), bytesDone.get(), totalBytes, activity.getString(R.string.dialog_read_error));
            if (verifyData) {
                readDigest = null;
            }
        }
        // make sure graph is up-to-date
        publishProgress(true);
        return exception[0];
    }

    // digest() also resets each MessageDigest
    private byte[] combineDigests(MessageDigest runDigest) {
        // Per-worker digests are fed in array order, so the write and read runs must use the same
        // thread count for their results to match.
        for (MessageDigest threadDigest : threadDigests) {
            runDigest.update(threadDigest.digest());
        }
        return runDigest.digest();
    }

    /**
     * Null streams are ignored and a close failure is only logged, so error paths can call this
     * without further checks.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when the activity is missing or finishing.
     */
    private void showToast(final String message, final int length) {
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, length).show();
        }
    }

    /**
     * An interrupt only ends this sleep early; the poll loop keeps checking its own conditions.
     */
    private void pause(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the gauge only while it is on screen.
     */
    private void refreshMeter(SpeedMeter meter) {
        if (meter.isShown()) {
            meter.invalidate();
        }
    }

    /**
     * Nothing is posted after cancel. Each call replaces notification id 1 with the new title and
     * a determinate bar out of maxProgress.
     */
    private void updateNotification(String title, int maxProgress, int currentProgress, boolean isFinished) {
        if (cancelled) return;
        // When finished, the ongoing flag is turned off so the notification can be dismissed.
        if (isFinished) {
            notificationBuilder.setOngoing(false);
        }
        notificationBuilder
                .setContentTitle(title)
                .setProgress(maxProgress, currentProgress, false);
        try {
            // Any failure while posting is logged and ignored, so a sample never fails because of
            // it.
            notificationManager.notify(1, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null input. Each byte becomes two lowercase hex digits; for example, -1
     * gives "ff" and 10 gives "0a".
     */
    private static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return  null;
        }
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            // Masking with 0xFF treats the byte as 0 to 255 instead of a negative int.
            String subStr = Integer.toHexString (0xFF & b);
            if (subStr.length() == 1){
                sb.append('0');
            }
            sb.append(subStr);
        }
        return sb.toString();
    }

    // scales a value per refresh interval (ms) to a value per second
    public static int scaleSpeed(int realSpeedPerSecond, int refreshInterval) {
        // A zero or negative interval falls back to 200 ms.
        if (refreshInterval <= 0) {
            refreshInterval = 200;
        }
        // Integer division: 200 ms gives a factor of 5, so setGraphScale(30) keeps 150 points; 300
        // ms would give 3.
        int refreshFactor = 1000 / refreshInterval;
        return realSpeedPerSecond * refreshFactor;
    }

    /**
     * Truncates; for example, 199,999,999 ns gives 199 ms.
     */
    private static long nanosToMillis(long nanos) {
        return nanos / 1000000;
    }

    private String serializeSeries(GraphViewSeries series) {
        StringBuilder stringBuilder = new StringBuilder();
        // getValues() copies the points, so they are taken once
        GraphView.GraphViewData[] values = series.getValues();
        // Appends one x:y; pair per point in series order, and an empty series gives an empty
        // string.
        for (int i = 0; i < values.length; i++) {
            stringBuilder.append(String.format("%s:%s;", values[i].getX(), values[i].getY()));
        }
        return stringBuilder.toString();
    }

    /**
     * Removable storage uses the card path found in doInBackground, and other file-based storage
     * uses the app's files directory.
     */
    private String getStoragePath() {
        return (isRemovable() ? removableRootPath : filesDirPath);
    }

    /**
     * Can be called repeatedly: it only acts while the dialog is showing and the activity is not
     * finishing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shows both digests in hex, the read digest first, joined by == on success or <> on failure;
     * a null digest prints as "null".
     */
    private void showVerificationResult(boolean isValid, byte[] writeDigest, byte[] readDigest) {
        if (activity.isFinishing()) return;
        String resultMessage = activity.getString(R.string.dialog_data_verification_message_fail);
        String resultTitle = activity.getString(R.string.dialog_data_verification_title_failed);
        int icon = R.drawable.status_red_cross;
        if (isValid) {
            resultMessage = activity.getString(R.string.dialog_data_verification_message_success) + String.format("\n\n%s == %s", toHexString(readDigest), toHexString(writeDigest));
            resultTitle = activity.getString(R.string.dialog_data_verification_title_success);
            icon = R.drawable.status_green_pipe;
        } else {
            resultMessage = resultMessage + String.format("\n\n%s <> %s", toHexString(readDigest), toHexString(writeDigest));
        }
        new AlertDialog.Builder(activity, R.style.DarkDialogStyle)
                .setTitle(resultTitle)
                .setMessage(resultMessage)
                .setIcon(icon)
                .setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    /**
     * With skip set, the bare argument is returned, for example "UFS 2.1"; otherwise it is
     * inserted into the given format string.
     */
    private String getOptionalString(int stringId, String arg1, boolean skip) {
        if (skip) return arg1;
        return activity.getString(stringId, arg1);
    }

    /**
     * Starts from eMMC and upgrades by average speed: read bands at 350, 500 and 1000 MB/s, write
     * bands at 125, 150 and 350 MB/s. The top band also needs highSpeedBytes megabytes processed;
     * a 20 s read of 9000 MB at 1200 MB/s gives UFS 3.0, but with 2000 MB processed the same speed
     * gives UFS 2.1.
     */
    private String classifyMemoryType(float avgSpeedMBps, boolean isRead, int elapsedTime, long processedDataSize, boolean skip) {
        String memoryType = getOptionalString(R.string.memory_type_likely, "eMMC", skip);
        // not enough data (time or file size) collect for making prediction
        if (!(elapsedTime >= minRunSeconds && processedDataSize >= minRunBytes)) {
            // With skip set, a short run gives an empty label instead of the short-run text.
            if (skip) return "";
            return activity.getString(R.string.classification_short_run, minRunSeconds, minRunBytes);
        }
        // eMMC might also be above these
        if (isRead) {
            if (processedDataSize >= highSpeedBytes && avgSpeedMBps >= 1000) {
                memoryType = getOptionalString(R.string.memory_type_likely_or_better, "UFS 3.0", skip);
            } else if (avgSpeedMBps >= 500) {
                memoryType = getOptionalString(R.string.memory_type_likely_or_better, "UFS 2.1", skip);
            } else if (avgSpeedMBps >= 350) {
                memoryType = getOptionalString(R.string.memory_type_likely_or_better, "UFS 2.0", skip);
            }
        } else {
            // For example, a write at 400 MB/s over 5000 MB misses the data minimum of the top
            // band and falls to UFS 2.1.
            if (processedDataSize >= highSpeedBytes && avgSpeedMBps >= 350) {
                memoryType = getOptionalString(R.string.memory_type_likely_or_better, "UFS 3.0", skip);
            } else if (avgSpeedMBps >= 150) {
                memoryType = getOptionalString(R.string.memory_type_likely_or_better, "UFS 2.1", skip);
            } else if (avgSpeedMBps >= 125) {
                memoryType = getOptionalString(R.string.memory_type_likely_or_better, "UFS 2.0", skip);
            }
        }
        return memoryType;
    }

    /**
     * The speed bands are upper-exclusive: 45 MB/s gives "Class 10, UHS-I (U3), V30", and exactly
     * 60 gives V60, and below 2 MB/s is not classified. Runs below minRunSeconds or minRunBytes MB
     * get the short-run text.
     */
    private String classifyWriteSpeed(float avgSpeedMBps, int elapsedTime, long processedDataSize) {
        // Stays in place for speeds under 2 MB/s; a NaN average also matches no band and keeps it.
        String speedClass = "Not classified";

        // The same minimums as in classifyMemoryType. The elapsed time is in whole seconds and the
        // data in whole megabytes, as kept by the gauge.
        if (elapsedTime >= minRunSeconds && processedDataSize >= minRunBytes) {
            if (avgSpeedMBps < 2) {
                // too slow for Class 2, so it stays not classified
            } else if (avgSpeedMBps < 4) {
                speedClass = "Class 2";
            } else if (avgSpeedMBps < 6) {
                speedClass = "Class 4";
            } else if (avgSpeedMBps < 10) {
                speedClass = "Class 6";
            } else if (avgSpeedMBps < 30) {
                speedClass = "Class 10, UHS-I (U1), V10";
            } else if (avgSpeedMBps < 60) {
                speedClass = "Class 10, UHS-I (U3), V30";
            } else if (avgSpeedMBps < 90) {
                speedClass = "Class 10, UHS-I (U3), V60";
            } else if (avgSpeedMBps >= 90) {
                speedClass = "Class 10, UHS-I (U3), V90";
            }
        } else {
            speedClass = activity.getString(R.string.classification_short_run, minRunSeconds, minRunBytes);
        }

        return speedClass;
    }

    /**
     * Supplies a write run's digest to a read run, which compares it with its own digest.
     */
    public void setWriteDigest(byte[] writeDigest) {
        this.writeDigest = writeDigest;
    }

    /**
     * Only sets the flag. Workers, the poll loop and the UI callbacks notice it at their next
     * check.
     */
    void requestCancel() {
        this.cancelled = true;
    }

    public void setVerifyData(boolean verifyData) {
        this.verifyData = verifyData;
    }

    public void setFilesystemType(String filesystemType) {
        this.filesystemType = filesystemType;
    }

    /**
     * Decimal megabytes: 512 becomes 512,000,000 bytes per file.
     */
    void setFileSize(long fileSize) {
        // convert MB to B
        this.fileSize = fileSize * 1000000;
    }

    /**
     * The value is multiplied by the 200 ms factor of scaleSpeed; for example, 30 becomes 150.
     */
    public void setGraphScale(int graphScale) {
        this.graphScale = scaleSpeed(graphScale, 200);
    }

    /**
     * Sets both the number of workers and the multiplier of totalBytes. Write and read runs need
     * the same count for verification to match.
     */
    public void setThreadCount(int count) {
        this.threadCount = count;
    }

    /**
     * Internal storage that is not marked removable goes through the document tree; see
     * isFileBased.
     */
    void setInternal(boolean internal) {
        this.internal = internal;
    }

    public void setWriteDurationNanos(long writeDurationNanos) {
        this.writeDurationNanos = writeDurationNanos;
    }

    public void setReadDurationNanos(long readDurationNanos) {
        this.readDurationNanos = readDurationNanos;
    }

    /**
     * Removable storage uses plain files under the card path, even when the internal flag is also
     * set.
     */
    void setRemovable(boolean removable) {
        this.removable = removable;
    }

    /**
     * Needed for internal storage, which creates and opens its files inside this tree.
     */
    void setRemovableRoot(DocumentFile removableRoot) {
        this.removableRoot = removableRoot;
    }
}
