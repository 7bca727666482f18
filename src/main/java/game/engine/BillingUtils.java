package game.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;

import alrorio.tools.Base64Codec;
import app.core.Checksum;
import app.core.FileHandles;
import game.mythdefdf.Game;
import game.mythdefdf.ReceiptManager;

/**
 * Static helpers shared by the game and the store code: the big-endian byte codec used by the save
 * files and the server packets, checksums, the save and packet scrambling, files, dialogs, logs,
 * device identity, network and licence state, and the transport to the game server.
 */
public class BillingUtils {
	/** Version of the packet format, sent in every server request. */
	public static int protocolVersion = 1;
	/** Free text describing what the renderer was doing; added to fatal error reports. */
	public static String debugInfo = "";

	/** Java system property holding the game server address as host:port. */
	public static final String SERVER_PROPERTY = "mythdefdf.sync";
	private static final String DEFAULT_SERVER = "127.0.0.1:8081";
	/** Channel the news request goes out on; the other requests name theirs (250, 251). */
	private static final int NEWS_CHANNEL = 252;
	private static final int MAX_REPLY = 4 * 1024 * 1024;
	private static final String PREFS = "billing";
	private static final String LOG_FILE = "error.log";

	static Activity activity = null;
	private static final SecureRandom random = new SecureRandom();
	/** True while the last server exchange got an answer. */
	private static volatile boolean serverReachable = false;

	public static void init(Activity a) {
		activity = a;
	}

	// ---- byte codec (big-endian, as TreeCodec) ----

	/** Writes a 4-byte int; returns 4. */
	public static int putInt(int value, byte[] buf, int pos) {
		return TreeCodec.writeInt(value, buf, pos);
	}

	/** Writes the low 16 bits of value; returns 2. */
	public static int putValue(int value, byte[] buf, int pos) {
		buf[pos] = (byte) ((value >> 8) & 0xFF);
		buf[pos + 1] = (byte) (value & 0xFF);
		return 2;
	}

	public static int putChar(char c, byte[] buf, int pos) {
		return TreeCodec.writeChar(c, buf, pos);
	}

	/** A typed code character as it goes into a packet: one upper-case byte. */
	public static byte encodeChar(char c) {
		return (byte) Character.toUpperCase(c);
	}

	/** Writes a 16-bit length (the save's name length); returns 2. */
	public static int writeLength(int length, byte[] buf, int pos) {
		return putValue(length, buf, pos);
	}

	public static int writeChar(char c, byte[] buf, int pos) {
		return putChar(c, buf, pos);
	}

	/** Writes a 4-byte int; returns 4. */
	public static int writeValue(int value, byte[] buf, int pos) {
		return putInt(value, buf, pos);
	}

	public static int writeChecksum(int checksum, byte[] buf, int pos) {
		return putInt(checksum, buf, pos);
	}

	public static int readInt(byte[] buf, int pos) {
		return TreeCodec.readInt(buf, pos);
	}

	/** Reads an unsigned 16-bit value. */
	public static int readShort(byte[] buf, int pos) {
		return ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
	}

	/** Reads the 16-bit length written by writeLength. */
	public static int readLength(byte[] buf, int pos) {
		return readShort(buf, pos);
	}

	public static char readChar(byte[] buf, int pos) {
		return TreeCodec.readChar(buf, pos);
	}

	public static int readChecksum(byte[] buf, int pos) {
		return readInt(buf, pos);
	}

	/** Reads the 16-bit checksum that putValue wrote after a packet. */
	public static int checksumShort(byte[] buf, int pos) {
		return readShort(buf, pos);
	}

	// ---- checksums ----

	/** 16-bit checksum (TreeCodec's CRC) of the first len bytes; fits both 2- and 4-byte fields. */
	public static int checksum(byte[] buf, int len) {
		return TreeCodec.computeChecksum(buf, 0, len);
	}

	public static int checksum(byte[] buf, int off, int len) {
		return TreeCodec.computeChecksum(buf, off, len);
	}

