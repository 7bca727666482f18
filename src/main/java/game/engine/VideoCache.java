/*
 * Singleton that decides when showAd may hand a request to one of its ActivityCallbacks slots, and
 * keeps a small encrypted byte store. init must run first: it creates the instance and installs
 * the slot array that the lifecycle methods, loadAll, refreshAll and showAd loop over.
 * findAvailableSlot gates each request on isAdEnabled or forceLoad, then a 60-second cooldown,
 * then a per-type counter schedule driven by stat 11. The byte store is loaded and saved as a
 * whole, and each save writes exactly 10 encrypted bytes.
 */
package game.engine;

import android.app.Activity;
import javax.crypto.spec.IvParameterSpec;
import app.core.FileHandles;
import game.mythdefdf.CipherUtils;
import game.mythdefdf.Game;
import game.mythdefdf.ReceiptManager;
import game.mythdefdf.StringTable;

public class VideoCache {
   private static VideoCache instance = null;
   /**
    * Incremented on each type-1 call that passes the enable and cooldown checks. Its value modulo
    * 3 or 2 picks which of those calls may show.
    */
   private int typeOneCount = 0;
   private int typeThreeCount = 0;
   /**
    * Time in milliseconds of the last successful showAd. init sets it 30 seconds in the past, so
    * the first show waits 30 more seconds unless the cooldown is skipped or forced.
    */
   private long lastShowTime = 0L;
   /**
    * While true, loadAll and refreshAll do nothing, and init leaves it true.
    */
   public static boolean suspended = false;
   public static boolean forceLoad = true;
   public static boolean skipCooldown = true;
   private ActivityCallbacks[] slots = null;
   private int activeSlot = -1;

   /**
    * Returns false when Game.isReady() is true or no stats exist; otherwise it returns true once
    * stat 11 reaches 3. The loading argument does not change the result.
    */
   public static boolean isAdEnabled(boolean loading) {
      if (Game.isReady()) {
         return false;
      } else if (Game.saveManager.getStats() == null) {
         return false;
      } else {
         int level = Game.saveManager.getStats().get(11);
         return level < 3 ? false : true;
      }
   }

