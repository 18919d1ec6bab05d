/*
 * Runs a bound Android service that streams a playlist of online songs: open() takes the list, and
 * the inner StreamingMediaPlayer downloads the current song on a background thread into a file in
 * the app directory. Once enough data has arrived it copies that file to a snapshot, plays the
 * snapshot with MediaPlayer, and swaps in a longer snapshot whenever playback nears the end of the
 * buffered data. Control arrives through binder method calls, command broadcasts and phone-state
 * callbacks, while load progress, play progress and play state leave as broadcasts. The static
 * mStopStreaming flag and the static mPlayer are shared between the service and the download
 * thread. next() and prev() call stop(), which waits for the old download thread to end, before
 * the next song starts.
 */
package melrovex.tinker.prance.light.edict.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import melrovex.tinker.prance.light.edict.AppValues;
import melrovex.tinker.prance.light.edict.NetStreamStarterActivity;
import melrovex.tinker.prance.light.edict.R;
import melrovex.tinker.prance.light.edict.entity.Constants;
import melrovex.tinker.prance.light.edict.util.Utils;

public class StreamingMediaPlaybackService extends Service {
	/**
	 * Action for broadcasts that carry their command in the CMDNAME extra; mIntentReceiver matches
	 * the CMD values below.
	 */
	public static final String SERVICECMD="melrovex.tinker.prance.light.edict.streamingmusicservicecommand";
	public static final String CMDNAME="command";
	public static final String CMDTOGGLEPAUSE="togglepause";
	public static final String CMDSTOP="stop";
	public static final String CMDPAUSE="pause";
	public static final String CMDPLAY="play";
	public static final String CMDPREVIOUS="previous";
	public static final String CMDNEXT="next";
	
	/**
	 * Actions that carry the command in the action itself; each one is handled the same as the
	 * matching CMD value sent with SERVICECMD.
	 */
	public static final String TOGGLEPAUSE_ACTION="melrovex.tinker.prance.light.edict.streamingmusicservicecommand.togglepause";
	public static final String PAUSE_ACTION="melrovex.tinker.prance.light.edict.streamingmusicservicecommand.pause";
	public static final String PLAY_ACTION="melrovex.tinker.prance.light.edict.streamingmusicservicecommand.play";
	public static final String PREVIOUS_ACTION="melrovex.tinker.prance.light.edict.streamingmusicservicecommand.previous";
	public static final String NEXT_ACTION="melrovex.tinker.prance.light.edict.streamingmusicservicecommand.next";
	
	private Context contx;
	/**
	 * Play state written to AppValues: 1 after play(), 2 after pause().
	 */
	int isplay;
	/**
	 * Track details from the last play() call, reused when toggling, when playing from a broadcast
	 * and when fading in after a call.
	 */
	String mtitle;
	String martist;
	String malbum;
	
	/**
	 * Status broadcasts sent by the service and its player; receivers must register for these
	 * actions to get them.
	 */
	public static final String STREAMING_ASYNC_OPEN_COMPLETE="melrovex.tinker.prance.light.edictstreaming_.asyncopencomplete";
	public static final String STREAMING_PRELOAD_COMPLETE="melrovex.tinker.prance.light.edictstreaming_.preloadcomplete";
	public static final String STREAMING_LOADING_DATA="melrovex.tinker.prance.light.edictstreaming_.loadingdata";
	public static final String STREAMING_PLAY_PROGRESS="melrovex.tinker.prance.light.edictstreaming_.playprogress";
	public static final String STREAMING_LOAD_COMPLETE="melrovex.tinker.prance.light.edictstreaming_.loadcomplete";
	public static final String STREAMING_LOAD_ERROR="melrovex.tinker.prance.light.edictstreaming_.loaderror";
	public static final String STREAMING_PLAYSTATE_CHANGED="melrovex.tinker.prance.light.edictstreaming_playstatechanged";
	public static final String STREAMING_PLAYBACK_COMPLETE="melrovex.tinker.prance.light.edictstreaming_playbackcomplete";
	public static final String STREAMING_META_CHANGED="melrovex.tinker.prance.light.edictstreaming_metachanged";
	public static final String STREAMING_BUFFER_PERCENT="melrovex.tinker.prance.light.edictstreaming_.bufferpercent";
	
	/**
	 * Kilobytes that must be downloaded before the first MediaPlayer is created.
	 */
	private static final int INITIAL_KB_BUFFER=128;
	
	/**
	 * Start id from the latest onStart, passed to stopSelf in onUnbind; stays -1 until the service
	 * is started.
	 */
	private int mServiceStartId=-1;
	private boolean mServiceInUse=false;
	/**
	 * Set when a call interrupts playback, so the IDLE call state fades playback back in; it also
	 * keeps onUnbind from stopping the service.
	 */
	private boolean mResumeAfterCall=false;

