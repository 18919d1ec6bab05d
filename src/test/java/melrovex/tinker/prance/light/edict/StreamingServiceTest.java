/*
 * Tests that drive StreamingMediaPlaybackService directly; the base class provides app, service,
 * folder, and seen, which collects the service's broadcasts. A test opens a playlist, waits until
 * the load-complete broadcast is seen, then plays. Later commands go out as broadcasts, either as
 * SERVICECMD with a CMDNAME extra or as a dedicated action, and the main looper is idled before
 * each check. Hooks in ShadowMediaPlayer let tests record every player created and hold back a
 * song's preparation, so the order of download, replacement and completion can be forced.
 */
package melrovex.tinker.prance.light.edict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import melrovex.tinker.prance.light.edict.entity.Constants;
import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackService;

public class StreamingServiceTest extends AppTestBase {

	/**
	 * The songs travel as the extras of a playlist intent. play is called only after
	 * STREAMING_LOAD_COMPLETE appears in seen, and always with title One and artist Ann, whatever
	 * the playlist holds.
	 */
	private void openAndPlay(java.util.HashMap<String, Object>... songs) throws InterruptedException {
		service.open(withPlaylist(new Intent(), songs).getExtras(), app);
		waitFor(() -> seen.contains(StreamingMediaPlaybackService.STREAMING_LOAD_COMPLETE));
		service.play("One", "Ann", "");
	}

	/**
	 * Idling after the broadcast lets the service's receiver run before the caller asserts.
	 */
	private void command(Intent intent) {
		app.sendBroadcast(intent);
		idleFor(0);
	}

	/**
	 * The generic command form: a single SERVICECMD action, with the command in the CMDNAME extra.
	 */
	private static Intent cmd(String name) {
		return new Intent(StreamingMediaPlaybackService.SERVICECMD).putExtra(StreamingMediaPlaybackService.CMDNAME, name);
	}

	@Test
	public void openStreamsFirstSongAndPlayPostsNotification() throws Exception {
		openAndPlay(song("One", "Ann", "one.mp3"));
		assertTrue(seen.contains(StreamingMediaPlaybackService.STREAMING_LOADING_DATA));
		assertTrue(seen.contains(StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE));
		// The first downloaded piece of the song is expected to be exactly 192 KiB, or 196608
		// bytes, stored in downloadingMedia_0.dat.
		assertEquals(192 * 1024, new File(Constants.getAppDir(), "downloadingMedia_0.dat").length());
		assertTrue(service.isPlaying());
		// The app-wide isPlay value is 1 while playing; the next test expects 2 once paused.
		assertEquals(1, ((AppValues) app).isPlay);

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(StreamingMediaPlaybackService.PLAYBACKSERVICE_STATUS);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View v = n.contentView.apply(app, null);
		assertEquals("One", ((TextView) v.findViewById(R.id.trackname)).getText().toString());
		// The second line joins artist and album. This test gives no album name, so Unknown album
		// is expected in its place.
		assertEquals("Ann - Unknown album", ((TextView) v.findViewById(R.id.artistalbum)).getText().toString());
	}

	@Test
	public void commandsPauseResumeAndMoveThroughThePlaylist() throws Exception {
		openAndPlay(song("One", "Ann", "one.mp3"), song("Two", "Bob", "two.mp3"));
		// Both forms must act alike. Toggle, play and pause flip the state whether sent as a
		// command or as an action intent, and stop leaves playback not playing.
		command(cmd(StreamingMediaPlaybackService.CMDPAUSE));
		assertFalse(service.isPlaying());
		assertEquals(2, ((AppValues) app).isPlay);
		command(cmd(StreamingMediaPlaybackService.CMDTOGGLEPAUSE));
		assertTrue(service.isPlaying());
		command(new Intent(StreamingMediaPlaybackService.TOGGLEPAUSE_ACTION));
		assertFalse(service.isPlaying());
		command(cmd(StreamingMediaPlaybackService.CMDPLAY));
		assertTrue(service.isPlaying());
		command(new Intent(StreamingMediaPlaybackService.PAUSE_ACTION));
		command(new Intent(StreamingMediaPlaybackService.PLAY_ACTION));
		assertTrue(service.isPlaying());
		command(cmd(StreamingMediaPlaybackService.CMDSTOP));
		assertFalse(service.isPlaying());

		// With two songs, next goes from one to two and wraps from two back to one. previous on
		// the first song stays there rather than wrapping to the last.
		command(cmd(StreamingMediaPlaybackService.CMDNEXT));
		assertEquals("http://songs.example/two.mp3", service.getSongURL());
		command(new Intent(StreamingMediaPlaybackService.NEXT_ACTION));
		assertEquals("http://songs.example/one.mp3", service.getSongURL());
		command(cmd(StreamingMediaPlaybackService.CMDPREVIOUS));
		assertEquals("http://songs.example/one.mp3", service.getSongURL());
		command(new Intent(StreamingMediaPlaybackService.NEXT_ACTION));
		command(new Intent(StreamingMediaPlaybackService.PREVIOUS_ACTION));
		assertEquals("http://songs.example/one.mp3", service.getSongURL());
	}

