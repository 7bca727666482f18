/*
 * Exchanges checksummed binary packets with a game server and turns each reply into UI message
 * codes or local files. A polling thread handles requests that are queued in shared atomics, and a
 * two-thread executor handles news and profile downloads that arrive through the Handler. Each
 * outgoing packet is built the same way: fields are written, the bytes so far are mixed with a
 * fresh random 4-byte nonce, the nonce is appended, and then a checksum over everything before it
 * is appended. Replies are checked and unmixed in the reverse order. The field state moves from 0
 * to 3 (queued) to 1 (sending) and then to one of the results 4, 90 or 91. The game side reads
 * state through Game.workerThread in handleState and returns results to 0 with resetState.
 * Downloaded profiles are held under responseLock until they are copied into save slots.
 */
package game.mythdefdf;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.core.DialogHelper;
import app.core.FileHandles;
import app.i18n.LanguageTable;
import game.engine.BillingUtils;
import game.engine.GameSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServerSyncThread extends Thread   {

	/**
	 * These static buffers are shared by every sendPacket caller, and staticSendLock serializes
	 * encodePacket's use of them.
	 */
	private static byte[] bigBuffer = new byte[3000],packetNonce = new byte[4];
	private static Lock staticSendLock = new ReentrantLock();

	/**
	 * Holds the parameters of one server call. The type field selects the operation: 2, 5, 6 and
	 * 27 go to processRequest, 7 goes to processProfileSync and 24 goes to handleNews. Each
	 * operation reads only the fields it needs.
	 */
	public static class Request {
		public SaveManager.SaveData profile = null;
		public String name = "";
		public String text = "";
		public int type = 2;
		public int newsId = 0;
		public byte language = 0;
		public byte control = 0;
	}

	/**
	 * A value of 3 means pendingRequest is waiting for the run loop. A value of 1 means
	 * processRequest is working on it, and the finished branches put it back to 0.
	 */
	private AtomicInteger commandState = new AtomicInteger(0);
	/**
	 * stagingLock guards the encoding into sendBuffer and the pendingInput/pendingType pair.
	 * responseLock guards profile and backupProfile between the download task and the copy
	 * methods.
	 */
	private Lock stagingLock = new ReentrantLock();
	private Lock responseLock = new ReentrantLock();
	private ExecutorService executor = null;
	private Future<?> newsFuture = null;
	private Future<?> profileFuture = null;
	private Request pendingRequest = new Request();
	/**
	 * Holds the int read from a reply whose first byte is 91. handleState uses it to choose which
	 * toast or prompt to show.
	 */
	private AtomicInteger menuMode = new AtomicInteger(0);
	private AtomicBoolean isExist = new AtomicBoolean(false);
	private AtomicBoolean emergencyFlag = new AtomicBoolean(false);
	private SaveManager.SaveData profile = null;
	private SaveManager.SaveData backupProfile = null;
	/**
	 * Sync result holder. The values are 0 for idle, 3 for queued, 1 for sending, 4 for no valid
	 * reply, 90 for profile file written and 91 for menuMode received.
	 */
	private AtomicInteger state = new AtomicInteger(0);
	public String pendingInput = "";
	public int pendingType = 0;
	public Handler handler = null;
	/**
	 * Counts the seconds accumulated by handleState while waiting is set. Once it passes 30, an
	 * empty input is queued again.
	 */
	public float timer = 0.0f;
	private boolean finished = false;
	public boolean waiting = false;
	/**
	 * Shared by encodeSend and sendProfileRequest, so both are only called with stagingLock held.
	 */
	private byte[] sendBuffer = new byte[1000];
	private byte[] nonce = new byte[4],
		checksum = new byte[4],
		newsBuffer = new byte[30];
	
	public ServerSyncThread() {
		// With two pool threads, a news fetch and a profile download can run at the same time. The
		// no-argument Handler binds to the Looper of the thread that constructs this object.
		executor = Executors.newFixedThreadPool(2);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ServerSyncThread.this.dispatchMessage(msg);
			}
		};
	}
	
	/**
	 * Routes messages by msg.arg1. A value of 24 runs handleNews and 7 runs processProfileSync,
	 * each on the executor. Other codes, and objects that are not a Request, are ignored. The
	 * Futures are kept so that cancelTasks can interrupt them.
	 */
	public void dispatchMessage (Message msg) {
		if (msg.arg1==24) {
			if (msg.obj instanceof Request) {
				final Request request = (Request)msg.obj;
				newsFuture = executor.submit(new Runnable() { public void run() { 
					handleNews(request);
				}});
			}
		}
		if (msg.arg1==7) {
			if (msg.obj instanceof Request) {
				final Request request = (Request)msg.obj;
				profileFuture = executor.submit(new Runnable() { public void run() { 
					processProfileSync(request);
				}});
			}
		}
	}
	
	/**
	 * A long reply is laid out as payload, 4 nonce bytes, then a 4-byte checksum. For a 20-byte
	 * reply, the int at 16 must match the checksum of bytes 0 to 15. The nonce is bytes 12 to 15,
	 * and applyKey then unmixes the 12 payload bytes in place. The method returns the payload
	 * length, or -1 when the checksums differ.
	 */
	private int verifyChecksum(byte[] bytes) {
		int checksumPos = bytes.length - 4;
        if (BillingUtils.readInt(bytes, checksumPos) != BillingUtils.checksum(bytes, checksumPos))
            return -1;
        for (int idx = 0; idx < 4; ++idx)
        	checksum[idx] = bytes[bytes.length - 8 + idx];
		int checksumLen = bytes.length - 8;
        BillingUtils.applyKey(bytes, checksum, checksumLen);
        return checksumLen;
	}
	
	/**
	 * This is the short form, with a 2-byte check value. For an 11-byte reply, bytes 0 to 8 are
	 * checked against the value at 9, the nonce is bytes 5 to 8, and payload bytes 0 to 4 are
	 * unmixed in place.
	 */
	private int verifyShortChecksum(byte[] bytes) {
        int checksumPos = bytes.length - 2;
        if (BillingUtils.checksumShort(bytes, checksumPos) != BillingUtils.checksum(bytes, checksumPos))
            return -1;
        for (int idx = 0; idx < 4; ++idx)
        	checksum[idx] = bytes[bytes.length - 6 + idx];
		int checksumLen = bytes.length - 6;
        BillingUtils.applyKey(bytes, checksum, checksumLen);
        return checksumLen;
	}
	
	/**
	 * Runs the UI-side reaction to the codes posted by the worker methods. Code 121 resumes the
	 * game and copies both downloaded profiles into slots 0 and 1. The copy has to happen before
	 * compareProgress picks which slot becomes current and is applied.
	 */
	public void handleResult (int opCode) {
		switch (opCode) {
		case (121):
			FileHandles.logInfo("MSG_EMERGENCY_PROFILE_OK is returned a profile");			
			DialogHelper.dismissProgress();
			if (Game.gameView!=null) {
				if (Game.gameView.getRenderer()!=null)
					Game.gameView.getRenderer().resumeGame();
			}
			
			Game.dialogWaiting = false;			
			
			//copy the profile
			Game.workerThread.copyProfileTo(Game.saveManager.getSlot(0));
			Game.workerThread.copyBackupProfileTo(Game.saveManager.getSlot(1));
			Game.saveManager.getProfile().currentSlot=Game.saveManager.compareProgress(Game.saveManager.getSlot(0), Game.saveManager.getSlot(1));
	    	Game.saveManager.applySlot(Game.saveManager.getProfile().currentSlot);
			if (Game.gameView.getRenderer()!=null)
				Game.gameView.getRenderer().postEvent(5001);
			break;
		case (123):
			FileHandles.logInfo("returned MSG_EMERGENCY_PROFILE_NOT_FOUND");
			DialogHelper.dismissProgress();
			break;
		case (122):
			FileHandles.logError("MSG_EMERGENCY_PROFILE error");
			DialogHelper.dismissProgress();
			break;
		case (125):
			FileHandles.logInfo("MSG_ISEXIST_OK answer received: "+Game.workerThread.isEmergency());
			break;
		case (124):
			FileHandles.logError("MSG_ISEXIST_OK error");
			break;
		// Code 130 replaces both render tables with new zero-filled arrays of 1015 entries. It is
		// posted when a request reply starts with byte 20, or when a news reply starts with 26.
		case 130:
			RenderTables.intValues = new int[1015];
			RenderTables.floatValues = new float[1015];
			break;
		case 129:
			FileHandles.logInfo("Profile was uploaded ok");
			break;
		case 128:
			FileHandles.logError("Profile upload error");
			break;
		}
	}
	
	/**
	 * cancel(true) interrupts tasks that are already running. After shutdownNow, the executor
	 * rejects further submits, so dispatchMessage must not be reached again.
	 */
	public void cancelTasks () {		
		if (newsFuture!=null)
			newsFuture.cancel(true);
		if (profileFuture!=null)
			profileFuture.cancel(true);		
		if (executor!=null)
			executor.shutdownNow();
	}
	
	/**
	 * Builds the news request: int 24, newsId, control, language, device id, protocol version and
	 * int 1. It then mixes these bytes with the nonce and appends the nonce and a checksum int.
	 * With 4-byte ints this comes to 22 + 4 + 4 = 30 bytes, which fills newsBuffer exactly.
	 */
	private void handleNews (Request message) {
		int pos = 0;
		pos+=BillingUtils.putInt(24,newsBuffer,pos);
		pos+=BillingUtils.putInt(message.newsId,newsBuffer,pos);
		newsBuffer[pos++] = message.control;		
		newsBuffer[pos++] = message.language;		
		pos+=BillingUtils.putInt(BillingUtils.getDeviceId(),newsBuffer,pos);
		pos+=BillingUtils.putInt(BillingUtils.protocolVersion,newsBuffer,pos);
		pos+=BillingUtils.putInt(1,newsBuffer,pos);
		BillingUtils.fillRandom(checksum);
		BillingUtils.mixKey(newsBuffer, checksum, pos);
        for (int i = 0; i < 4; ++i) newsBuffer[pos++] = checksum[i];
        int value = BillingUtils.checksum(newsBuffer, pos);
        pos+=BillingUtils.putInt(value,newsBuffer,pos);
        byte[] response = BillingUtils.fetch(newsBuffer, 0, pos);		        
        if (response==null) {
        	FileHandles.logInfo("News system: some error");
        } else {
	        // An empty or one-byte reply means there is nothing new. A lone byte 29 still marks
	        // the server as blocked.
	        if (response.length==0||response.length==1) {
	        	FileHandles.logInfo("News system: Nothing new");
	        	if (response.length==1) {
		        	if (response[0]==29)
		        		Game.serverBlocked = true;	        		
	        	}	        		
	        } else {
		        if (verifyChecksum(response)>-1) {
		        	// The first byte of a verified reply selects the action. A value of 26 only
		        	// posts code 130 and is not stored. Values 28 and 29 are rewritten to 24, so a
		        	// saved news file always starts with 24, and 29 also sets the blocked flag.
		        	if (response[0]==26) {
		        		response[0]=24;
						Game.gameView.postMessageCode(130);
		        	} else {
			        	if (response[0]==28)
			        		response[0]=24;
			        	if (response[0]==29) {
			        		response[0]=24;
			        		Game.serverBlocked = true;	        		
			        	}
		        		FileHandles.logInfo("News system: got news!");			        		
		        		// The nonce slot at length-8 is overwritten with a checksum over the
		        		// unmixed payload. All but the final 4 bytes are then written to news.dat,
		        		// so the stored file is the payload followed by that checksum.
		        		BillingUtils.putInt(BillingUtils.checksumRange(response,0,response.length-8),response,response.length-8);
		        		BillingUtils.writeBytes("news.dat",response,0,response.length-4);
		        		// The int at offset 1 of the payload is recorded with writeEntry, and
		        		// news.cnt is reset to a single zero byte.
		        		value = BillingUtils.readInt(response,1);
		        		BillingUtils.writeEntry(value, StringTable.lookup(321));
			        	BillingUtils.writeBytes("news.cnt",new byte[] {0},0,1);
		        	}
		        }
	        }        
        }
	}
	
	public boolean isEmergency () {
		return emergencyFlag.get();
	}
	
	/**
	 * Leaves 1 (sending) and 3 (queued) untouched so that a request in progress is not lost. Any
	 * finished result returns to 0, so handleState acts on it once.
	 */
	public void resetState () {
		int current = state.get();
		if (current==1) return;
		if (current==3) return;
		this.state.set(0);
	}
	
	@Override
	public void run () {		
		// Polls every 200 ms while the game runs, and an interrupt ends the thread. Each flag is
		// set to 1 before its work starts, so the next pass cannot start the same request twice.
		while (Game.running) {
			try {
				sleep(200); 
			} catch (InterruptedException e) {
				return;
			}
			if (commandState.get()==3) {				
				commandState.set(1);
				processRequest(pendingRequest);
			}
			if (state.get()==3) {					
				state.set(1);
				sendAndParse();
			}
		}		
	}
	
	/**
	 * Encodes under stagingLock and sends with transact code 250. A reply that is missing, shorter
	 * than 11 bytes, fails its checksum or starts with something other than 90 or 91 ends in state
	 * 4. A first byte of 90 saves the 132 bytes that follow into file 40 and ends in state 90. A
	 * first byte of 91 reads menuMode from offset 1 and ends in state 91.
	 */
	private void sendAndParse() {
		int length = 0;
		stagingLock.lock();
		try { length = encodeSend(pendingInput, pendingType); } finally {
			stagingLock.unlock(); 
		}
		if (length==0)
			return;
		// menuMode is cleared before sending so that a value from an earlier reply cannot steer
		// the next handleState.
		menuMode.set(0);
		byte[] returnData = BillingUtils.transact(sendBuffer,0,length, 250);
		boolean goodLength = false;
		boolean hasProfile = false;
		if ((returnData!=null) && (returnData.length>=11) && (verifyShortChecksum(returnData)!=-1)) {
			if (returnData[0]==90 || returnData[0]==91) {
				try {					
					if (returnData[0]==90) {
						BillingUtils.writeBytes(StringTable.lookup(40),returnData,1,132);
						hasProfile = true;
					} else {
						menuMode.set(BillingUtils.readInt(returnData,1));
					}					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// a failed write or read still counts as an answer
				goodLength = true;
			}
		}
		if (!goodLength) {
			state.set(4);								
		} else {
			if (hasProfile)
				state.set(90);
			else
				state.set(91);
		}
	}	

	/**
	 * Reacts to the sync result once per call. It returns at once after finished is set, or while
	 * a request is queued or sending. Afterwards it calls resetState and advances the retry timer.
	 */
	public void handleState (boolean full) {
		if (finished) return;
		switch (Game.workerThread.getSyncState()) {
			case (1):
			case (3): return;
			case (90):
				if (menuMode.get()==0) {
					// The condition reduces to full being true with no license, which shows toast
					// 352. Otherwise finished is set, and every later call returns at the top.
					if (full&&(!full||!BillingUtils.hasLicense()))
						BillingUtils.showToast(LanguageTable.getText(352),true);
					else
						finished = true;					
				} else {
					FileHandles.deleteFile(StringTable.lookup(40), 16);
					BillingUtils.showToast(LanguageTable.getText(350),full);
				}
				break;
			// When online, waiting starts, so the timer re-queues the request after 30 seconds.
			// When offline, a dialog is shown: choice 0 saves everything and shuts down, and
			// choice 1 resumes the game.
			case (4):
				if (BillingUtils.isOnline()) {
					if (!full||(full&&(Game.gameView==null)
							&&BillingUtils.hasLicense())) {
						waiting = true;
						timer = 0;
					}
				} else {
					String timeSolution = "";
					if (!full)
						timeSolution = LanguageTable.getText(340);
					int result = DialogHelper.showDialog("Myth Defense DF",LanguageTable.getText(343),LanguageTable.getText(339),timeSolution,"",true);					
					if (result==0) {
						Game.saveManager.saveAll();
						Game.shutdown();
					}
					if (result==1) {
						if (Game.gameView!=null) {
							if (Game.gameView.getRenderer()!=null){
								Game.gameView.getRenderer().resumeGame();
							}
						}
						// A timer of 31 already exceeds the 30-second limit, so the next
						// handleState pass clears waiting and queues an empty input at once.
						Game.workerThread.timer = 31.0f;
						Game.workerThread.waiting = true;
					}
				}
				break;
			case (91):
				// Clears file 40. A menuMode of 1 reopens the name prompt, values 2 to 6 show
				// texts 345 to 349, and 0 shows text 350.
				FileHandles.deleteFile(StringTable.lookup(40), 16);
				if (menuMode.get()==1)
					promptAndRetry(false);
				if (menuMode.get()==2)
					BillingUtils.showToast(LanguageTable.getText(345),full);
				if (menuMode.get()==3)
					BillingUtils.showToast(LanguageTable.getText(346),full);
				if (menuMode.get()==4)
					BillingUtils.showToast(LanguageTable.getText(347),full);
				if (menuMode.get()==5)
					BillingUtils.showToast(LanguageTable.getText(348),full);
				if (menuMode.get()==6)
					BillingUtils.showToast(LanguageTable.getText(349),full);
				if (menuMode.get()==0)
					BillingUtils.showToast(LanguageTable.getText(350),full);
				break;
		}
		//reset the state so that it can't repeat
		Game.workerThread.resetState();		
		// Game.elapsed is added on each call. Once the sum passes 30, waiting ends, and
		// setPendingInput re-queues only if the state has returned to 0.
		if (waiting) {
			timer+=Game.elapsed;
			if (timer>30.0f) {
				timer = 0.0f;
				waiting = false;
				Game.workerThread.setPendingInput("");
			}
		}
	}	
	
	/**
	 * The copy is taken under responseLock so it never observes a profile that processProfileSync
	 * is still filling. It returns false when the last download left no profile.
	 */
	public boolean copyProfileTo (SaveManager.SaveData slot) {
		responseLock.lock();
		try {
			if (profile!=null) {
				Game.saveManager.copyFrom(slot, profile);
				return true;
			}
			return false;			
		} finally {
			responseLock.unlock();			
		}			
	}
	
	public boolean copyBackupProfileTo (SaveManager.SaveData slot) {
		responseLock.lock();
		try {
			if (backupProfile!=null) {
				Game.saveManager.copyFrom(slot, backupProfile);
				return true;
			}
			return false;			
		} finally {
			responseLock.unlock();			
		}			
	}
	
	/**
	 * Sends the dialog's current text immediately, then handles the result in the same call.
	 */
	public void reloadProfile (boolean force) {
		submitRequest(DialogHelper.getInputText());
		handleState(force);
	}
	
	/**
	 * With force, the name prompt is followed straight away by reloadProfile using its input.
	 */
	public void promptAndRetry(boolean force) {
		DialogHelper.showNameDialog(LanguageTable.getText(344),StringTable.lookup(261),force);
		if (force) reloadProfile(force);        	
	}
	
	/**
	 * setPendingInput stages the input only when the state is idle. sendAndParse then sends
	 * whatever input is currently staged.
	 */
	public void submitRequest (String input) {
		setPendingInput(input);
		// sent here, so the run loop must not send it again
		state.compareAndSet(3, 1);
		sendAndParse();
	}
	
	/**
	 * Builds the packet in this order: int 80, an 18-byte user name, the text with a length byte
	 * (at most 64 bytes) and the langCode with a length byte (at most 256 bytes). Next come
	 * packetLength, the payload, the code, the uptime in seconds, the package name (at most 31
	 * bytes), the byte 8 and the protocol version, followed by the nonce and the check value. The
	 * method returns the total length.
	 */
	private static int encodePacket (int code, String text, String langCode, int packetLength, String data, int[] floatData) {	
		if (code==4000) {
			// Code 4000 can carry 4096 ints, which is 16384 bytes, so it needs the 18000-byte
			// buffer. Because the field is static, the larger buffer remains in place for later
			// calls.
			bigBuffer = new byte[3000*6];
		}		
		int pos = 0;
		pos += BillingUtils.putInt(80,bigBuffer,pos);
		// The name area is zeroed first, so a shorter name is zero-padded. Each char keeps only
		// its low byte.
		for (int i=0; i<18; i++) bigBuffer[pos+i]= 0;		
		for (int i=0; i<Game.userName.length(); i++)
			bigBuffer[pos+i] = (byte)Game.userName.charAt(i);			
		pos += 18;
    	byte[] bytes = text.getBytes();
    	int size = bytes.length;
    	if (size>64)
    		size = 64;
    	bigBuffer[pos++] = (byte)size;
    	for (int i=0; i<size; i++)
    		bigBuffer[pos+i] = bytes[i];
    	pos += size;    	
    	bytes = langCode.getBytes();
    	size = bytes.length;
    	if (size>256)
    		size = 256;
    	bigBuffer[pos++] = (byte)size;
    	for (int i=0; i<size; i++)
    		bigBuffer[pos+i] = bytes[i];
    	pos += size;    	
		pos += BillingUtils.putInt(packetLength,bigBuffer,pos);
		// For code 4000, the payload is up to 4096 ints, prefixed by their byte count. For
		// example, 10 ints give a prefix of 40. Other codes send up to 1700 bytes of data,
		// prefixed by that length.
		if (code==4000) { 
			size = floatData.length;
			if (size>4096)
				size = 4096; 
			pos += BillingUtils.putValue(size*4,bigBuffer,pos);
			for (int i=0; i<size; i++) {
				BillingUtils.putInt(floatData[i],bigBuffer,pos);
				pos+=4;
			}
		} else {
	    	bytes = data.getBytes();
	    	size = bytes.length;
	    	if (size>1700)
	    		size = 1700; 
			pos += BillingUtils.putValue(size,bigBuffer,pos);
	    	for (int i=0; i<size; i++)
	    		bigBuffer[pos+i] = bytes[i];
	    	pos += size;
		}		
		pos += BillingUtils.putInt(code,bigBuffer,pos);
		// The uptime is elapsedRealtime in whole seconds, so 3725000 ms becomes 3725.
		pos += BillingUtils.putInt((int)(SystemClock.elapsedRealtime() / 1000L),bigBuffer,pos);
    	bytes = BillingUtils.getPackageName().getBytes();
    	size = bytes.length;
    	if (size>31)
    		size = 31;
    	bigBuffer[pos++] = (byte)size;
    	for (int i=0; i<size; i++)
    		bigBuffer[pos+i] = bytes[i];
    	pos += size;    	
    	bigBuffer[pos++] = (byte)8;
    	pos += BillingUtils.putInt(BillingUtils.protocolVersion,bigBuffer,pos);		
		BillingUtils.fillRandom(packetNonce);
		BillingUtils.mixKey(bigBuffer, packetNonce, pos);        
        for (int i = 0; i < 4; ++i) bigBuffer[pos++] = packetNonce[i];
        int checksum = BillingUtils.checksum(bigBuffer, pos);
        pos+=BillingUtils.putValue(checksum,bigBuffer,pos);
        return pos;
	}
	
	/**
	 * Only the encoding runs under staticSendLock. The packet goes out with transact code 251, and
	 * the reply is not read.
	 */
	public static void sendPacket (int code, String text, String langCode, int packetLength, String data, int[] floatData) {
		int length = 0;
		staticSendLock.lock();
		try { length = encodePacket(code, text, langCode, packetLength, data, floatData); } finally {
			staticSendLock.unlock(); 
		}
		if (length==0) return;			        
        BillingUtils.transact(bigBuffer, 0, length, 251);
	}	
	
	public int getSyncState() {
		return state.get();
	}

	/**
	 * Does nothing unless the state is idle (0). Otherwise it stores the input as type 7, then
	 * sets state 3 so the run loop sends it within about 200 ms.
	 */
	public void setPendingInput (String input) {
		if (state.get()!=0) return;//we are busy
		stagingLock.lock();
		try {
			this.pendingInput = input;
			this.pendingType = 7;
		} finally {
			stagingLock.unlock();			
		}			
		state.set(3);
	}

	/**
	 * Runs one branch per request type. Each branch encodes into sendBuffer under stagingLock,
	 * sends with code 250, verifies the short checksum and posts a result code. For type 2, a
	 * first byte of 20 posts 130, 2 posts 129, and anything else posts 128. Type 5 posts 127 or
	 * 126 and stores byte 1 in isExist. Types 6 and 27 send the same type-6 packet, post 130, 125
	 * or 124, and store byte 1 in emergencyFlag.
	 */
	private void processRequest (Request message) {
		boolean failed = true,emergency = false;
		if (message.type==2) {
			int length = 0;
			stagingLock.lock();
			try { length = sendProfileRequest(2,message.profile,message.name); } finally {
				stagingLock.unlock(); 
			}			
			byte[] returnData = BillingUtils.transact(sendBuffer,0,length, 250);
			if ((returnData!=null) && (returnData.length>=7)) {
				failed = (verifyShortChecksum(returnData)==-1);				
				if (!failed) {				
					if (returnData[0]==20) {
						emergency = true;
						failed = false;						
					} else
						failed = (returnData[0]!=2);
				}
			}
			GameSurfaceView view = Game.gameView;
			if (view!=null) {
				if (emergency) {
					view.postMessageCode(130);
				} else
					if (failed)
						view.postMessageCode(128);
					else
						view.postMessageCode(129);
			}
			commandState.set(0);
		}
		if (message.type==5) {
			int length = 0;
			stagingLock.lock();
			try { length = sendProfileRequest(5,null,message.text); } finally {
				stagingLock.unlock(); 
			}
			if (length==0) return;
			byte[] returnData = BillingUtils.transact(sendBuffer,0,length, 250);
			if ((returnData!=null) && (returnData.length>=8)) {
				// isExist is cleared only once a long enough reply arrives, so a null reply leaves
				// the earlier answer in place.
				isExist.set(false);
				failed = (verifyShortChecksum(returnData)==-1);				
				if (!failed) {
					failed = returnData[0]!=5;
					if (!failed)
						isExist.set(returnData[1]==1);
				}
			}
			GameSurfaceView view = Game.gameView;
			if (view!=null) {
				if (failed) {
					view.postMessageCode(126);
				} else
					view.postMessageCode(127);
			}
			commandState.set(0);
		}
		if (message.type==6) {
			int length = 0;
			stagingLock.lock();
			try { length = sendProfileRequest(6,null,message.name); } finally {
				stagingLock.unlock(); 
			}
			if (length==0) return;
			byte[] returnData = BillingUtils.transact(sendBuffer,0,length, 250);
			if ((returnData!=null) && (returnData.length>=8)) {
				emergencyFlag.set(false);
				failed = (verifyShortChecksum(returnData)==-1);				
				if (!failed) {
					if (returnData[0]==20) {
						emergency = true;
						failed = false;						
					} else {
						failed = returnData[0]!=6;
						if (!failed)
							emergencyFlag.set(returnData[1]==1);
					}

				}
			}
			GameSurfaceView view = Game.gameView;
			if (view!=null) {
				if (emergency) {
					view.postMessageCode(130);
				} else
					if (failed) {
						view.postMessageCode(124);
					} else
						view.postMessageCode(125);
			}
			commandState.set(0);
		}	
		if (message.type==27) {
			int length = 0;
			stagingLock.lock();
			try { length = sendProfileRequest(6,null,message.name); } finally {
				stagingLock.unlock(); 
			}
			if (length==0) return;
			byte[] returnData = BillingUtils.transact(sendBuffer,0,length, 250);
			if ((returnData!=null) && (returnData.length>=8)) {
				emergencyFlag.set(false);
				failed = (verifyShortChecksum(returnData)==-1);				
				if (!failed) {
					if (returnData[0]==20) {
						emergency = true;
						failed = false;						
					} else {
						failed = returnData[0]!=6;
						if (!failed)
							emergencyFlag.set(returnData[1]==1);
					}

				}
			}
			GameSurfaceView view = Game.gameView;
			if (view!=null) {
				if (emergency) {
					view.postMessageCode(130);
				} else
					if (failed) {
						view.postMessageCode(124);
					} else
						view.postMessageCode(125);
			}
			commandState.set(0);
		}
	}
	
	/**
	 * Sends the 28-byte name packet and clears both stored profiles before verifying, so a failed
	 * download leaves nothing behind. When the first byte is 7, the main profile is read from
	 * offset 1 and the backup one byte past the value readFrom returns. If the main profile read
	 * fails, the backup is also read from offset 1. The method posts 122 on failure, 123 when not
	 * found and 121 on success.
	 */
	private void processProfileSync (Request message) {
		boolean failed = true,notFound = false;
		if (message.type==7) {
			byte[] returnData = BillingUtils.transact(buildNamePacket(message.name),0,28, 250);
			if ((returnData!=null) && (returnData.length>=7)) {
				responseLock.lock();
				try {
				   	profile = null;
				   	backupProfile = null;
				} finally {
				   	responseLock.unlock();
				}
				failed = (verifyShortChecksum(returnData)==-1);
				if (!failed) {
					notFound = returnData[0]!=7;
					//try to deserialize it
					if (!notFound) {
						responseLock.lock();
						try {
						   	profile = new SaveManager.SaveData();
						   	backupProfile = new SaveManager.SaveData();
						   	int pos = 1;
							int read = Game.saveManager.readFrom(profile, returnData, pos);
							if (read==-1)
								profile = null;
							else
								pos = read + 1;
							// the backup is read right after the main profile
							if (Game.saveManager.readFrom(backupProfile, returnData, pos)==-1)
								backupProfile = null;
						} finally {
						   	responseLock.unlock();
						}
					}						
				}
			} else failed = true;
			GameSurfaceView view = Game.gameView;
			if (view==null) return;
			if (failed)
				view.postMessageCode(122);
			else if (notFound)
				view.postMessageCode(123);
			else 
				view.postMessageCode(121);
		}	
	}
	
	/**
	 * The request goes through the handler, so dispatchMessage submits it to the executor from the
	 * handler's thread.
	 */
	public void requestNews (int newsId, byte language, byte control) {
		Message msg = new Message();
		msg.arg1 = 24;
		Request request = new Request();
		request.type = 24;
		request.newsId = newsId;
		request.language = language;
		request.control = control;
		msg.obj = request;
		handler.sendMessage(msg);
	}
	
	/**
	 * Writes int 3 and an 18-byte name, then appends the nonce, which brings the length to 26
	 * bytes. This leaves the last two bytes of the 28-byte buffer for the check value.
	 */
	private byte[] buildNamePacket(String name) {
		byte[] buffer = new byte[28];
		int pos = 0;
		pos += BillingUtils.putInt(3,buffer,pos);
		for (int i=0;i<18; ++i) buffer[pos+i]=0;
		for (int i=0; i<name.length(); i++)
			buffer[pos+i] = (byte)name.charAt(i);//no need to encode			
		pos += 18;		
		BillingUtils.fillRandom(nonce);
		BillingUtils.mixKey(buffer, nonce, pos);
        for (int i = 0; i < 4; ++i) buffer[pos++] = nonce[i];
        int checksum = BillingUtils.checksum(buffer, pos);
        BillingUtils.putValue(checksum,buffer,pos);
		return buffer;
	}
	
	/**
	 * Fills sendBuffer for request types 2, 5, 6 and 27 and returns the length. Type 2 writes the
	 * serialized profile and skips serializedSize plus 18 bytes. It then adds the app and store
	 * names with length bytes, followed by the flags, device id and protocol version. Type 5
	 * writes a length byte and the name chars through putChar. Types 6 and 27 write an 18-byte
	 * name, the device id and the protocol version. Any other type returns 0.
	 */
	private int sendProfileRequest (int type, SaveManager.SaveData savedata, String name) {		
		switch (type) {
		case (2):
			int pos = 0;
			pos += BillingUtils.putInt(type,sendBuffer,pos);
			Game.saveManager.writeTo (savedata, sendBuffer, pos, true);
			pos += Game.saveManager.serializedSize(savedata) + 18;
	    	byte[] bytes = BillingUtils.getAppName().getBytes();
	    	int size = bytes.length;
	    	if (size>64)
	    		size = 64;
	    	sendBuffer[pos++] = (byte)size;
	    	for (int i=0; i<size; i++)
	    		sendBuffer[pos+i] = bytes[i];
	    	pos += size;    	
	    	bytes = BillingUtils.getStoreName().getBytes();
	    	size = bytes.length;
	    	if (size>256)
	    		size = 256;
	    	sendBuffer[pos++] = (byte)size;
	    	for (int i=0; i<size; i++)
	    		sendBuffer[pos+i] = bytes[i];
	    	pos += size;    	
			pos += BillingUtils.putInt(BillingUtils.getFlags(),sendBuffer,pos);
			pos += BillingUtils.putInt(BillingUtils.getDeviceId(),sendBuffer,pos);
			pos += BillingUtils.putInt(BillingUtils.protocolVersion,sendBuffer,pos);
			BillingUtils.fillRandom(nonce);
			BillingUtils.mixKey(sendBuffer, nonce, pos);			       
	        for (int i = 0; i < 4; ++i) sendBuffer[pos++] = nonce[i];
	        int checksum = BillingUtils.checksum(sendBuffer, pos);
	        pos+=BillingUtils.putValue(checksum,sendBuffer,pos);
			return pos;
		case (5):
			pos = 0;
			pos+=BillingUtils.putInt(type,sendBuffer,pos);
			byte nameLength = (byte) name.length();
			sendBuffer[pos++] = nameLength;					
			for (int idx=0; idx < nameLength; idx++) {
				pos+=BillingUtils.putChar(name.charAt(idx),sendBuffer,pos);
			}
			BillingUtils.fillRandom(nonce);
			BillingUtils.mixKey(sendBuffer, nonce, pos);
	        for (int i = 0; i < 4; ++i) sendBuffer[pos++] = nonce[i];
	        checksum = BillingUtils.checksum(sendBuffer, pos);
	        pos+=BillingUtils.putValue(checksum,sendBuffer,pos);
			return pos;
		case (27):
		case (6):
			pos = 0;
			pos+=BillingUtils.putInt(type,sendBuffer,pos);
			for (int i=0;i<18; ++i) sendBuffer[pos+i]=0;
			for (int i=0; i<name.length(); i++)
				sendBuffer[pos+i] = (byte)name.charAt(i);//no need to encode			
			pos += 18;			
			pos+=BillingUtils.putInt(BillingUtils.getDeviceId(),sendBuffer,pos);
			pos+=BillingUtils.putInt(BillingUtils.protocolVersion,sendBuffer,pos);
			BillingUtils.fillRandom(nonce);
			BillingUtils.mixKey(sendBuffer, nonce, pos);
	        for (int i = 0; i < 4; ++i) sendBuffer[pos++] = nonce[i];
	        checksum = BillingUtils.checksum(sendBuffer, pos);
	        pos+=BillingUtils.putValue(checksum,sendBuffer,pos);
			return pos;
		}
		return 0;
	}
	
	/**
	 * Writes int 90, the 18-byte user name, 16 input bytes passed through encodeChar and the type
	 * int, then the nonce and the check value. The method returns the total length.
	 */
	public int encodeSend (String input, int type) {		
		int pos = 0;
		pos += BillingUtils.putInt(90,sendBuffer,pos);
		for (int i=0; i<18; i++) sendBuffer[pos+i]= 0;		
		for (int i=0; i<Game.userName.length(); i++)
			sendBuffer[pos+i] = (byte)Game.userName.charAt(i);			
		pos += 18;			
		if ((input!=null)&&(!input.equals(""))) {		
			for (int i=0; i<input.length(); i++)
				sendBuffer[pos+i] = BillingUtils.encodeChar(input.charAt(i));
		} else {
			// an empty input is sent as 16 spaces
			for (int i=0; i<16; i++)
				sendBuffer[pos+i] = 32; 
		}					
		pos += 16;
		pos += BillingUtils.putInt(type,sendBuffer,pos);
		BillingUtils.fillRandom(nonce);
		BillingUtils.mixKey(sendBuffer, nonce, pos);
        for (int i = 0; i < 4; ++i) sendBuffer[pos++] = nonce[i];
        int checksum = BillingUtils.checksum(sendBuffer, pos);
        pos+=BillingUtils.putValue(checksum,sendBuffer,pos);
        return pos;
	}
	
}
