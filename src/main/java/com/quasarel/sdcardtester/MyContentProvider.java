package com.quasarel.sdcardtester;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public class MyContentProvider extends ContentProvider {

	/**
	 * Created in onCreate; every other method depends on it being set first.
	 */
	private ResultsDatabase dbHelper;

	public static final Uri CONTENT_URI = Uri.parse("content://com.quasarel.sdcardtester.contentprovider/todos");
	private static final int TODOS = 10;
	private static final int TODO_ID = 20;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("com.quasarel.sdcardtester.contentprovider", "todos", TODOS);
		uriMatcher.addURI("com.quasarel.sdcardtester.contentprovider", "todos/#", TODO_ID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB;
		// Stays 0 when the database throws, so callers cannot tell a failure from an empty match.
		int rowsDeleted = 0;
		try {
			sqlDB = dbHelper.getWritableDatabase();

			switch (uriType) {
			case TODOS:
				rowsDeleted = sqlDB.delete("results", selection, selectionArgs);
				break;
			case TODO_ID:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("results", "_id" + "=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("results",
							"_id" + "=" + id + " and (" + selection + ")", selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			// Runs only after a successful delete, so no notification is sent when a
			// SQLiteException is caught.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return rowsDeleted;
	}

	@Override
	public Uri insert(Uri u, ContentValues contentvalues) {
		long rowId = -1;
		// On failure the returned Uri holds the text "-1"; on success it holds just the new row
		// id, not a full content URI.
		Uri insertUri = Uri.parse(String.valueOf(rowId));

		int uriType = uriMatcher.match(u);
		SQLiteDatabase sqlDB;

		try {
			sqlDB = dbHelper.getWritableDatabase();

			switch (uriType) {
			case TODOS:
				// SQLiteDatabase.insert returns -1 when the row could not be inserted, and that
				// value is returned as the Uri text.
				rowId = sqlDB.insert("results", null, contentvalues);
				getContext().getContentResolver().notifyChange(u, null);
				insertUri = Uri.parse(String.valueOf(rowId));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + u);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return insertUri;
		}
		return insertUri;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ResultsDatabase(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("results");

		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case TODOS:
			// no filter
			break;
		case TODO_ID:
			// The id is added to the builder's WHERE, which SQLiteQueryBuilder combines with the
			// caller's selection.
			builder.appendWhere("_id" + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Cursor cursor = null;
		try {
			cursor = builder.query(dbHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null,
					String.format(Locale.US, "%s DESC", "_id"));
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		// Returns null when the query throws, so callers must check the cursor.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		// Unlike delete and insert, update does not catch SQLiteException, so database errors
		// reach the caller.
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		int rowsUpdated = 0;

		switch (uriType) {
		case TODOS:
			rowsUpdated = sqlDB.update("results", contentvalues, selection, selectionArgs);
			break;
		case TODO_ID:
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("results", contentvalues, "_id"
						+ "=" + id, null);
			} else {
				rowsUpdated = sqlDB.update("results", contentvalues, "_id"
						+ "=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
