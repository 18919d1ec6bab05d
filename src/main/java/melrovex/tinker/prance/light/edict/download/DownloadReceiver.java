/*
 * Handles four custom download broadcasts. A wake-up action starts DownloadService. An open action
 * reads one download row and plays it through StreamStarterActivity, and a list action opens
 * DownloadActivity. A move action copies every finished row (status 200) at the intent's URI into
 * the Downloaded provider, deletes it from DownloadQueue and posts a completion notification for
 * it.
 */
package melrovex.tinker.prance.light.edict.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import melrovex.tinker.prance.light.edict.DownloadActivity;
import melrovex.tinker.prance.light.edict.MydownloadUI;
import melrovex.tinker.prance.light.edict.R;
import melrovex.tinker.prance.light.edict.StreamStarterActivity;

/** Recebedor de broadcast, gere pedidos do sistema (abrir download) e do serviço( mover para a Biblioteca) */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /** Ouviu o pedido de acordar */
        if ( intent.getAction().equals( "muzilla.intent.action.DOWNLOAD_WAKEUP" ) ) {
        	// The service is started with no extras, so it must find its own work when woken.
        	context.startService( new Intent( context, DownloadService.class) );
            
        } else if ( intent.getAction().equals( "muzilla.intent.action.DOWNLOAD_OPEN" ) || intent.getAction().equals( "muzilla.intent.action.DOWNLOAD_LIST" ) ) {
        	// The intent's data URI names the download rows; a null cursor makes both actions do
        	// nothing.
        	Cursor c = context.getContentResolver().query( intent.getData(), null, null, null, null);
        	if ( c != null ) {
	            try {
	                // Only the first row is read, and an empty result opens nothing.
	                if ( c.moveToFirst() ) {
	                    if ( intent.getAction().equals("muzilla.intent.action.DOWNLOAD_OPEN")) {
	                        String fname = c.getString( c.getColumnIndex("_data"));
	                        // These columns go through getColumnIndexOrThrow, so a row missing any
	                        // of them throws IllegalArgumentException before playback starts.
	                        String title = c.getString( c.getColumnIndexOrThrow("title"));
	                        String album = c.getString( c.getColumnIndexOrThrow("album"));
	                        String artist = c.getString( c.getColumnIndexOrThrow("artist"));
	                        String lyric = c.getString( c.getColumnIndexOrThrow("lyric"));
	                        try {
	                        	// A missing player activity is swallowed, so the broadcast ends
	                        	// without any error shown.
	                        	StreamStarterActivity.startActivity(context, fname, title, artist, album, lyric);
	                        } catch ( ActivityNotFoundException ex ) {
	                        }
	                    } else {
	                        /** Abre a lista de downloads */
	                         
	                        Intent in = new Intent(Intent.ACTION_VIEW);
	                        // NEW_TASK is required because a receiver's context is not an
	                        // Activity. CLEAR_TOP reuses an existing DownloadActivity and drops
	                        // any activities above it.
	                        in.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                        in.setClassName( DownloadActivity.class.getPackage().getName(), DownloadActivity.class.getName() );
	                        context.startActivity(in);
	                    }
	                }
	            } finally {
	            	// Closed in finally, so the cursor is released even when reading a column
	            	// throws.
	            	c.close();
	            }
        	}
        } else if ( intent.getAction().equals( "muzilla.intent.action.DOWNLOAD_MOVE" ) ) {
            NotificationManager nMgr = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

            // Only rows with status 200 are moved; rows at other statuses stay in the queue
            // untouched.
            Cursor c = context.getContentResolver().query(
                    intent.getData(), null,
                    "status=200", null, null );

            if ( c != null ) {
                try {
                    for ( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
                        // A fresh ContentValues per row keeps one download's fields from leaking
                        // into the next.
                        ContentValues values = new ContentValues();
                        
                        String uri = c.getString( c.getColumnIndex( "uri" ));
                        values.put( "uri", uri );

                        String path = c.getString( c.getColumnIndex( "_data"));
                        values.put( "_data", path );

                        values.put( "mimetype",
                                c.getString( c.getColumnIndex( "mimetype" )));
                        values.put( "lastmod",
                                c.getLong (c.getColumnIndex( "lastmod" )));

                        values.put( "artist",
                                c.getString( c.getColumnIndex( "artist" )));
                        values.put( "album",
                                c.getString( c.getColumnIndex( "album" )));
                        values.put( "lyric",
                                c.getString( c.getColumnIndex( "lyric" )));
                        String filename = c.getString( c.getColumnIndex( "title" ));
                        values.put( "title", filename );

                        // Quoted literal keeps apostrophes in the URI from breaking the selection
                        String uriSelection = "uri=" + DatabaseUtils.sqlEscapeString( String.valueOf( uri ) );

                        // Looking up the same uri in Downloaded decides between insert and update,
                        // so downloading a uri again overwrites its entry instead of adding a
                        // duplicate. If this query returns null, the row is neither copied,
                        // deleted nor notified.
                        Cursor tmp = context.getContentResolver().query( Downloaded.CONTENT_URI, null,
                                uriSelection, null, null );
                        if ( tmp != null ) {
                            tmp.moveToFirst();
                            if ( tmp.isAfterLast()) {
                                // The lookup cursor is closed on both branches before the provider
                                // is written.
                                tmp.close();
                                context.getContentResolver().insert( Downloaded.CONTENT_URI, values );
                            } else {
                                tmp.close();
                                context.getContentResolver().update( Downloaded.CONTENT_URI, values,
                                        uriSelection, null );
                            }

                            // Removes download from queue
                            context.getContentResolver().delete( ContentUris.withAppendedId(DownloadQueue.CONTENT_URI,
                                    c.getLong( c.getColumnIndexOrThrow("_id"))), null, null);

                            // The notification is posted only after the row has been copied and
                            // deleted from the queue.
                            if ( nMgr != null ) {
                                Notification notify = new Notification();
                                notify.icon = android.R.drawable.stat_sys_download_done;
                                // AUTO_CANCEL clears the notification once the user taps it.
                                notify.flags |= Notification.FLAG_AUTO_CANCEL;

                                CharSequence subject = context.getResources().getString(
                                        R.string.notification_download_complete );
                                // Tapping the notification opens the intent built by
                                // MydownloadUI.makeIntent.
                                Intent i = MydownloadUI.makeIntent( context );

                                PendingIntent pi = PendingIntent.getActivity( context, 0, i, 0 );
                                // The download's title is the notification heading, and the string
                                // resource is its text.
                                notify.setLatestEventInfo( context, filename, subject, pi );

                                // The notification id is the queue row's _id plus 100, so row 7
                                // gets id 107. Each moved download gets its own notification.
                                nMgr.notify( c.getInt( c.getColumnIndex( "_id" )) + 100, notify );
                            }
                        }
                    	
                    }
                } finally {
                     // Closed in finally, so an exception thrown part way through the loop still
                     // releases the queue cursor.
                     c.close();
                }
            }
        }
    
    }
}
