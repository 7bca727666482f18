package game.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.HashSet;

import javax.crypto.spec.IvParameterSpec;

import app.core.FileHandles;

/**
 * Small device and storage helpers of the engine: the one-byte settings files (start marker, video
 * mode), whole-file reads and writes, the scrambling of the small local stores, device facts and
 * number formatting.
 */
public class ByteUtils {
	/**
	 * The stored name gets the version suffix from getKeySuffix, so after an update no earlier
	 * video mode is found.
	 */
	private static final String VIDEO_MODE_FILE = "_videomode";

	public static int intToChars(int value, char[] out) {
		return BillingUtils.formatInt(value, out);
	}

	public static int randomInt(int limit) {
		return MathUtil.randomInt(limit);
	}

	public static void openUrl(String url) {
		FileHandles.openUrl(url);
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/** The firmware build string (Build.DISPLAY). */
	public static String getVersionString() {
		return Build.DISPLAY;
	}

	/** 0 for most devices, 1 below a 24 MB heap, 2 below 32 MB. */
	public static int getDeviceClass() {
		// Without an activity there is no memory class to ask for, so the device counts as class
		// 0.
		if (BillingUtils.activity == null) {
			return 0;
		}
		ActivityManager am = (ActivityManager) BillingUtils.activity.getSystemService(Context.ACTIVITY_SERVICE);
		// When no activity manager is returned, the device is treated as having 64 MB, which is
		// class 0.
		int mb = am == null ? 64 : am.getMemoryClass();
		if (mb < 24) {
			return 1;
		}
		if (mb < 32) {
			return 2;
		}
		return 0;
	}

	/** The app version, so the settings files of an older install are not read after an update. */
	public static String getKeySuffix() {
		return "_" + BillingUtils.getVersionCode();
	}

	/** Writes len bytes of buf to the internal file name. */
	public static boolean save(String name, byte[] buf, int off, int len) {
		return BillingUtils.writeFile(name, buf, off, len, 16);
	}

	/** Fills out from the internal file name; 0 when it was read, 1 when it is missing or empty. */
	public static int load(String name, byte[] out) {
		byte[] data = BillingUtils.readFile(name);
		if (data == null || data.length == 0) {
			return 1;
		}
		// A longer file is cut to the length of out. A shorter one leaves the rest of out as it
		// was.
		System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
		return 0;
	}

	public static byte[] readBytes(String name, boolean external) {
		return BillingUtils.readBytes(name, external);
	}

	public static boolean writeBytes(byte[] data, String name, boolean external) {
		return BillingUtils.writeBytes(data, name, external);
	}

	/** A whole file, or an empty array when it cannot be read. */
	public static byte[] loadFile(String path, int storage) {
		byte[] data = BillingUtils.readAsset(path, storage);
		return data == null ? new byte[0] : data;
	}

	/** Scrambles data in place with the 16 key bytes; decode undoes it. */
	public static void encode(byte[] data, IvParameterSpec key) {
		BillingUtils.mixKey(data, key.getIV(), data.length);
	}

	/**
	 * Only data that encode scrambled with the same 16 key bytes comes back unchanged.
	 */
	public static void decode(byte[] data, IvParameterSpec key) {
		BillingUtils.applyKey(data, key.getIV(), data.length);
	}

	/** Keeps the video mode picked in the dialog: config index (-1 auto) and GL type (0 = ES 1.1). */
	public static void saveVideoMode(int mode, int glType) {
		// Each value is stored in one signed byte, so only -128 to 127 survives the round trip; -1
		// for auto fits.
		byte[] data = new byte[] { (byte) mode, (byte) glType };
		save(VIDEO_MODE_FILE + getKeySuffix(), data, 0, 2);
	}

	/** {mode, glType} as saveVideoMode stored them, or null. */
	static int[] loadVideoMode() {
		byte[] data = new byte[2];
		if (load(VIDEO_MODE_FILE + getKeySuffix(), data) != 0) {
			return null;
		}
		// A byte widens to int with its sign, so a stored -1 comes back as -1, not 255.
		return new int[] { data[0], data[1] };
	}

	/**
	 * Called when the sprite pool is full, with one key per slot (-1 when free): logs how many slots
	 * are used and how many of them repeat another slot's texture frame, the usual sign of a leak.
	 */
	public static void logPoolUsage(int[] keys) {
		int used = 0;
		int repeated = 0;
		HashSet<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == -1) {
				continue;
			}
			used++;
			// add returns false for a key already seen, so the keys {3, 3, 3, -1} log 3 used and 2
			// repeated.
			if (!seen.add(keys[i])) {
				repeated++;
			}
		}
		FileHandles.log(2, "SpritePool", "pool full: " + used + " used, " + repeated + " repeat a frame");
	}
}
