/*
 * Stores map download jobs in a SQLite database and exposes them through content URIs under the
 * gaiagps_downloads authority: one row per download in downloads, plus one row per zoom level in
 * download_params that records a tile range and per-thread progress counts. The URI matcher picks
 * the table and row filter for every operation, and DatabaseHelper builds the schema on first
 * database access. insert writes a download and its zoom rows in one transaction, then starts
 * MapDownloadService; every write notifies observers of the URI it was given. Queries return
 * cursors wrapped so that callers cannot delete or commit through them.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import com.dalsatix.android.gaiagps.livefolder.LiveFolderActivity;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import java.util.HashSet;

public class MapDownloadProvider extends ContentProvider {
	
	private static final String DB_NAME = "gaiagps_download.db";
	private static final String DB_TABLE_DOWNLOADS = "downloads";
	private static final String DB_TABLE_DOWNLOAD_PARAMS = "download_params";
	private static final int DB_VERSION = 1;
	
	private static final String DOWNLOAD_LIST_TYPE = "vnd.android.cursor.dir/download";
	private static final String DOWNLOAD_TYPE = "vnd.android.cursor.item/download";
	private static final String DOWNLOAD_PARAM_TYPE = "vnd.android.cursor.item/download_param";
	
	private static final int DOWNLOADS = 1;
	private static final int DOWNLOADS_ID = 2;
	private static final int DOWNLOADS_PARAM_ID = 3;

	/**
	 * Maps content URIs to the three cases used throughout; the # segment only matches digits, so
	 * the id parsed later from path segment 1 is numeric.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI("gaiagps_downloads", "download", DOWNLOADS);
		sURIMatcher.addURI("gaiagps_downloads", "download/#", DOWNLOADS_ID);
		sURIMatcher.addURI("gaiagps_downloads", "download_param/#", DOWNLOADS_PARAM_ID);
	}
	
	/**
	 * Columns of the downloads table in schema order; the HashSet built below holds the same
	 * names.
	 */
	public static final String[] sDownloadReadableColumnsArray = new String[] {
			"_id",
			"title",
			"description",
			"destination_path",
			"resource_type",
			"source_type",
			"lat",
			"lon",
			"map_zoom",
			"start_zoom",
			"end_zoom",
			"created_time",
			"modified_time",
			"status",
			"notification_updated"
	};
	
	private static HashSet<String> sDownloadReadableColumnsSet;
	static {
		sDownloadReadableColumnsSet = new HashSet<String>();
		for (int i = 0; i < sDownloadReadableColumnsArray.length; ++i) {
			sDownloadReadableColumnsSet.add(sDownloadReadableColumnsArray[i]);
		}
	}
	
	/**
	 * Columns of the download_params table, where one row describes one zoom level of one
	 * download.
	 */
	public static final String[] sParamReadableColumnsArray = new String[] {
		"_id",
		"download_id",
		"start_x",
		"start_y",
		"end_x",
		"end_y",
		"zoom",
		"total_file_count",
		"thread_1_downloaded_count",
		"thread_2_downloaded_count",
		"created_time",
		"modified_time"
	};
	
	private static HashSet<String> sParamReadableColumnsSet;
	static {
		sParamReadableColumnsSet = new HashSet<String>();
		for (int i = 0; i < sParamReadableColumnsArray.length; ++i) {
			sParamReadableColumnsSet.add(sParamReadableColumnsArray[i]);
		}
	}
	
	private SQLiteOpenHelper mOpenHelper = null;

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is opened, or created through
		// DatabaseHelper.onCreate, on the first getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String retval = null;
		
		switch (sURIMatcher.match(uri)) {
		case DOWNLOADS:
			retval = DOWNLOAD_LIST_TYPE;
			break;
		case DOWNLOADS_ID:
			retval = DOWNLOAD_TYPE;
			break;
		case DOWNLOADS_PARAM_ID:
			retval = DOWNLOAD_PARAM_TYPE;
			break;
		default:
			// An unknown URI throws rather than returning null.
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "calling getType on an unknown URI: " + uri);
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		return retval;
	}
	
	/**
	 * Every column except _id is NOT NULL, so an insert that leaves out any of them fails, and
	 * title is UNIQUE, so the database refuses a second download with a title already in use. The
	 * SQLException is logged and rethrown so that opening the database fails.
	 */
	private void createTable(SQLiteDatabase db) {
		try {
			StringBuilder buff = new StringBuilder();
			buff.append("CREATE TABLE ").append(DB_TABLE_DOWNLOADS);
			buff.append("(");
			buff.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			buff.append("title").append(" TEXT UNIQUE NOT NULL, ");
			buff.append("description").append(" TEXT NOT NULL, ");
			buff.append("destination_path").append(" TEXT NOT NULL, ");
			buff.append("resource_type").append(" INTEGER NOT NULL, ");
			buff.append("source_type").append(" INTEGER NOT NULL, ");
			buff.append("lat").append(" NUMERIC NOT NULL, ");
			buff.append("lon").append(" NUMERIC NOT NULL, ");
			buff.append("map_zoom").append(" INTEGER NOT NULL, ");
			buff.append("start_zoom").append(" INTEGER NOT NULL, ");
			buff.append("end_zoom").append(" INTEGER NOT NULL, ");	
			buff.append("created_time").append(" BIGINT NOT NULL, ");
			buff.append("modified_time").append(" BIGINT NOT NULL, ");
			buff.append("status").append(" INTEGER NOT NULL, ");
			buff.append("notification_updated").append(" INTEGER NOT NULL ");
			buff.append(");");
			db.execSQL(buff.toString());
				
			buff.setLength(0);  // clear for reuse
			buff.append("CREATE TABLE ").append(DB_TABLE_DOWNLOAD_PARAMS);
			buff.append("(");
			buff.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			buff.append("download_id").append(" INTEGER NOT NULL, ");
			buff.append("start_x").append(" INTEGER NOT NULL, ");
			buff.append("start_y").append(" INTEGER NOT NULL, ");
			buff.append("end_x").append(" INTEGER NOT NULL, ");
			buff.append("end_y").append(" INTEGER NOT NULL, ");	
			buff.append("zoom").append(" INTEGER NOT NULL, ");
			buff.append("total_file_count").append(" INTEGER NOT NULL, ");
			buff.append("thread_1_downloaded_count").append(" INTEGER NOT NULL, ");
			buff.append("thread_2_downloaded_count").append(" INTEGER NOT NULL, ");
			buff.append("created_time").append(" BIGINT NOT NULL, ");
			buff.append("modified_time").append(" BIGINT NOT NULL ");
			buff.append(");");
			db.execSQL(buff.toString());
		} catch (SQLException ex) {
			Log.e("GaiaGPS", "couldn't create tables in downloads database");
			throw ex;
		}
	}
	
	private void dropTable(SQLiteDatabase db) {
		try {
			// Param rows are dropped before downloads, and IF EXISTS lets a partly created schema
			// still be dropped.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DOWNLOAD_PARAMS);	
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DOWNLOADS);		
		} catch (SQLException ex) {
			Log.e("GaiaGPS", "couldn't drop tables in downloads database");
			throw ex;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Only the list URI accepts inserts; per-download and param URIs are rejected.
		if (sURIMatcher.match(uri) != DOWNLOADS) {
			Log.d("GaiaGPS", "calling insert on an unknown/invalid URI: " + uri);
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		
		Uri ret = null;
		// Only known columns are copied from the caller's values, so the per-zoom keys stay out of
		// the downloads row. A missing or unconvertible field leaves its column out, the NOT NULL
		// constraint then fails the insert, rowID becomes -1 and the method returns null.
		ContentValues filteredValues = new ContentValues();
		copyString("title", values, filteredValues);
		copyString("description", values, filteredValues);
		copyString("destination_path", values, filteredValues);
		copyInteger("resource_type", values, filteredValues);
		copyInteger("source_type", values, filteredValues);
		copyDouble("lat", values, filteredValues);
		copyDouble("lon", values, filteredValues);
		copyInteger("map_zoom", values, filteredValues);
		copyInteger("start_zoom", values, filteredValues);
		copyInteger("end_zoom", values, filteredValues);
		// Timestamps, the starting status of 1 and a cleared notification flag are always set
		// here, overriding anything the caller supplied.
		filteredValues.put("created_time", System.currentTimeMillis());
		filteredValues.put("modified_time", System.currentTimeMillis());
		filteredValues.put("status", 1);
		filteredValues.put("notification_updated", 0);
		
		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "initiating download with title " + filteredValues.getAsString("title"));
		
		// The download row and its zoom rows are written in one transaction so they become visible
		// together.
		db.beginTransaction();
		long rowID = db.insert(DB_TABLE_DOWNLOADS, null, filteredValues);
		if (rowID != -1) {
			// insert into download param table
			int zoomMin = values.getAsInteger("start_zoom");
			int zoomMax = values.getAsInteger("end_zoom");
			for (int i = zoomMin; i <= zoomMax; i++) {
				ContentValues paramValues = new ContentValues();
				paramValues.put("download_id", rowID);
				paramValues.put("start_x", values.getAsInteger(i+"_start_x"));
				paramValues.put("start_y", values.getAsInteger(i+"_start_y"));
				paramValues.put("end_x", values.getAsInteger(i+"_end_x"));
				paramValues.put("end_y", values.getAsInteger(i+"_end_y"));
				paramValues.put("zoom", values.getAsInteger(i+"_zoom"));
				paramValues.put("total_file_count", values.getAsInteger(i+"_total_file_count"));
				paramValues.put("thread_1_downloaded_count", values.getAsInteger(i+"_thread_1_downloaded_count"));
				paramValues.put("thread_2_downloaded_count", values.getAsInteger(i+"_thread_2_downloaded_count"));
				paramValues.put("created_time", System.currentTimeMillis());
				paramValues.put("modified_time", System.currentTimeMillis());
				// A failed param insert is only logged; the transaction is still marked
				// successful, so the download row is kept.
				if (db.insert(DB_TABLE_DOWNLOAD_PARAMS, null, paramValues) == -1) {
					Log.d("GaiaGPS", "couldn't insert into downloads param database");
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
			Context context = getContext();
			// The service is started after the commit, so the new rows are already in place when
			// it runs.
			Intent intent = new Intent(context, MapDownloadService.class);
			context.startService(intent);
			// The returned URI appends the new row id, e.g. id 7 gives CONTENT_URI_DOWNLOAD
			// followed by /7.
			ret = Uri.parse(MapDownloadConstants.CONTENT_URI_DOWNLOAD + "/" + rowID);
			// Always notify only on the list, because insert doesn't affect
			// existing rows.
			context.getContentResolver().notifyChange(uri, null);
		} else {
			// Ending the transaction without marking it successful keeps nothing.
			db.endTransaction();
			Log.d("GaiaGPS", "couldn't insert into downloads database");
		}
		
		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		Cursor ret = null;
		// The live-folder URI is compared as a string before the matcher runs. It lists each title
		// as name with its description, only for status 11, 1 or 2, sorted by title, and ignores
		// the caller's projection, selection and sort order.
		if (LiveFolderActivity.CONTENT_URI.toString().equals(uri.toString())) {
			qb.setTables(DB_TABLE_DOWNLOADS);
			String[] projectionInUse = new String[] {  
	                "_id",
	                "title" + " AS name",
	                "description" + " AS description",
	        };
			StringBuilder where = new StringBuilder();
			where.append("status").append(" IN (?,?,?) ");
			String[] selectArgsInUse = new String[] {
				Integer.toString(11),
				Integer.toString(1),
				Integer.toString(2),
			};

			ret = qb.query(db, projectionInUse, where.toString(), selectArgsInUse, null, null, "title" + " ASC");
            if (ret != null) {
                // The wrapper blocks row deletes and commits through the returned cursor.
                ret = new ReadOnlyCursorWrapper(ret);
            }
			if (ret != null) {
				// Registering the requested URI lets notifyChange calls on that URI from writes
				// refresh this cursor.
				ret.setNotificationUri(getContext().getContentResolver(), uri);
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "created cursor " + ret + " on behalf of " + Binder.getCallingPid());
			} else {
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "query failed in downloads database");
			}
		} else {
			int match = sURIMatcher.match(uri);
			switch (match) {
				case DOWNLOADS_ID:
					qb.setTables(DB_TABLE_DOWNLOADS);
					qb.appendWhere("_id=");
					// The id filter is added to the WHERE clause, and the builder combines it with
					// the caller's selection.
					qb.appendWhere(Long.toString(Long.parseLong(uri.getPathSegments().get(1))));
					break;
				case DOWNLOADS:
					qb.setTables(DB_TABLE_DOWNLOADS);
					break;
				case DOWNLOADS_PARAM_ID:
					qb.setTables(DB_TABLE_DOWNLOAD_PARAMS);
					// For param URIs the number is a download id, not a param row id, so the
					// cursor holds every zoom row of that download.
					qb.appendWhere("download_id=");
					qb.appendWhere(Long.toString(Long.parseLong(uri.getPathSegments().get(1))));
					break;
				default:
					if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "querying unknown URI: " + uri);
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		
			ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            if (ret != null) {
                ret = new ReadOnlyCursorWrapper(ret);
            }
			if (ret != null) {
				ret.setNotificationUri(getContext().getContentResolver(), uri);
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "created cursor " + ret + " on behalf of " + Binder.getCallingPid());
			} else {
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "query failed in downloads database");
			}
		}

		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		
		switch (sURIMatcher.match(uri)) {
			case DOWNLOADS:
			case DOWNLOADS_ID:
				// For the list URI the caller's clause is only put in parentheses; for an id URI
				// it is joined to an id match. E.g. where status=? on download/5 gives ( status=?
				// ) AND  ( _id = 5 ). With no where on the list URI the clause stays empty and
				// every row is updated.
				String myWhere = "";
				if (where != null) {
					if (sURIMatcher.match(uri) == DOWNLOADS) {
						myWhere = "( " + where + " )";
					} else {
						myWhere = "( " + where + " ) AND ";
					}
				}
				if (sURIMatcher.match(uri) == DOWNLOADS_ID) {
					long rowId = Long.parseLong(uri.getPathSegments().get(1));
					myWhere += " ( " + "_id" + " = " + rowId + " ) ";
				}
				// Empty values skip the database and report zero rows, but observers are still
				// notified below.
				if (values.size() > 0) {
					count = db.update(DB_TABLE_DOWNLOADS, values, myWhere, whereArgs);
				} else {
					count = 0;
				}
				break;
			case DOWNLOADS_PARAM_ID:
				myWhere = "";
				if (where != null) {
					myWhere = "( " + where + " ) AND ";
				}
				// Here the number in the URI is matched against the param row's own _id.
				long rowId = Long.parseLong(uri.getPathSegments().get(1));
				myWhere += " ( " + "_id" + " = " + rowId + " ) ";
				if (values.size() > 0) {
					count = db.update(DB_TABLE_DOWNLOAD_PARAMS, values, myWhere, whereArgs);
				} else {
					count = 0;
				}
				break;
			default:
				Log.d("GaiaGPS", "updating unknown/invalid URI: " + uri);
				throw new UnsupportedOperationException("Cannot update URI: " + uri);
		}
		// Observers of this URI are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		switch (sURIMatcher.match(uri)) {
			case DOWNLOADS:
			case DOWNLOADS_ID:
				String myWhere = "";
				if (where != null) {
					if (sURIMatcher.match(uri) == DOWNLOADS) {
						myWhere = "( " + where + " )";
					} else {
						myWhere = "( " + where + " ) AND ";
					}
				}
				if (sURIMatcher.match(uri) == DOWNLOADS_ID) {
					long rowId = Long.parseLong(uri.getPathSegments().get(1));
					myWhere += " ( " + "_id" + " = " + rowId + " ) ";
				}
				// With a selection on the list URI, param rows are removed first through a
				// subquery on downloads, because once those downloads are gone the subquery would
				// match nothing. The same whereArgs fill the placeholders in both statements.
				if (sURIMatcher.match(uri) == DOWNLOADS && where != null) {
					// the per-zoom rows of the downloads that the selection picks, while those are there
					db.delete(DB_TABLE_DOWNLOAD_PARAMS, "download_id IN (SELECT _id FROM " + DB_TABLE_DOWNLOADS
							+ " WHERE " + myWhere + ")", whereArgs);
					count = db.delete(DB_TABLE_DOWNLOADS, myWhere, whereArgs);
					break;
				}
				// For an id URI the caller's clause is dropped after the downloads delete, and
				// params are matched only by download_id. On the list URI with no where both
				// clauses are empty, which removes every row of both tables.
				count = db.delete(DB_TABLE_DOWNLOADS, myWhere, whereArgs);
				if (sURIMatcher.match(uri) == DOWNLOADS_ID) {
					long rowId = Long.parseLong(uri.getPathSegments().get(1));
					myWhere = " ( " + "download_id" + " = " + rowId + " ) ";
				}
				db.delete(DB_TABLE_DOWNLOAD_PARAMS, myWhere, null);
				break;
			case DOWNLOADS_PARAM_ID:
				myWhere = "";
				if (where != null) {
					myWhere = "( " + where + " ) AND ";
				}
				// Removes the zoom rows of the download whose id is in the URI, narrowed by any
				// clause the caller gave.
				long rowId = Long.parseLong(uri.getPathSegments().get(1));
				myWhere += " ( " + "download_id" + " = " + rowId + " ) ";
				count = db.delete(DB_TABLE_DOWNLOAD_PARAMS, myWhere, whereArgs);
				break;
			default:
				Log.d("GaiaGPS", "deleting unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot delete URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Copies the value only when from holds the key and it converts to the type; otherwise to is
	 * left without the key. The other copy helpers below follow the same rule.
	 */
	private static final void copyInteger(String key, ContentValues from, ContentValues to) {
		Integer i = from.getAsInteger(key);
		if (i != null) {
			to.put(key, i);
		}
	}

	private static final void copyLong(String key, ContentValues from, ContentValues to) {
		Long i = from.getAsLong(key);
		if (i != null) {
			to.put(key, i);
		}
	}

	private static final void copyDouble(String key, ContentValues from, ContentValues to) {
		Double i = from.getAsDouble(key);
		if (i != null) {
			to.put(key, i);
		}
	}

	private static final void copyBoolean(String key, ContentValues from, ContentValues to) {
		Boolean b = from.getAsBoolean(key);
		if (b != null) {
			to.put(key, b);
		}
	}

	private static final void copyString(String key, ContentValues from, ContentValues to) {
		String s = from.getAsString(key);
		if (s != null) {
			to.put(key, s);
		}
	}

	/**
	 * The constructor casts the wrapped cursor to CrossProcessCursor, as SQLite cursors are, and
	 * throws ClassCastException for any other kind. Row deletes and committed updates throw
	 * SecurityException, while window filling, window access and moves go to the wrapped cursor so
	 * its data can still cross processes.
	 */
	private class ReadOnlyCursorWrapper extends CursorWrapper implements CrossProcessCursor {
		private CrossProcessCursor mCursor;

		public ReadOnlyCursorWrapper(Cursor cursor) {
			super(cursor);
			mCursor = (CrossProcessCursor) cursor;
		}

		public boolean deleteRow() {
			throw new SecurityException("Map download manager cursors are read-only");
		}

		public boolean commitUpdates() {
			throw new SecurityException("Map download manager cursors are read-only");
		}

		@Override
		public void fillWindow(int pos, CursorWindow window) {
			mCursor.fillWindow(pos, window);
		}

		@Override
		public CursorWindow getWindow() {
			return mCursor.getWindow();
		}

		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			return mCursor.onMove(oldPosition, newPosition);
		}
	}

	private final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(final Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "populating new database");
			createTable(db);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldV, final int newV) {
			Log.i("GaiaGPS", "Upgrading downloads database from version " + oldV + " to " + newV + ", which will destroy all old data");
			dropTable(db);
			createTable(db);
		}
	}
}
