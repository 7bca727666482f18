/*
 * Keeps up to 256 texture slots, each with parallel arrays for name, GL id, bitmap, flags, loaded
 * state, and eight packed ints in textureInfo. loadTexture reuses a slot already holding that path
 * or fills a free one. It goes through loadFromFile, decodeBitmap and registerBitmap, which
 * decodes the image, resizes it if needed, records its metrics and, under Engine.mode 1, uploads
 * it to GL through uploadGl and bindAndUpload. acquire and release count the users of each slot,
 * and release frees the slot once that count reaches zero. init must run first so that slot 0
 * holds the "_void_" fallback texture that failed loads return.
 */
package game.engine;

import android.annotation.TargetApi;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.core.FileHandles;
import app.core.Picture;
import game.mythdefdf.Game;
import game.mythdefdf.GlCheck;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TextureManager {
	private static final byte[] JPEG_SIGNATURE = new byte[] { -1, -40, -1, -32 };
	private static final byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71 };
	private String[] textureNames = new String[256];
	// 8 ints per texture: width, height, type, config, scale * 1e6, ref count, scaled width, scaled height
	private int[] textureInfo = new int[256 * 8];
	private int textureCount = 0;
	private int liveCount = 0;
	private int[] textureFlags = new int[256];
	private boolean[] texLoaded = new boolean[256];
	private int[] glIds = new int[256];
	private Picture[] bitmaps = new Picture[256];
	private byte[] scratch = null;
	private int[] refCounts = new int[256];
	private int refTotal = 0;
	private boolean trackRefs = false;

	TextureManager() {
		for (int i = 0; i < 256; i++) {
			this.glIds[i] = -1;
			this.bitmaps[i] = null;
			this.textureFlags[i] = 0;
			this.texLoaded[i] = false;
		}
	}

	/**
	 * Linear scan for the first slot whose texLoaded is false; logs and returns -1 once all 256
	 * slots are loaded.
	 */
	private int findFreeSlot() {
		int idx = 0;
		while (this.texLoaded[idx]) {
			if (++idx < 256)
				continue;
			FileHandles.log(2, "GmTexManager", "Textures array is full!");
			idx = -1;
			break;
		}
		return idx;
	}

	/**
	 * markUsed and decUse change refCounts and refTotal only while trackRefs is set, and nothing
	 * shown sets it.
	 */
	private void markUsed(int idx) {
		if (!this.trackRefs)
			return;
		this.refCounts[idx] = 1;
		this.refTotal++;
	}

	private void decUse(int idx) {
		if (!this.trackRefs)
			return;
		this.refCounts[idx]--;
	}

	/**
	 * Drops the name and bitmap but leaves texLoaded to the caller. textureCount shrinks only when
	 * the top slot is freed, so freed slots in the middle stay inside the range that findTexture
	 * searches.
	 */
	private void clearSlot(int idx) {
		this.textureNames[idx] = null;
		if (this.bitmaps[idx] != null)
			this.bitmaps[idx] = Picture.dispose(this.bitmaps[idx]);
		if (idx == this.textureCount - 1)
			this.textureCount--;
	}

	/**
	 * Frees the GL id while texLoaded still reads true, because deleteGlTexture checks that flag
	 * before it deletes anything.
	 */
	private void freeSlot(int idx) {
		deleteGlTexture(idx);
		this.textureNames[idx] = null;
		if (idx == this.textureCount - 1)
			this.textureCount--;
		this.texLoaded[idx] = false;
	}

	private void deleteGlTexture(int idx) {
		GlCheck.checkError();
		// Only slots that are loaded and have flag bit 0x1, meaning they were uploaded, own a GL
		// name to delete. The id is reset to -1 either way.
		if ((this.texLoaded[idx]) && ((this.textureFlags[idx] & 0x1) != 0))
			GLES11.glDeleteTextures(1, this.glIds, idx);
		GlCheck.checkError();
		this.glIds[idx] = -1;
	}

	/**
	 * Nearest filtering for minification, linear for magnification, edges clamped on both axes.
	 * GL_REPLACE makes the texture colour replace the fragment colour.
	 */
	private static void applyGl11Params(int glId) {
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, glId);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
	}

	@TargetApi(8)
	private static void applyGl20Params(int glId) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Word 5 of a slot is its user count. A negative index is ignored and gives 0; otherwise the
	 * new count is returned.
	 */
	public int acquire(int idx) {
		if (idx < 0)
			return 0;
		return ++this.textureInfo[(idx * 8 + 5)];
	}

	public void init() {
		initDefaults();
	}

	public int getType(int idx) {
		return this.textureInfo[(idx * 8 + 2)];
	}

	public final int getFormat(int idx) {
		return this.textureInfo[(idx * 8 + 3)];
	}

	public int getGlId(int idx) {
		return this.glIds[idx];
	}

	public int getScaledHeight(int idx) {
		return this.textureInfo[(idx * 8 + 7)];
	}

	public String getName(int idx) {
		return this.textureNames[idx];
	}

	public int getWidth(int idx) {
		return this.textureInfo[(idx * 8 + 0)];
	}

	public int getScaledWidth(int idx) {
		return this.textureInfo[(idx * 8 + 6)];
	}

	public final boolean isGrayscale(int idx) {
		return this.textureInfo[(idx * 8 + 3)] == 1;
	}

	public Picture getBitmap(int idx) {
		return this.bitmaps[idx];
	}

	/**
	 * Ignores -1 and slots whose count is already zero, so extra releases cannot push the count
	 * below zero.
	 */
	public void release(int idx) {
		if (idx == -1)
			return;
		if (this.textureInfo[(idx * 8 + 5)] == 0)
			return;
		this.textureInfo[(idx * 8 + 5)] -= 1;
		// The last user is gone. Mode 1 also deletes the GL texture, and drops the kept bitmap
		// when the slot's flags are exactly 3, as the default texture's are. Mode 2 only drops the
		// name and bitmap.
		if (this.textureInfo[(idx * 8 + 5)] <= 0) {
			this.liveCount -= 1;
			decUse(idx);
			switch (Engine.mode) {
			case 1:
				if (this.textureFlags[idx] == 3) {
					if (this.bitmaps[idx] != null)
						this.bitmaps[idx] = Picture.dispose(this.bitmaps[idx]);
				}
				freeSlot(idx);
				break;
			case 2:
				clearSlot(idx);
			}
			this.texLoaded[idx] = false;
		}
	}

	/**
	 * Re-uploads the kept bitmap into the slot's existing GL id, under mode 1 only. It takes the
	 * manual RGBA path when the stored type is 1.
	 */
	public void refresh(int idx) {
		boolean alpha = false;
		int glId;
		switch (Engine.mode) {
		case 1:
			glId = this.glIds[idx];
			if (this.textureInfo[(idx * 8 + 2)] == 1)
				alpha = true;
			bindAndUpload(glId, getBitmap(idx), alpha);
		}
	}

	/**
	 * Sums the character codes, adding j/9 for each position, then reduces mod 500. Example: "ab"
	 * gives 97+0 + 98+0 = 195.
	 */
	public static int hashName(String name) {
		int i = 0;
		for (int j = 0; j < name.length(); j++)
			i += name.charAt(j) + j / 9;
		i %= 500;
		return i;
	}

	private void initDefaults() {
		// Runs once: after slot 0 exists, textureCount is at least 1 and later calls return here.
		if (this.textureCount > 0)
			return;
		switch (Engine.mode) {
		case 1:
			loadDefaultTexture();
			break;
		case 2:
			createDefaultTexture();
		}
		this.textureCount = 1;
		this.textureNames[0] = "_void_";
		this.texLoaded[0] = true;
		// createDefaultTexture already set the count to 1, so this leaves slot 0 with a count of
		// 2.
		acquire(0);
	}

	/**
	 * Builds a 16x16 slot-0 bitmap whose even rows are 0 and odd rows are -1, that is all bits
	 * set. Its metrics are written directly into words 0 to 7 of slot 0.
	 */
	private void createDefaultTexture() {
		this.bitmaps[0] = Picture.createBlank(16, 16, 0, true);
		this.glIds[0] = -1;
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++)
				this.bitmaps[0].setPixel(x, y, -1 * (y % 2));
		}
		this.textureInfo[0] = 16;
		this.textureInfo[6] = 16;
		this.textureInfo[1] = 16;
		this.textureInfo[7] = 16;
		this.textureInfo[2] = 0;
		this.textureInfo[5] = 1;
	}

	private void loadDefaultTexture() {
		// Flags of 3 make release drop this bitmap when the slot is freed under mode 1.
		this.textureFlags[0] = 3;
		createDefaultTexture();
		uploadGl(this.bitmaps[0], false, 0);
	}

	/**
	 * Returns the slot index. A path already loaded gains one user and keeps its slot, and a
	 * failed decode returns 0 with one more user on the fallback texture.
	 */
	public int loadTexture(String path, boolean alpha, int flags, float scale) {
		int idx = findTexture(path);
		if (idx != -1) {
			acquire(idx);
			return idx;
		}
		idx = findFreeSlot();
		if (idx == -1)
			return -1;
		if (idx == -1)
			FileHandles.log(0, "GAME_SPRITES", "loadTexture " + path);
		// registerBitmap receives a real index here, so it does not acquire; the acquire below is
		// the only one for this load.
		idx = loadFromFile(path, alpha, idx, flags, scale);
		if (idx == -1) {
			FileHandles.log(2, "GmTexManager", "ERROR on loadTextureFromFile(" + path + ")");
			acquire(0);
			return 0;
		}
		this.textureNames[idx] = path;
		this.liveCount += 1;
		// Grows textureCount to one past the new slot. Example: slot 5 with textureCount 3 gives
		// textureCount 6.
		if (++idx > this.textureCount)
			this.textureCount = idx;
		acquire(idx - 1);
		return idx - 1;
	}

	public int getHeight(int idx) {
		return this.textureInfo[(idx * 8 + 1)];
	}

	public int makeBitmapMutable(int idx) {
		return this.bitmaps[idx].makeMutable();
	}

	/**
	 * size receives the decoded width and height, since nothing is scaled here. registerBitmap
	 * acquires the slot itself. textureCount and liveCount are not changed here.
	 */
	public int loadTextureFromBytes(byte[] data, int offset, int length, int m, int flags, int[] size) {
		Picture bm = Picture.decodeBytes(data, offset, length, m);
		if (size != null) {
			size[0] = bm.getWidth();
			size[1] = bm.getHeight();
		}
		int idx = registerBitmap(bm, false, -1, flags, 1.0F);
		if (idx != -1)
			this.textureNames[idx] = ("#bmptex_" + idx);
		return idx;
	}

	public int createTexture(int width, int height, int color, boolean dither, int flags) {
		Picture bm = Picture.createBlank(width, height, color, dither);
		int idx = registerBitmap(bm, false, -1, flags, 1.0F);
		if (idx != -1)
			this.textureNames[idx] = ("#bmptex_" + idx);
		return idx;
	}

	/**
	 * Overwrites word 2 and returns the same value.
	 */
	public int setType(int idx, int type) {
		this.textureInfo[(idx * 8 + 2)] = type;
		return type;
	}

	/**
	 * Turns a 16-bit checksum of name+ext into four bytes: hi, lo, lo/2+hi and lo+hi/3, each
	 * wrapped into -128..127. Example: hi=200, lo=100 gives 250, wrapped to -6, and 166, wrapped
	 * to -90.
	 */
	private static byte[] encodeKey(String name, String ext) {
		byte[] bytes = (name + ext).getBytes();
		int checksum = BillingUtils.checksum(bytes, bytes.length);
		int hi = (checksum & 0xFF00) >> 8;
		int lo = checksum & 0xFF;
		byte[] result = new byte[4];
		result[0] = (byte) hi;
		result[1] = (byte) lo;
		int val = lo / 2 + hi;
		if (val < -128)
			val += 256;
		if (val > 127)
			val -= 256;
		result[2] = (byte) val;
		val = lo + hi / 3;
		if (val < -128)
			val += 256;
		if (val > 127)
			val -= 256;
		result[3] = (byte) val;
		return result;
	}

	private int loadFromFile(String path, boolean alpha, int idx, int flags, float scale) {
		int pos = 0;
		String str = RenderState.emptyString() + path;
		pos = str.lastIndexOf('.');
		int handle = -1;
		String ext = "";
		String baseName = str;
		if (pos > -1) {
			ext = str.substring(pos + 1);
			baseName = str.substring(0, pos);
		}
		// Every extension except png counts as signed. This picks the .sgo or .sgt fallback name
		// and the decode mode: png decodes with 1, everything else with 0.
		boolean signed = !ext.equalsIgnoreCase("png");
		// Each open is tried with mode 0 and then mode 32.
		handle = FileHandles.open(str, 0);
		if (handle == -1)
			handle = FileHandles.open(str, 32);
		Picture bm = null;
		if (handle != -1)
			bm = decodeBitmap(str, handle, signed, null, 1.0F);
		// This loop body runs at most once; it only runs when the direct path failed to open.
		while (handle == -1) {
			String sgPath = baseName + "." + (signed ? "sgo" : "sgt");
			handle = FileHandles.open(sgPath, 0);
			if (handle == -1) {
				handle = FileHandles.open(sgPath, 32);
				if (handle == -1)
					return -1;
			}
			if (handle != -1) {
				FileHandles.getSlotStatus(handle);
				byte[] header = new byte[4];
				// The header read moves the stream, so the handle is released and the file
				// reopened to decode from the start.
				int readResult = FileHandles.readBytes(handle, header);
				FileHandles.release(handle);
				handle = FileHandles.open(sgPath, 0);
				if (handle == -1)
					handle = FileHandles.open(sgPath, 32);
				if (readResult != -1) {
					// A JPEG is recognised by three header bytes and a PNG by four. Either one
					// decodes without a key.
					if (header[0] == JPEG_SIGNATURE[0] && header[1] == JPEG_SIGNATURE[1] && header[2] == JPEG_SIGNATURE[2])
						bm = decodeBitmap(sgPath, handle, signed, null, 1.0F);
					else if (header[0] == PNG_SIGNATURE[0] && header[1] == PNG_SIGNATURE[1] && header[2] == PNG_SIGNATURE[2]
							&& header[3] == PNG_SIGNATURE[3])
						bm = decodeBitmap(sgPath, handle, signed, null, 1.0F);
					else {
						// neither JPEG nor PNG: scrambled data, decoded with a key derived from the file name
						int slashIdx = baseName.lastIndexOf('/');
						String simpleName = baseName;
						if (slashIdx != -1)
							simpleName = simpleName.substring(slashIdx + 1);
						// The key is built from the file name without its directory, plus the
						// original extension, not the sgo or sgt one.
						byte[] keyBytes = encodeKey(simpleName, ext);
						bm = decodeBitmap(sgPath, handle, signed, keyBytes, 1.0F);
					}
				} else if (handle != -1) {
					FileHandles.release(handle);
				}
			}
			break;
		}
		if (bm == null)
			return -1;
		return registerBitmap(bm, alpha, idx, flags, scale);
	}

	/**
	 * Dropping scratch makes the next keyed decode allocate a new buffer.
	 */
	public void clearCache() {
		this.scratch = null;
		Game.freeMemory();
	}

	/**
	 * Returns null when the open failed, a read failed, or memory ran out on the final attempt. If
	 * decoding still produced nothing, it logs and halts the whole process. Every path releases
	 * the handle.
	 */
	private Picture decodeBitmap(String name, int handle, boolean signed, byte[] keyBytes, float scale) {
		if (handle == -1)
			return null;
		Picture bm = null;
		boolean oom = false;
		if (keyBytes != null) {
			int length = FileHandles.getSlotStatus(handle);
			if (length > 0) {
				// The shared buffer is at least 145 KiB and grows to fit larger files; it is never
				// shrunk here.
				if (this.scratch == null) {
					if (length > 145 * 1024)
						this.scratch = new byte[length];
					else
						this.scratch = new byte[145 * 1024];
				} else if (length > this.scratch.length) {
					this.scratch = new byte[length];
				}
				int bytesRead = 0;
				// Only the first read, at most 512 bytes, is passed through applyKey; the rest of
				// the file is read as is.
				bytesRead = FileHandles.readSlot(handle, this.scratch, 0, Math.min(length, 512));
				if (bytesRead == -1) {
					FileHandles.release(handle);
					return null;
				}
				boolean fail = false;
				try {
					BillingUtils.applyKey(this.scratch, keyBytes, bytesRead);
				} catch (Exception e) {
					bytesRead = 0;
					fail = true;
				}
				int errorCount = 0;
				// Reads the rest in chunks of up to 4096 bytes. Each read that returns less than 1
				// counts as an error, and the third error ends the read.
				while ((bytesRead < length) && (!fail)) {
					int moreRead = FileHandles.readSlot(handle, this.scratch, bytesRead, Math.min(length - bytesRead, 4096));
					if (moreRead > -1)
						bytesRead += moreRead;
					if (moreRead < 1) {
						FileHandles.log(1, "TEXMNGR", "error #" + errorCount + " while reading file '" + name + "'");
						errorCount++;
						if (errorCount > 2) {
							fail = true;
							break;
						}
					}
				}
				if (fail) {
					FileHandles.release(handle);
					return null;
				}
				int tries = 0;
				// Makes up to three decode attempts, each failure followed by a GC and a 100 ms
				// pause. Only an OutOfMemoryError on the third attempt marks the load as out of
				// memory.
				while ((bm == null) && (tries < 3)) {
					try {
						bm = Picture.decodeBytes(this.scratch, 0, length, !signed ? 1 : 0);
					} catch (Exception e) {
						FileHandles.log(1, "TEXMNGR", "BitmapFactory.decodeStream exception!");
					} catch (OutOfMemoryError e) {
						FileHandles.log(1, "TEXMNGR", "BitmapFactory.decodeStream OutOfMemoryError!");
						if (tries == 2) {
							BillingUtils.printError(e);
							oom = true;
						}
					}
					if (bm == null) {
						Runtime.getRuntime().gc();
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
						}
					}
					tries++;
				}
			}
		} else {
			int tries = 0;
			while ((bm == null) && (tries < 3)) {
				try {
					bm = Picture.decodeAsset(handle, !signed ? 1 : 0);
				} catch (Exception e) {
					FileHandles.log(1, "TEXMNGR", "BitmapFactory.decodeStream exception!");
				} catch (OutOfMemoryError e) {
					FileHandles.log(1, "TEXMNGR", "BitmapFactory.decodeStream OutOfMemoryError!");
					if (tries == 2)
						oom = true;
				}
				if (bm == null) {
					FileHandles.collectGarbage();
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
				}
				tries++;
			}
		}
		FileHandles.release(handle);
		if (oom) {
			Game.recoverMemory();
			return null;
		}
		// Reached with no bitmap but no memory error, including when the reported length was zero
		// or less.
		if (bm == null) {
			BillingUtils.logError("Halted on decodeStream " + BillingUtils.describeState());
			Runtime.getRuntime().halt(0);
		}
		return bm;
	}

	/**
	 * Fills slot idx, or with -1 finds a free slot and acquires it first. Returns -1 when no slot
	 * is free or bm is null.
	 */
	private int registerBitmap(Picture bm, boolean alpha, int idx, int flags, float scale) {
		if (idx == -1) {
			idx = findFreeSlot();
			if (idx == -1)
				return -1;
			acquire(idx);
		}
		this.textureFlags[idx] = flags;
		if (alpha)
			this.textureFlags[idx] |= 0x40;
		if (bm == null)
			return -1;
		// Words 6 and 7 hold the size times scale, taken before any resize. Example: 100x60 at
		// scale 0.5 gives 50x30.
		this.textureInfo[(idx * 8 + 6)] = Math.round(bm.getWidth() * scale);
		this.textureInfo[(idx * 8 + 7)] = Math.round(bm.getHeight() * scale);
		boolean resize = false;
		// Resizes when scaling is asked for, or under mode 1 with flags other than 2 when
		// MathUtil.isSingleBit rejects the width or height.
		if (scale != 1.0F) {
			resize = true;
		} else if ((Engine.mode == 1) && (flags != 2)) {
			if (!MathUtil.isSingleBit(bm.getWidth()))
				resize = true;
			if (!MathUtil.isSingleBit(bm.getHeight()))
				resize = true;
		}
		if (resize)
			bm.resize(scale, (Engine.mode == 1) && (flags != 2));
		// Stores the scale as an integer. Example: 0.5 becomes 500000.
		this.textureInfo[(idx * 8 + 4)] = (int) (scale * 1000000.0F);
		this.textureInfo[(idx * 8 + 0)] = bm.getWidth();
		this.textureInfo[(idx * 8 + 1)] = bm.getHeight();
		// Type 0 means the bitmap has no alpha state, 2 means alpha was requested, and 1 means it
		// has alpha that was not requested.
		if (!bm.hasAlphaState())
			this.textureInfo[(idx * 8 + 2)] = 0;
		else if (alpha)
			this.textureInfo[(idx * 8 + 2)] = 2;
		else
			this.textureInfo[(idx * 8 + 2)] = 1;
		this.textureInfo[(idx * 8 + 3)] = bm.getConfig();
		switch (Engine.mode) {
		case 1:
			// Under mode 1, flag bit 0x1 uploads the bitmap to GL, and bit 0x2 keeps it in memory;
			// without 0x2 it is disposed after the upload.
			if ((flags & 0x1) != 0)
				uploadGl(bm, alpha, idx);
			if ((flags & 0x2) == 0) {
				bm = Picture.dispose(bm);
				this.bitmaps[idx] = null;
			} else {
				this.bitmaps[idx] = bm;
			}
			break;
		case 2:
			this.glIds[idx] = -1;
			this.bitmaps[idx] = bm;
		}
		this.texLoaded[idx] = true;
		markUsed(idx);
		return idx;
	}

	/**
	 * Searches only slots below textureCount and matches names exactly; returns -1 when none
	 * match.
	 */
	private int findTexture(String name) {
		int idx = 0;
		while (idx < this.textureCount) {
			if (this.textureNames[idx] != null && this.textureNames[idx].equals(name)) {
				break;
			}
			idx++;
		}
		if (idx >= this.textureCount)
			return -1;
		return idx;
	}

	/**
	 * Generates a GL name into glIds[idx]. Any other slot already holding the same id is logged
	 * but left alone.
	 */
	private int uploadGl(Picture bm, boolean alpha, int idx) {
		GLES11.glGenTextures(1, this.glIds, idx);
		for (int i = 0; i < this.glIds.length; i++) {
			if ((i != idx)
					&& (this.glIds[i] != -1)
					&& (this.glIds[i] == this.glIds[idx])) {
				FileHandles.log(2, "TexMng", "glGenTextures(): duplicate gltexId: " + this.textureNames[i] + " and " + this.textureNames[idx]);
			}
		}
		bindAndUpload(this.glIds[idx], bm, alpha);
		GlCheck.checkError();
		return this.glIds[idx];
	}

	/**
	 * Copies each ARGB pixel into RGBA byte order for glTexImage2D. Example: 0x80FF0000 becomes FF
	 * 00 00 80. Bitmaps without alpha state upload nothing here.
	 */
	private static void uploadPixels(Picture bm) {
		if (!bm.hasAlphaState())
			return;
		int width = bm.getWidth();
		int height = bm.getHeight();
		int[] pixels = new int[width * height];
		ByteBuffer bb = ByteBuffer.allocateDirect(pixels.length * 4);
		bm.getBitmap().getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] colorBytes = new byte[4];
		for (int i = 0; i < pixels.length; i++) {
			long color = pixels[i] & 0xFFFFFFFF;
			colorBytes[0] = (byte) (color >> 16 & 0xFF);
			colorBytes[1] = (byte) (color >> 8 & 0xFF);
			colorBytes[2] = (byte) (color & 0xFF);
			colorBytes[3] = (byte) (color >> 24 & 0xFF);
			((Buffer) bb).position(i * 4);
			bb.put(colorBytes);
		}
		((Buffer) bb).position(0);
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, width, height, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, bb);
	}

	/**
	 * Sets filtering and wrap through the GL 1.1 or 2.0 calls chosen by Engine.glVersion, then
	 * uploads. The alpha path converts the pixels by hand; the other path lets GLUtils upload the
	 * bitmap directly.
	 */
	private static void bindAndUpload(int glId, Picture bm, boolean alpha) {
		switch (Engine.glVersion) {
		case 1:
			applyGl11Params(glId);
			break;
		case 2:
			applyGl20Params(glId);
		}
		if (alpha) {
			uploadPixels(bm);
		} else {
			GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bm.getBitmap(), 0);
		}
	}
}