	public static int checksumRange(byte[] buf, int off, int len) {
		return checksum(buf, off, len);
	}

	/** CRC32 of a range, for the 4-byte checksum of the save files. */
	public static int computeChecksum(byte[] buf, int off, int len) {
		Checksum crc = new Checksum();
		crc.update(buf, off, len);
		return (int) crc.getChecksum();
	}

	// ---- scrambling ----

	public static void fillRandom(byte[] nonce) {
		random.nextBytes(nonce);
	}

	/** A fresh random key for one save. */
	public static void fillKey(byte[] key) {
		random.nextBytes(key);
	}

	/** Scrambles len bytes of a save with key; decrypt with the same arguments undoes it. */
	public static void encrypt(byte[] buf, byte[] key, int len, int keyStep, int posStep) {
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) (buf[i] + key[(i * keyStep) % key.length] + i * posStep);
		}
	}

	public static void decrypt(byte[] buf, byte[] key, int len, int keyStep, int posStep) {
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) (buf[i] - key[(i * keyStep) % key.length] - i * posStep);
		}
	}

	/** Scrambles len bytes of a packet with its nonce; applyKey undoes it. */
	public static void mixKey(byte[] buf, byte[] key, int len) {
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) (buf[i] + key[i % key.length] + i);
		}
	}

	public static void applyKey(byte[] buf, byte[] key, int len) {
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) (buf[i] - key[i % key.length] - i);
		}
	}

	// ---- parsing and formatting ----

	/** Decimal, or hex with a 0x or # prefix; def when s is empty or does not parse. */
	public static long parseLong(String s, long def) {
		if (s == null) {
			return def;
		}
		s = s.trim();
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				return Long.parseLong(s.substring(2), 16);
			}
			if (s.startsWith("#")) {
				return Long.parseLong(s.substring(1), 16);
			}
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int parseInt(String s, int def) {
		return (int) parseLong(s, def);
	}

	public static float parseFloat(String s, float def) {
		if (s == null) {
			return def;
		}
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A comma (or space) separated list; null when empty. With asColors the items are 32-bit colour
	 * values parsed as long and cut to int, otherwise a value out of int range reads as 0.
	 */
	public static int[] parseIntArray(String s, boolean asColors) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		String[] items = s.trim().split("[,;\\s]+");
		int[] result = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			long v = parseLong(items[i], 0L);
			if (!asColors && (v > Integer.MAX_VALUE || v < Integer.MIN_VALUE)) {
				v = 0;
			}
			result[i] = (int) v;
		}
		return result;
	}

	/** Writes the decimal digits of value into out; returns the count. */
	public static int formatInt(int value, char[] out) {
		String s = Integer.toString(value);
		s.getChars(0, s.length(), out, 0);
		return s.length();
	}

	public static int randomOffset(int limit) {
		return MathUtil.randomInt(limit);
	}

	// ---- files (storage as in FileHandles: 0 assets, 16 internal, 32 external) ----

	private static byte[] readAll(String name, int storage) {
		int handle = FileHandles.open(name, storage);
		if (handle == -1) {
			return null;
		}
		try {
			InputStream in = FileHandles.getInputStream(handle);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			FileHandles.release(handle);
		}
	}

	/** Access 1 truncates, 2 appends. */
	private static boolean writeAll(String name, byte[] buf, int off, int len, int mode) {
		int handle = FileHandles.open(name, mode);
		if (handle == -1) {
			return false;
		}
		boolean ok = FileHandles.write(handle, buf, off, len) == 0;
		FileHandles.flush(handle);
		FileHandles.release(handle);
		return ok;
	}

	/** A whole internal file, or null. */
	public static byte[] readFile(String name) {
		return readAll(name, 16);
	}

	public static byte[] readBytes(String name, boolean external) {
		return readAll(name, external ? 32 : 16);
	}

	/** A whole file from the given storage, or null. */
	public static byte[] readAsset(String path, int storage) {
		return readAll(path, storage);
	}

	/** A file read as big-endian ints, or null. */
	public static int[] readInts(String name, int storage) {
		byte[] bytes = readAll(name, storage);
		if (bytes == null || bytes.length < 4) {
			return null;
		}
		int[] result = new int[bytes.length / 4];
		for (int i = 0; i < result.length; i++) {
			result[i] = readInt(bytes, i * 4);
		}
		return result;
	}

	public static boolean writeFile(String name, byte[] buf, int off, int len) {
		return writeFile(name, buf, off, len, 16);
	}

	public static boolean writeFile(String name, byte[] buf, int off, int len, int storage) {
		return writeAll(name, buf, off, len, storage | 1);
	}

	public static boolean writeBytes(String name, byte[] buf, int off, int len) {
		return writeFile(name, buf, off, len, 16);
	}

	public static boolean writeBytes(byte[] data, String name, boolean external) {
		return writeFile(name, data, 0, data.length, external ? 32 : 16);
	}

	/** Stores an int under key (the last news id, for one). */
	public static void writeEntry(int value, String key) {
		prefs().edit().putInt(key, value).commit();
	}

	/** The int stored under key by writeEntry, 0 when none. */
	public static int resolveText(String key) {
		return prefs().getInt(key, 0);
	}

	/** The part before the last '/', or "". */
	public static String getParentPath(String path) {
		int p = path.lastIndexOf('/');
		return p == -1 ? "" : path.substring(0, p);
	}

	/** The part after the last '/'. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String fileNameOf(String path) {
		return getFileName(path);
	}

	private static boolean existsRaw(String path) {
		return FileHandles.exists(path, 0) || FileHandles.exists(path, 32);
	}

	/** True when the image is in the assets or external storage, as itself or as its .sgt/.sgo file. */
	public static boolean exists(String path) {
		if (existsRaw(path)) {
			return true;
		}
		int dot = path.lastIndexOf('.');
		String ext = dot == -1 ? "" : path.substring(dot + 1);
		String base = dot == -1 ? path : path.substring(0, dot);
		return existsRaw(base + (ext.equalsIgnoreCase("png") ? ".sgt" : ".sgo"));
	}

	/**
	 * Path of the image dir + name with extension ext (an empty ext tries .png and .jpg), in any of
	 * the variants SceneLoader.resolvePath accepts; "" when none exists.
	 */
	public static String findAsset(String name, String dir, String ext) {
		String[] exts = ext.length() != 0 ? new String[] { ext } : new String[] { ".png", ".jpg" };
		float[] scale = new float[1];
		for (int i = 0; i < exts.length; i++) {
			String path = dir + name + exts[i];
			if (exists(SceneLoader.resolvePath(true, path, scale))) {
				return path;
			}
		}
		return "";
	}

	/** Like findAsset, but falls back to the .png (or ext) path when nothing is found. */
	public static String buildPath(String name, String dir, String ext) {
		String path = findAsset(name, dir, ext);
		if (path.length() == 0) {
			path = dir + name + (ext.length() != 0 ? ext : ".png");
		}
		return path;
	}

	// ---- logs ----

	public static void log(String msg) {
		FileHandles.logInfo(msg);
	}

	public static void debugLog(String msg) {
		FileHandles.logInfo(msg);
	}

	public static void logError(String msg) {
		FileHandles.logError(msg);
	}

	/** Writes text to the internal error log, replacing it unless append. */
	public static void writeLog(String text, boolean append) {
		byte[] bytes = (text + "\n").getBytes();
		writeAll(LOG_FILE, bytes, 0, bytes.length, append ? 18 : 17);
	}

	public static void reportError(String msg) {
		logError(msg);
		writeLog(msg, true);
	}

	public static void printError(Throwable e) {
		reportError(stackTrace(e));
	}

	public static String stackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String stackTraceToString(Throwable e) {
		return stackTrace(e);
	}

	public static String stackTraceOf(Throwable e) {
		return stackTrace(e);
	}

	public static String formatException(Throwable e) {
		return stackTrace(e);
	}

	/** debugInfo and the memory figures, for a fatal error report. */
	public static String describeState() {
		Runtime rt = Runtime.getRuntime();
		return debugInfo + " free:" + rt.freeMemory() + " total:" + rt.totalMemory() + " max:" + rt.maxMemory();
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepMs(int ms) {
		sleep(ms);
	}

	// ---- dialogs ----

	private static String storeMessage(int kind, int code) {
		switch (kind) {
		case 0:
			return "The store is not available.";
		case 1:
			return "The purchase was cancelled.";
		case 2:
			return "The purchase could not be confirmed (code " + code + ").";
		case 3:
			return "The purchase could not be confirmed yet, please try again later (code " + code + ").";
		case 10:
			return "No network connection.";
		}
		return "Store result " + kind + ".";
	}

	private static void alert(final String title, final String msg, final boolean quit) {
		final Activity a = activity;
		if (a == null) {
			return;
		}
		a.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(a);
				builder.setTitle(title);
				builder.setMessage(msg);
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (quit) {
							a.finish();
						}
					}
				});
				builder.show();
			}
		});
	}

	/** Store result dialog of the given kind (10 no network, 0 unavailable, 1 cancelled). */
	public static void showDialog(String title, int kind) {
		alert(title, storeMessage(kind, 0), false);
	}

	/** Store result dialog with the store's response code (kinds 2 and 3). */
	public static void showDialog(String title, int kind, int code) {
		alert(title, storeMessage(kind, code), false);
	}

	public static void showError(String title, int kind, int code) {
		showDialog(title, kind, code);
	}

	public static void showMessage(String title, int kind) {
		showDialog(title, kind);
	}

	/** A plain message; with quit the activity finishes once it is dismissed. */
	public static void showMessage(String msg, boolean quit) {
		alert("Myth Defense DF", msg, quit);
	}

	public static void showToast(final String msg, final boolean longer) {
		final Activity a = activity;
		if (a == null || msg == null) {
			return;
		}
		a.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(a, msg, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	// ---- identity ----

	private static SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02x", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** A random 16-hex-digit id made on first use and kept for this install. */
	public static String getInstallId(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = p.getString("install_id", null);
		if (id == null) {
			byte[] b = new byte[8];
			random.nextBytes(b);
			id = hex(b);
			p.edit().putString("install_id", id).commit();
		}
		return id;
	}

	/** The device's Android id, or the install id where there is none. */
	public static String getDeviceKey(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = getInstallId(ctx);
		}
		return id;
	}

	/** The player's id on the server (at most 18 ASCII chars): the install id. */
	public static String getUserName() {
		return getInstallId(activity);
	}

	/** 16 bytes tied to this device and app, the key of the small local stores. */
	public static byte[] getToken(Context ctx) {
		return digest("MD5", getDeviceKey(ctx) + ctx.getPackageName());
	}

	public static String buildSessionKey(String installId, String userName, String deviceKey) {
		return hex(digest("SHA-256", installId + ":" + userName + ":" + deviceKey));
	}

	public static int getDeviceId() {
		return getDeviceKey(activity).hashCode();
	}

	public static String getPackageName() {
		return activity.getPackageName();
	}

	public static String getAppName() {
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}

	/** The installer (store) package, "" when unknown. */
	public static String getStoreName() {
		String s = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
		return s == null ? "" : s;
	}

	public static int getVersionCode() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Bit 0: licensed, bit 1: a debugger is attached. */
	public static int getFlags() {
		return (hasLicense() ? 1 : 0) | (isTampered() ? 2 : 0);
	}

	// ---- licence and store state (all of it read from ReceiptManager; nothing here grants it) ----

	public static boolean hasLicense() {
		return ReceiptManager.isLicensed();
	}

	/** True when a verified purchase of productId is registered. */
	public static boolean hasItem(String productId) {
		ReceiptManager r = ReceiptManager.getInstance();
		return r != null && r.isRegistered(productId);
	}

	public static boolean isTampered() {
		return Debug.isDebuggerConnected();
	}

	public static void refreshState() {
		ReceiptManager r = ReceiptManager.getInstance();
		if (r != null) {
			r.refreshState();
		}
	}

	public static void refresh() {
		refreshState();
	}

	/** Keeps the last store result code (65, 66, 69). */
	public static void recordResult(byte result) {
		prefs().edit().putInt("store_result", result).commit();
	}

	public static void reportState(byte result) {
		recordResult(result);
	}

	public static void storeSession(String sessionToken, String appId, String userId, String secret) {
		prefs().edit().putString("session_" + appId + "_" + userId, sessionToken).commit();
	}

	public static boolean isPackageInstalled(String packageName) {
		try {
			activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** True when packageName is signed with this app's key. */
	public static boolean hasMatchingSignature(String packageName) {
		return activity.getPackageManager().checkSignatures(activity.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
	}

	/** Base64 of the package's first signature, "" when not found. */
	public static String getPackageSignature(Context ctx, String packageName) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures != null && info.signatures.length > 0) {
				return Base64Codec.encode(info.signatures[0].toByteArray());
			}
		} catch (Exception e) {
		}
		return "";
	}

	// ---- app state ----

	public static boolean isActive(Activity a) {
		return a != null && !a.isFinishing();
	}

	/** True when the activity is already finishing, so no game data should be loaded. */
	public static boolean isStartDeferred() {
		return activity == null || activity.isFinishing();
	}

	/** True while a store request shows the shared progress dialog. */
	public static boolean isLoading() {
		return Game.progressDialog != null;
	}

	/** Called once the first frames drew: the start went well, so the crash marker is cleared. */
	public static void onFinish() {
		if (GameSurfaceView.readStartRep() == 1) {
			GameSurfaceView.saveStartRep((byte) 0);
		}
	}

	/** True when OpenGL ES 1.1 was picked in the video mode dialog; restores the picked mode too. */
	public static boolean useLegacyGl() {
		int[] mode = ByteUtils.loadVideoMode();
		if (mode == null) {
			return false;
		}
		GlRendererBase.glConfig = mode[0];
		return mode[1] == 0;
	}

	/** 1 plays sounds on MediaPlayers: SoundPool before API 8 has no load callback. */
	public static int getAudioMode() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? 1 : 0;
	}

	// ---- network ----

	public static boolean isOnline(Context ctx) {
		if (ctx == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOnline() {
		return isOnline(activity);
	}

	public static boolean isAvailable(Context ctx) {
		return isOnline(ctx);
	}

	/** True when the last exchange with the game server got an answer. */
	public static boolean isConnected() {
		return serverReachable;
	}

	public static boolean isReady() {
		return isConnected();
	}

	/**
	 * Sends len bytes of buf to the game server (address from the SERVER_PROPERTY system property,
	 * host:port, default 127.0.0.1:8081) over TCP as channel byte, 4-byte length, data, and reads
	 * back a 4-byte length and that many bytes. Returns null when there is no reply.
	 */
	public static byte[] transact(byte[] buf, int off, int len, int channel) {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		int colon = server.lastIndexOf(':');
		Socket socket = new Socket();
		try {
			String host = colon == -1 ? server : server.substring(0, colon);
			int port = colon == -1 ? 8081 : Integer.parseInt(server.substring(colon + 1));
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.setSoTimeout(15000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeByte(channel);
			out.writeInt(len);
			out.write(buf, off, len);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int size = in.readInt();
			if (size < 0 || size > MAX_REPLY) {
				serverReachable = false;
				return null;
			}
			byte[] reply = new byte[size];
			in.readFully(reply);
			serverReachable = true;
			return reply;
		} catch (Exception e) {
			serverReachable = false;
			return null;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/** The news request: an empty or 1-byte reply means nothing new. */
	public static byte[] fetch(byte[] buf, int off, int len) {
		return transact(buf, off, len, NEWS_CHANNEL);
	}
}
