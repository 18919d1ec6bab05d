/*
 * Reads a whole HTTP response into memory before decoding it, so that the charset can be taken
 * from the Content-Type header once the body has been read.
 */
package melrovex.tinker.prance.light.edict.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlParserUtils {
	/**
	 * Fetches a page and answers its text in the charset the response names (GBK, the lyric
	 * site's, when it names none), or null when the page can't be had.
	 */
	public static String getHtmlContents(String url) {
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setConnectTimeout(28 * 1000);
			cn.setReadTimeout(28 * 1000);
			InputStream in = cn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			String charset = "GBK";
			String type = cn.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				// 8 is the length of "charset=", so for text/html; charset=UTF-8 this gives UTF-8.
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
			}
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException, so the answer is then null.
			return out.toString(charset);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
