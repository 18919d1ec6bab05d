/*
 * Plays one song found by search as a stream, with controls, album art, lyrics and a download
 * option. onCreate reads the song URL, title, artist and album from the launching intent, shows
 * the title and artist, asks the streaming service to play, and starts background tasks for the
 * cover and the lyrics. A Handler loop keeps the display current: onStart binds the service and
 * registers a receiver, refreshNow draws the time and bar and returns the delay to the next
 * redraw, and queueNextRefresh reposts MSG_REFRESH until onStop sets mbPaused. The receiver stores
 * play and load progress in fields that refreshNow draws, and updateTrackInfo reads the duration
 * from the service.
 */
package melrovex.tinker.prance.light.edict;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.TreeMap;

import melrovex.tinker.prance.light.edict.download.DownloadQueue;
import melrovex.tinker.prance.light.edict.entity.LRC;
import melrovex.tinker.prance.light.edict.service.MusicService;
import melrovex.tinker.prance.light.edict.service.PlaybackServiceHelper;
import melrovex.tinker.prance.light.edict.service.StreamingMediaPlaybackServiceHelper;
import melrovex.tinker.prance.light.edict.util.AlbumArtTask;
import melrovex.tinker.prance.light.edict.util.HtmlParserUtils;
import melrovex.tinker.prance.light.edict.util.Utils;

/**
 * Streaming media player
 * 
 */
public class SearchMusicPlayerActivity extends Activity implements AlbumArtTask.Listener, View.OnClickListener {
	static TextView tv_playerName = null;
	static TextView tv_playerArtist = null;
	public static final int LOOP_NONE = 0;
	public static final int LOOP_ONE = 1;
	public static final int LOOP_ALL = 2;
	public static int loop_flag = LOOP_NONE;
	public static boolean random_flag = false; // 随机播放标记
	public static int randomNum = 0;
	private NotificationManager nm;
	private PendingIntent pd;
	private String title;
	private String musicUrl, artist, album;
	private String lrc_artist, lrc_title, lrc_album;
	private ImageView img_cover;
	Notification musicPlay;
	private TreeMap<Integer,LRC> lrc_map = new TreeMap<Integer,LRC>();
	private TextView lrc_text;
	int isplaying; // 是否正在播放标记
	private ImageButton btn_play, btn_pre, btn_pause, btn_next;
	private boolean isPlaying;
	/**
	 * Message codes for mHandler: MSG_REFRESH redraws and reschedules itself, MSG_QUIT finishes
	 * the activity.
	 */
	private static final int MSG_REFRESH = 1;
	private static final int MSG_QUIT = 2;
	/**
	 * Extra keys written by startActivity and read back in onCreate; both sides must use the same
	 * strings.
	 */
	private static final String P_SONGURL = "url";
	private static final String P_SONG = "song";
	private static final String P_ARTIST = "artist";
	private static final String P_ALBUM = "album";
	private static final String P_LYRICURL = "lyricurl";
	private TextView mCurrentTime, durationTime;

	private boolean mbPaused;

	/**
	 * Elapsed-realtime stamp of the last seek sent; onProgressChanged sends at most one seek per
	 * 250 ms, and a touch start resets it to 0 so the first drag step seeks at once.
	 */
	private long mLastSeekEventTime;

	/**
	 * Track length in milliseconds from the service; refreshNow shows a time only when it is above
	 * 0, and seek targets are scaled from it.
	 */
	private long mDuration;
	/**
	 * A value of -1 means refreshNow reads the service position; any other value is the position
	 * picked on the seek bar, shown while a finger drags it.
	 */
	private long mPosOverride = -1;
	private boolean mFromTouch = false;

