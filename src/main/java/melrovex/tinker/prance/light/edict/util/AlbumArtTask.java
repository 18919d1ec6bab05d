/*
 * Runs a MediaStore albums query on a worker thread for rows that match the artist and album
 * exactly, decodes the first row's art file, and reports back on the main thread. The listener
 * always gets AAT_OnBegin first and AAT_OnFinished last, with AAT_OnReady between them only when a
 * bitmap was decoded.
 */
package melrovex.tinker.prance.light.edict.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

/**
 * Finds an album's cover in the device's media library. Executed with {artist, album}.
 */
public class AlbumArtTask extends AsyncTask<String, Void, Bitmap> {
	public interface Listener {
		void AAT_OnBegin();

		void AAT_OnReady(Bitmap bmp);

		void AAT_OnFinished(boolean bError);
	}

	private final Context mContext;
	private final Listener mListener;

	public AlbumArtTask(Context context, Listener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.AAT_OnBegin();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums.ALBUM_ART },
				MediaStore.Audio.Albums.ARTIST + "=? AND " + MediaStore.Audio.Albums.ALBUM + "=?",
				params, null);
		if (c == null) {
			return null;
		}
		try {
			if (c.moveToFirst() && c.getString(0) != null) {
				// decodeFile yields null for a missing or unreadable file, which ends the same way
				// as no match.
				return BitmapFactory.decodeFile(c.getString(0));
			}
			return null;
		} finally {
			c.close();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null) {
			mListener.AAT_OnReady(bmp);
		}
		// bError is true alike for no row, no art path or a file that could not be decoded.
		mListener.AAT_OnFinished(bmp == null);
	}
}
