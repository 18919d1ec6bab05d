/*
 * Robolectric tests of the player screen, built on the shared test base, whose helpers supply app,
 * service, song(), withPlaylist() and the waiting and idling calls. Each test starts a song
 * through NetStreamStarterActivity, which hands off to SearchMusicPlayerActivity. It then checks
 * the screen's views against the playback service and against the notification the service posts.
 * Checks that depend on broadcasts or elapsed time follow an idleFor or a waitFor, so that work
 * posted to the main looper has run first.
 */
package melrovex.tinker.prance.light.edict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackService;

public class PlayerScreenTest extends AppTestBase {

	/**
	 * Plays one file from the song host. The starter intent and the one-song playlist name the
	 * same file, with title One and artist Ann, and the base helper runs the starter until it
	 * yields the player activity.
	 */
	private SearchMusicPlayerActivity play(String file) throws InterruptedException {
		Intent intent = NetStreamStarterActivity.makeIntent(app, "http://songs.example/" + file, "One", "Ann", "Best", "", false);
		return playThroughStarter(NetStreamStarterActivity.class, withPlaylist(intent, song("One", "Ann", file)));
	}

	/**
	 * Casts to TextView, so an id that belongs to any other kind of view throws
	 * ClassCastException.
	 */
	private static String text(SearchMusicPlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void starterEndsOnPlayingPlayerAndNotificationReopensIt() throws Exception {
		SearchMusicPlayerActivity player = play("one.mp3");
		assertEquals("One", text(player, R.id.tvSongName_search));
		assertEquals("Ann", text(player, R.id.tvArtist_search));
		assertTrue(service.isPlaying());

		// The ongoing notification is found by the service's PLAYBACKSERVICE_STATUS id, and its
		// content intent's saved intent is what a tap would send.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(StreamingMediaPlaybackService.PLAYBACKSERVICE_STATUS);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Launched from that tap, the starter is expected to finish at once and start the player,
		// whose intent carries the title in the "song" extra.
		assertTrue(Robolectric.buildActivity(NetStreamStarterActivity.class, tap).setup().get().isFinishing());
		assertEquals("One", openPlayer(shadowOf(app).getNextStartedActivity()).getIntent().getStringExtra("song"));
	}

	@Test
	public void unknownSongEndsInError() throws Exception {
		// The playlist names a file the host does not serve, so loading fails.
		Intent intent = NetStreamStarterActivity.makeIntent(app, "http://songs.example/none.mp3", "None", "Ann", "Best", "", false);
		NetStreamStarterActivity starter = Robolectric.buildActivity(NetStreamStarterActivity.class,
				withPlaylist(intent, song("None", "Ann", "none.mp3"))).setup().get();
		// The failure is expected to finish the starter, show a toast holding the URL, and start
		// no player activity.
		waitFor(starter::isFinishing);
		assertEquals("http://songs.example/none.mp3", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void buttonsPauseAndResumeAndClockBlinksWhilePaused() throws Exception {
		SearchMusicPlayerActivity player = play("one.mp3");
		// The play and pause buttons are looked up by the plain ids 1 and 2, not by resource ids.
		View playButton = player.findViewById(1), pauseButton = player.findViewById(2);
		pauseButton.performClick();
		assertFalse(service.isPlaying());
		assertEquals(View.GONE, pauseButton.getVisibility());
		assertEquals(View.VISIBLE, playButton.getVisibility());
		View clock = player.findViewById(R.id.CurrentTime_search);
		// After one second paused, a further 500 ms on the main looper must flip the clock's
		// visibility, so the clock blinks at least once every half second.
		idleFor(1);
		int shown = clock.getVisibility();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertNotEquals(shown, clock.getVisibility());

		playButton.performClick();
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, pauseButton.getVisibility());
		assertEquals(View.GONE, playButton.getVisibility());
	}

	@Test
	public void clockAndBarFollowProgressAndDragSeeks() throws Exception {
		SearchMusicPlayerActivity player = play("one.mp3");
		SeekBar bar = player.findViewById(R.id.SeekBar_search);
		// The asserted numbers imply a 180 s song with the bar in percent: 90 s reads 1:30, and
		// 90/180 gives 50.
		idleFor(90);
		assertEquals("1:30", text(player, R.id.CurrentTime_search));
		assertEquals(50, bar.getProgress());

		// Calling the listener with fromUser true acts as a drag to 25. That should seek to 25% of
		// 180000 ms, which is 45000 ms, within 100 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
		idleFor(0);
		assertEquals(45000, service.position(), 100);

		// A playback-complete broadcast is expected to close the player.
		app.sendBroadcast(new Intent(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE));
		idleFor(0);
		assertTrue(player.isFinishing());
	}
}
