/*
 * File and text helpers: they make a folder chain when it is absent and decode percent-encoded
 * text as GBK.
 */
package melrovex.tinker.prance.light.edict.util;

import java.io.File;
import java.net.URLDecoder;

public class Utils {
	public static void ensureFileExists(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * The readable text of a name that may arrive GBK percent-encoded; the name itself when it
	 * can't be decoded.
	 */
	public static String convertGBK(String s) {
		try {
			return URLDecoder.decode(s, "GBK");
		} catch (Exception e) {
			return s;
		}
	}
}
