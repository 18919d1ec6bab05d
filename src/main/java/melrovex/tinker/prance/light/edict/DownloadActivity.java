/*
 * Lists the rows behind contentUri() as two-line items, with the title above the artist, through a
 * cursor queried once in onCreate and closed in onDestroy. Subclasses change which rows are shown
 * by overriding contentUri(), because onCreate calls that method instead of naming a URI itself.
 */
package melrovex.tinker.prance.light.edict;

import android.app.ListActivity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import melrovex.tinker.prance.light.edict.download.DownloadQueue;

/** The list of downloads in the queue. */
public class DownloadActivity extends ListActivity {
	private Cursor mCursor;

	/** The rows that this list shows. */
	protected Uri contentUri() {
		return DownloadQueue.CONTENT_URI;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCursor = getContentResolver().query(contentUri(), null, null, null, null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
				new String[] { "title", "artist" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onDestroy() {
		mCursor.close();
		super.onDestroy();
	}
}
