/*
 * Formats second counts for the player clock; the result depends only on secs.
 */
package melrovex.tinker.prance.light.edict.service;

import android.content.Context;

public class PlaybackServiceHelper {
	/**
	 * The player clock's text: minutes and two-digit seconds, e.g. 125 gives "2:05".
	 */
	public static String makeTimeString(Context context, long secs) {
		// Minutes are not capped at 60, so 3725 gives "62:05".
		return String.format("%d:%02d", secs / 60, secs % 60);
	}
}
