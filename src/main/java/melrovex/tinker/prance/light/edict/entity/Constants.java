/*
 * Gives the app folder under external storage; callers such as DownloadService create it with
 * Utils.ensureFileExists before writing into it.
 */
package melrovex.tinker.prance.light.edict.entity;

import android.os.Environment;

import java.io.File;

public class Constants {
	/**
	 * The app's folder on external storage: stream buffers and downloads are written here.
	 */
	public static File getAppDir() {
		return new File(Environment.getExternalStorageDirectory(), "edict");
	}
}
