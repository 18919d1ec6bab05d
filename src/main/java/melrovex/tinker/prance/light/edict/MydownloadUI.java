/*
 * Shows the Downloaded library instead of the queue by overriding contentUri(). A tap on a row
 * becomes a DOWNLOAD_OPEN broadcast to DownloadReceiver that carries the tapped row's URI.
 */
package melrovex.tinker.prance.light.edict;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import melrovex.tinker.prance.light.edict.download.DownloadReceiver;
import melrovex.tinker.prance.light.edict.download.Downloaded;

/** The downloaded songs; a tap plays one. */
public class MydownloadUI extends DownloadActivity {

	public static Intent makeIntent(Context ctx) {
		return new Intent(ctx, MydownloadUI.class);
	}

	@Override
	protected Uri contentUri() {
		return Downloaded.CONTENT_URI;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list id is the row's _id column, so appending it to Downloaded.CONTENT_URI names
		// exactly that row; setClass makes the broadcast explicit.
		sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_OPEN", ContentUris.withAppendedId(Downloaded.CONTENT_URI, id))
				.setClass(this, DownloadReceiver.class));
	}
}
