/*
 * Tests the player screen's lyric and album-cover views. Lyric files are written next to the songs
 * that the web server serves, and each openAtOnce call opens the player for one title, artist and
 * album. Covers come from an album row inserted through the media provider.
 */
package melrovex.tinker.prance.light.edict;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LyricAndCoverTest extends AppTestBase {

	private void lyric(String file, String text) throws Exception {
		Files.write(new File(folder.getRoot(), file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void lyricOfEachSongIsShownAndUnknownSongSaysNoLyric() throws Exception {
		lyric("moon.lrc", "[ti:月亮]\n[ar:Ann]\n[al:Best]\n[00:01.00]bright moon\n[00:05.00]over the sea\n");
		lyric("two.lrc", "[ti:Two]\n[ar:Bob]\n[00:02.00]second song\n");

		// The artist is given in capitals while the lyric file says Ann.
		TextView text = openAtOnce("月亮", "ANN", "Best").findViewById(R.id.Lyric_search);
		// Expected text: the tag values each on their own line, then the timed lines with the
		// closing bracket dropped.
		assertEquals("月亮\nAnn\nBest\n[00:01.00bright moon\n[00:05.00over the sea", text.getText().toString());
		// Opaque white.
		assertEquals(0xffffffff, text.getCurrentTextColor());
		text = openAtOnce("Two", "Bob", "Other").findViewById(R.id.Lyric_search);
		assertEquals("Two\nBob\n[00:02.00second song", text.getText().toString());

		SearchMusicPlayerActivity player = openAtOnce("Unknown", "Bob", "Other");
		assertEquals("No Lyric", ((TextView) player.findViewById(R.id.Lyric_search)).getText().toString());
		// Clicking view 2 must make view 1 visible.
		player.findViewById(2).performClick();
		assertEquals(android.view.View.VISIBLE, player.findViewById(1).getVisibility());
	}

	@Test
	public void coverOfKnownAlbumIsShown() throws Exception {
		File art = new File(folder.getRoot(), "cover.png");
		// Any real PNG would do; the width check below expects 24 pixels.
		Files.copy(Paths.get("src/main/res/drawable/stat_notify_musicplayer.png"), art.toPath());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Audio.Albums.ARTIST, "Ann");
		row.put(MediaStore.Audio.Albums.ALBUM, "Best");
		row.put(MediaStore.Audio.Albums.ALBUM_ART, art.getPath());
		app.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, row);

		ImageView cover = openAtOnce("One", "Ann", "Best").findViewById(R.id.AlbumArt_search);
		assertTrue(cover.getDrawable() instanceof BitmapDrawable);
		// 24 is the copied image's width, which shows that the decoded art file is the one
		// displayed.
		assertEquals(24, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		// Same artist but another album: no row matches, so no image is set.
		cover = openAtOnce("One", "Ann", "Other").findViewById(R.id.AlbumArt_search);
		assertNull(cover.getDrawable());
	}
}