	/**
	 * True once the current song's download has fully completed, and cleared whenever a new song
	 * starts; the completion listener reports playback complete only in this state.
	 */
	private boolean isWholeFile=false;
	/**
	 * Playlist entries with string values under name, artist, url, size (kilobytes) and duration
	 * (seconds).
	 */
	private ArrayList<HashMap<String, Object>> mNetMusicList;
	private int mPlayIndex;
	AppValues mAppValues;

	
	/**
	 * Static stop signal that the download thread reads on each loop pass; stopStreaming sets it,
	 * startStreaming clears it, and a failed buffer swap also sets it.
	 */
	public static boolean mStopStreaming=false;

	public static final int  PLAYBACKSERVICE_STATUS=101;
	
	/**
	 * Runs the play-progress updater on the thread that created the service.
	 */
	private final Handler handler=new Handler();
	/**
	 * Static so other classes can reach the player; it is set in onCreate and cleared in
	 * onDestroy, which is why the calls below check it for null.
	 */
	public static StreamingMediaPlayer mPlayer=null;
	
	private String mMediaUrl;
	private final IBinder mBinder=new LocalBinder();
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Handed to bound clients so they can call the service's public methods directly within the
	 * same process.
	 */
	public class LocalBinder extends Binder{
		public StreamingMediaPlaybackService getService(){
			return StreamingMediaPlaybackService.this;
		}
	}

	
	@Override
	public void onCreate(){
		super.onCreate();
		mPlayer=new StreamingMediaPlayer();
		registerExternalStorageListener();
		mAppValues=(AppValues)getApplicationContext();
		// 清除播放通知
	    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(PLAYBACKSERVICE_STATUS); 
		
		// One receiver handles both command styles: SERVICECMD with an extra, or a dedicated
		// action.
		IntentFilter commandFilter=new IntentFilter();
		
		commandFilter.addAction(SERVICECMD);
		commandFilter.addAction(TOGGLEPAUSE_ACTION);
		commandFilter.addAction(PAUSE_ACTION);
		commandFilter.addAction(PLAY_ACTION);
		commandFilter.addAction(NEXT_ACTION);
		commandFilter.addAction(PREVIOUS_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);
		
		TelephonyManager tmgr=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// 有电话来或去时会通知之;
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// With reference counting off, a single release() in onDestroy or on RELEASE_WAKELOCK
		// frees the lock however many times acquire() ran.
		mWakeLock.setReferenceCounted(false);
	}
	
	/** 接受电话广播 **/
	private PhoneStateListener mPhoneStateListener=new PhoneStateListener(){
		// Ringing pauses playback only when the ring volume is audible, and off-hook always
		// pauses. The resume flag is OR-ed because once a ring has paused playback, isPlaying() is
		// false when the call is answered, yet the flag must stay true.
		@Override
		public void onCallStateChanged(int state,String incomingNumber){
			/** state:RINGING,OFFHOOK,IDLE **/
			if(state==TelephonyManager.CALL_STATE_RINGING){
				AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int ringvolume=am.getStreamVolume(AudioManager.STREAM_RING);
				// 只有当响铃音量大于0时才暂停;
				if(ringvolume>0){
					mResumeAfterCall=(isPlaying()||mResumeAfterCall);
					pause();
				}
			}else if(state==TelephonyManager.CALL_STATE_OFFHOOK){
				// 通话中
				mResumeAfterCall=(isPlaying()||mResumeAfterCall);
				pause();
			}else if(state==TelephonyManager.CALL_STATE_IDLE){
				// 电话结束时
				if(mResumeAfterCall){
					// 如果此前正在播放,则来电时已被pause,所以此处渐入恢复播放
					startAndFadeIn();
					// Cleared after the fade is scheduled, so a later IDLE state does not restart
					// playback a second time.
					mResumeAfterCall=false;
				}
			}
		}
		
		
	};
	

	@Override
	public void onStart(Intent intent,int startId){
		// Only the start id is recorded; start intents carry no commands here.
		mServiceStartId=startId;
		
	}
	
	@Override
	public void onDestroy(){
		// 清除播放通知
	    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(PLAYBACKSERVICE_STATUS); 
	    
		if(isPlaying())
		{
			Log.e("StreamingMediaPlaybackService", "Service being destroyed while still playing.");
		}
		// release() stops playback and waits for the download thread. mPlayer is nulled
		// afterwards, and queued handler messages are removed so a pending FADEIN or TRACK_ENDED
		// cannot run against the null player.
		release();
		mPlayer = null;
		mMediaplayerHandler.removeCallbacksAndMessages(null);
		
		TelephonyManager tmgr=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		if(mUnmountReceiver!=null){
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver=null;
		}
		unregisterReceiver(mIntentReceiver);
		mWakeLock.release();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent){
		mServiceInUse=true;
		return mBinder;
	}
	
	@Override
	public void onRebind(Intent intent){
		Log.e("StreamingMediaPlaybackService", "Rebinding");
		mServiceInUse=true;
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		mServiceInUse=false;
		Log.e("StreamingMediaPlaybackService", "Unbinding");
		// The service keeps running after unbinding while music plays or a call may resume it;
		// otherwise it asks to be stopped.
		if(!isPlaying()&&!mResumeAfterCall){
			stopSelf(mServiceStartId);
		}
		// Returning true makes the system call onRebind for later binds.
		return true;
	}
	
