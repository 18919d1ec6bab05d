/*
 * Reuses DownloadQueue on the downloaded table of the same database under its own authority;
 * inserts here wake nothing, because onInserted is empty.
 */
package melrovex.tinker.prance.light.edict.download;

import android.net.Uri;

/** The library of finished downloads, in the queue's database. */
public class Downloaded extends DownloadQueue {
	public static final Uri CONTENT_URI = Uri.parse("content://melrovex.tinker.prance.light.edict.downloaded/downloaded");

	@Override
	protected String table() {
		return "downloaded";
	}

	@Override
	protected void onInserted() {
	}
}