	@Test
	public void shortSongPlaysAndEveryReplacedPlayerIsReleased() throws Exception {
		// A 100 KiB file of zeros, smaller than the 192 KiB first piece. It checks that a song
		// shorter than one piece still preloads and plays.
		Files.write(new File(folder.getRoot(), "short.mp3").toPath(), new byte[100 * 1024]);
		List<MediaPlayer> made = new CopyOnWriteArrayList<MediaPlayer>();
		// Records every MediaPlayer created. The list allows adds while
		// assertOnlyCurrentPlayerLives iterates over it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
		openAndPlay(song("Short", "Ann", "short.mp3"), song("Two", "Bob", "two.mp3"));
		assertTrue(seen.contains(StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE));
		assertTrue(service.isPlaying());
		assertOnlyCurrentPlayerLives(made);
		// Clearing seen makes the wait below match the new song's load-complete broadcast, not the
		// first song's.
		seen.clear();
		command(cmd(StreamingMediaPlaybackService.CMDNEXT));
		waitFor(() -> seen.contains(StreamingMediaPlaybackService.STREAMING_LOAD_COMPLETE));
		assertOnlyCurrentPlayerLives(made);
	}

	/**
	 * Expects more than one player to have been made. Every one of them must be released, shown by
	 * the END state, except the player the service currently holds.
	 */
	private static void assertOnlyCurrentPlayerLives(List<MediaPlayer> made) {
		assertTrue(made.size() > 1);
		for (MediaPlayer p : made) {
			assertEquals(p == StreamingMediaPlaybackService.mPlayer.getMediaPlayer(),
					shadowOf(p).getState() != ShadowMediaPlayer.State.END);
		}
	}

	@Test
	public void endOfSnapshotWhileNextSongLoadsIsNotItsEnd() throws Exception {
		openAndPlay(song("One", "Ann", "one.mp3"), song("Two", "Bob", "two.mp3"));
		// Taken from the first song's player before next replaces it, so its completion can be
		// fired late.
		MediaPlayer.OnCompletionListener end = shadowOf(StreamingMediaPlaybackService.mPlayer.getMediaPlayer())
				.getOnCompletionListener();
		CountDownLatch loading = new CountDownLatch(1);
		CountDownLatch go = new CountDownLatch(1);
		// The next song's preparation signals loading, then blocks until go opens or 10 s pass,
		// and reports a 180000 ms length. This makes the old completion fire while the new song is
		// still mid-load.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			loading.countDown();
			try {
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(180000, 0);
		});
		command(cmd(StreamingMediaPlaybackService.CMDNEXT));
		assertTrue(loading.await(10, TimeUnit.SECONDS)); // the second song's first snapshot
		// Fired while the second song is still loading. After the looper runs, go releases the
		// load, and by then no playback-complete broadcast may have been sent.
		end.onCompletion(null);
		idleFor(0);
		go.countDown();
		assertFalse(seen.contains(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE));
	}

	@Test
	public void callsPauseAndResumeAndEjectStops() throws Exception {
		openAndPlay(song("One", "Ann", "one.mp3"));
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the ring volume at 0, a ringing call leaves playback going; at volume 5 the same
		// call pauses it.
		am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(service.isPlaying());
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isPlaying());
		// Answering and then ending the call resumes play after two idle seconds. An outgoing
		// call, going to OFFHOOK straight from idle, also pauses playback.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idleFor(2);
		assertTrue(service.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(service.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idleFor(2);
		assertTrue(service.isPlaying());

		// Removing the storage card stops playback.
		command(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		assertFalse(service.isPlaying());
	}
}