	/**
	 * Packs the song fields into the extras under the P_ keys and opens this screen from any
	 * Context.
	 */
	public static void startActivity(Context ctx, String url, String song,
			String artist, String album, String lyricurl) {
		Intent intent = new Intent(ctx, SearchMusicPlayerActivity.class);
		intent.putExtra(P_SONGURL, url);
		intent.putExtra(P_SONG, song);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_ALBUM, album);
		intent.putExtra(P_LYRICURL, lyricurl);
		ctx.startActivity(intent);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The window feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchplayback);
		
		tv_playerName = (TextView)findViewById(R.id.tvSongName_search);
		tv_playerArtist = (TextView)findViewById(R.id.tvArtist_search);
		tv_playerName.setVisibility(View.VISIBLE);
		tv_playerArtist.setVisibility(View.VISIBLE);
		mCurrentTime = (TextView) findViewById(R.id.CurrentTime_search);
		durationTime = (TextView) findViewById(R.id.TotalTime_search);
		durationTime.setVisibility(View.GONE);
		lrc_text = (TextView) findViewById(R.id.Lyric_search);
		img_cover = (ImageView) findViewById(R.id.AlbumArt_search);
		btn_play = (ImageButton) findViewById(R.id.btn_play_search);
		btn_pause = (ImageButton) findViewById(R.id.btn_pause_search);
		// Only the pause button shows at first, because initControls starts playback right away.
		btn_play.setVisibility(View.GONE);
		mProgress = (SeekBar) findViewById(R.id.SeekBar_search);
		mProgress.setOnSeekBarChangeListener(mSeekListener);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		title = bundle.getString(P_SONG);
		artist = bundle.getString(P_ARTIST);
		musicUrl = bundle.getString(P_SONGURL);
		album = bundle.getString(P_ALBUM);

		try {
			// Lower-cases and GBK-encodes the fields for the lyrics query; a null title, artist or
			// album throws a NullPointerException, which this catch does not handle.
			lrc_title = URLEncoder.encode(title.toLowerCase(), "GBK");
			lrc_artist = URLEncoder.encode(artist.toLowerCase(), "GBK");
			lrc_album = URLEncoder.encode(album.toLowerCase(), "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// onClick dispatches on these ids.
		btn_play.setId(SEARCH_MUSIC_PLAY);
		btn_play.setOnClickListener(this);
		btn_pause.setId(SEARCH_MUSIC_PAUSE);
		btn_pause.setOnClickListener(this);
		btn_down = (ImageView) findViewById(R.id.songs_down);
		btn_down.setId(SEARCH_MUSIC_DOWN);
		btn_down.setOnClickListener(this);

		initControls();
		if (mTask != null) {
			mTask.cancel(true);
		}
		if (mLrcTask != null) {
			mLrcTask.cancel(true);
		}
		
		// The task reports back through the AAT_ callbacks below; AAT_OnReady puts the bitmap on
		// the cover view.
		mTask = new AlbumArtTask(this, this);
		mTask.execute(new String[] { artist, album });
		
		// Builds the lyrics search URL from the encoded title and artist; the task shows the text
		// it gets in lrc_text.
		mLrcTask = new ParserLrcTask(this);
		mLrcTask.execute(new String[] { "http://mp3.baidu.com/lrc?song=" + lrc_title + 
				"&singer=" + lrc_artist + "&album=&appendix=&size=4194304&cat=0&attr=0" });
		Log.e("title2", "" + lrc_title);
		Log.e("artist2", "" + lrc_artist);

	}

	private void initControls() {
		// Labels go through Utils.convertGBK; play() then asks the service only if it is already
		// bound.
		tv_playerName.setText(Utils.convertGBK(title));
		tv_playerArtist.setText(Utils.convertGBK(artist));
		play();

	}

	/**
	 * Turns milliseconds into "mm:ss", and minutes wrap at 60, so hours are dropped: 3725000 ms is
	 * 3725 s, minute 62 becomes 02, second 5, giving "02:05".
	 */
	public String toTime(int time) {
		time /= 1000;
		int minute = time / 60;
		int hour = minute / 60;
		int second = time % 60;
		minute %= 60;
		return String.format("%02d:%02d", minute, second);
	}

	@Override
	public void onStart() {
		super.onStart();
		mbPaused = false;

		// If the service cannot be bound, MSG_QUIT makes the handler close the screen.
		if (!StreamingMediaPlaybackServiceHelper.bindToService(this, mOsc))
			mHandler.sendEmptyMessage(MSG_QUIT);

		// The receiver below acts on the streaming metachanged, playbackcomplete, playprogress and
		// loadingdata actions; the others are registered but ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction("melrovex.tinker.prance.light.edictplaystatechanged");
		filter.addAction("melrovex.tinker.prance.light.edictmetachanged");
		filter.addAction("melrovex.tinker.prance.light.edictplaybackcomplete");
		filter
				.addAction("melrovex.tinker.prance.light.edictstreaming_.playprogress");
		filter
				.addAction("melrovex.tinker.prance.light.edictstreaming_metachanged");
		filter
				.addAction ("melrovex.tinker.prance.light.edictstreaming_playbackcomplete");
		filter.addAction("melrovex.tinker.prance.light.edictstreaming_.loadingdata");
		registerReceiver(mStatusListener, filter);
		updateTrackInfo();
		// Draws once now, then schedules the next redraw using the delay refreshNow returns.
		long next = refreshNow();
		queueNextRefresh(next);
	}

	@Override
	public void onStop() {
		// Setting mbPaused first stops queueNextRefresh from reposting, and removeMessages drops
		// the one already queued, so the loop ends while the views are hidden.
		mbPaused = true;
		mHandler.removeMessages(MSG_REFRESH);
		// Pairs with registerReceiver in onStart; each onStart/onStop cycle registers and
		// unregisters exactly once.
		unregisterReceiver(mStatusListener);
		StreamingMediaPlaybackServiceHelper.unbindFromService(this);

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads the duration, since the track may have changed while the screen was hidden.
		updateTrackInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the cover and lyrics tasks so their callbacks do not touch views of a destroyed
		// screen.
		if (mTask != null)
			mTask.cancel(true);
		if (mLrcTask != null)
			mLrcTask.cancel(true);
	}

	private int Notification_MUSIC = 1333;
	ImageView btn_down;

	/**
	 * Runs loadLrc off the UI thread and shows the text it returns.
	 */
	class ParserLrcTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public ParserLrcTask(Context context) {
		}

		@Override
		protected String doInBackground(String... params) {

			String lrcContent = null;
			String url = params[0];

			try {
				// loadLrc catches its own exceptions and returns null on failure, so null is what
				// reaches onPostExecute.
				lrcContent = loadLrc(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return lrcContent;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {

			// Runs on the UI thread, so it may touch lrc_text directly; the lyrics are drawn in
			// opaque white.
			lrc_text.setText(result);
			lrc_text.setTextColor(0xffffffff);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pdialog.setProgress(values[0]);
		}
	}

	/**
	 * View ids given to the buttons in onCreate and matched in onClick; any other id falls through
	 * the switch and does nothing.
	 */
	private static final int SEARCH_MUSIC_PLAY = 1;
	private static final int SEARCH_MUSIC_PAUSE = 2;
	private static final int SEARCH_MUSIC_DOWN = 10;
	private static final int SEARCH_LRC_SHOW = 11;
	private static final int SEARCH_LRC_HIDE = 12;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case SEARCH_MUSIC_PLAY:
			play();
			break;
		case SEARCH_MUSIC_PAUSE:
			pause();
			break;
		case SEARCH_MUSIC_DOWN:
			download();
			break;
		}
	}

	/**
	 * Swaps the buttons before checking the service, so the UI changes even when it is not yet
	 * bound; with a service it plays the stored title, artist and album and redraws at once.
	 */
	private void play() {
		Log.e("service.mediaPlayer", ""+MusicService.mediaPlayer);
		btn_play.setVisibility(View.GONE);
		btn_pause.setVisibility(View.VISIBLE);
		if (StreamingMediaPlaybackServiceHelper.mService != null) {
			StreamingMediaPlaybackServiceHelper.mService.play(title,
					artist, album);
			refreshNow();
		}
	}

	/**
	 * Mirror of play(): shows the play button, pauses the service if bound, and redraws so the
	 * counter starts blinking.
	 */
	public void pause() {
		btn_pause.setVisibility(View.GONE);
		btn_play.setVisibility(View.VISIBLE);
		if (StreamingMediaPlaybackServiceHelper.mService != null) {
			StreamingMediaPlaybackServiceHelper.mService.pause();
			refreshNow();

		}
	}

	public void download() {

		String songTitle = title;
		String songArtist = artist;
		String songAlbum = album;

		try {
			// Decodes as gb2312 and ignores errors, so values already decoded stay: a decoded
			// title can sit beside a raw artist if the artist fails.
			songTitle = URLDecoder.decode(songTitle, "gb2312");
			songArtist = URLDecoder.decode(songArtist, "gb2312");
			songAlbum = URLDecoder.decode(songAlbum, "gb2312");
		} catch (UnsupportedEncodingException e) {

		} catch (Exception e) {

		}

		Log.e("title", "" + songTitle);
		Log.e("songArtist", "" + songArtist);
		Log.e("DownloadQueue.CONTENT_URI", "" + DownloadQueue.CONTENT_URI);

		ContentValues values = new ContentValues();
		values.put("title", songTitle);
		values.put("artist", songArtist);
		values.put("album", songAlbum);
		// The new row starts with control 0 and a hint of "title-artist", for example
		// "Song-Singer".
		values.put("control", 0);
		values.put("uri", musicUrl);
		values.put("mimetype", "audio/mp3");
		values.put("hint", songTitle + "-" + songArtist);

		Log.e("values", "" + values);

		// A null insert result shows the database error toast; otherwise the toast shows the title
		// in brackets followed by the started message.
		if (getContentResolver().insert(DownloadQueue.CONTENT_URI, values) == null)
			Toast.makeText(this, R.string.ERR_DATABASE_FAILURE,
					Toast.LENGTH_LONG).show();
		else
			Toast.makeText(
					this,
					"[" + songTitle + "]"
							+ getString(R.string.INFO_DOWNLOAD_STARTED),
					Toast.LENGTH_LONG).show();

	}

	/**
	 * Returns how many milliseconds to wait before the next redraw. With no service it returns
	 * 500. For a playing position of 12345 ms it returns 1000 - 345 = 655, so the next redraw
	 * lands on the 13-second mark.
	 */
	private long refreshNow() {
		if (StreamingMediaPlaybackServiceHelper.mService == null) {
			return 500;
		}

		// A dragged seek bar position wins over the service position while mPosOverride is 0 or
		// more.
		long pos = mPosOverride < 0 ? StreamingMediaPlaybackServiceHelper.mService
				.position() : mPosOverride;
		long remaining = 1000 - (pos % 1000);
		if ((pos >= 0) && (mDuration > 0)) {
			mCurrentTime.setText(PlaybackServiceHelper.makeTimeString(this,
					pos / 1000));

			if (StreamingMediaPlaybackServiceHelper.mService.isPlaying()) {
				mCurrentTime.setVisibility(View.VISIBLE);
			} else {
				// blink the counter
				int vis = mCurrentTime.getVisibility();
				mCurrentTime
						.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
								: View.INVISIBLE);
				remaining = 500;
			}

			// Progress fields arrive from the broadcasts and are scaled by 100, so 0.42 becomes 42
			// on the bar.
			mProgress.setProgress((int) (progress * 100));
			mProgress.setSecondaryProgress((int) (secondProgress * 100));
		}
		else {
			// blank timers to show something is going on..
			mCurrentTime.setText("--:--");
			mProgress.setProgress(100);
		}
		Log.e("mDuration2", "" + mDuration);
		Log.e("pos", "" + pos);

		Log.e("progress", "" + (int) (progress * 100));
		return remaining;
	}

	/**
	 * Once bound, fetches the duration so refreshNow can start showing times.
	 */
	private ServiceConnection mOsc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			updateTrackInfo();

		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
		}
	};
	private SeekBar mProgress = null;

	/**
	 * Removing before sending keeps at most one MSG_REFRESH pending; nothing is queued after
	 * onStop.
	 */
	private void queueNextRefresh(long delay) {
		if (!mbPaused) {
			Message msg = mHandler.obtainMessage(MSG_REFRESH);
			mHandler.removeMessages(MSG_REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Fallback delay; only the MSG_REFRESH branch replaces it.
			long next = 500;
			switch (msg.what) {
			case MSG_REFRESH:
				next = refreshNow();
				queueNextRefresh(next);
				break;

			case MSG_QUIT:
				finish();
				break;

			default:
				break;
			}
		}
	};
	private AlbumArtTask mTask = null;
	private ParserLrcTask mLrcTask = null;

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			// Ignores changes made by code, such as refreshNow calling setProgress, and changes
			// made while no service is bound.
			if (!fromuser || (StreamingMediaPlaybackServiceHelper.mService == null))
				return;
			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 250) {
                mLastSeekEventTime = now;
                // Scales the bar position to milliseconds: a 240000 ms track at 25 gives 60000.
                mPosOverride = (mDuration * progress) / 100;
                StreamingMediaPlaybackServiceHelper.mService.seek((int) mPosOverride);
                
                // trackball event, allow progress updates
                if (!mFromTouch) {
                    // For a trackball the redraw happens at once and the override is cleared; a
                    // touch keeps it until onStopTrackingTouch.
                    refreshNow();
                    mPosOverride = -1;
                }
            }
			Log.e("mDuration", "" + mDuration);
			Log.e("mPosOverride", "" + mPosOverride);
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// Hands the display back to the service position once the finger lifts.
			mPosOverride = -1;
			mFromTouch = false;

		}
	};
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// New track data: reread the duration and redraw after 1 ms instead of waiting for the
			// next tick.
			if (action.equals("melrovex.tinker.prance.light.edictstreaming_metachanged")) {
				// refresh the track duration
				updateTrackInfo();
				queueNextRefresh(1);
			}
			if (action
					.equals("melrovex.tinker.prance.light.edictstreaming_playbackcomplete")) {
				// The stream finished, so the screen closes itself.
				finish();
			}
			if (action.equals("melrovex.tinker.prance.light.edictstreaming_playstatechanged")) {
			}

			if (action
					.equals("melrovex.tinker.prance.light.edictstreaming_.playprogress")) {
				// Stores the play fraction from the broadcast; refreshNow draws it on the next
				// tick.
				progress = intent.getExtras().getFloat("play_progress");
			}
			if (action
					.equals("melrovex.tinker.prance.light.edictstreaming_.loadingdata")) {
				// Stores the load fraction, drawn as the secondary progress.
				secondProgress = intent.getExtras().getFloat("load_progress");
			}
		}
	};
	/**
	 * Written by the receiver and read by refreshNow; both run on the main thread.
	 */
	float progress, secondProgress;

	private void updateTrackInfo() {
		// Without a bound service mDuration keeps its last value, 0 at start.
		if (StreamingMediaPlaybackServiceHelper.mService != null) {
			mDuration = StreamingMediaPlaybackServiceHelper.mService
					.duration();
			Log.e("PlayerNetActivity", "mTotalTime 3: " + mDuration + " ------");

		}
	}

	/**
	 * AlbumArtTask.Listener callbacks; only AAT_OnReady acts, by setting the cover image.
	 */
	@Override
	public void AAT_OnBegin() {
	}

	@Override
	public void AAT_OnReady(Bitmap bmp) {
		img_cover.setImageBitmap(bmp);
	}

	@Override
	public void AAT_OnFinished(boolean bError) {
	}
	
	/**
	 * Fetches the page and keeps the text between the lyrics div and the lyric source paragraph.
	 * It turns "<br />" into newlines and strips LRC tag openers and every ']'. A page without the
	 * marker gives "No Lyric". Any exception, including a null from getRangeText reaching replace,
	 * makes it return null.
	 */
	public static String loadLrc(String url) {
		String lrcContent = null;
		try {
			String tableBody = null;
			String mHtmlContents = HtmlParserUtils.getHtmlContents(url);
			// The marker includes its trailing spaces and must match the page text exactly.
			if (mHtmlContents != null &&
					mHtmlContents.contains("<div class=\"lyrics-inner \">       "))
			{
			int startPos = mHtmlContents.indexOf(
					"<div class=\"lyrics-inner \">       ");
			// Cutting at the marker puts it at index 0, where getRangeText starts searching.
			tableBody = mHtmlContents.substring(startPos);
			}

			if (tableBody != null)
			{
				lrcContent = getRangeText(tableBody, 0, "<div class=\"lyrics-inner \">       ", "<p class=\"lyric-source\">");
				lrcContent = lrcContent.replace("<br />", "\n");
				// Example: "[ti:Song]" becomes "Song", and a timed line "[00:12.34]Hello" becomes
				// "[00:12.34Hello".
				lrcContent = lrcContent.replace("[ti:", "");
				lrcContent = lrcContent.replace("[ar:", "");
				lrcContent = lrcContent.replace("[al:", "");
				lrcContent = lrcContent.replace("[al:", "");
				lrcContent = lrcContent.replace("[by:", "");
				lrcContent = lrcContent.replace("]", "");
			}
			else
				lrcContent = "No Lyric";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lrcContent;
	}
	
	/**
	 * 截取区域中的文本
	 */
	public static String getRangeText(String src,
	        int offset,
	        String prefix,
	        String suffix) {
	    String rangeText = null;
	    // Searches from offset; a missing prefix or suffix returns null.
	    int startPos = src.indexOf(prefix, offset);
	    if (startPos < 0)
	        return null;
	    // Steps past the prefix so it is left out: for "a<b>xy</b>" with "<b>" and "</b>", start
	    // is 1 + 3 = 4, end is 6, giving "xy", and a suffix right after the prefix gives "".
	    startPos += prefix.length();
	    int endPos = src.indexOf(suffix, startPos);
	    if (endPos < 0)
	        return null;
	    rangeText = src.substring(startPos, endPos);
	    return rangeText;
	}
}
