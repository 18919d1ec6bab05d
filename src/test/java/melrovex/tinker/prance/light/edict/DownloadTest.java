/*
 * Tests the download path end to end: the player's download button queueing a song,
 * DownloadService fetching queued rows, DOWNLOAD_MOVE moving finished rows into the Downloaded
 * library, the queue list screen, and playing a downloaded file through the starter. queue() adds
 * rows straight through the provider. send() delivers receiver broadcasts and idles the main
 * looper, so they are handled before the asserts run.
 */
package melrovex.tinker.prance.light.edict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import melrovex.tinker.prance.light.edict.download.DownloadQueue;
import melrovex.tinker.prance.light.edict.download.DownloadReceiver;
import melrovex.tinker.prance.light.edict.download.DownloadService;
import melrovex.tinker.prance.light.edict.download.Downloaded;

public class DownloadTest extends AppTestBase {

	private Cursor rows(Uri uri) {
		// Ordered by _id, so rows come back in the order they were inserted.
		return app.getContentResolver().query(uri, null, null, null, "_id");
	}

	private static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	/**
	 * Answers the new row's id, read from the last segment of the URI that insert returns.
	 */
	private long queue(String title, String uri, int status) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("artist", "Ann");
		v.put("album", "Best");
		v.put("control", 0);
		v.put("uri", uri);
		// hint names the downloaded file, so this row is saved as Title-Ann.mp3.
		v.put("hint", title + "-Ann");
		v.put("status", status);
		// _data points at the served song file, and the move test checks that this path reaches
		// the library row.
		v.put("_data", new File(folder.getRoot(), "one.mp3").getPath());
		return Long.parseLong(app.getContentResolver().insert(DownloadQueue.CONTENT_URI, v).getLastPathSegment());
	}

	private void send(String action, Uri data) {
		app.sendBroadcast(new Intent(action, data).setClass(app, DownloadReceiver.class));
		idleFor(0);
	}

	@Test
	public void downloadButtonQueuesAndServiceStoresAndMovesTheSong() throws Exception {
		// The click on view 10 must produce the download-started toast that is checked next.
		openAtOnce("One", "Ann", "Best").findViewById(10).performClick();
		assertEquals("[One] download started", ShadowToast.getTextOfLatestToast());
		// A second queued row for a file the web server does not have, expected to end with status
		// 404.
		queue("Gone", "http://songs.example/gone.mp3", 0);
		idleFor(0);
		Intent started;
		// Other services, such as the streaming one, may have been started first, so started
		// services are skipped until DownloadService turns up.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!DownloadService.class.getName().equals(started.getComponent().getClassName()));
		// Runs one start by hand with startId 1; the task runs inline, and after idling its
		// stopSelf(1) has happened.
		ServiceController<DownloadService> sc = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		idleFor(0);
		// stopSelf with the only start id stops the service.
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());

		// Only the row with status 200 was moved, and the 404 row stays in the queue.
		Cursor c = rows(Downloaded.CONTENT_URI);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("One", string(c, "title"));
		assertEquals("http://songs.example/one.mp3", string(c, "uri"));
		assertTrue(Arrays.equals(Files.readAllBytes(new File(folder.getRoot(), "one.mp3").toPath()),
				Files.readAllBytes(new File(string(c, "_data")).toPath())));
		c = rows(DownloadQueue.CONTENT_URI);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Gone", string(c, "title"));
		assertEquals(404, c.getInt(c.getColumnIndexOrThrow("status")));

		// The notification with id 101 must open MydownloadUI.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		assertEquals(MydownloadUI.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void moveUpdatesTheDownloadedRowWithTheSameUri() throws Exception {
		ContentValues v = new ContentValues();
		v.put("uri", "http://songs.example/one.mp3");
		v.put("_data", "/old/place.mp3");
		// A library row that already holds the same uri, so the test can check that the move
		// updates it in place instead of adding a second row.
		app.getContentResolver().insert(Downloaded.CONTENT_URI, v);
		queue("One", "http://songs.example/one.mp3", 200);
		send("muzilla.intent.action.DOWNLOAD_MOVE", DownloadQueue.CONTENT_URI);

		Cursor c = rows(Downloaded.CONTENT_URI);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(new File(folder.getRoot(), "one.mp3").getPath(), string(c, "_data"));
		// The moved queue row is deleted.
		assertEquals(0, rows(DownloadQueue.CONTENT_URI).getCount());
	}

	@Test
	public void downloadListShowsTheQueue() throws Exception {
		// Status 0 still counts as not done.
		queue("One", "http://songs.example/one.mp3", 0);
		send("muzilla.intent.action.DOWNLOAD_LIST", DownloadQueue.CONTENT_URI);
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), list.getComponent().getClassName());
		ListView view = Robolectric.buildActivity(DownloadActivity.class, list).setup().get().getListView();
		assertEquals(1, view.getAdapter().getCount());
		// text1 holds the title column, as DownloadActivity maps it.
		TextView row = view.getAdapter().getView(0, null, view).findViewById(android.R.id.text1);
		assertEquals("One", row.getText().toString());
	}

	@Test
	public void tapOnDownloadedSongPlaysItsFile() throws Exception {
		String path = new File(folder.getRoot(), "one.mp3").getPath();
		// 180000 ms becomes a duration of 180 in StreamStarterActivity.startActivity.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
		queue("One", "http://songs.example/one.mp3", 200);
		send("muzilla.intent.action.DOWNLOAD_MOVE", DownloadQueue.CONTENT_URI);

		ListView view = Robolectric.buildActivity(MydownloadUI.class, MydownloadUI.makeIntent(app)).setup().get().getListView();
		assertEquals(1, view.getAdapter().getCount());
		// The tap sends DOWNLOAD_OPEN, which must start StreamStarterActivity for the file.
		shadowOf(view).performItemClick(0);
		idleFor(0);
		SearchMusicPlayerActivity player = playThroughStarter(StreamStarterActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals("One", player.getIntent().getStringExtra("song"));
		// The service streams the file URI that startActivity built from the path.
		assertEquals(new File(path).toURI().toString(), service.getSongURL());
		assertTrue(service.isPlaying());
	}
}
