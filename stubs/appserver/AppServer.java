// Stand-in for the app's server at xml_serv (not reachable here): a static file server on 127.0.0.1, at the
// port that xml_serv names in src/main/res/values/strings.xml, serving stubs/appserver/files.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class AppServer {
	private static final int PORT = 18431;
	private static final Path FILES = Path.of("stubs/appserver/files");

	/** Starts the server, unless it already runs (in this or another class loader). */
	public static void start() throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException alreadyServing) {
			return;
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath();
				byte[] body = Files.readAllBytes(FILES.resolve(name.substring(1)));
				String type = name.endsWith(".html") ? "text/html" : "text/plain";
				exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}
}
