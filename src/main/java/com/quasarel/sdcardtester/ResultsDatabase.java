/*
 * Keeps speed-test results in one SQLite table, results, created at schema version 8 and widened
 * with ALTER TABLE when an older database is opened. loadResult reads one row by _id into a
 * TestResult by column position, so it depends on onCreate and onUpgrade keeping the same column
 * order. exportCsv writes every row to a semicolon-separated file, with the header from
 * getColumnNames. The same excludedColumns test applies to header and rows, so each cell stays
 * under its heading. Failures come back as values: a TestResult with null fields from loadResult,
 * a message string from exportCsv.
 */
package com.quasarel.sdcardtester;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * SQLite database for saving and exporting results of the speed tests
 */
public class ResultsDatabase extends SQLiteOpenHelper {
    /**
     * The header loop and the row loop both test against this list, so a name added here drops the
     * heading and its cells together.
     */
    private static String[] excludedColumns = {"avg_speed_series", "current_speed_series", "error_message"};

    /**
     * Opening compares the stored version with 8: a missing file goes to onCreate, an older
     * version to onUpgrade with that old number, so a raised number needs a matching branch there.
     */
    public ResultsDatabase(Context context) {
        super(context, "SDCARD_TESTER_DATABASE", null, 8);
    }

    /**
     * SELECT * is run only for the cursor's column names, which SQLite reports even when the table
     * has no rows, in table order; added columns come after the ones the table was created with.
     */
    public String[] getColumnNames() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT  * FROM " + "results", null);
        String[] names = c.getColumnNames();
        c.close();

