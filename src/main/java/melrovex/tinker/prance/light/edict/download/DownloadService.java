/*
 * Runs each start on a background AsyncTask. downloadQueued fetches every queue row that has
 * control 0 and a status not yet 200 into the app folder, and records the status, file path and
 * time on that row. When the task ends, on the main thread, the service broadcasts DOWNLOAD_MOVE
 * for the queue to DownloadReceiver. It then stops only that start's id, so a later start that is
 * still running keeps the service alive.
 */
package melrovex.tinker.prance.light.edict.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import melrovex.tinker.prance.light.edict.entity.Constants;
import melrovex.tinker.prance.light.edict.util.Utils;

/**
 * Downloads the queued rows still to do into the app's folder, then asks DownloadReceiver to move
 * the finished ones into the library.
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				downloadQueued();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_MOVE", DownloadQueue.CONTENT_URI)
						.setClass(DownloadService.this, DownloadReceiver.class));
				stopSelf(startId);
			}
		}.execute();
		// Not restarted if killed; rows left undone wait for the next wake-up.
		return START_NOT_STICKY;
	}

	private void downloadQueued() {
		Cursor c = getContentResolver().query(DownloadQueue.CONTENT_URI, null,
				"control=0 AND (status IS NULL OR status<>200)", null, null);
		if (c == null) {
			return;
		}
		try {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				ContentValues values = new ContentValues();
				try {
					Utils.ensureFileExists(Constants.getAppDir());
					// The file is named from the row's hint plus .mp3, so two rows with the same
					// hint write to the same file.
					File file = new File(Constants.getAppDir(), c.getString(c.getColumnIndexOrThrow("hint")) + ".mp3");
					int status = download(c.getString(c.getColumnIndexOrThrow("uri")), file);
					values.put("status", status);
					// The path and time are kept only for a 200; a 404 row keeps its old _data and
					// matches the query again on the next run.
					if (status == 200) {
						values.put("_data", file.getAbsolutePath());
						values.put("lastmod", System.currentTimeMillis());
					}
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				getContentResolver().update(ContentUris.withAppendedId(DownloadQueue.CONTENT_URI,
						c.getLong(c.getColumnIndexOrThrow("_id"))), values, null, null);
			}
		} finally {
			c.close();
		}
	}

	/** Answers the HTTP status; the body is stored in file only when it is 200. */
	private int download(String uri, File file) throws IOException {
		HttpURLConnection cn = (HttpURLConnection) new URL(uri).openConnection();
		// 28 seconds each for connecting and for every read.
		cn.setConnectTimeout(28 * 1000);
		cn.setReadTimeout(28 * 1000);
		int status = cn.getResponseCode();
		if (status != 200) {
			cn.disconnect();
			return status;
		}
		InputStream in = cn.getInputStream();
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[32768];
			int n;
			// Copies in 32 KB chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return status;
	}
}
