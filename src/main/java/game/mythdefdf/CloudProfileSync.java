package game.mythdefdf;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import app.core.FileHandles;
import app.core.Mutex;

// Abstract Handler class to support different cloud APIs
public abstract class CloudProfileSync
{
	protected static CloudProfileSync instance;
	protected static Mutex dataGuard = new Mutex();
	protected static Mutex localDataGuard = new Mutex();
	protected byte[] cloudSave = null;
	protected byte[] localSave = null;
	protected int[] cloudProfileInfo = new int[4];
    public static Handler handler = null;

	protected CloudProfileSync()
	{
	}
		
	public static CloudProfileSync getInstance()
	{
		return instance;
	}
	
	/**
	 * Only the first call with no instance creates the PlayerHandler and the Handler; later calls
	 * keep both as they are.
	 */
	public static void initialize()
	{
		// if no cloud API is active, fall back to the default handler
		if (CloudProfileSync.instance == null)
		{
			if (CloudProfileSync.instance == null)
				CloudProfileSync.instance = new PlayerHandler();
			// route cloud related messages through a handler
			if (CloudProfileSync.instance != null)
			{
				 // The Handler hands every message to handleCloudMessage of the instance that exists
				 // when the message arrives.
				 handler = new Handler() {
					  @Override

					  public void handleMessage(Message msg) {
						  instance.handleCloudMessage(msg);


					   }
					  };
			}
		}
	}
	
	public abstract void onStart();
	public abstract void onActivityResult(int requestCode, int resultCode,
            Intent data);
	public abstract void handleCloudMessage(Message msg);
	public abstract String getName();
	public abstract boolean isSupported();
	public abstract void onPause();
	public abstract void onResume();
	
	
	// request cloud profile refresh
	public void requestRefresh()
	{
		// Needs initialize to have run first, because handler stays null until then.
		handler.sendEmptyMessage(3);
	}
	

	protected void buildLocalSave()
	{
		localDataGuard.acquire();
		try
		{
			// convert both local profiles into a byte array
			int lenPrimary = Game.saveManager.serializedSize(Game.saveManager.getSlot(0));
			int lenSecondary = Game.saveManager.serializedSize(Game.saveManager.getSlot(1));
			// Slot 0 is written at offset 0 and slot 1 directly after it, at lenPrimary, with no
			// separator between them.
			localSave = new byte[lenPrimary+lenSecondary];
			Game.saveManager.writeTo(Game.saveManager.getSlot(0), localSave, 0, false);
			Game.saveManager.writeTo(Game.saveManager.getSlot(1), localSave, lenPrimary, false);
			
			// compress and prepend checksum
			byte[] temp = CipherUtils.deflate(localSave);
			byte[] hash = CipherUtils.digestChecked(temp);
			// Layout is [hash length][hash][deflated profiles]. The hash length is stored as a
			// single byte, so readers must mask it with 0xFF to get lengths 128 to 255.
			localSave = CipherUtils.concat(new byte[][] {{(byte)hash.length},hash,temp});
			
			// save profile info
			cloudProfileInfo[0] = Game.saveManager.getSlot(1).get(21);
			// Field 17 is copied only when it is at least 1000000; smaller values are stored as
			// -1. Slot 1 fills indices 0 and 1, slot 0 fills indices 2 and 3.
			if (Game.saveManager.getSlot(1).get(17) >= 1000000)
				cloudProfileInfo[1] = Game.saveManager.getSlot(1).get(17);
			else
				cloudProfileInfo[1] = -1;
			cloudProfileInfo[2] = Game.saveManager.getSlot(0).get(21);
			if (Game.saveManager.getSlot(0).get(17) >= 1000000)
				cloudProfileInfo[3] = Game.saveManager.getSlot(0).get(17);
			else
				cloudProfileInfo[3] = -1;
		}
		catch (Exception x)
		{
		}
		// Runs even when serialising threw, so the lock is released and message 4 is still sent,
		// possibly with localSave partly built.
		localDataGuard.release();
		handler.sendEmptyMessage(4);
	}
	
	// read and assign two profiles from a byte array
	protected boolean parseCloudProfiles()
	{
		if (cloudSave == null) return false;
		
		boolean haveTwoProfiles = true;
		
		dataGuard.acquire();
		SaveManager.SaveData p0 = null, p1 = null;
		try
		{
			p0 = new SaveManager.SaveData();
			p1 = new SaveManager.SaveData();
			int bytesRead = 0, check = 0;
			// Both profiles are read back to back from one buffer. check is still 0 here, so the
			// second read starts where the first one ended.
			bytesRead = Game.saveManager.readFrom(p0, cloudSave, bytesRead+check);
			// If the first profile cannot be read, the second one is read from offset 0 instead.
			if (bytesRead == -1) {p0 = null; bytesRead = 0;}
			check = Game.saveManager.readFrom(p1, cloudSave, bytesRead+check);
			if (check == -1) {p1 = null;}
		}
		catch (Exception x)
		{
			haveTwoProfiles = false;
			FileHandles.logInfo("Error reading profiles from cloud save data");
		}
		dataGuard.release();
		
		// Only an exception rejects the data. A profile that returned -1 is passed on as null to
		// copyFrom.
		if (!haveTwoProfiles) return false;
		
		Game.saveManager.copyFrom(Game.saveManager.getSlot(0), p0);
    	Game.saveManager.copyFrom(Game.saveManager.getSlot(1), p1);
    	// The slot chosen by compareProgress becomes current and is applied straight away.
    	Game.saveManager.getProfile().currentSlot = Game.saveManager.compareProgress(Game.saveManager.getSlot(0), Game.saveManager.getSlot(1));
    	Game.saveManager.applySlot(Game.saveManager.getProfile().currentSlot);
		return true;
	}
	
	
}