   /**
    * The flag writes leave forceLoad and skipCooldown false and suspended true. The slot array is
    * created empty, so the onCreate/onStop loop below runs zero times.
    */
   public static void init(Activity activity) {
      suspended = false;
      forceLoad = false;
      skipCooldown = false;
      suspended = true;
      instance = new VideoCache();
      ActivityCallbacks[] callbacks = new ActivityCallbacks[0];
      getInstance().slots = callbacks;
      getInstance().lastShowTime = FileHandles.getTimeMillis() - 30000L;
      callbacks = getInstance().slots;
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         ActivityCallbacks callback = callbacks[index];
         callback.onCreate(activity);
         callback.onStop(activity);
      }
   }

   public static VideoCache getInstance() {
      return instance;
   }

   /**
    * Returns true only when refresh is set and Game.isReady() is false. The toast is shown even
    * though refreshAll may do nothing while suspended.
    */
   public boolean requestRefresh(boolean refresh) {
      if (Game.isReady()) {
         return false;
      } else if (refresh) {
         ReceiptManager.showToast("Video cache Map");
         this.refreshAll();
         return true;
      } else {
         return false;
      }
   }

   public boolean showAd(int type) {
      if (Game.isReady()) {
         return false;
      } else {
         int slot = this.findAvailableSlot(type);
         // The cooldown timestamp moves only when a slot was found and sent the request.
         if (slot != -1) {
            this.slots[slot].send(type);
            this.lastShowTime = FileHandles.getTimeMillis();
            return true;
         } else {
            return false;
         }
      }
   }

   public void loadAll() {
      if (Game.isReady()) {
         return;
      }

      if (suspended) {
         return;
      } else {
      // loadAll tells every slot to start, and refreshAll tells every slot to stop, under the same
      // guards.
      if (isAdEnabled(true) || forceLoad) {
         ActivityCallbacks[] callbacks = this.slots;
         int count = callbacks.length;

         for(int index = 0; index < count; ++index) {
            ActivityCallbacks callback = callbacks[index];
            callback.start();
         }
      }
      }
   }

   public void refreshAll() {
      if (Game.isReady()) {
         return;
      }

      if (suspended) {
         return;
      } else {
      if (isAdEnabled(false) || forceLoad) {
         ActivityCallbacks[] callbacks = this.slots;
         int count = callbacks.length;

         for(int index = 0; index < count; ++index) {
            ActivityCallbacks callback = callbacks[index];
            callback.stop();
         }
      }
      }
   }

   public void clearActive() {
      this.activeSlot = -1;
   }

   public int getActiveSlot() {
      return this.activeSlot;
   }

   public int findAvailableSlot(int type) {
      if (isAdEnabled(true) || forceLoad) {
         // a show time in the future means the clock went back
         if (this.lastShowTime > FileHandles.getTimeMillis()) {
            this.lastShowTime = FileHandles.getTimeMillis() - 60000L;
         }

         // For example, with the last show at 100,000 ms, a call at 150,000 ms returns -1 because
         // only 50,000 ms have passed, while a call at 160,000 ms goes on.
         if (skipCooldown || FileHandles.getTimeMillis() - this.lastShowTime >= 60000L || forceLoad) {
            int slot = 0;
            // the higher this stat, the more often an ad is shown
            int level = Game.saveManager.getStats().get(11);
            boolean pending = false;
            boolean show;
            // The counter rises even if no slot accepts later. Below level 5, every third call may
            // show; from level 5 to 9, every second call; from 10 on, every call. At level 4,
            // counts 3 and 6 qualify.
            if (type == 1) {
               ++this.typeOneCount;
               show = pending;
               if (level < 5) {
                  show = pending;
                  if (this.typeOneCount % 3 == 0) {
                     show = true;
                  }
               }

               pending = show;
               if (level >= 5) {
                  pending = show;
                  if (level < 10) {
                     pending = show;
                     if (this.typeOneCount % 2 == 0) {
                        pending = true;
                     }
                  }
               }

               show = pending;
               if (level >= 10) {
                  show = true;
               }

               pending = show;
            }

            // Type 3 follows the same schedule with its own counter. Any other type leaves show
            // false and always gets -1.
            show = pending;
            if (type == 3) {
               ++this.typeThreeCount;
               show = pending;
               if (level < 5) {
                  show = pending;
                  if (this.typeThreeCount % 3 == 0) {
                     show = true;
                  }
               }

               pending = show;
               if (level >= 5) {
                  pending = show;
                  if (level < 10) {
                     pending = show;
                     if (this.typeThreeCount % 2 == 0) {
                        pending = true;
                     }
                  }
               }

               show = pending;
               if (level >= 10) {
                  show = true;
               }
            }

            if (!show) {
               return -1;
            } else {
               // Slots are tried in order, and the index of the first one whose query accepts the
               // type is returned. Each slot that rejects it is told to start.
               while(slot < this.slots.length) {
                  if (this.slots[slot].query(type)) {
                     return slot;
                  }

                  this.slots[slot].start();
                  ++slot;
               }

               return -1;
            }
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Each lifecycle method forwards to every slot under a different callback name: onStart to
    * onResume, onStop to onRestart, onDestroy to onPause, onResume to onStart, and onCreate to
    * onDestroy.
    */
   public void onStart(Activity activity) {
      ActivityCallbacks[] callbacks = this.slots;
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         ActivityCallbacks callback = callbacks[index];
         callback.onResume(activity);
      }

   }

   public void onStop(Activity activity) {
      ActivityCallbacks[] callbacks = this.slots;
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         ActivityCallbacks callback = callbacks[index];
         callback.onRestart(activity);
      }

   }

   public void onDestroy(Activity activity) {
      ActivityCallbacks[] callbacks = this.slots;
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         ActivityCallbacks callback = callbacks[index];
         callback.onPause(activity);
      }

      // After the slots are notified, reload runs loadAll, which starts the slots again unless
      // suspended or disabled.
      this.reload();
   }

   public void onResume(Activity activity) {
      ActivityCallbacks[] callbacks = this.slots;
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         ActivityCallbacks callback = callbacks[index];
         callback.onStart(activity);
      }

   }

   /**
    * Reads the whole store from disk on every call, and an index past the end reads as 0.
    */
   public byte getStoredByte(int index) {
      byte[] stored = this.loadStoredBytes();
      byte value;
      if (index < stored.length) {
         value = stored[index];
      } else {
         value = 0;
      }

      return value;
   }

   public byte[] loadStoredBytes() {
      // saveStoredBytes builds the identical file name, so both sides use the same file.
      String fileName = StringTable.lookup(14) + StringTable.lookup(14);
      byte[] stored = ByteUtils.readBytes(fileName, false);
      // A failed read (null) is replaced by 10 zero bytes, which are written out so later reads
      // find the file.
      if (stored == null) {
         byte[] fresh = new byte[10];
         this.saveStoredBytes(fresh);
         return fresh;
      } else {
         // The decoded values are read back from the same array, so decode changes it in place,
         // using an IV built from Game.token.
         ByteUtils.decode(stored, CipherUtils.createIvSpec(Game.token));
         byte[] result = stored;
         // pad short data to the full 10 bytes and store it again
         if (stored.length < 10) {
            byte[] padded = new byte[10];

            for(int index = 0; index < stored.length; ++index) {
               padded[index] = stored[index];
            }

            result = padded;
            this.saveStoredBytes(padded);
         }

         return result;
      }
   }

   public void reload() {
      this.loadAll();
   }

   public void onCreate(Activity activity) {
      ActivityCallbacks[] callbacks = this.slots;
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         ActivityCallbacks callback = callbacks[index];
         callback.onDestroy(activity);
      }

   }

   /**
    * Always writes exactly 10 bytes: null becomes all zeros, shorter input is zero-padded, and
    * longer input is cut after index 9. encode works on this new buffer, so the caller's array
    * keeps its plain values.
    */
   private void saveStoredBytes(byte[] data) {
      byte[] source;
      if (data == null) {
         source = new byte[10];
      } else {
         source = data;
      }

      IvParameterSpec key = CipherUtils.createIvSpec(Game.token);
      byte[] buffer = new byte[10];

      for(int index = 0; index < buffer.length; ++index) {
         byte value;
         if (index < source.length) {
            value = source[index];
         } else {
            value = 0;
         }

         buffer[index] = value;
      }

      ByteUtils.encode(buffer, key);
      ByteUtils.writeBytes(buffer, StringTable.lookup(14) + StringTable.lookup(14), false);
   }

   /**
    * Indexes outside 0..9 are ignored. Otherwise this reads and rewrites the whole store; for
    * example, setStoredByte(2, 5) loads all 10 bytes, sets byte 2 and saves all 10 again.
    */
   public void setStoredByte(int index, byte value) {
      if (index >= 0) {
         if (index >= 10) {
            return;
         }

         byte[] stored = this.loadStoredBytes();
         stored[index] = value;
         this.saveStoredBytes(stored);
      }

   }
}
