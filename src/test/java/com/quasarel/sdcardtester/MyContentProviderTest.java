/*
 * Runs MyContentProvider through the application's ContentResolver under Robolectric and checks
 * ResultsDatabase's schema upgrades. The first test inserts, queries, updates and deletes through
 * the list URI and the single-row URI "list/1", and shows that a selection only narrows the chosen
 * row. The second test builds each older database file by hand and then opens it with
 * ResultsDatabase. The upgraded file must end with the full column list and still hold its row.
 */
package com.quasarel.sdcardtester;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {
    /**
     * The expected column order of the results table; each older version's table is built from a
     * prefix of this array.
     */
    private static final String[] COLUMNS = {"_id", "timestamp", "storage_type", "test_type", "speed",
            "storage_path", "internal_file_size", "removable_file_size", "number_of_files", "run_time",
            "processed_data", "comment", "avg_speed_series", "current_speed_series", "key_class", "memory_type",
            "data_verification_status", "error_message", "key_custom_sd_card_name", "key_raw_speed",
            "key_raw_test_type", "KEY_CARD_SIZE", "KEY_CARD_FREE_SPACE", "KEY_DEVICE_NAME"};
    // columns of the versions 1 to 7
    private static final int[] COLUMN_COUNTS = {14, 15, 16, 17, 18, 21, 23};

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues speed(String speed) {
        ContentValues values = new ContentValues();
        values.put("speed", speed);
        return values;
    }

    /**
     * Reads the speed of the first row the URI returns. For the list URI the assertions expect the
     * row inserted last to come first.
     */
    private String speedOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"speed"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Counts every row through the list URI with no selection.
     */
    private int count() {
        try (Cursor cursor = resolver.query(MyContentProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDelete() {
        Uri list = MyContentProvider.CONTENT_URI;
        Uri first = Uri.withAppendedPath(list, "1");
        // The insert result's string is just the new row id, "1", not a full content URI.
        assertEquals("1", resolver.insert(list, speed("10 MB/s")).toString());
        resolver.insert(list, speed("20 MB/s"));
        assertEquals("20 MB/s", speedOf(list));
        assertEquals("10 MB/s", speedOf(first));

        assertEquals(1, resolver.update(first, speed("11 MB/s"), null, null));
        assertEquals("11 MB/s", speedOf(first));
        // The selection narrows the id match: row 1 holds "11 MB/s", not "none", so no row
        // changes.
        assertEquals(0, resolver.update(first, speed("12 MB/s"), "speed = ?", new String[]{"none"}));
        String either = "speed = ? or speed = ?";
        // Both rows match the OR (row 1 "11 MB/s", row 2 "20 MB/s"), yet only 1 row changes and
        // row 2 keeps "20 MB/s". The id condition must therefore bind the whole selection; without
        // it, row 2 would be updated too.
        assertEquals(1, resolver.update(first, speed("12 MB/s"), either, new String[]{"11 MB/s", "20 MB/s"}));
        assertEquals("20 MB/s", speedOf(list));
        // Row 1 now holds "12 MB/s", so neither argument matches it, and row 2's "20 MB/s" is not
        // deleted because the id is bound.
        assertEquals(0, resolver.delete(first, either, new String[]{"none", "20 MB/s"}));
        assertEquals(2, count());
        // The list URI with no selection updates both rows.
        assertEquals(2, resolver.update(list, speed("30 MB/s"), null, null));
        assertEquals("30 MB/s", speedOf(first));

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, count());
        assertEquals(1, resolver.delete(list, null, null));
        assertEquals(0, count());

        // Same authority, unmatched path; each of the four operations must reject it with
        // IllegalArgumentException.
        Uri unknown = Uri.parse("content://com.quasarel.sdcardtester.contentprovider/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, speed("1")));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, speed("1"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void everyOlderVersionIsUpgradedToVersion8() {
        Context context = RuntimeEnvironment.getApplication();
        // A database created from scratch must already have the full layout.
        assertArrayEquals(COLUMNS, new ResultsDatabase(context).getColumnNames());
        for (int version = 1; version <= 7; version++) {
            // Starts every version from an empty file rather than from the previous iteration's
            // upgraded one.
            context.deleteDatabase("SDCARD_TESTER_DATABASE");
            File file = context.getDatabasePath("SDCARD_TESTER_DATABASE");
            // The databases folder may not exist yet, and openOrCreateDatabase needs it.
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Version v gets COLUMNS[1..COLUMN_COUNTS[v-1]-1] plus _id. For example, version 1
            // gets copyOfRange(1, 14), which is timestamp through current_speed_series, 14 columns
            // with _id. Version 7 lacks only KEY_DEVICE_NAME.
            String[] columns = Arrays.copyOfRange(COLUMNS, 1, COLUMN_COUNTS[version - 1]);
            // The join yields "timestamp TEXT, storage_type TEXT, ... TEXT", so every old column
            // is TEXT.
            db.execSQL("CREATE TABLE results(_id INTEGER PRIMARY KEY, " + String.join(" TEXT, ", columns) + " TEXT)");
            // The only row gets _id 1, which loadResult(1) reads back after the upgrade.
            db.execSQL("INSERT INTO results(speed) VALUES ('5 MB/s')");
            // Records the schema version in the file, so ResultsDatabase starts from that version
            // when it opens it.
            db.setVersion(version);
            db.close();

            ResultsDatabase upgraded = new ResultsDatabase(context);
            assertArrayEquals("version " + version, COLUMNS, upgraded.getColumnNames());
            assertEquals("5 MB/s", upgraded.loadResult(1).getSpeed());
            // Closes the file before the next iteration deletes it.
            upgraded.close();
        }
    }
}
