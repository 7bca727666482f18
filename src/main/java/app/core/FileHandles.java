/*
 * Keeps a table of 16 numbered slots, each holding at most one open input or output stream over
 * app assets, internal app files or external storage, plus small wrappers for time, array copies,
 * URLs and process exit. Callers get a slot index from open(), pass it to readSlot, readBytes,
 * skipBytes, write or flush, and hand it back with release(). init() has to run before any slot
 * call because it allocates the slot and stream tables. setContext must supply the context before
 * assets or internal files are opened. slots, inputs and outputs are parallel arrays indexed by
 * slot and shared by all these methods.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import game.mythdefdf.Game;
import game.mythdefdf.main;

public class FileHandles {

	/**
	 * Per-slot status: -1 marks a free slot; an open slot holds what openSlot returned, which is
	 * the bytes available at open time for an input or 0 for an output.
	 */
	private static int[] slots = null;
	/**
	 * Held only while open() searches for and claims a free slot.
	 */
	private static Mutex lock = new Mutex();
	
	private static InputStream[] inputs = null;
	private static OutputStream[] outputs = null;

	/**
	 * Set through setContext; openSlot, fileExists, getFileTime, delete and listInternalFiles use
	 * it for assets and internal files.
	 */
	public static main context = null;
	/**
	 * An open slot must hold an output stream, since outputs[slot] is used directly; -1 is ignored
	 * so a failed open() result can be passed.
	 */
	public static void flush(int slot)
	{     
		if (slot == -1)
		{
			return;
		}
		
		if (slots[slot] != -1)
		{
			try {
				outputs[slot].flush();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
	}
	
	public static void collectGarbage()
	{
		Runtime.getRuntime().gc();
	}

	public static long fileTime(String path, int type)
	{
		return getFileTime(path,type);
	}
	
	public static boolean exists(String path, int type)
	{
		return fileExists(path, type);
	}
	
	public static long getNanoTime()
	{
		return System.nanoTime();
	}
	
	public static long getTimeMillis()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * A negative slot gives -1 without touching the table. Otherwise the stored status is
	 * returned, so for an input this is the byte count from available() at open time, not what is
	 * left now.
	 */
	public static int getSlotStatus(int slot)
	{
		return slot >= 0 ? slots[slot] : -1;
	}
	
	/**
	 * Must run before open(): it marks all 16 slots free and then creates fresh stream tables
	 * sized to match.
	 */
	public static void init()
	{
		slots = new int[16];
		for (int i = 0; i < 16; i ++)
		{
			slots[i] = -1;
		}
		
		resetStreams();
		DialogHelper.reset();
	}
	
	public static void copyArray(int[] src, int srcOffset, int [] dest, int destOffset, int len)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}
	
	public static void copyArray(char[] src, int srcOffset, char [] dest, int destOffset, int len)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}
	
	public static void copyArray(String[] src, int srcOffset, String [] dest, int destOffset, int len)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}
	
	public static void copyArray(byte[] src, int srcOffset, byte [] dest, int destOffset, int len)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}
	
	public static void copyArray(float[] src, int srcOffset, float [] dest, int destOffset, int len)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}
	
	public static void copyArray(boolean[] src, int srcOffset, boolean [] dest, int destOffset, int len)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}
	
	/**
	 * Fills dest from offset 0 up to its length; returns the count read, or -1 for a free slot,
	 * end of stream or a read error.
	 */
	public static int readBytes(int slot, byte[] dest)
	{
		return readSlot(slot, dest, 0, dest.length);
	}
	
	/**
	 * Returns how many bytes were skipped, cast to int, or 0 after an I/O error.
	 */
	public static int skipBytes(int slot, int count)
	{
		return skipStream(slot,count);
	}
	
	public static void release(int slot)
	{
		// Accepts -1 so callers can release the result of a failed open() without checking it.
		if (slot == -1)
		{
			return;
		}
		
		if (slots[slot] != -1)
		{
			closeStreams(slot);
		}

		// Set to free even when the slot already was, so releasing the same slot twice does
		// nothing more.
		slots[slot] = -1;
	}
	public static void setContext (main con)
	{
		context = con;
	}
	
	public static int readSlot(int slot, byte[] dest, int offset, int len)
	{
		if (slots[slot] != -1)
		{
			return readStream(slot, dest, offset, len);
		}

		return -1;
	}
	
	/**
	 * Mode packs access in the low four bits (0 read, 1 write from empty, 2 append) and storage
	 * type in bits 0x30 (0 assets, 16 internal files, 32 external storage); e.g. 0x22 appends to a
	 * file on external storage. Returns the lowest free slot index, or -1 when all 16 are busy or
	 * opening fails.
	 */
	public static int open(String name, int mode)
	{
		lock.acquire();
		int result = -1;
		
		for (int i = 0; i < 16; i ++)
		{
			if (slots[i] == -1)
			{
				// Only the first free slot is tried; if opening there fails the search stops
				// instead of moving on, and the slot stays free.
				int r = openSlot(i,name,mode);
				if (r == -1)
				{
					lock.release();
					return result;
				}
				
				result = i;
				slots[i] = r;
				
				lock.release();
				return result;
			}
		}
		
		lock.release();
		return result;
	}
	
	public static boolean isStorageMounted()
	{
		return isMountedState();
	}
	
	/**
	 * Type 16 returns bare internal file names and type 32 absolute paths of the entries in a
	 * directory under the external storage root; both give an empty array when nothing can be
	 * listed, while any other type gives null.
	 */
	public static String[] listPaths(int type, String path)
	{
		switch (type)
		{
			case 16: return listInternalFiles();
			case 32: return listFiles(path);
		}
		return null;
	}
	
	public static boolean deleteFile(String path, int type)
	{
		return delete(path, type);
	}
	
	/**
	 * Returns 0 when the slot is open, even if the write failed and only printed its exception,
	 * and 1 for a free slot. writeStream flushes after every write.
	 */
	public static int write(int slot, byte[] buf, int offset, int len)
	{
		if (slots[slot] != -1)
		{
			writeStream(slot, buf, offset, len);
			return 0;
		}

		return 1;
	}

	/**
	 * Picture and XmlTree decode straight from this stream; it is null unless the slot was opened
	 * for reading.
	 */
	public static InputStream getInputStream(int slot)
	{
		return inputs[slot];
	}
	
	public static String getStorageDir()
	{
		return getStorageRoot();
	}
	
	/**
	 * Any failure, such as no activity able to handle the URL, is printed and then ignored.
	 */
	public static void openUrl(String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			Game.activity.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static int openSlot(int slot, String name, int mode)
	{
		// E.g. mode 0x12 gives access 2 and storage type 0x10.
		int access = mode & 15;
		int storageType = mode & 0x30;
		
		InputStream in = null;
		FileOutputStream out = null;
		
		try
		{
			switch (storageType)
			{
				// Assets can only be read, so the access bits are ignored and an input stream is
				// opened.
				case 0:
					in = context.getResources().getAssets().open(name);
				break;
				case 16:
					switch (access)
					{
						// In internal storage with access 1, the file is emptied by opening and
						// closing it in private mode, and then opened again in append mode.
						case 0: in = context.openFileInput(name);
						break;
						case 1:
							context.openFileOutput(name, Context.MODE_PRIVATE).close();
							out = context.openFileOutput(name, Context.MODE_APPEND);
						break;
						case 2: out = context.openFileOutput(name, Context.MODE_APPEND);
					}
					break;
				case 32:
					switch (access)
					{
						case 0: in = openInput(name);
						break;
						case 1:
						// Access 2 appends; access 1 passes append=false, so openOutput truncates
						// the file.
						case 2: out = openOutput(name, access == 2); 
					}
				break;
			}


			// Without a stream, such as an unknown storage type or a null returned by openInput or
			// openOutput, the result is -1 and open() treats it as a failure.
			int available = -1;
			if (in != null)
			{
				// This count is what getSlotStatus later reports for the slot.
				available = in.available();
				inputs[slot] = in;
			}

			if (out != null)
			{
				available = 0;
				outputs[slot] = out;
			}

			return available;
		}
		catch (Exception ioe){return -1;}
	}
	
	private static int readStream(int slot, byte[] buf, int offset, int len)
	{
		try
		{
			return inputs[slot].read(buf, offset, len);
		}
		catch (Exception ioe)
		{
			ioe.printStackTrace();
		}
		
		return -1;
	}

	private static int skipStream(int slot, int count)
	{
		try
		{
			return (int) inputs[slot].skip(count);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		return 0;
	}
	
	private static void writeStream(int slot, byte[] buf, int offset, int len)
	{
		OutputStream out = outputs[slot];

		try
		{
			out.write(buf, offset, len);
			out.flush();
		}
		catch (Exception ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Type must be exactly 0, 0x10 or 0x20 here, unlike delete(), which masks it; any other value
	 * gives false.
	 */
	private static boolean fileExists(String path, int type)
	{
		switch (type)
		{
			case 0x0: 
				{
					boolean result = false;
					// Assets have no File path, so existence is tested by opening the asset into a
					// slot and releasing it at once; release ignores -1, so no check is needed
					// first.
					int s = open(path,0);
					if (s != -1)
					{
						result = true;
					}
					release(s);
					return result;
				}
			case 0x10: return new File(context.getFilesDir(), path).exists();
			case 0x20: return new File(getStorageDir(), path).exists();
		}

		return false;
	}
	
	/**
	 * Returns File.lastModified() under internal files (16) or the external root (32), which is 0
	 * for a missing file; any other type gives -1.
	 */
	private static long getFileTime(String name, int type)
	{
		File f = null;
		switch (type)
		{
			case 16: f = new File(context.getFilesDir(), name);
			break;
			case 32: f = new File(getStorageDir(), name);
			break;
		}
		
		return f != null ? f.lastModified() : -1;
	}
	
	private static void closeStreams(int slot)
	{
		if (inputs[slot] != null)
		{
			try {
					inputs[slot].close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		if (outputs[slot] != null)
		{
			try {
				outputs[slot].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		inputs[slot] = null;
		outputs[slot] = null;
	}
	
	private static boolean delete(String name, int type)
	{
		// Only bits 0x30 choose the storage, so access bits in type have no effect.
		switch (type & 0x30)
		{
			case 16:
				try
				{
					return context.deleteFile(name);
				}
				catch (Exception e){}
			break;
			case 32:
				try
				{
					// The name is used as a path on its own, not joined to the external storage
					// root as openInput and openOutput do.
					File f = new File(name);
					return f.delete();
				}
				catch (Exception e){}
		}
		
		return false;
	}
	
    private static boolean isMountedState()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static String getStorageRoot()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
    /**
     * Returns null when external storage isn't mounted or the stream can't be created, and
     * openSlot turns that into -1.
     */
    private static FileOutputStream openOutput(String name, boolean append)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return null;
		}

		File parent;

		// A name such as saves/slot1.dat is split into the directory root/saves and the file
		// slot1.dat; a name with no slash goes straight under the external storage root.
		int lastSlash = name.lastIndexOf('/');

		if (lastSlash == -1)
		{
			parent = Environment.getExternalStorageDirectory();
		}
		else
		{
			String parentPath = name.substring(0, lastSlash);
			name = name.substring(lastSlash + 1);

			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			parent = new File(root + "/" + parentPath);
		}

		File f = new File(parent, name);
		FileOutputStream result = null; 

		try
		{
			// Missing directories along the path are created before the stream is opened.
			parent.mkdirs();
			result = new FileOutputStream(f, append);
		}
		catch (Exception e){}

		return result;
	}

	/**
	 * Resolves the name the same way as openOutput but creates no directories, so a missing file
	 * or folder gives null.
	 */
	private static FileInputStream openInput(String name)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return null;
		}
		
		File parent;

		int lastSlash = name.lastIndexOf('/');
		if (lastSlash == -1)
		{
			parent = Environment.getExternalStorageDirectory();
		}
		else
		{
			String parentPath = name.substring(0, lastSlash);
			name = name.substring(lastSlash + 1);

			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			parent = new File(root + "/" + parentPath);
		}

		File f = new File(parent, name);

		FileInputStream result = null;

		try
		{
			result = new FileInputStream(f);
			return result;
		}
		catch (Exception ioe){}

		return result;
	}

	private static void resetStreams()
	{
		inputs = new InputStream[16];
		outputs = new OutputStream[16];
		
		for (int i = 0; i < slots.length; i ++)
		{
			inputs[i] = null;
			outputs[i] = null;
		}
	}
	
	/**
	 * Entries come back as absolute paths; a missing or unreadable directory makes listFiles
	 * return null, which becomes an empty array.
	 */
	private static String[] listFiles(String path)
	{
		String fullPath = getStorageRoot() + '/' + path;
		
		String[] result = null;

		File f = new File(fullPath);

		File[] files = null;

		try
		{
			files = f.listFiles();
		}
		catch (Exception e){}

		if (files != null)
		{
			result = new String[files.length];
			for (int i = 0; i < files.length; i ++)
			{
				result[i] = files[i].getAbsolutePath();
			}
		}

		if (result == null)
		{
			result = new String[0];
		}
		return result;
	}
	
	private static String[] listInternalFiles()
	{  
		String[] result = null;

		try
		{
			result = context.fileList();
		}
		catch (Exception e){}

		if (result == null)
		{
			result = new String[0];
		}
		return result;
	}

    /**
     * halt stops the process at once, without running shutdown hooks.
     */
    public static void exitGame()
	{
		Runtime.getRuntime().halt(0);
	}

	public static void log(int level, String tag, String msg)
	{
		// Logging is disabled.
	}
	
	/**
	 * Levels handed to log(); ERROR and INFO calls differ only in level and tag.
	 */
	private static final int ERROR = 2;
	private static final int INFO = 0;
	
	public static void logError(String s)
	{
		log(ERROR,"ERROR",s);
	}

	public static void logInfo(String s)
	{
		log(INFO,"MYTHDEF",s);
	}
}