	//外部存储
		private BroadcastReceiver mUnmountReceiver=null;

		public void registerExternalStorageListener(){
			// The null check keeps repeated calls from registering a second receiver.
			if(mUnmountReceiver==null){
				mUnmountReceiver=new BroadcastReceiver(){

					@Override
					public void onReceive(Context context, Intent intent) {
						String action=intent.getAction();
						// Eject stops playback and the download, while mount only broadcasts a
						// meta change.
						if(action.equals(Intent.ACTION_MEDIA_EJECT)){
							closeExternalStorageFiles(intent.getData().getPath());
						}else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){
							notifyChange(STREAMING_META_CHANGED);
						}
						
					}
					
				};

				IntentFilter iFilter=new IntentFilter();
				iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
				iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				// Media broadcasts carry a file URI, and a filter with no data scheme would not
				// match them.
				iFilter.addDataScheme("file");
				registerReceiver(mUnmountReceiver, iFilter);
			}

		}

		public void closeExternalStorageFiles(String storagePath){
			stop();
			notifyChange(STREAMING_META_CHANGED);
		}
	
	/** 渐入播放 **/
		private void startAndFadeIn(){
			// The first FADEIN message starts playback at volume 0, and later messages raise the
			// volume step by step in mMediaplayerHandler.
			mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
		}
	

	/**
	 * 打开在线播放列表并开始加载第一首.
	**/
	
	public void open(Bundle bundle,Context ctx){
		contx=ctx;
		synchronized(this){	
			// The bundle must hold the playlist under the key arraylist; if the key is missing,
			// the list is null and size() throws NullPointerException.
			mNetMusicList=(ArrayList<HashMap<String, Object>>) bundle.getSerializable("arraylist");
			
			for(int j=0;j<mNetMusicList.size();j++){
				Log.e("StreamingMediaPlaybackService", "net music: " + mNetMusicList.get(j).get("name"));
			}

			// Playback always restarts from the first entry.
			mPlayIndex=0;
			isWholeFile=false;
			
			mMediaUrl=(String) mNetMusicList.get(mPlayIndex).get("url");
			String size=(String) mNetMusicList.get(mPlayIndex).get("size");
			String duration=(String) mNetMusicList.get(mPlayIndex).get("duration");
			
			try{
					// size and duration must be decimal integer strings. A NumberFormatException
					// from parseInt propagates to the caller, since only IOException is caught.
					mPlayer.startStreaming(mMediaUrl, Integer.parseInt(size), Integer.parseInt(duration));

			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * next and previous **/
	public void next(){
		// stop() waits for the current download thread to end before the index moves, so the old
		// download has finished before the new one begins.
		stop();
		mPlayIndex++;
		isWholeFile=false;
		// Wraps at the end: with three entries, index 2 becomes 3 and then 0.
		if(mPlayIndex>=mNetMusicList.size()){
			mPlayIndex=0;
		}
		
		mMediaUrl=(String) mNetMusicList.get(mPlayIndex).get("url");
		String size=(String) mNetMusicList.get(mPlayIndex).get("size");
		String duration=(String) mNetMusicList.get(mPlayIndex).get("duration");
		
		try{
			// Listeners are told about the new track before loading starts, so getTitle() already
			// returns the new entry.
			notifyChange(STREAMING_META_CHANGED);
			mPlayer.startStreaming(mMediaUrl, Integer.parseInt(size), Integer.parseInt(duration));
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	public void prev(){
		stop();
		mPlayIndex --;
		isWholeFile=false;
		
		// Does not wrap: from index 0, prev() replays entry 0.
		if(mPlayIndex<0){
			mPlayIndex=0;
		}
		
		mMediaUrl=(String) mNetMusicList.get(mPlayIndex).get("url");
		
		String size=(String) mNetMusicList.get(mPlayIndex).get("size");
		String duration=(String) mNetMusicList.get(mPlayIndex).get("duration");
		
		try{
			notifyChange(STREAMING_META_CHANGED);
			mPlayer.startStreaming(mMediaUrl, Integer.parseInt(size), Integer.parseInt(duration));
			
		}catch(IOException e){
			e.printStackTrace();
		}

	}
	
	
	
	
	/** media playing.**/
	
	public boolean isPlaying(){
		// Returns false when there is no service player, when there is no MediaPlayer yet because
		// the song is still buffering, or when the player throws, for example in an illegal state.
		boolean res;
		try{
			res=mPlayer!=null?
					(mPlayer.getMediaPlayer()!=null?
							mPlayer.getMediaPlayer().isPlaying():false):false;
		}catch(Exception e){
			e.printStackTrace();
			res=false;
		}
		return res;
	}

	
	/**
	 * Also resumes after a pause, since start() continues from the current position.
	 */
	public void play(String title,String artist,String album){
		mtitle=title;
		martist=artist;
		malbum=album;
		
	
		try{
			if(mPlayer!=null){
				if(mPlayer.getMediaPlayer()!=null){
					mPlayer.getMediaPlayer().start();
				}
				
				// State, broadcast and notification are updated even while the MediaPlayer is
				// still null during initial buffering.
				isplay=1;
				mAppValues.setIsPlay(isplay);
				
				Intent i=new Intent(STREAMING_PLAYSTATE_CHANGED);
				i.putExtra("state", "play");
				sendBroadcast(i);
				
				setForeground(true);

				//在通知栏加入音乐播放器的通知
				NotificationManager nm=(NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
				RemoteViews views=new RemoteViews(this.getPackageName(), R.layout.statusbar);
				views.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);
				views.setTextViewText(R.id.trackname, Utils.convertGBK(mtitle));

				// An empty artist or album is replaced with a localized placeholder. A null value
				// throws and is caught below, after start() has already run.
				if(martist.length()<=0){
					martist=getString(R.string.UNKNOWN_ARTIST);
				}
				if(malbum.length()<=0){
					malbum=getString(R.string.UNKNOWN_ALBUM);
				}
				views.setTextViewText(R.id.artistalbum, 
						getString(R.string.notification_artist_album, 
								Utils.convertGBK(martist), Utils.convertGBK(malbum))
						);

				Notification status=new Notification();
				status.contentView=views;
				// FLAG_ONGOING_EVENT keeps the user from clearing the notification while music
				// plays.
				status.flags|=Notification.FLAG_ONGOING_EVENT;
				status.icon=R.drawable.stat_notify_musicplayer;
				
				// Tapping the notification opens the player activity with the current entry's URL
				// and the stored track details.
				Intent intent=NetStreamStarterActivity.makeIntent(this, getSongURL(), mtitle, martist, malbum, "",true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The old pending intent is replaced with one carrying this track's details.
				status.contentIntent=PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
				nm.notify(PLAYBACKSERVICE_STATUS, status);
				setForeground(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	public void pause(){
		try{
			// Acts only once a MediaPlayer exists; before that, pause does nothing and sends no
			// broadcast.
			if(mPlayer!=null&&mPlayer.getMediaPlayer()!=null){
				mPlayer.getMediaPlayer().pause();
				
				isplay=2;
				mAppValues.setIsPlay(isplay);
				setForeground(false);
				Log.e(getClass().getName(), "pause");
				
				// Removes the playback notification, which returns on the next play().
				gotoIdleState();
				Intent i=new Intent(STREAMING_PLAYSTATE_CHANGED);
				i.putExtra("state", "pause");
				sendBroadcast(i);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the MediaPlayer, then stopStreaming blocks the calling thread until the download
	 * thread exits, checking once a second.
	 */
	public void stop(){
		try{
			if(mPlayer!=null){
				if(mPlayer.getMediaPlayer()!=null){
					mPlayer.getMediaPlayer().stop();
					setForeground(false);
					Log.e(getClass().getName(), "stop");
					gotoIdleState();
				}
				mPlayer.stopStreaming();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * offset is in milliseconds, as MediaPlayer.seekTo takes it.
	 */
	public void seek(int offset){
		try{

			if(mPlayer!=null&&mPlayer.getMediaPlayer()!=null)
			{
				mPlayer.getMediaPlayer().seekTo(offset);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Milliseconds from the MediaPlayer, or 0 before one exists.
	 */
	public int duration(){
		return mPlayer!=null?mPlayer.duration():0;
	}
	/**
	 * Kilobytes from the playlist entry, not the bytes actually downloaded.
	 */
	public int size(){
		return mPlayer!=null?mPlayer.size():0;
	}
	/**
	 * Returns -1 without a service player, 0 while buffering, and otherwise milliseconds.
	 */
	public long position(){
		return mPlayer!=null?mPlayer.position():-1;
	}
	
	/**
	 * Calls stop() first so the download thread has ended, then frees the MediaPlayer's resources;
	 * the mediaPlayer field itself is not cleared.
	 */
	public void release(){
		try{
			stop();
			if(mPlayer!=null&&mPlayer.getMediaPlayer()!=null)
			{
				mPlayer.getMediaPlayer().release();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	



	/**
	 * 音乐播放器信息.
	 */
	
	public String getTitle(){
		// Each getter returns an empty string when the index falls outside the list.
		return mPlayIndex>=0&&mPlayIndex<mNetMusicList.size()?(String) mNetMusicList.get(mPlayIndex).get("name"):"";
	}
	
	public String getArtistName(){
		return mPlayIndex>=0&&mPlayIndex<mNetMusicList.size()?(String) mNetMusicList.get(mPlayIndex).get("artist"):"";
	}
	
	public String getSongURL(){
		return mPlayIndex>=0&&mPlayIndex<mNetMusicList.size()?(String) mNetMusicList.get(mPlayIndex).get("url"):"";
	}
	
	public String getAlbumName(){
		return "";
	}

	
	/**
	 * 加载进度.
	 */
	public float loadingProgress(){
		// Fraction of the expected size that has been downloaded; for example, 256 KB of 1024 KB
		// gives 0.25.
		return mPlayer!=null?mPlayer.loadingProgress():0;
	}
	
	/**
	 * 播放状态.
	 */
	private void notifyChange(String what){
		// Sends a broadcast with only an action and no extras.
		Intent i=new Intent(what);
		sendBroadcast(i);
	}

	// 待机状态
	private void gotoIdleState(){
		Log.e(getClass().getName(), "gotoIdelState");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(PLAYBACKSERVICE_STATUS);
		setForeground(false);
	}
	
	/**
	 * 音乐播放器控制命令广播.
	 */
	private BroadcastReceiver mIntentReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Either form is accepted: the command extra, as sent with SERVICECMD, or the
			// dedicated action. The checks run in the order below, and the first match wins.
			String action=intent.getAction();
			String cmd=intent.getStringExtra(CMDNAME);
			Log.e(getClass().getName(), "intent received, action: {" +action+"} command: {"+ cmd+"}");
			
			if(CMDNEXT.equals(cmd)||NEXT_ACTION.equals(action)){
				next();
			}else if(CMDPREVIOUS.equals(cmd)||PREVIOUS_ACTION.equals(action)){
				prev();
			}else if(CMDTOGGLEPAUSE.equals(cmd)||TOGGLEPAUSE_ACTION.equals(action)){
				if(isPlaying()){
					pause();
				}else {
					// Resumes with the details from the last play(); the fields are null if play()
					// has not run yet.
					play(mtitle, martist, malbum);
				}
			}else if(CMDPLAY.equals(cmd)||PLAY_ACTION.equals(action)){
				play(mtitle, martist, malbum);
			}else if(CMDPAUSE.equals(cmd)||PAUSE_ACTION.equals(action)){
				pause();
			}else if(CMDSTOP.equals(cmd)){
				stop();
			}
		}
		
	};
	
	
	
	
	/**
	 * Message codes for mMediaplayerHandler; startAndFadeIn sends FADEIN, and the handler reposts
	 * it itself.
	 */
	private static final int TRACK_ENDED=1;
	private static final int RELEASE_WAKELOCK=2;
	/** 渐入播放 **/
	private static final int FADEIN=4;
	
	/**
	 * Runs on the thread that created the service, so the play() and next() calls made from here
	 * run on that thread too.
	 */
	private Handler mMediaplayerHandler=new Handler(){

		// Kept across messages and starting at 1.0, so a FADEIN that finds music already playing
		// steps to 1.01 and is clamped to 1.0 at once.
		float mCurrentVolume=1.0f;
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case FADEIN:
				// First pass: silence the player, start it, and check again in 10 ms.
				if(!isPlaying()){
					mCurrentVolume=0f;
					mPlayer.setVolume(mCurrentVolume);
					play(mtitle, martist, malbum);
					mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
				}
		        else{
		            // Each pass adds 0.01, so starting from 0 it takes about 100 passes, roughly
		            // one second plus message delay, to reach full volume.
		            mCurrentVolume += 0.01f;
		            if (mCurrentVolume < 1.0f) { 
		                mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
		            }else{
		                mCurrentVolume = 1.0f;
		            }
		            mPlayer.setVolume(mCurrentVolume);
		        }

				break;
				
			// Moves on to the next playlist entry.
			case TRACK_ENDED:
				next();
			break;
			// Frees the wake lock taken on completion before its 30-second timeout runs out.
			case RELEASE_WAKELOCK:
				mWakeLock.release();
				break;
			}
		}
	};
	
	/**
	 * 在线音频播放器.
	 */
	public class StreamingMediaPlayer {
		/**
		 * Public, and replaced several times per song: startMediaPlayer,
		 * transferBufferToMediaPlayer and the error listener each build a new instance, so callers
		 * should fetch it again rather than keep a reference.
		 */
		public MediaPlayer mediaPlayer=null;
		private ProgressBar progressBar;
		private TextView textStreamed;
		private ImageButton playButton;
		private TextView mTotalTime;
		
		
		/**
		 * The file the download thread appends to; snapshots of it are copied for playback while
		 * it grows.
		 */
		private File downloadingMediaFile;
		private boolean isInterrupted;
		private Thread incrementDownloadThread;
		/**
		 * Sequence number for file names, shared by download and snapshot files. Starting from 0,
		 * the download writes downloadingMedia_0, the first snapshot is playingMedia1, and the
		 * next swap deletes playingMedia1 and writes playingMedia2.
		 */
		private int counter=0;
		/**
		 * Kilobytes written so far, updated by the download thread and read by the buffer checks
		 * and progress broadcasts.
		 */
		private int totalKbRead=0;
		/**
		 * Expected size in kilobytes and length in seconds, both taken from the playlist entry.
		 */
		private int mediaLengthInKb, mediaLengthInSeconds;
		
		public StreamingMediaPlayer() {
			
		}
	
	
		public void startStreaming(final String mediaUrl, int lengthInKb, int lengthInSeconds) throws IOException{
			this.mediaLengthInKb=lengthInKb;
			this.mediaLengthInSeconds=lengthInSeconds;
			
			// Clear the stop flag left by the previous stop() before the new download thread
			// starts. Releasing and dropping the old player makes testMediaBuffer build a fresh one.
			StreamingMediaPlaybackService.mStopStreaming=false;
			if(mediaPlayer!=null){
				mediaPlayer.release();
			}
			mediaPlayer=null;
			
			// The download runs on its own thread; a connection or file error ends it and
			// broadcasts STREAMING_LOAD_ERROR with the exception message.
			Runnable r=new Runnable() {
				public void run() {
					try{
						downloadAudioIncrement(mediaUrl);
					} catch(IOException e){
						Log.e(getClass().getName(),"Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl, e);

						Intent i=new Intent(STREAMING_LOAD_ERROR);
						i.putExtra("error_message", e.getMessage());
						sendBroadcast(i);
						
						return;
					}
				}
			};
			incrementDownloadThread=new Thread(r);
			incrementDownloadThread.start();
		}
		
		/**
		 * 停止在线播放.
		 */
		void stopStreaming(){
			// The download loop sees the flag only between reads, so a pending connect or read can
			// keep this loop waiting until its 28-second timeout. An interrupted sleep ends the
			// wait early.
			mStopStreaming=true;
			
			while(true){
				if(isIncrementDownloadThreadEnded()){
					break;
				}else{
					try{
						Thread.sleep(1000);
					}catch(InterruptedException e){
						e.printStackTrace();
						break;
					}
				}
			}
		}
		
		/**
		 * 下载线程终止.
		 */
		boolean isIncrementDownloadThreadEnded(){
			// True when no download has started or when the download thread has finished.
			return incrementDownloadThread==null?true:!incrementDownloadThread.isAlive();
		}
		
		public void downloadAudioIncrement(final String mediaUrl) throws IOException{
			
			// A stop that arrives before the thread runs skips the connection entirely.
			if(mStopStreaming){
				return;
			}
			
			URLConnection cn=new URL(mediaUrl).openConnection();
			// Connect and read each give up after 28 seconds, throwing an exception that reaches
			// the error broadcast.
			cn.setConnectTimeout(28 * 1000);
			cn.setReadTimeout(28 * 1000);  

			cn.setRequestProperty("Cookie", "qqmusic_fromtag=10; qqmusic_sosokey=YOUR_SOSOKEY");
			cn.connect();
			
			InputStream stream=cn.getInputStream();
			if(stream==null){
				Log.e(getClass().getName(),"Unable to create InputStream for mediaUrl:" + mediaUrl);
			}
			
			//创建文件存放文件下载
			Utils.ensureFileExists(Constants.getAppDir());
			
			// A file left from an earlier session under the same number is deleted first.
			downloadingMediaFile=new File(Constants.getAppDir(), "downloadingMedia_" + (counter++) + ".dat");
			if(downloadingMediaFile.exists()){
				downloadingMediaFile.delete();
			}
			
			FileOutputStream out=new FileOutputStream(downloadingMediaFile);
			// Reads up to 32786 bytes at a time, so a single read of more than 840 bytes triggers
			// the buffer check at once.
			byte buf[]=new byte[32786];
			int totalBytesRead=0;
			int incrementalBytesRead=0;
			// 跳过流开头的8192字节
			stream.skip(8192);
			// The loop ends on the stop flag, at end of stream, or on interruption. The stop case
			// resets counter, so the next song's files are numbered from 0 again.
			do{
				if(mStopStreaming){
					counter = 0;
					break;
				}
				
				int numread=stream.read(buf);
				if(numread<=0){
					break;
				}
				out.write(buf,0,numread);
				totalBytesRead += numread;
				incrementalBytesRead += numread;
				// Integer division: 131071 bytes still counts as 127 KB, below the 128 KB start
				// threshold.
				totalKbRead = totalBytesRead/1024;
				
				// After more than 840 new bytes, the player is started or refreshed if needed, and
				// load progress is reported.
				if(incrementalBytesRead > 840){
					testMediaBuffer();
					
					fireDataLoadUpdate();
					incrementalBytesRead = 0;
				}
			}while(validateNotInterrupted());
			stream.close();
			out.close();
			
			// Full-load handling runs only when the loop ended at end of stream, not when it ended
			// through the stop flag or interruption.
			if(validateNotInterrupted()){
				if((!mStopStreaming)){
					fireDataFullyLoaded();
				}
			}
	
		}
		
		/**
		 * Returns false once interrupt() has run, and pauses the player on every such check.
		 */
		private boolean validateNotInterrupted(){
			boolean valid = true;
			if(isInterrupted){
				valid = false;
				if(this.mediaPlayer!=null){
					this.mediaPlayer.pause();
				}
				
			}
			
			return valid;
		}
		
		/**
		 * Before a player exists, waits for 128 KB. After that, it swaps in a longer snapshot once
		 * 2000 ms or less remain of the current one. Example: a 40000 ms snapshot at position
		 * 38500 ms is swapped, while at 37000 ms it waits for more data.
		 */
		private void testMediaBuffer(){
			try{
				if(mediaPlayer==null){
					if(totalKbRead>=INITIAL_KB_BUFFER){
						try{
							startMediaPlayer();
						}catch(Exception e){
							Log.e(getClass().getName(), "Error copying buffered content.", e);
						}
					}
				} else if(mediaPlayer.getDuration()-mediaPlayer.getCurrentPosition() <= 2000){
					transferBufferToMediaPlayer();
				}
			}catch(Exception e){
				Log.e(getClass().getName(), "Error in testMediaBuffer.",e);
				e.printStackTrace();
			}
		}
		/**
		 * Plays from a copy so downloadingMediaFile can keep growing. The player is prepared on
		 * the download thread but not started; play() starts it.
		 */
		private void startMediaPlayer(){
			try{
				File bufferedFile=new File(Constants.getAppDir(), "playingMedia" + (counter++)+".dat");
				moveFile(downloadingMediaFile, bufferedFile);
				Log.e("Player", bufferedFile.length() + " bytes");
				Log.e("Player", bufferedFile.getAbsolutePath());
				
				mediaPlayer=new MediaPlayer();
				mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
				fireDataPreloadComplete();
			}catch(IOException e){
				Log.e(getClass().getName(), "Error initializing the MediaPlayer.", e);
				e.printStackTrace();
				return;
			}
		}
		
		/**
		 * Playback position in milliseconds saved at the last swap, and reused by the error
		 * listener.
		 */
		private int curPosition;
		private void transferBufferToMediaPlayer(){
			try{
				
				// The state is captured before pausing, so the new player starts only if the old
				// one was playing.
				boolean wasPlaying= mediaPlayer.isPlaying();
				curPosition = mediaPlayer.getCurrentPosition();
				
				if(mediaPlayer.isPlaying()){
					mediaPlayer.pause();
				}
				
				// counter-1 names the snapshot the current player opened, because the last
				// snapshot was named with counter++.
				File oldBufferedFile = new File(Constants.getAppDir(), "playingMedia" + (counter-1)+".dat");
				
				oldBufferedFile.delete();
				
				File bufferedFile = new File(Constants.getAppDir(), "playingMedia" + (counter++) + ".dat");
				
				moveFile(downloadingMediaFile, bufferedFile);
				
				// The old player is released; the one for the longer snapshot resumes at the saved
				// position and starts only if the old one was playing.
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(onCompletionListener);
				mediaPlayer.setOnErrorListener(onErrorListener);
				mediaPlayer.prepare();
				mediaPlayer.seekTo(curPosition);
				
				if(wasPlaying){
					mediaPlayer.start();
				}
				
			}catch(Exception e){
				Log.e(getClass().getName(), "Error updating to newly loaded content.", e);
				
				// Any failure stops the download loop through the shared flag.
				StreamingMediaPlaybackService.mStopStreaming = true;
			}
		
		}
		
		MediaPlayer.OnCompletionListener onCompletionListener=new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Snapshot players complete whenever they reach the end of the buffered data, so
				// completion counts only once isWholeFile is set. The wake lock then keeps the CPU
				// awake for up to 30 seconds while the broadcast is handled.
				if(isWholeFile){
					mWakeLock.acquire(30*1000);
					Intent i=new Intent(STREAMING_PLAYBACK_COMPLETE);
					sendBroadcast(i);
				}
			}
		};
		
		MediaPlayer.OnErrorListener onErrorListener=new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean res=false;
				
				// Returning true for these two marks the error handled, so the completion listener is
				// not called; other codes return false.
				switch(what){
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						// SERVER_DIED: the dead player is replaced by a new instance that has no
						// data source.
						mediaPlayer.release();
						mediaPlayer=new MediaPlayer();
						mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
						
						res=true;
						break;
						
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						// 出错后重置播放器,重新载入缓冲文件并回到原播放位置
						mediaPlayer.reset();
						try{
							// counter is not advanced here: with counter at 3, the copy goes to
							// playingMedia3, the same name the next swap writes.
							File bufferedFile=new File(Constants.getAppDir(), "playingMedia" + counter + ".dat");
							moveFile(downloadingMediaFile,bufferedFile);
							Log.e("transferBufferToMediaPlayer", "playing: " + bufferedFile.getAbsolutePath());
							mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
							mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mediaPlayer.setOnCompletionListener(onCompletionListener);
							mediaPlayer.setOnErrorListener(onErrorListener);
							mediaPlayer.prepare();
							mediaPlayer.seekTo(curPosition);
							
						}catch(Exception e){
							Log.e(getClass().getName(), "Error updating to newly loaded content.", e);
							StreamingMediaPlaybackService.mStopStreaming = true;
						}
						
						res=true;
						break;
						
					// Other codes are logged and return false, so MediaPlayer goes on to call the
					// completion listener.
					default:
						Log.e("StreamingMediaPlayer","Error: " + what + "," + extra);
						break;
				}
				
				return res;
			}
		};

		
		private void fireDataLoadUpdate(){
			Intent i = new Intent(STREAMING_LOADING_DATA);
			// Float division; for example, 512 KB of an expected 2048 KB sends 0.25.
			float loadProgress=(float)totalKbRead/(float)mediaLengthInKb;
			i.putExtra("total_kb_read", totalKbRead);
			i.putExtra("load_progress", loadProgress);
			sendBroadcast(i);
		}
		
		private void fireDataPreloadComplete() {
			// Drop the previous song's updater before starting this one's.
			handler.removeCallbacksAndMessages(null);
			startPlayProgressUpdater();
			
			Intent i= new Intent(STREAMING_PRELOAD_COMPLETE);
			i.putExtra("total_time", mediaLengthInSeconds);
			sendBroadcast(i);
		}

		
		
		/**
		 * Runs on the download thread after the last byte, so the final swap gives the player the
		 * complete file; isWholeFile is set only after that swap.
		 */
		private void fireDataFullyLoaded(){
			// A song shorter than the first buffer has no player yet.
			if(mediaPlayer==null){
				startMediaPlayer();
			}
			transferBufferToMediaPlayer();
			
			isWholeFile=true;
			
			Intent i=new Intent(STREAMING_LOAD_COMPLETE);
			i.putExtra("total_kb_read", totalKbRead);
			sendBroadcast(i);
		}
		
		public void startPlayProgressUpdater(){
			try{
				// Seconds played divided by total seconds: 30000 ms into a 240-second song gives
				// 0.125. If mediaPlayer is null, this throws before the next update is posted,
				// which ends the chain.
				float progress=(mediaPlayer.getCurrentPosition()/1000.0f)/this.mediaLengthInSeconds;
				Runnable nextUpdate=new Runnable(){
					@Override
					public void run(){
						startPlayProgressUpdater();
					}
				};
				
				// Reschedules itself every second on the service handler until its callbacks are
				// removed; progress is broadcast only while playing.
				handler.postDelayed(nextUpdate, 1000);
				
				if(mediaPlayer.isPlaying()){
					Intent i=new Intent(STREAMING_PLAY_PROGRESS);
					i.putExtra("play_progress", progress);
					sendBroadcast(i);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * 
		 * 播放器时间信息；
		 */
		public int duration(){
			return mediaPlayer!=null?mediaPlayer.getDuration():0;
		}
		public int position(){
			return mediaPlayer!=null?mediaPlayer.getCurrentPosition():0;
		}
		
		/**
		 * @return kilo byte
		 */
		public int size(){
			return mediaLengthInKb;
		}
		
		/**
		 * Applies the same level to both channels and does nothing before the player exists; a
		 * swap creates a player at full volume.
		 */
		public void setVolume(float vol){
			if(mediaPlayer!=null)
			{
				mediaPlayer.setVolume(vol, vol);
			}
		}
		
		public MediaPlayer getMediaPlayer(){
			return mediaPlayer;
		}
		
		/**
		 * Sets a flag that the download loop checks after each pass, and pauses the player right
		 * away.
		 */
		public void interrupt(){
			isInterrupted = true;
			
			validateNotInterrupted();
		}
		
		public float loadingProgress(){
			float loadProgress = 0;
			try{
				// Float division, so a size of 0 yields infinity or NaN rather than throwing.
				loadProgress=(float)totalKbRead/(float)mediaLengthInKb;
			}catch(Exception e){
				e.printStackTrace();
			}
			return loadProgress;
		}

		/**
		 * Copies rather than moves: the source is kept so the download can go on appending to it,
		 * and the target is truncated first. A missing source throws IOException.
		 */
		public void moveFile(File oldLocation,File newLocation) throws IOException{
			if(oldLocation.exists()){
				BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
				BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
				
				try{
					byte[] buff = new byte[8192];
					int numChars;
					while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
						writer.write( buff, 0, numChars );
					}
				}catch(IOException e){
					// Read or write errors are rethrown with both paths in the message.
					throw new IOException("IOException when transferring "+ oldLocation.getPath() + " to " + newLocation.getPath());
				}finally{
					if(reader!=null){
						try{
							try{
								// The writer is closed first so its buffered bytes are flushed,
								// and the reader is closed even if that fails.
								writer.close();
							}finally{
								reader.close();
							}
						}catch(IOException e){
							Log.e(getClass().getName(), "Error closing files when transferring "+ oldLocation.getPath() + " to " + newLocation.getPath());
						}
					}
				}
			}else{
				throw new IOException("Old location does not exist when transferring "+ oldLocation.getPath() + " to " + newLocation.getPath());
			}
		}
		
	}
	
	

}
