/*
 * One MediaPlayer shared through a static field, null until something assigns it.
 */
package melrovex.tinker.prance.light.edict.service;

import android.media.MediaPlayer;

public class MusicService {
	public static MediaPlayer mediaPlayer;
}
