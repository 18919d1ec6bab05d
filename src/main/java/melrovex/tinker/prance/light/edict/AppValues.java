/*
 * Application subclass whose only state is the int play flag, replaced whole by each setIsPlay
 * call.
 */
package melrovex.tinker.prance.light.edict;

import android.app.Application;

/**
 * The application; keeps the play state that the streaming service reports.
 */
public class AppValues extends Application {
	int isPlay;

	public void setIsPlay(int isPlay) {
		this.isPlay = isPlay;
	}
}
