// Stand-in for the game's update server, which can't be had here: a loopback HTTP server that
// answers /tvapi/checkupdates.php from a folder of update files and serves those files.
// Each file in the folder is one update, named <version> or <version>-force; the md5 it answers is
// computed from the file. A request whose key is not the one createGetURL makes is refused (403).
// The shell keeps its host name and reaches this server through the JVM's proxy settings:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Start: java -cp target/test-classes updateserver.UpdateServer <folder> [port]
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

public class UpdateServer {
	private static final String CHECK_PATH = "/tvapi/checkupdates.php";
	private static final String FILES_PATH = "/tvapi/files/";

	private final File folder;
	private final HttpServer server;

	public UpdateServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(CHECK_PATH, this::check);
		server.createContext(FILES_PATH, this::serve);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void check(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
		String query = exchange.getRequestURI().getRawQuery();
		int k = query == null ? -1 : query.lastIndexOf("&key=");
		if (k < 0 || !query.substring(k + 5).equals(md5((md5((host + CHECK_PATH).getBytes(StandardCharsets.UTF_8))
				+ query.substring(0, k)).getBytes(StandardCharsets.UTF_8)))) {
			send(exchange, 403, "wrong key".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files, Comparator.comparingInt(UpdateServer::version).reversed());
		StringBuilder rows = new StringBuilder();
		for (File file : files) {
			rows.append(rows.length() == 0 ? "" : ",")
					.append("{\"version\":").append(version(file))
					.append(",\"url\":\"http://").append(host).append(FILES_PATH).append(file.getName())
					.append("\",\"md5\":\"").append(md5(Files.readAllBytes(file.toPath())))
					.append("\",\"force\":\"").append(file.getName().endsWith("-force") ? 1 : 0).append("\"}");
		}
		send(exchange, 200, ("{\"rows\":[" + rows + "]}").getBytes(StandardCharsets.UTF_8));
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring(FILES_PATH.length()));
		if (!file.isFile() || !folder.equals(file.getParentFile())) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static int version(File file) {
		return Integer.parseInt(file.getName().split("-")[0]);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Update server on 127.0.0.1:" + server.getPort() + " serving " + args[0]
				+ "; point the shell at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
	}
}
