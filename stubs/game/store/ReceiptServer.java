package game.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

/**
 * Stand-in for the game's receipt server (ReceiptManager POSTs its encrypted requests to it), which
 * is not rebuilt here. It runs on this machine's loopback only; the code finds it through the
 * system property mythdefdf.server (ReceiptManager.SERVER_PROPERTY). It holds none of the server's
 * keys, so it answers every request with an empty receipt list (type 18, no entries), neither
 * encrypted nor signed, behind a 16-byte MD5 digest: the code's own checks decide, and nothing
 * becomes owned. Start: ReceiptServer.start(port) in a test, or
 * java -cp target/classes game.store.ReceiptServer [port] (default 8080) for a run.
 */
public class ReceiptServer {
	/** The body of every answer: type 18, zero entries. */
	static final byte[] EMPTY_LIST = { 18, 0 };

	private final HttpServer server;
	private int requests = 0;
	private byte[] lastBody = null;

	private ReceiptServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** Starts the server on the loopback port (0: any free port). */
	public static ReceiptServer start(int port) throws IOException {
		return new ReceiptServer(port);
	}

	/** The address to put in mythdefdf.server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized int requests() {
		return requests;
	}

	public synchronized byte[] lastBody() {
		return lastBody;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			body.write(chunk, 0, n);
		}
		synchronized (this) {
			requests++;
			lastBody = body.toByteArray();
		}
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(EMPTY_LIST);
		} catch (Exception e) {
			digest = new byte[16];
		}
		exchange.sendResponseHeaders(200, digest.length + EMPTY_LIST.length);
		OutputStream out = exchange.getResponseBody();
		out.write(digest);
		out.write(EMPTY_LIST);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		ReceiptServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("receipt server stand-in at " + s.url());
	}
}
