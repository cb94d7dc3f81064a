// Stand-in for the real stations' servers, which are not in the source. It serves, from the small
// table below, what the app fetches from a station: a live stream, a statistics page, an M3U
// playlist and audio files. Run: java stubs/server/StationServer.java [port]  (default 8751),
// from the project's root, or call StationServer.start(port) in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;

public class StationServer {
	/** A station's statistics; a "plain" station serves an ordinary page instead of them. */
	record Station(String name, boolean plain, int status, int current, int peak, int max, int unique,
			int bitrate, String song) {}

	static final List<Station> STATIONS = List.of(
			new Station("Audio51275", false, 1, 12, 40, 100, 10, 128, "Morning Sonata"),
			new Station("Audio51276", false, 1, 5, 22, 100, 4, 96, "Evening Prelude"),
			new Station("Audio51277", false, 1, 8, 31, 100, 7, 128, "Quiet Nocturne"),
			new Station("Audio51278", false, 1, 3, 15, 50, 3, 64, "String Quartet"),
			new Station("Audio51279", false, 1, 20, 55, 200, 18, 128, "Piano Study"),
			new Station("Audio51280", false, 1, 7, 19, 100, 6, 96, "Small Serenade"),
			new Station("Audio51281", false, 1, 11, 28, 100, 9, 128, "Winter Suite"),
			new Station("Audio51283", false, 1, 2, 9, 50, 2, 64, "Short Fugue"),
			new Station("Audio51284", false, 1, 15, 47, 150, 13, 128, "Slow Waltz"),
			new Station("Audio51285", false, 1, 6, 25, 100, 5, 96, "Spring Overture"),
			new Station("Audio51286", false, 1, 9, 33, 100, 8, 128, "Little Rondo"),
			new Station("Audio51288", false, 1, 4, 12, 50, 4, 64, "Cello Air"),
			new Station("Audio51291", false, 0, 0, 10, 50, 0, 96, "Brass Fanfare"),
			new Station("Audio51292", false, 1, 13, 36, 100, 11, 128, "Night Song"),
			new Station("Audio51525", false, 1, 10, 30, 100, 9, 128, "Organ Toccata"),
			new Station("Plain", true, 1, 0, 0, 0, 0, 0, ""));

	static final Path AUDIO = Path.of("src/main/assets/Audio51275/playlist_10/tone.ogg");
	private static HttpServer server;

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8751;
		start(port);
		System.out.println("StationServer on http://localhost:" + port + "/");
	}

	/** Starts the server once in this JVM; later calls return the running one. */
	public static synchronized HttpServer start(int port) {
		if (server != null) {
			return server;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			s.createContext("/", StationServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "StationServer");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
			return s;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot start StationServer on port " + port, e);
		}
	}

	static Station find(String name) {
		return STATIONS.stream().filter(s -> s.name().equals(name)).findFirst().orElse(null);
	}

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String[] parts = ex.getRequestURI().getPath().split("/");
			String file = parts.length > 0 ? parts[parts.length - 1] : "";
			Station st = parts.length == 3 ? find(parts[1]) : null;
			String base = "http://localhost:" + ex.getLocalAddress().getPort() + "/" + (st == null ? "" : st.name());
			if (file.endsWith(".ogg")) {
				send(ex, 200, "audio/ogg", Files.readAllBytes(AUDIO));
			} else if (st == null) {
				send(ex, 404, "text/plain", bytes("Not found"));
			} else if (file.equals("live")) {
				ex.getResponseHeaders().set("Content-Type", "audio/ogg");
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(Files.readAllBytes(AUDIO));
			} else if (file.equals("7.html")) {
				String body = st.plain() ? "<html><body><h1>Welcome</h1><p>Nothing to see here.</p></body></html>"
						: "<html><body>" + st.current() + "," + st.status() + "," + st.peak() + "," + st.max() + ","
								+ st.unique() + "," + st.bitrate() + "," + st.song() + "</body></html>";
				send(ex, 200, "text/html", bytes(body));
			} else if (file.equals("playlist.m3u")) {
				send(ex, 200, "audio/x-mpegurl", bytes("#EXTM3U\n"
						+ "#EXTINF:-1,Part One\n" + base + "/part1.ogg\n"
						+ "#EXTINF:-1,Part Two\n" + base + "/part2.ogg\n"
						+ "#EXTINF:-1,Live Stream\n" + base + "/live\n"));
			} else {
				send(ex, 404, "text/plain", bytes("Not found"));
			}
		}
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
	}
}
