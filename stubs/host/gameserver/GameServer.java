// Stand-in for the game's server www.game-server.example: a small HTTP server on this machine (127.0.0.1, port 80),
// reached through the hosts file stubs/hosts. It serves the settings file stubs/sysconfig.txt and answers redeem
// codes (any other path); it holds no codes of its own: only a test's own call registers one (addCode), and it is answered once.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

	private static final Map<String, Integer> codes = new ConcurrentHashMap<String, Integer>();
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", GameServer::answer);
		server.start();
	}

	public static void addCode(String code, int coins) {
		codes.put(code, coins);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		byte[] body;
		if (uri.getPath().endsWith("sysconfig.txt")) {
			body = Files.readAllBytes(Paths.get("stubs/sysconfig.txt"));
		} else {
			Integer coins = codes.remove(code(uri.getRawQuery()));
			body = (coins == null ? "[\"no such code\"]" : "[\"param1\"," + coins + "]").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String code(String query) {
		for (String pair : query.split("&")) {
			if (pair.startsWith("code=")) {
				return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
