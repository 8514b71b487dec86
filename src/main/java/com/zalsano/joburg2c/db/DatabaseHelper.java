/*
 * Keeps rider GPS points in an SQLite file in app-private storage, seeded on first construction by
 * copying a bundled asset of the same name. The instance methods need openDataBase to have been
 * called first and close afterwards, because they all use the shared database field. The static
 * helpers each build a helper, open it, run one operation and close it again. They log errors
 * instead of throwing them, and return null when a read fails.
 */
package com.zalsano.joburg2c.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.zalsano.joburg2c.model.RiderLocation;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {
	private static final String TAG = "DatabaseHelper";
	private final String GPS_TABLE = "gps_table";
	/**
	 * The same name is used for the asset, for getFileStreamPath and openFileOutput, and for the
	 * path under getFilesDir, so the existence check, the copy and openDataBase all find the same
	 * file.
	 */
	private static String DB_NAME = "j2cdatabase.db";

	private Context context = null;
	private SQLiteDatabase database = null;

	public DatabaseHelper(Context context) {
		this.context = context;
		File dataBaseFile = context.getFileStreamPath(DB_NAME);
		// The copy runs only when the file is absent, so rows already stored are never overwritten
		// by the bundled asset.
		if (!dataBaseFile.exists()) {
			copyDataBase();
		}
	}

	/**
	 * Copy errors are only logged, so the constructor never throws for them. A failed copy leaves
	 * no file, so the next construction copies again.
	 */
	private void copyDataBase() {
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			myInput = context.getAssets().open(DB_NAME);
			myOutput = context.openFileOutput(DB_NAME, android.content.Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int length;
			// The loop stops as soon as read returns -1 at end of stream, after writing each chunk
			// of up to 1024 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} catch (Exception e) {
			Log.e(TAG, "error copying", e);
			context.deleteFile(DB_NAME);
		} finally {
			try {
				myInput.close();
			} catch (Exception ex) {

			}
			try {
				myOutput.close();
			} catch (Exception ex) {

			}
		}
	}

	public void openDataBase() throws SQLiteException {
		String myPath = context.getFilesDir() + "/" + DB_NAME;
		// No create flag is passed, so this opens an existing file read-write and throws
		// SQLiteException if the copy never produced one.
		database = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	public void close() {
		if (database != null) {
			database.close();
		}
		// Resetting the field lets close be called more than once without closing twice.
		database = null;
	}

	public static void persistRiderLocation(Context context,
			RiderLocation riderLocation) {
		DatabaseHelper helper = new DatabaseHelper(context);
		// The open sits outside the try, so an open failure reaches the caller, while insert
		// failures are only logged.
		helper.openDataBase();
		try {
			helper.persistTransaction(riderLocation);
		} catch (Exception e) {
			Log.e(TAG, "Error persisting transaction", e);
		} finally {
			helper.close();
		}
	}

	public void persistTransaction(RiderLocation riderLocation)
			throws SQLException {
		// With "insert or replace", a row that clashes with a unique key in the table's schema
		// replaces the stored row instead of failing.
		SQLiteStatement stmt = database
				.compileStatement("insert or replace into "
						+ GPS_TABLE
						+ " (latitude, longitude, time, remaining) VALUES (?,?,?,?)");
		stmt.bindDouble(1, riderLocation.getLatitude());
		stmt.bindDouble(2, riderLocation.getLongitude());
		// The timestamp is stored as text, and riderLocations orders rows by this column.
		stmt.bindString(3, riderLocation.getTimestamp());
		stmt.bindDouble(4, riderLocation.getRemaining());
		stmt.executeInsert();
		stmt.close();
	}

	public static List<RiderLocation> clearRiderLocations(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			helper.openDataBase();
			helper.clearRiderLocations();
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		} finally {
			helper.close();
		}
		return null;
	}

	public static List<RiderLocation> riderLocations(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			helper.openDataBase();
			return helper.riderLocations();
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		} finally {
			helper.close();
		}
		// Null marks a failed read, while an empty table yields an empty list.
		return null;
	}

	public ArrayList<RiderLocation> riderLocations() throws SQLiteException,
			ParseException {
		// Rows come back sorted ascending by the time column.
		Cursor result = database.query(GPS_TABLE, null, null, null, null, null,
				"time");
		ArrayList<RiderLocation> list = new ArrayList<RiderLocation>();
		try {
			// On an empty result the cursor is already after the last row, so the loop is skipped
			// and an empty list is returned.
			result.moveToFirst();
			while (!result.isAfterLast()) {
				RiderLocation riderLocation = new RiderLocation();
				riderLocation.setLatitude(result.getDouble(result.getColumnIndex("latitude")));
				riderLocation.setLongitude(result.getDouble(result.getColumnIndex("longitude")));
				riderLocation.setTimestamp(result.getString(result.getColumnIndex("time")));
				riderLocation.setRemaining(result.getDouble(result.getColumnIndex("remaining")));
				list.add(riderLocation);
				result.moveToNext();
			}
		} finally {
			result.close();
		}
		return list;
	}

	public void clearRiderLocations() throws SQLiteException, ParseException {
		// A null where clause deletes every row in the table.
		database.delete(GPS_TABLE, null, null);
	}
}
