// Stand-in for the three web servers the app talks to, which can't be had here:
// the template server (www.template-server.example: catalogue, pics.txt, flowerb.html, template
// images), the upload server (www.sheetshare.example: POST .../templates/index.php?...request=upload&sheet=N)
// and the click counter (www.appvendor.example/c?..., beside the app's website page).
// The app keeps its URLs; the JVM's proxy setting (http.proxyHost/http.proxyPort) sends them here, so
// requests arrive as for a proxy, with the whole URL. Files are served from <root>/<host>/<path>
// (index.html for a path ending in /) with Content-Length and Last-Modified. Each upload is stored as
// <store>/upload-<n>-sheet<N>.png and answered "OK"; each click's query is added as a line to
// <store>/clicks.txt. On its own: java stubs/standin/TemplateServer.java [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TemplateServer implements HttpHandler {

	private final File root;
	private final File store;
	private final HttpServer server;
	private int uploads;

	/** Serves root on 127.0.0.1:port (0: a free port) and keeps uploads and clicks in store. */
	public TemplateServer(File root, File store, int port) throws IOException {
		this.root = root;
		this.store = store;
		store.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String query = uri.getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer;
		if (host.equals("www.sheetshare.example") && query != null && query.contains("request=upload")) {
			String sheet = query.replaceFirst(".*sheet=([0-9]*).*", "$1");
			synchronized (this) {
				uploads++;
				Files.write(new File(store, "upload-" + uploads + "-sheet" + sheet + ".png").toPath(), body);
			}
			answer = "OK\n".getBytes(StandardCharsets.UTF_8);
		} else if (host.equals("www.appvendor.example") && uri.getPath().equals("/c")) {
			synchronized (this) {
				Files.write(new File(store, "clicks.txt").toPath(), (query + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			answer = "OK\n".getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(root, host + uri.getPath() + (uri.getPath().endsWith("/") ? "index.html" : ""));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
			answer = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		TemplateServer server = new TemplateServer(new File("stubs/templateserver"), new File("target/templateserver"),
				args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Template server stand-in on 127.0.0.1:" + server.getPort()
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
	}
}
