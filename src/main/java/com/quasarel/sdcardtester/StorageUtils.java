package com.quasarel.sdcardtester;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for storage sizes, system information and writing result files.
 */
class StorageUtils {
    private static String MEMINFO_PATH = "/proc/meminfo";
    private static String MOUNTS_PATH = "/proc/mounts";

    /**
     * Format bytes to be more readable
     *
     * @param bytes numerical value in bytes
     * @return formatted string
     */
    static String formatBytes(long bytes) {
        // Uses decimal units (1000, not 1024) and at most two decimals. For example, 1500000 gives
        // "1.5 MB" and 999 gives "999 byte". Negative input falls into this first branch. The L on
        // the TB bounds keeps the product in long, since 1000^4 overflows int.
        if (bytes < 1000) {
            return formatNumber(bytes) + " byte";
        } else if (bytes >= 1000 && bytes < 1000 * 1000) {
            return formatNumber((double) bytes / (1000)) + " KB";
        } else if (bytes >= 1000 * 1000 && bytes < 1000 * 1000 * 1000) {
            return formatNumber((double) bytes / (1000 * 1000)) + " MB";
        } else if (bytes >= 1000 * 1000 * 1000 && bytes < 1000 * 1000 * 1000 * 1000L) {
            return formatNumber((double) bytes / (1000 * 1000 * 1000)) + " GB";
        } else if (bytes >= 1000 * 1000 * 1000 * 1000L) {
            return formatNumber((double) bytes / (1000 * 1000 * 1000 * 1000L)) + " TB";
        }

        return "Unknown";
    }

    /**
     * Free space of the volume behind a Storage Access Framework tree URI, computed as available
     * blocks times block size. Returns -1 if the descriptor cannot be opened or anything throws.
     */
    long getAvailableBytesSaf(Activity activity, Uri treeUri) {
        long availableBytes = -1;

        try {
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
            if(pfd == null) {
                return availableBytes;
            }
            android.system.StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
            availableBytes = stats.f_bavail * stats.f_bsize;
            pfd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableBytes;
    }

    /**
     * Total size of the same volume, computed as block count times block size. Returns -1 on any
     * failure.
     */
    long getTotalBytesSaf(Activity activity, Uri treeUri) {
        long totalBytes = -1;
        try {
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
            if(pfd == null) {
                return totalBytes;
            }
            android.system.StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
            totalBytes = stats.f_blocks * stats.f_bsize;
            pfd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalBytes;
    }

    /**
     * "#.##" drops trailing zeros, so 2.0 formats as "2". The decimal separator follows the
     * default locale.
     */
    private static String formatNumber(double value) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(value);
    }

    /**
     * Get amount of free space in bytes on the specified path
     *
     * @param path target path
     * @return free space in bytes, 0 if an error occurs
     */
    long getAvailableBytes(String path) {
        long availableBlocks;
        long blockSize;

        StatFs stat;
        try {
            stat = new StatFs(path);
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();

            return availableBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Get total disk space in bytes on the specified path
     *
     * @param path target path
     * @return total disk space in bytes, 0 if an error occurs
     */
    long getTotalBytes(String path) {
        long blockCount;
        long blockSize;

        StatFs stat;
        try {
            stat = new StatFs(path);
            blockCount = stat.getBlockCountLong();
            blockSize = stat.getBlockSizeLong();
            return blockCount * blockSize;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Returns if the external memory = the default data storage memory is mounted
     *
     * @return true if mounted, false otherwise
     */
    boolean isExternalStorageWritable() {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            return true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            return false;
        }
    }

    /**
     * Runs the command and returns its standard output. Returns an empty string on a non-zero exit
     * or an exception. Output is read only after the process has exited.
     */
    private String runCommand(String command) {
        StringBuffer output = new StringBuffer();
        Runtime runtime = Runtime.getRuntime();

        try {
            Process process = runtime.exec(command);
            process.waitFor();

            if (process.exitValue() == 0) {
                InputStreamReader isr = new InputStreamReader(process.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                String line;
                // Remove leading and trailing whitespace and replace duplicated spaces with one
                while ((line = reader.readLine()) != null)
                    output.append(line.trim().replaceAll(" +", " ")).append("\n");
                reader.close();
            }
            // also closes the process streams
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return output.toString();
    }

    /**
     * Get the df output
     *
     * @return df output as string
     */
    public String getDiskUsage() {
        // Because runCommand collapses runs of spaces, df columns come back separated by single
        // spaces.
        return this.runCommand("df -h");
    }

    /**
     * Read a text file
     */
    private String readFile(String path) {
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(path));

            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    public String readMounts() {
        return this.readFile(MOUNTS_PATH);
    }

    public String readMeminfo() {
        return this.readFile(MEMINFO_PATH);
    }

    /**
     * @param bmp               input bitmap
     * @param outputPicFullName output path of the jpeg
     * @return error message or null if no exception
     */
    public String saveBitmap(Bitmap bmp, String outputPicFullName) {
        if (bmp == null) {
            return "Unable to create bitmap from the current view";
        }

        // Removes any old file first. The result is ignored because FileOutputStream truncates the
        // file anyway.
        File f = new File(outputPicFullName);
        //noinspection ResultOfMethodCallIgnored
        f.delete();

        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            return e.getMessage();
        }

        // Quality 100 is the maximum for JPEG.
        boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

        try {
            out.close();
        } catch (IOException e) {
            return e.getMessage();
        }
        if (!compressed) {
            return "Unable to save the bitmap as JPEG";
        }

        return null;
    }

    public String createResultFileName() {
        // HH is the 24-hour clock. Names take the form "<date>_<time>_sdcardtest_results.csv".
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String format = s.format(new Date());

        return String.format("%s_sdcardtest_results.csv", format);
    }
}
