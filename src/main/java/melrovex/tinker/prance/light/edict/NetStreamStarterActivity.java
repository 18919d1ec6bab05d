/*
 * Builds intents that open this starter with StreamStarterActivity's extras; with playing true the
 * starter skips the service and goes straight to the player.
 */
package melrovex.tinker.prance.light.edict;

import android.content.Context;
import android.content.Intent;

/**
 * The starter for a song on the net; its caller adds the playlist under "arraylist".
 */
public class NetStreamStarterActivity extends StreamStarterActivity {
	public static Intent makeIntent(Context ctx, String url, String title,
			String artist, String album, String lyric, boolean playing) {
		return makeIntent(ctx, NetStreamStarterActivity.class, url, title, artist, album, lyric, playing);
	}
}
