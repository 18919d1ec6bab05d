/*
 * Reads its inputs from system properties, serves the folder over a local HTTP proxy, and starts
 * the playback host with the given song length. When a cover path is given, it first adds an album
 * row holding the artist, album and cover path to the media library. It then builds a one-song
 * playlist, launches the starter, and waits for the player activity the starter asks for. Finally
 * it builds that activity, lets up to three seconds pass, and prints the screen.
 */
package melrovex.tinker.prance.light.edict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackService;
import standin.WebStandIn;

/**
 * The start: runs the app in Robolectric for one song of a folder (see README) and prints what the
 * player screen shows. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

	@Test
	public void start() throws Exception {
		// folder, file, title and seconds have no default, so a missing one fails here, in new
		// File or in Integer.parseInt. artist and album fall back to empty text.
		File folder = new File(System.getProperty("folder"));
		String file = System.getProperty("file"), title = System.getProperty("title");
		String artist = System.getProperty("artist", ""), album = System.getProperty("album", "");
		int seconds = Integer.parseInt(System.getProperty("seconds"));
		Application app = RuntimeEnvironment.getApplication();
		// This must come before anything downloads, because it points the JVM's HTTP proxy at the
		// local server that serves the folder.
		WebStandIn web = new WebStandIn(folder);
		StreamingMediaPlaybackService service = AppTestBase.startHost(app, seconds);
		if (System.getProperty("cover") != null) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Audio.Albums.ARTIST, artist);
			row.put(MediaStore.Audio.Albums.ALBUM, album);
			row.put(MediaStore.Audio.Albums.ALBUM_ART, System.getProperty("cover"));
			app.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, row);
		}

		String url = "http://songs.example/" + file;
		HashMap<String, Object> song = new HashMap<String, Object>();
		song.put("name", title);
		song.put("artist", artist);
		song.put("url", url);
		// Size is the file length in whole KiB, rounded down: 150000 bytes gives "146". Duration
		// is the song length in seconds, as text.
		song.put("size", String.valueOf(new File(folder, file).length() / 1024));
		song.put("duration", String.valueOf(seconds));
		Intent intent = AppTestBase.withPlaylist(
				NetStreamStarterActivity.makeIntent(app, url, title, artist, album, "", false), song);
		Robolectric.buildActivity(NetStreamStarterActivity.class, intent).setup();
		// The starter asks for the player with startActivity. The wait ends once such an intent is
		// recorded, and the next line builds the player from it.
		AppTestBase.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		SearchMusicPlayerActivity player = Robolectric.buildActivity(SearchMusicPlayerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// Idles for no longer than the song itself: a 2-second song idles 2 s, and any longer song
		// idles 3 s.
		AppTestBase.idleFor(Math.min(3, seconds));

		System.out.println("Title:  " + ((TextView) player.findViewById(R.id.tvSongName_search)).getText());
		System.out.println("Artist: " + ((TextView) player.findViewById(R.id.tvArtist_search)).getText());
		System.out.println("Clock:  " + ((TextView) player.findViewById(R.id.CurrentTime_search)).getText()
				+ (service.isPlaying() ? " (playing)" : " (not playing)"));
		// "shown" means the ImageView holds any drawable at all.
		System.out.println("Cover:  " + (((ImageView) player.findViewById(R.id.AlbumArt_search)).getDrawable() != null ? "shown" : "none"));
		System.out.println("Lyric:\n" + ((TextView) player.findViewById(R.id.Lyric_search)).getText());
		// Clears the proxy properties and shuts the server down.
		web.stop();
	}
}
