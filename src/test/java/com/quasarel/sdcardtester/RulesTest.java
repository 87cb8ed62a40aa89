/*
 * Checks the app's classification and formatting rules: SpeedTestTask's private write-speed and
 * memory-type classifiers, called by reflection; StorageUtils.formatBytes;
 * StorageVolumes.listMounts, fed a fake mounts file; and the ChartColors formatters. Several tests
 * change static state, namely StorageVolumes.MOUNTS_FILE, SpeedTestTask's minimum-run fields and
 * the default Locale. The first two are put back after use, because static values outlive a single
 * test.
 */
package com.quasarel.sdcardtester;

import android.os.Environment;

import com.github.mikephil.charting.data.Entry;
import com.quasarel.sdcardtester.gui.ChartColors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Holds the fake mounts file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // MOUNTS_FILE is static, so later tests would otherwise read the deleted temporary file.
        ReflectionHelpers.setStaticField(StorageVolumes.class, "MOUNTS_FILE", "/proc/mounts");
    }

    private static SpeedTestTask task() {
        // A fully set up MainActivity is enough here; the classifiers get speed, time and data
        // amount as arguments, so the other constructor arguments can stay null or false.
        return new SpeedTestTask(Robolectric.buildActivity(MainActivity.class).setup().get(), null, null, null, false);
    }

    private static String writeClass(SpeedTestTask task, float speed, int seconds, long megabytes) {
        // Reflection needs the exact primitive parameter types (float, int, long). A changed
        // signature fails at run time, not at compile time.
        return ReflectionHelpers.callInstanceMethod(task, "classifyWriteSpeed", ClassParameter.from(float.class, speed),
                ClassParameter.from(int.class, seconds), ClassParameter.from(long.class, megabytes));
    }

    private static String memoryType(SpeedTestTask task, float speed, boolean isRead, int seconds, long megabytes, boolean skip) {
        return ReflectionHelpers.callInstanceMethod(task, "classifyMemoryType", ClassParameter.from(float.class, speed),
                ClassParameter.from(boolean.class, isRead), ClassParameter.from(int.class, seconds),
                ClassParameter.from(long.class, megabytes), ClassParameter.from(boolean.class, skip));
    }

    @Test
    public void writeSpeedClassBands() {
        SpeedTestTask task = task();
        // Each pair is a speed in MB/s and its expected class, set at or just under the
        // thresholds: 1.9 is unclassified, 2 is Class 2, 9.9 is still Class 6 and 10 reaches
        // U1/V10. All runs use 15 s and 1000 MB, the smallest run that counts.
        Object[][] bands = {{1.9f, "Not classified"}, {2f, "Class 2"}, {4f, "Class 4"}, {9.9f, "Class 6"},
                {10f, "Class 10, UHS-I (U1), V10"}, {45f, "Class 10, UHS-I (U3), V30"},
                {60f, "Class 10, UHS-I (U3), V60"}, {90f, "Class 10, UHS-I (U3), V90"}};
        for (Object[] band : bands) {
            assertEquals(band[1], writeClass(task, (Float) band[0], 15, 1000));
        }
        String shortRun = "Not classified: the test must run at least 15 s and process at least 1000 MB.";
        // One unit short on time (14 s) or on data (999 MB) gives the message even at 50 MB/s.
        assertEquals(shortRun, writeClass(task, 50, 14, 1000));
        assertEquals(shortRun, writeClass(task, 50, 15, 999));
    }

    @Test
    public void memoryTypeBands() {
        SpeedTestTask task = task();
        // At a read speed of 1000 MB/s the data amount decides: 8000 MB gives UFS 3.0 and 7999
        // gives UFS 2.1.
        assertEquals("UFS 3.0", memoryType(task, 1000, true, 15, 8000, true));
        assertEquals("UFS 2.1", memoryType(task, 1000, true, 15, 7999, true));
        // The read threshold between UFS 2.0 and eMMC is 350 MB/s.
        assertEquals("UFS 2.0", memoryType(task, 350, true, 15, 1000, true));
        assertEquals("eMMC", memoryType(task, 349, true, 15, 1000, true));
        assertEquals("UFS 3.0", memoryType(task, 350, false, 15, 8000, true));
        assertEquals("UFS 2.1", memoryType(task, 150, false, 15, 1000, true));
        // These two cases pass false as the last argument and get "Likely" labels, split at 125
        // MB/s.
        assertEquals("Likely UFS 2.0 or better", memoryType(task, 125, false, 15, 1000, false));
        assertEquals("Likely eMMC", memoryType(task, 124, false, 15, 1000, false));
        // The two short-run cases differ: 14 s gives an empty string, while 999 MB with the last
        // argument false gives a "Not classified" text.
        assertEquals("", memoryType(task, 500, false, 14, 1000, true));
        assertTrue(memoryType(task, 500, false, 15, 999, false).startsWith("Not classified"));

        // The minimums are mutable static fields. Lowering them makes a 0 s, 1 MB run count, and
        // 500 MB/s read with under 8000 MB gives UFS 2.1.
        SpeedTestTask.minRunSeconds = 0;
        SpeedTestTask.minRunBytes = 1;
        try {
            assertEquals("UFS 2.1", memoryType(task, 500, true, 0, 1, true));
        } finally {
            // Restores the defaults even if the assertion fails, so other tests see 15 and 1000
            // again.
            SpeedTestTask.minRunSeconds = 15;
            SpeedTestTask.minRunBytes = 1000;
        }
    }

    @Test
    public void formatBytesUsesDecimalUnits() {
        // Pins "." as the decimal separator in the expected strings; the default Locale stays set
        // for later tests in the same JVM.
        Locale.setDefault(Locale.US);
        // Units step by 1000, not 1024, and negative values stay in bytes. Values round to two
        // decimals with trailing zeros dropped: 2345678901 gives "2.35 GB", 1000 gives "1 KB".
        assertEquals("-5 byte", StorageUtils.formatBytes(-5));
        assertEquals("999 byte", StorageUtils.formatBytes(999));
        assertEquals("1 KB", StorageUtils.formatBytes(1000));
        assertEquals("1.5 MB", StorageUtils.formatBytes(1500000));
        assertEquals("2.35 GB", StorageUtils.formatBytes(2345678901L));
        assertEquals("4 TB", StorageUtils.formatBytes(4000000000000L));
    }

    @Test
    public void listMountsReadsVolumesFromMountsFile() throws Exception {
        File mounts = tmp.newFile("mounts");
        // Only four entries are expected: /data, one /mnt/media_rw/1234 (its line appears twice),
        // /mnt/expand/abcd and the texfat volume. The /system, /mnt/secure/asec and tmpfs lines do
        // not appear.
        Files.write(mounts.toPath(), String.join("\n",
                "/dev/block/dm-0 /system ext4 ro,seclabel 0 0",
                "/dev/block/dm-5 /data f2fs rw,nosuid 0 0",
                "/dev/block/vold/public:179,1 /mnt/media_rw/1234 vfat rw,dirsync 0 0",
                "/dev/block/vold/public:179,1 /mnt/media_rw/1234 vfat rw 0 0",
                "/dev/block/vold/public:179,2 /mnt/secure/asec vfat rw 0 0",
                "tmpfs /mnt tmpfs rw 0 0",
                "/dev/block/vold/private:179,3 /mnt/expand/abcd ext4 rw 0 0",
                "/dev/block/vold/public:179,4 /mnt/media_rw/EX texfat rw 0 0").getBytes());
        ReflectionHelpers.setStaticField(StorageVolumes.class, "MOUNTS_FILE", mounts.getPath());

        // With external storage mounted, the first entry takes the external storage directory as
        // its mount point but the device and type of the /data line.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<StorageVolumes.MountEntry> volumes = StorageVolumes.listMounts("/fallback");
        assertEquals(4, volumes.size());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), volumes.get(0).getMountPoint());
        assertEquals("f2fs", volumes.get(0).getFsTypeDisplay());
        assertEquals("/dev/block/dm-5", volumes.get(0).getDevice());
        assertEquals("/mnt/media_rw/1234", volumes.get(1).getMountPoint());
        assertEquals("VFAT (FAT32)", volumes.get(1).getFsTypeDisplay());
        assertTrue(volumes.get(1).isRemovable());
        assertEquals("/mnt/expand/abcd", volumes.get(2).getMountPoint());
        assertEquals("TexFAT (exFAT)", volumes.get(3).getFsTypeDisplay());

        // With storage removed, the first entry falls back to the given path and an empty type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        volumes = StorageVolumes.listMounts("/fallback");
        assertEquals("/fallback", volumes.get(0).getMountPoint());
        assertEquals("", volumes.get(0).getFsTypeDisplay());
    }

    @Test
    public void chartFormatters() {
        // 12.6 rounds to 13.
        assertEquals("13 MB/s", new ChartColors.SpeedFormatter().getFormattedValue(12.6f, null));
        ChartColors.VideoLabelFormatter video = new ChartColors.VideoLabelFormatter();
        // The video labels change just above 4 and at 30 and 60 MB/s.
        assertEquals("SD/HD Video", video.getFormattedValue(4f, null));
        assertEquals("Full HD Video", video.getFormattedValue(4.1f, null));
        assertEquals("4K Video", video.getFormattedValue(30f, null));
        assertEquals("8K Video", video.getFormattedValue(60f, null));

        // A value below every class (-1) still gets "Class 2". An entry carrying data shows the
        // constructor's label, unless that label is empty; then 50 falls back to its class label
        // "C10, U3, V30".
        ChartColors.SpeedClassFormatter labelled = new ChartColors.SpeedClassFormatter("This result");
        assertEquals("Class 2", labelled.getFormattedValue(-1f, new Entry(0, -1f, null), 0, null));
        assertEquals("Class 6", labelled.getFormattedValue(6f, new Entry(0, 6f, null), 0, null));
        assertEquals("C10, U1, V10", labelled.getFormattedValue(10f, new Entry(0, 10f, null), 0, null));
        assertEquals("C10, U3, V90", labelled.getFormattedValue(90f, new Entry(0, 90f, null), 0, null));
        assertEquals("This result", labelled.getFormattedValue(50f, new Entry(0, 50f, "data"), 0, null));
        assertEquals("C10, U3, V30", new ChartColors.SpeedClassFormatter("").getFormattedValue(50f, new Entry(0, 50f, "data"), 0, null));
    }
}