        return names;
    }

    /**
     * A new array is built on each call, so a caller may change it without affecting later calls.
     */
    public String[] getDefaultColumns() {
        return new String[]{
                "_id",
                "timestamp",
                "storage_type",
                "test_type",
                "speed"
        };
    }

    /**
     * Runs only when the database file does not exist yet. Column order fixes positions 0 to 23
     * that loadResult reads. _id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id
     * when an insert leaves it out, and timestamp defaults to SQLite's current_timestamp text at
     * insert time.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_CONTENTS_TABLE = "CREATE TABLE " + "results" + "("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "timestamp" + " timestamp not null default current_timestamp,"
                + "storage_type" + " TEXT,"
                + "test_type" + " TEXT,"
                + "speed" + " TEXT,"
                + "storage_path" + " TEXT,"
                + "internal_file_size" + " TEXT,"
                + "removable_file_size" + " TEXT,"
                + "number_of_files" + " TEXT,"
                + "run_time" + " TEXT,"
                + "processed_data" + " TEXT,"
                + "comment" + " TEXT,"
                + "avg_speed_series" + " TEXT,"
                + "current_speed_series" + " TEXT,"
                + "key_class" + " TEXT,"
                + "memory_type" + " TEXT,"
                + "data_verification_status" + " TEXT,"
                + "error_message" + " TEXT,"
                + "key_custom_sd_card_name" + " TEXT,"
                + "key_raw_speed" + " TEXT,"
                + "key_raw_test_type" + " TEXT,"
                + "KEY_CARD_SIZE" + " TEXT,"
                + "KEY_CARD_FREE_SPACE" + " TEXT,"
                + "KEY_DEVICE_NAME" + " TEXT"
                + ")";
        db.execSQL(CREATE_CONTENTS_TABLE);
    }

    /**
     * ADD COLUMN appends, so each branch adds the columns missing from that one old version in
     * onCreate's order to keep positions matching a fresh table. For example a version 5 database
     * gains key_custom_sd_card_name through KEY_DEVICE_NAME, six columns at positions 18 to 23. An
     * old version outside 1 to 7 changes nothing. A column that already exists makes execSQL
     * throw.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_class"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "memory_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "data_verification_status"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "error_message"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_custom_sd_card_name"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_speed"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_test_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_SIZE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_FREE_SPACE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_DEVICE_NAME"));
        } else if (oldVersion == 2) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "memory_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "data_verification_status"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "error_message"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_custom_sd_card_name"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_speed"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_test_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_SIZE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_FREE_SPACE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_DEVICE_NAME"));
        } else if (oldVersion == 3) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "data_verification_status"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "error_message"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_custom_sd_card_name"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_speed"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_test_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_SIZE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_FREE_SPACE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_DEVICE_NAME"));
        } else if (oldVersion == 4) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "error_message"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_custom_sd_card_name"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_speed"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_test_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_SIZE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_FREE_SPACE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_DEVICE_NAME"));
        } else if (oldVersion == 5) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_custom_sd_card_name"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_speed"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "key_raw_test_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_SIZE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_FREE_SPACE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_DEVICE_NAME"));
        } else if (oldVersion == 6) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_SIZE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_CARD_FREE_SPACE"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_DEVICE_NAME"));
        } else if (oldVersion == 7) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "results", "KEY_DEVICE_NAME"));
        }
    }

    /**
     * Copies the matching row's cells into a new TestResult by position. With no matching row, or
     * after an SQLiteException, the object is still returned with every field null.
     */
    public TestResult loadResult(int id) {
        String sql = "SELECT  * FROM " + "results";
        // id is an int, so the clause holds only digits: id 7 gives WHERE _id = 7.
        sql += String.format(" WHERE %s = %s", "_id", id);

        TestResult res = new TestResult();

        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                res.setId(Integer.parseInt(c.getString(0)));
                res.setTimestamp(c.getString(1));
                res.setStorageType(c.getString(2));
                res.setTestType(c.getString(3));
                res.setSpeed(c.getString(4));
                res.setStoragePath(c.getString(5));
                res.setInternalFileSize(c.getString(6));
                res.setRemovableFileSize(c.getString(7));
                res.setNumberOfFiles(c.getString(8));
                res.setRunTime(c.getString(9));
                res.setProcessedData(c.getString(10));
                res.setComment(c.getString(11));
                res.setAvgSpeedSeries(c.getString(12));
                res.setCurrentSpeedSeries(c.getString(13));
                // Positions 14 to 23 are the columns onUpgrade adds. If any read here throws, the
                // catch sets all ten fields to empty strings, including those already read, so
                // they are either all read or all empty.
                try {
                    res.setKeyClass(c.getString(14));
                    res.setMemoryType(c.getString(15));
                    res.setDataVerificationStatus(c.getString(16));
                    res.setErrorMessage(c.getString(17));
                    res.setKeyCustomSdCardName(c.getString(18));
                    res.setKeyRawSpeed(c.getString(19));
                    res.setKeyRawTestType(c.getString(20));
                    res.setKeyCardSize(c.getString(21));
                    res.setKeyCardFreeSpace(c.getString(22));
                    res.setKeyDeviceName(c.getString(23));
                } catch (Exception e) {
                    res.setKeyClass("");
                    res.setMemoryType("");
                    res.setDataVerificationStatus("");
                    res.setErrorMessage("");
                    res.setKeyCustomSdCardName("");
                    res.setKeyRawSpeed("");
                    res.setKeyRawTestType("");
                    res.setKeyCardSize("");
                    res.setKeyCardFreeSpace("");
                    res.setKeyDeviceName("");
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // Reached on success and after a caught SQLiteException; c stays null when the database or
        // query call threw.
        if (c != null) {
            c.close();
        }

        return res;
    }

    /**
     * Adds a unit to five headings, e.g. speed becomes "speed (MB/s)" and run_time "run_time
     * (sec.)"; any other name comes back unchanged. Cell values are not converted.
     */
    private String formatHeader(String column) {
        if (column.equals("processed_data")) {
            return String.format("%s (MB)", column);
        } else if (column.equals("speed")) {
            return String.format("%s (MB/s)", column);
        } else if (column.equals("internal_file_size")) {
            return String.format("%s (MB)", column);
        } else if (column.equals("removable_file_size")) {
            return String.format("%s (MB)", column);
        } else if (column.equals("run_time")) {
            return String.format("%s (sec.)", column);
        }
        return column;
    }

    /**
     * Returns null on success, otherwise the SQL error text, "SQL: Database is empty", or the
     * message of the I/O exception that stopped it. Every heading and cell is followed by ';', so
     * a row of cells a, b, c is written as a;b;c; with a trailing separator.
     */
    public String exportCsv(String filePath) {
        SQLiteDatabase db;

        try {
            db = this.getReadableDatabase();
        } catch (SQLiteException e) {
            return String.format("SQL: Unknown error: %s", e.getMessage());
        }
        // Both this query and getColumnNames use SELECT *, so header and rows list the same
        // columns in the same order.
        Cursor curCSV = db.rawQuery("SELECT  * FROM " + "results", null);

        // An empty table returns before any file is created, so no header-only file is left.
        if (curCSV == null || curCSV.getCount() == 0) {
            if (curCSV != null) curCSV.close();
            return "SQL: Database is empty";
        }

        File csvFile;
        FileOutputStream f_out;
        try {
            csvFile = new File(filePath);
            // createNewFile returns false without error when the file exists; the FileOutputStream
            // below then truncates it, so an earlier export at this path is replaced.
            csvFile.createNewFile();
        } catch (IOException e) {
            curCSV.close();
            return e.getMessage();
        }

        try {
            //CSV file output.
            f_out = new FileOutputStream(csvFile);
        } catch (FileNotFoundException e) {
            curCSV.close();
            return e.getMessage();
        }
        // Closing this writer also closes f_out.
        OutputStreamWriter my_out = new OutputStreamWriter(f_out);

        // Write header
        String[] columnNames = this.getColumnNames();
        StringBuilder headerBuffer = new StringBuilder();

        // Example header: _id;timestamp;storage_type;test_type;speed (MB/s);storage_path; and so
        // on, with no heading for the three excluded columns.
        for (String columnName : columnNames) {
            if (!Arrays.asList(excludedColumns).contains(columnName)) {
                String formatted = formatHeader(columnName);
                headerBuffer.append(formatted);
                headerBuffer.append(';');
            }
        }

        try {
            my_out.append(headerBuffer.toString());
            my_out.append("\n");
        } catch (IOException e) {
            curCSV.close();
            try {
                my_out.close();
            } catch (IOException e1) {
            }
            return e.getMessage();
        }

        // Write the data

        StringBuilder buffer = new StringBuilder();

        if (curCSV != null) {
            if (curCSV.moveToFirst()) {
                do {
                    // Cells are checked by the cursor's own column names, the same test the header
                    // loop makes, so each cell lands under its heading.
                    for (int col = 0; col < curCSV.getColumnCount(); col++) {
                        if (!Arrays.asList(excludedColumns).contains(curCSV.getColumnName(col))) {
                            // A null cell stays empty, and a value holding the separator, a quote or
                            // a line break is quoted, with its quotes doubled.
                            String value = curCSV.getString(col);
                            if (value == null) {
                                value = "";
                            } else if (value.matches("(?s).*[;\"\r\n].*")) {
                                value = "\"" + value.replace("\"", "\"\"") + "\"";
                            }
                            buffer.append(value);
                            buffer.append(";");
                        }
                    }

                    try {
                        my_out.append(buffer.toString());
                        my_out.append("\n");
                        // Flushing each row sends it to the file at once, so a failure later in
                        // the loop leaves the header and earlier rows in place.
                        my_out.flush();
                    } catch (IOException e) {
                        curCSV.close();
                        try {
                            my_out.close();
                        } catch (IOException e1) {
                        }
                        return e.getMessage();
                    }

                    // A fresh builder per row keeps one row's cells out of the next.
                    buffer = new StringBuilder();

                } while (curCSV.moveToNext());
            }

            curCSV.close();

            try {
                // Closing flushes the last text; a failure here is only printed and the method
                // still returns null.
                my_out.close();
                f_out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
