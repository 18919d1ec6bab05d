/*
 * Starts a playlist on the streaming service and then hands over to SearchMusicPlayerActivity.
 * onCreate registers for the preload-complete and load-error broadcasts, then binds the service
 * through StreamingMediaPlaybackServiceHelper. Once connected, the whole extras bundle, including
 * the "arraylist" playlist, goes to the service's open. Preload complete starts the player and
 * finishes, while an error shows its message and finishes. When the playing extra is true none of
 * this happens, so onDestroy must skip the unregister and unbind as well.
 */
package melrovex.tinker.prance.light.edict;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackService;
import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackServiceHelper;

/**
 * Opens the playlist in its extras on the streaming service and hands over to the player once
 * the first song is preloaded.
 */
public class StreamStarterActivity extends Activity {
	/**
	 * Extra keys shared by makeIntent, which writes them, and startPlayer, which reads them back
	 * for the player.
	 */
	private static final String P_URL = "url";
	private static final String P_TITLE = "title";
	private static final String P_ARTIST = "artist";
	private static final String P_ALBUM = "album";
	private static final String P_LYRIC = "lyric";
	private static final String P_PLAYING = "playing";

	/** Plays a downloaded file, from a receiver too. */
	public static void startActivity(Context ctx, String path, String title,
			String artist, String album, String lyric) {
		File file = new File(path);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		// The duration comes back in milliseconds as text, or as null when the retriever has none.
		String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		String url = file.toURI().toString();

		HashMap<String, Object> song = new HashMap<String, Object>();
		song.put("name", title);
		song.put("artist", artist);
		song.put("url", url);
		// Size in whole kilobytes, rounded down: a 204800-byte file gives "200".
		song.put("size", String.valueOf(file.length() / 1024));
		// Duration in whole seconds, with 0 when it is missing: "180000" gives "180".
		song.put("duration", String.valueOf(ms == null ? 0 : Long.parseLong(ms) / 1000));
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.add(song);

		// playing is false, so the starter opens this one-song list on the service rather than
		// jumping to the player.
		Intent intent = makeIntent(ctx, StreamStarterActivity.class, url, title, artist, album, lyric, false);
		intent.putExtra("arraylist", list);
		// Needed because ctx may be a receiver's or the application's context and not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	static Intent makeIntent(Context ctx, Class<?> cls, String url, String title,
			String artist, String album, String lyric, boolean playing) {
		Intent intent = new Intent(ctx, cls);
		intent.putExtra(P_URL, url);
		intent.putExtra(P_TITLE, title);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_ALBUM, album);
		intent.putExtra(P_LYRIC, lyric);
		intent.putExtra(P_PLAYING, playing);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(P_PLAYING, false)) {
			// The stream is open already: straight to the player.
			startPlayer();
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE);
		filter.addAction(StreamingMediaPlaybackService.STREAMING_LOAD_ERROR);
		// Registered before binding, so the broadcasts that follow the service's open are caught.
		registerReceiver(mStatusListener, filter);
		// When binding fails the screen closes at once; onDestroy still unregisters, and
		// unbindFromService returns quietly because no connection was recorded.
		if (!StreamingMediaPlaybackServiceHelper.bindToService(this, mOsc)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (!getIntent().getBooleanExtra(P_PLAYING, false)) {
			unregisterReceiver(mStatusListener);
			StreamingMediaPlaybackServiceHelper.unbindFromService(this);
		}
		super.onDestroy();
	}

	private void startPlayer() {
		Intent i = getIntent();
		SearchMusicPlayerActivity.startActivity(this, i.getStringExtra(P_URL), i.getStringExtra(P_TITLE),
				i.getStringExtra(P_ARTIST), i.getStringExtra(P_ALBUM), i.getStringExtra(P_LYRIC));
		finish();
	}

	private ServiceConnection mOsc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			// The helper's ServiceBinder sets mService before it forwards to this callback, so
			// mService is not null here.
			StreamingMediaPlaybackServiceHelper.mService.open(getIntent().getExtras(), StreamStarterActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
		}
	};

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter lets in only two actions, so anything other than preload complete is
			// STREAMING_LOAD_ERROR; its message is shown and the screen ends without reaching the
			// player.
			if (StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE.equals(intent.getAction())) {
				startPlayer();
			} else {
				Toast.makeText(StreamStarterActivity.this, intent.getStringExtra("error_message"),
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
}
