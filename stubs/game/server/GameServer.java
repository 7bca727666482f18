package game.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game server that ServerSyncThread talks to (news, code activation, name check,
 * profile upload), which is not rebuilt here. It listens on loopback only. Each request comes as
 * BillingUtils.transact sends it (channel byte, 4-byte length, data) and framed as ServerSyncThread
 * frames it: the payload scrambled with a random 4-byte nonce, the nonce, then a CRC-16 (CCITT) of
 * both, 4 bytes on the news channel and 2 bytes on the others. A request whose checksum is wrong
 * gets no answer. Replies use the same framing and are computed from the request. As a licence
 * stand-in it accepts no code. Tests call start(port); runs start it with main or -Dgame.server=on.
 */
public class GameServer {
	/** The channel BillingUtils.fetch sends the news request on; its packets carry 4-byte checksums. */
	private static final int NEWS_CHANNEL = 252;
	/** Characters of an activation code (the code dialog keeps only these). */
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789";

	private final ServerSocket socket;
	private final SecureRandom random = new SecureRandom();
	/** Profile names uploaded so far: what the name check looks up. */
	private final Set<String> names = Collections.synchronizedSet(new HashSet<String>());
	/** The news item on offer; a request that already holds this id gets nothing. */
	public volatile int newsId = 1;
	/** One line per request answered, as "code ABC -> 91/2". */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private GameServer(ServerSocket socket) {
		this.socket = socket;
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port) and returns at once. */
	public static GameServer start(int port) throws IOException {
		final GameServer server = new GameServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				server.accept();
			}
		}, "game server");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/** The port of the mythdefdf.sync setting (host:port) the game sends to, 8081 when unset. */
	public static int configuredPort() {
		String server = System.getProperty("mythdefdf.sync", "127.0.0.1:8081");
		return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
	}

	/** Runs the server in the foreground: java -cp target/classes game.server.GameServer [port]. */
	public static void main(String[] args) throws Exception {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : configuredPort());
		System.out.println("game server on 127.0.0.1:" + server.port());
		synchronized (server) {
			server.wait();
		}
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private void accept() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				client.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(client.getInputStream());
				int channel = in.readUnsignedByte();
				int length = in.readInt();
				if (length < 0 || length > (1 << 20)) {
					continue;
				}
				byte[] request = new byte[length];
				in.readFully(request);
				byte[] reply = answer(channel, request);
				if (reply != null) {
					DataOutputStream out = new DataOutputStream(client.getOutputStream());
					out.writeInt(reply.length);
					out.write(reply);
					out.flush();
				}
			} catch (IOException e) {
			}
		}
	}

	/** The reply to one request, or null when its checksum is wrong. */
	private byte[] answer(int channel, byte[] req) {
		int trailer = channel == NEWS_CHANNEL ? 4 : 2;
		int body = req.length - trailer;
		if (body < 8) {
			return reject(channel);
		}
		int sum = trailer == 4 ? readInt(req, body) : ((req[body] & 0xFF) << 8) | (req[body + 1] & 0xFF);
		if (sum != crc(req, body)) {
			return reject(channel);
		}
		int n = body - 4;
		for (int i = 0; i < n; i++) {
			req[i] = (byte) (req[i] - req[n + i % 4] - i);
		}
		switch (readInt(req, 0)) {
		case 24:
			return news(readInt(req, 4), req[8], req[9]);
		case 90:
			return code(ascii(req, 4, 18), ascii(req, 22, 16));
		case 5:
			String name = utf16(req, 5, req[4] & 0xFF);
			boolean taken = names.contains(name);
			note("name check " + name + " -> " + (taken ? "taken" : "free"));
			return frame(new byte[] { 5, (byte) (taken ? 1 : 0) }, 2);
		case 2:
			String profile = utf16(req, 6, ((req[4] & 0xFF) << 8) | (req[5] & 0xFF));
			names.add(profile);
			note("profile upload " + profile);
			return frame(new byte[] { 2 }, 2);
		case 6:
			// no profiles are kept for restoring
			note("profile check " + ascii(req, 4, 18) + " -> none");
			return frame(new byte[] { 6, 0 }, 2);
		case 3:
			note("profile fetch " + ascii(req, 4, 18) + " -> not found");
			return frame(new byte[] { 3 }, 2);
		}
		note("packet " + readInt(req, 0));
		return new byte[0];
	}

	private byte[] reject(int channel) {
		note("rejected a request on channel " + channel + ": bad checksum");
		return null;
	}

	/** The news item newsId, unless the request already has it (then an empty reply: nothing new). */
	private byte[] news(int lastId, byte ctrl, byte language) {
		int id = newsId;
		if (lastId >= id) {
			note("news " + lastId + " -> nothing new");
			return new byte[0];
		}
		String headline = "News " + id;
		String url = "http://localhost:" + port() + "/news/" + id + "?lang=" + language + "&ctrl=" + ctrl;
		byte[] image = image(id);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(24);
		writeInt(b, id);
		// version 0: the menu acts on the item when it is tapped
		b.write(0);
		writeString(b, headline);
		writeString(b, url);
		writeString(b, "");
		writeInt(b, image.length);
		b.write(image, 0, image.length);
		note("news " + lastId + " -> " + id + " " + url);
		return frame(b.toByteArray(), 4);
	}

	/**
	 * The answer to an activation code (91 and a mode): 1 asks for a code when none was typed, 2 says
	 * the code is not 16 code characters, 0 refuses a well-formed code, since none is known here.
	 */
	private byte[] code(String user, String code) {
		int mode = 0;
		if (code.length() == 0) {
			mode = 1;
		} else if (code.length() != 16) {
			mode = 2;
		}
		for (int i = 0; i < code.length(); i++) {
			if (CODE_CHARS.indexOf(code.charAt(i)) == -1) {
				mode = 2;
			}
		}
		note("code " + code + " from " + user + " -> 91/" + mode);
		return frame(new byte[] { 91, (byte) (mode >> 24), (byte) (mode >> 16), (byte) (mode >> 8), (byte) mode }, 2);
	}

	/** A small square PNG whose colour follows the news id. */
	private static byte[] image(int id) {
		BufferedImage img = new BufferedImage(36, 36, BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB((id * 0.13F) % 1.0F, 0.6F, 0.9F);
		for (int y = 0; y < 36; y++) {
			for (int x = 0; x < 36; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	/** payload scrambled with a fresh nonce, the nonce, and the CRC of both in trailer bytes. */
	private byte[] frame(byte[] payload, int trailer) {
		int n = payload.length;
		byte[] out = new byte[n + 4 + trailer];
		byte[] nonce = new byte[4];
		random.nextBytes(nonce);
		for (int i = 0; i < n; i++) {
			out[i] = (byte) (payload[i] + nonce[i % 4] + i);
		}
		System.arraycopy(nonce, 0, out, n, 4);
		int sum = crc(out, n + 4);
		for (int i = 0; i < trailer; i++) {
			out[n + 4 + i] = (byte) (sum >> (8 * (trailer - 1 - i)));
		}
		return out;
	}

	/** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of the first len bytes. */
	private static int crc(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	private static int readInt(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	private static void writeInt(ByteArrayOutputStream b, int v) {
		b.write(v >> 24);
		b.write(v >> 16);
		b.write(v >> 8);
		b.write(v);
	}

	/** A 2-byte length and big-endian UTF-16 chars, as NewsFeed reads its strings. */
	private static void writeString(ByteArrayOutputStream b, String s) {
		b.write(s.length() >> 8);
		b.write(s.length());
		for (int i = 0; i < s.length(); i++) {
			b.write(s.charAt(i) >> 8);
			b.write(s.charAt(i));
		}
	}

	/** A fixed-size ASCII field without its trailing zeros and spaces. */
	private static String ascii(byte[] b, int pos, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < len; i++) {
			s.append((char) (b[pos + i] & 0xFF));
		}
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == 0 || s.charAt(end - 1) == ' ')) {
			end--;
		}
		return s.substring(0, end);
	}

	private static String utf16(byte[] b, int pos, int count) {
		char[] c = new char[count];
		for (int i = 0; i < count && pos + i * 2 + 1 < b.length; i++) {
			c[i] = (char) (((b[pos + i * 2] & 0xFF) << 8) | (b[pos + i * 2 + 1] & 0xFF));
		}
		return new String(c);
	}

	private void note(String line) {
		log.add(line);
		System.out.println("game server: " + line);
	}
}
