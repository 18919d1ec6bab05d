/*
 * A content provider over one SQLite table, picked by table() so that Downloaded can reuse all of
 * it on another table in the same downloads.db. Each operation passes the caller's selection
 * through, narrowed to one _id when the URI ends in a row id. A successful insert calls
 * onInserted, which here broadcasts DOWNLOAD_WAKEUP to DownloadReceiver so that queued rows get
 * downloaded.
 */
package melrovex.tinker.prance.light.edict.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The queue of downloads to do; a row inserted here wakes the downloads. */
public class DownloadQueue extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://melrovex.tinker.prance.light.edict.downloadqueue/queue");

	/**
	 * Made in onCreate; each operation asks it for the database, which SQLiteOpenHelper creates on
	 * first use.
	 */
	private DatabaseHelper mHelper;

	/** The table behind this provider's CONTENT_URI. */
	protected String table() {
		return "queue";
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(table(), projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(table(), null, values);
		// insert gives -1 on failure, which becomes a null URI and no wake-up broadcast.
		if (id < 0) {
			return null;
		}
		onInserted();
		// The new id is appended to the caller's URI, so id 7 inserted on the queue URI yields
		// that URI with /7 on the end.
		return ContentUris.withAppendedId(uri, id);
	}

	protected void onInserted() {
		getContext().sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_WAKEUP")
				.setClass(getContext(), DownloadReceiver.class));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(table(), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** A row's URI, as ContentUris.withAppendedId gives it, narrows the selection to that _id. */
	private static boolean isRow(Uri uri) {
		// The table URI has one path segment (queue) and a row URI has two (queue/7).
		return uri.getPathSegments().size() > 1;
	}

	private static String where(Uri uri, String selection) {
		// Example: selection "control=0" on queue/7 becomes (control=0) AND (_id=?), with args
		// ending in "7"; a null selection gives just _id=?.
		return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
				: selectionArgs;
	}

	/** One database for the queue and the downloaded songs. */
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Fixed at version 1, so onCreate runs only for a new database file, and schema edits
			// made there reach existing installs only through onUpgrade.
			super(context, "downloads.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created together, because Downloaded reads the same file and has no
			// helper of its own.
			db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
					+ " album TEXT, control INTEGER, uri TEXT, mimetype TEXT, hint TEXT, _data TEXT,"
					+ " status INTEGER, lastmod INTEGER, lyric TEXT)");
			db.execSQL("CREATE TABLE downloaded (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
					+ " mimetype TEXT, lastmod INTEGER, artist TEXT, album TEXT, lyric TEXT, title TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
