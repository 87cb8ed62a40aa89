package com.quasarel.sdcardtester;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.externalstorage.FolderDocumentsProvider;
import com.jjoe64.graphview.LineGraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        SpeedTestTask.minRunSeconds = 15;
        SpeedTestTask.minRunBytes = 1000;
        ReflectionHelpers.setStaticField(StorageVolumes.class, "MOUNTS_FILE", "/proc/mounts");
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void runTest(int modeRadio, String fileSizeMb) {
        ((EditText) activity.findViewById(R.id.editTextFileSize)).setText(fileSizeMb);
        ((RadioButton) activity.findViewById(modeRadio)).setChecked(true);
        activity.findViewById(R.id.buttonStart).performClick();
        waitUntil(() -> activity.findViewById(R.id.radioWrite).isEnabled());
    }

    private Cursor waitForRows(int count) {
        waitUntil(() -> {
            try (Cursor rows = rows()) {
                return rows.getCount() == count;
            }
        });
        Cursor rows = rows();
        rows.moveToFirst();
        return rows;
    }

    private Cursor rows() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null);
    }

    private static String value(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    private static void insertResult(String speed) {
        ContentValues values = new ContentValues();
        values.put("storage_type", "SD card");
        values.put("test_type", "Write");
        values.put("speed", speed + " MB/s");
        values.put("avg_speed_series", "0.0:0.0;1.0:" + speed + ";");
        values.put("current_speed_series", "0.0:0.0;1.0:9.0;");
        values.put("key_raw_test_type", "1");
        values.put("key_raw_speed", speed);
        values.put("run_time", "1");
        values.put("processed_data", speed);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.CONTENT_URI, values);
    }

    private static void click(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private String savedPath() {
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Saved to "));
        return toast.substring("Saved to ".length());
    }

    @Test
    public void startShowsMainScreen() {
        activity = launch();
        int[] views = {R.id.speedmeterSpeed, R.id.tpbStatus, R.id.radioWrite, R.id.radioRead, R.id.rbtnWriteReadAll,
                R.id.textViewWriteSpeed, R.id.textViewReadSpeed, R.id.textViewWriteSpeedClassification,
                R.id.textViewReadSpeedClassification, R.id.editTextRemovableCustomSdCardName, R.id.editTextFileSize,
                R.id.editTextThreadCount, R.id.switchVerifyData, R.id.spinnerStorage, R.id.textViewStorageSpace,
                R.id.buttonStart, R.id.listViewResults};
        for (int id : views) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.textViewSlowCardDetected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewWriteOperationSlow).getVisibility());
        assertTrue(((LinearLayout) activity.findViewById(R.id.graphSpeed)).getChildAt(0) instanceof LineGraphView);
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerStorage)).getCount());
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.NOTIFICATION_CHANNEL_ID));
    }

    @Test
    public void writeTestOnAppStorage() {
        SpeedTestTask.minRunSeconds = 0;
        SpeedTestTask.minRunBytes = 1;
        activity = launch();
        runTest(R.id.radioWrite, "2");

        assertTrue(new File(activity.getFilesDir(), "sdcardtester-file-0-0.txt").length() >= 2000000);
        assertTrue(text(R.id.textViewWriteSpeed).endsWith(" MB/s"));
        assertTrue(text(R.id.textViewWriteSpeedClassification).matches("eMMC|UFS 2\\.[01]"));
        assertEquals("Test finished", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
        Cursor row = waitForRows(1);
        assertEquals("App storage", value(row, "storage_type"));
        assertEquals("Write", value(row, "test_type"));
        assertEquals(activity.getFilesDir().getPath(), value(row, "storage_path"));
        assertEquals("Likely " + text(R.id.textViewWriteSpeedClassification) + (text(R.id.textViewWriteSpeedClassification).equals("eMMC") ? "" : " or better"),
                value(row, "memory_type"));
        assertTrue(value(row, "avg_speed_series").startsWith("0.0:0.0;"));
        waitUntil(() -> ((ListView) activity.findViewById(R.id.listViewResults)).getCount() == 1);
    }

    @Test
    public void readTestAfterWriteAndMissingFile() {
        activity = launch();
        runTest(R.id.radioWrite, "1");
        runTest(R.id.radioRead, "1");
        Cursor row = waitForRows(2);
        assertEquals("Read", value(row, "test_type"));
        assertEquals("Not rated", value(row, "key_class"));
        assertNull(value(row, "error_message"));

        assertTrue(new File(activity.getFilesDir(), "sdcardtester-file-0-0.txt").delete());
        runTest(R.id.radioRead, "1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Unable to open the source file."));
    }

    @Test
    public void writeReadAllVerifiesData() throws Exception {
        activity = launch();
        ((Switch) activity.findViewById(R.id.switchVerifyData)).setChecked(true);
        // several workers, each writing and reading several buffers
        ((EditText) activity.findViewById(R.id.editTextThreadCount)).setText("3");
        runTest(R.id.rbtnWriteReadAll, "8");
        assertEquals("Data verification succeeded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) activity.findViewById(R.id.editTextThreadCount)).setText("1");
        Cursor row = waitForRows(2);
        assertEquals("Read", value(row, "test_type"));
        row.moveToNext();
        assertEquals("Write", value(row, "test_type"));
        File file = new File(activity.getFilesDir(), "sdcardtester-file-0-0.txt");
        assertFalse(file.exists());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbtnWriteReadAll)).isChecked());

        // the written data change before the read
        runTest(R.id.radioWrite, "1");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            int first = data.read();
            data.seek(0);
            data.write(~first);
        }
        runTest(R.id.radioRead, "1");
        assertEquals("Data verification failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cancelShowsNoErrorDialog() {
        activity = launch();
        ((EditText) activity.findViewById(R.id.editTextFileSize)).setText("5000");
        activity.findViewById(R.id.buttonStart).performClick();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> activity.findViewById(R.id.radioWrite).isEnabled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(new File(activity.getFilesDir(), "sdcardtester-file-0-0.txt").length() < 5000000000L);
    }

    @Test
    public void removableVolumeFromMountsFile() throws Exception {
        File card = tmp.newFolder("card");
        File mounts = tmp.newFile("mounts");
        Files.write(mounts.toPath(), ("/dev/block/vold/public:179,1 " + card + " vfat rw,dirsync 0 0\n").getBytes());
        ReflectionHelpers.setStaticField(StorageVolumes.class, "MOUNTS_FILE", mounts.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = launch();
        ((Spinner) activity.findViewById(R.id.spinnerStorage)).setSelection(1);
        ((EditText) activity.findViewById(R.id.editTextRemovableCustomSdCardName)).setText("My card");
        runTest(R.id.radioWrite, "1");

        assertTrue(new File(card, "sdcardtester-file-0-0.txt").length() >= 1000000);
        Cursor row = waitForRows(1);
        assertEquals("SD card", value(row, "storage_type"));
        assertEquals(card.getPath(), value(row, "storage_path"));
        assertEquals("My card", value(row, "key_custom_sd_card_name"));
    }

    @Test
    public void pickedSdCardFolder() throws Exception {
        FolderDocumentsProvider.root = tmp.getRoot();
        File folder = tmp.newFolder("SDTest");
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = launch();
        ((Spinner) activity.findViewById(R.id.spinnerStorage)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeUri("SDTest")));
        runTest(R.id.radioWrite, "1");

        assertTrue(new File(folder, "sdcardtester-file-0-0.txt").length() >= 1000000);
        Cursor row = waitForRows(1);
        assertEquals("SD card", value(row, "storage_type"));
        assertEquals("/tree/primary:SDTest/document/primary:SDTest", value(row, "storage_path"));
    }

    @Test
    public void tappingResultOpensStoredResult() {
        insertResult("20");
        activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.listViewResults);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphActivityForResult.class.getName(), intent.getComponent().getClassName());
        assertEquals("0.0:0.0;1.0:20;", intent.getStringExtra("avgSpeedSeriesAsString"));
        assertEquals("20 MB/s", intent.getStringExtra("avgSpeed"));
        assertEquals("0.0:0.0;1.0:9.0;", intent.getStringExtra("currentSpeedSeriesAsString"));
        assertEquals("SD card", intent.getStringExtra("storageType"));
        assertEquals("1", intent.getStringExtra("rawTestType"));
        assertEquals("20", intent.getStringExtra("rawSpeed"));
        assertEquals("1", intent.getStringExtra("rawRunTime"));
        assertEquals("20", intent.getStringExtra("rawProcessedData"));
    }

    @Test
    public void exportCsv() throws Exception {
        activity = launch();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_EXPORT_CSV);
        assertEquals("Error: SQL: Database is empty", ShadowToast.getTextOfLatestToast());

        insertResult("20");
        insertResult("30");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_EXPORT_CSV);
        List<String> lines = Files.readAllLines(new File(savedPath()).toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("_id;timestamp;storage_type;test_type;speed (MB/s);storage_path;"));
        assertFalse(lines.get(0).contains("avg_speed_series"));
        assertTrue(lines.get(2).startsWith("2;"));
        assertFalse(lines.get(2).contains("null"));

        ContentValues comment = new ContentValues();
        comment.put("comment", "fast; \"new\" card");
        activity.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI, "1"), comment, null, null);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_EXPORT_CSV);
        lines = Files.readAllLines(new File(savedPath()).toPath());
        assertTrue(lines.get(1), lines.get(1).contains(";\"fast; \"\"new\"\" card\";"));
    }

    @Test
    public void systemInfo() {
        activity = launch();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SYSTEM_INFO);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.contains(activity.getFilesDir().getPath()));
        assertTrue(message.contains("Filesystem Size Used"));
        assertTrue(message.contains(" /proc proc "));
        assertTrue(message.contains("MemTotal:"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshot() throws Exception {
        activity = launch();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SCREENSHOT);
        byte[] jpeg = Files.readAllBytes(new File(savedPath()).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void rateDialogFromThirdLaunch() {
        launch();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        launch();
        Dialog first = ShadowDialog.getLatestDialog();
        click(first, "Remind me later");
        launch();
        launch();
        assertSame(first, ShadowDialog.getLatestDialog());

        activity = launch();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        click(second, "Rate now");
        assertEquals("market://details?id=com.quasarel.sdcardtester", shadowOf(activity).getNextStartedActivity().getDataString());
        launch();
        launch();
        launch();
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
