/*
 * Stand-in, on this machine, for the two outside servers the app reaches: the song host and the
 * lyric site. It serves the files of one folder, and answers the lyric site's queries
 * (/lrc?song=..&singer=.., GBK percent-encoded) from the .lrc files in that folder, matched by
 * their [ti:] and [ar:] tags. Requests for any host reach it through the JVM's HTTP proxy
 * properties, which start() points at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebStandIn {
	private final File folder;
	private final HttpServer server;

	public WebStandIn(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lrc", this::lyric);
		server.createContext("/", this::file);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		server.stop(0);
	}

	private void file(HttpExchange ex) throws IOException {
		File f = new File(folder, URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8"));
		if (!f.isFile()) {
			answer(ex, 404, "application/octet-stream", new byte[0]);
		} else {
			answer(ex, 200, "audio/mpeg", Files.readAllBytes(f.toPath()));
		}
	}

	private void lyric(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "GBK") : "");
		}
		StringBuilder page = new StringBuilder("<html><body><div class=\"lyrics\">");
		List<String> lines = find(query.get("song"), query.get("singer"));
		if (lines != null) {
			page.append("<div class=\"lyrics-inner \">       ").append(String.join("<br />", lines))
					.append("<p class=\"lyric-source\">stand-in</p></div>");
		}
		page.append("</div></body></html>");
		answer(ex, 200, "text/html; charset=GBK", page.toString().getBytes("GBK"));
	}

	/** The lines of the lyric file whose title and artist tags match, or null. */
	private List<String> find(String song, String singer) throws IOException {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".lrc"));
		for (File f : files == null ? new File[0] : files) {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			if (hasTag(lines, "ti", song) && hasTag(lines, "ar", singer)) {
				return lines;
			}
		}
		return null;
	}

	private static boolean hasTag(List<String> lines, String tag, String value) {
		return lines.stream().anyMatch(l -> l.trim().equalsIgnoreCase("[" + tag + ":" + value + "]"));
	}

	private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
