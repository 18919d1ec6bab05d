/*
 * Base for Robolectric tests that run the whole app. Before each test it writes two identical 200
 * KB random song files into a temporary folder served by WebStandIn, sets up the host through
 * startHost, and records every streaming broadcast action in seen. Subclasses then drive the
 * screens with playThroughStarter or openAtOnce, build playlists with song and withPlaylist, and
 * move time on with waitFor or idleFor. tearDownHost stops the service and the web server and
 * clears the helper's static mService, so the next test starts unbound.
 */
package melrovex.tinker.prance.light.edict;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackService;
import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackServiceHelper;
import standin.MediaLibraryStandIn;
import standin.WebStandIn;

/** Song files served by the web stand-in, a media length for the decoder, and the service as the host binds it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Application app;
	protected WebStandIn web;
	protected StreamingMediaPlaybackService service;
	/** The streaming broadcasts sent so far. */
	protected final List<String> seen = new ArrayList<String>();

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Seed 1 gives the same bytes on every run, and 200 KB matches the "200" size that song()
		// declares.
		byte[] song = new byte[200 * 1024];
		new Random(1).nextBytes(song);
		Files.write(new File(folder.getRoot(), "one.mp3").toPath(), song);
		Files.write(new File(folder.getRoot(), "two.mp3").toPath(), song);
		web = new WebStandIn(folder.getRoot());
		// 180 seconds, the same length that song() declares.
		service = startHost(app, 180);
		// STREAMING_LOAD_ERROR is not listened for, so a failed load shows up only as a waitFor
		// timeout.
		IntentFilter filter = new IntentFilter(StreamingMediaPlaybackService.STREAMING_LOADING_DATA);
		filter.addAction(StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE);
		filter.addAction(StreamingMediaPlaybackService.STREAMING_LOAD_COMPLETE);
		filter.addAction(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * The host's part: the decoder's stand-in with the songs' length, tasks run inline, the media
	 * library's stand-in, and the streaming service that the screens bind to.
	 */
	static StreamingMediaPlaybackService startHost(Application app, int seconds) {
		// Every data source reports the same length, seconds * 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
		// Runs AsyncTask work on the calling thread instead of a pool, so no test has to wait for
		// a worker.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(MediaLibraryStandIn.class, "media");
		StreamingMediaPlaybackService service = Robolectric.buildService(StreamingMediaPlaybackService.class).create().get();
		// Hands bindService the service's own binder, so screens that bind through the helper get
		// this very instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StreamingMediaPlaybackService.class), service.onBind(null));
		return service;
	}

	/** Starts a starter as the app does and answers the player screen it hands over to. */
	protected SearchMusicPlayerActivity playThroughStarter(Class<? extends Activity> starter, Intent intent)
			throws InterruptedException {
		// setup runs the activity from create through resume, which binds the service and opens
		// the playlist.
		Activity activity = Robolectric.buildActivity(starter, intent).setup().get();
		// Waits for the full load and not only for the preload that triggers the hand-over.
		waitFor(() -> seen.contains(StreamingMediaPlaybackService.STREAMING_LOAD_COMPLETE));
		// The starter must have finished itself after starting the player.
		assertTrue(activity.isFinishing());
		return openPlayer(shadowOf(app).getNextStartedActivity());
	}

	/** The starter with playing = true, as the notification's tap, hands over to the player at once. */
	protected SearchMusicPlayerActivity openAtOnce(String title, String artist, String album) {
		// playing true makes the starter skip binding, so no load runs on the service here.
		Robolectric.buildActivity(NetStreamStarterActivity.class, NetStreamStarterActivity.makeIntent(app,
				"http://songs.example/one.mp3", title, artist, album, "", true)).setup();
		return openPlayer(shadowOf(app).getNextStartedActivity());
	}

	protected static SearchMusicPlayerActivity openPlayer(Intent intent) {
		assertEquals(SearchMusicPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SearchMusicPlayerActivity.class, intent).setup().get();
	}

	@After
	public void tearDownHost() {
		ShadowPausedAsyncTask.reset();
		service.stop(); // waits for the download thread
		web.stop();
		// The helper's state is static and outlives the test, so it is reset by hand.
		StreamingMediaPlaybackServiceHelper.mService = null;
	}

	protected static HashMap<String, Object> song(String name, String artist, String file) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("name", name);
		m.put("artist", artist);
		m.put("url", "http://songs.example/" + file);
		m.put("size", "200");
		m.put("duration", "180");
		return m;
	}

	protected static Intent withPlaylist(Intent intent, HashMap<String, Object>... songs) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> s : songs) {
			list.add(s);
		}
		return intent.putExtra("arraylist", list);
	}

	/** Runs the main looper until the condition holds; the download threads work meanwhile. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds, before giving up.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Idling delivers the broadcasts posted from other threads, so seen can change between
			// checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	protected static void idleFor(int seconds) {
		// Moves the main looper's clock forward and runs the delayed work that falls due in that
		// span; 0 runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
