// Stand-in for the indoor map tile server: serves <folder>/<l>/<z>/<x>/<y>.png on 127.0.0.1, see README.
package tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class TileServer {
	private final File folder;
	private final HttpServer server;

	// Starts at once on a free port.
	public TileServer(File folder) {
		this.folder = folder;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/getTiles.php", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/getTiles.php";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		File tile = tileFile(ex.getRequestURI().getRawQuery());
		if (tile != null && tile.isFile()) {
			byte[] body = Files.readAllBytes(tile.toPath());
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} else {
			ex.sendResponseHeaders(404, -1);
		}
		ex.close();
	}

	// Null unless l is a plain name and x, y, z are integers.
	private File tileFile(String query) {
		Map<String, String> q = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		String l = q.get("l");
		if (l == null || l.isEmpty() || l.contains("/") || l.contains("\\") || l.equals(".") || l.equals(".."))
			return null;
		try {
			int x = Integer.parseInt(q.get("x"));
			int y = Integer.parseInt(q.get("y"));
			int z = Integer.parseInt(q.get("z"));
			return new File(folder, l + "/" + z + "/" + x + "/" + y + ".png");
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
