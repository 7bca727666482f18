/*
 * Keeps game progress in two save slots and a settings profile, and writes both through the shared
 * tree Game.saveTree to internal storage and, when storage is mounted, to a shared storage path. A
 * slot is turned into bytes by writeTo; encode then wraps that payload in two running sums, a
 * per-position byte offset, a checksum and a keyed encryption, and stores each byte as a tagged
 * leaf. readSaveData undoes those steps in reverse order and hands the payload to readFrom.
 * loadSlots reads both slot files, places each by the slot number stored inside it, creates any
 * missing slot, and applySlot gives the chosen slot's arrays to GemPanel and Economy. Before each
 * write, backupSaveFile copies the existing .dat file to .bk0.
 */
package game.mythdefdf;

import app.core.FileHandles;
import game.engine.BillingUtils;
import game.engine.LevelManager;
import game.engine.MathUtil;
import game.engine.TreeCodec;

public class SaveManager {
    /**
     * getSlot maps slot 0 to this field and any other number to slotOne.
     */
    public SaveData slotZero = null;
    public SaveData slotOne = null;
    private Profile profile = null;

    public SaveManager() {
        this.slotZero = new SaveData();
        this.slotOne = new SaveData();
        this.profile = new Profile();
    }

    /**
     * Zeroes value 21 when it is over 10000, value 16 is under 150, and value 21 is more than 3000
     * times value 16. For example, value 16 = 2 and value 21 = 12000 gives 12000 > 6000, so value
     * 21 is reset. Reads go through get, so a failed checksum makes all compared values 0.
     */
    private void sanitize(SaveData data) {
        if (data.get(2) > 353500000.0f) {
            data.set(2, 0);
        }
        int maxStars = data.get(21);
        if (maxStars > 10000 && data.get(16) < 150 && maxStars > data.get(16) * 3000.0f) {
            data.set(21, 0);
        }
    }

    /**
     * The 32 ints in values can only be reached through set and get. Each set recomputes a
     * weighted sum, and get returns 0 for any in-range index whenever the recomputed sum no longer
     * matches the one stored at the last set. The byte, char and int arrays are public and carry
     * no check.
     */
    public static class SaveData {
        /**
         * Weights repeat every 15 entries, so value 15 is weighted by 2 again, like value 0.
         */
        static final int[] primes = {2, 11, 37, 71, 73, 101, 109, 151, 157, 211, 223, 227, 239, 241, 269};
        private int cachedChecksum = 0;
        public byte[] bytes = new byte[32];
        public char[] letters = new char[16];
        public int[] counters = new int[4];
        public byte[] flags = new byte[64];
        private int[] values = new int[32];
        public String name = "";
        public int timestamp = 0;
        public int version = 2;
        public boolean active = true;

        /**
         * Each value is weighted with its index added. For example, value 1 = 5 adds (5 + 1) * 11
         * = 66. Overflow wraps, and it does so the same way on every call, so the comparison in
         * get still holds.
         */
        private int checksum() {
            int result = 0;
            for (int i = 0; i < this.values.length; i++) {
                result += (this.values[i] + i) * primes[i % primes.length];
            }
            return result;
        }

        public int size() {
            return this.values.length;
        }

        /**
         * Values stored at index 2 are always kept in 0..350000000. An index of 32 or more stores
         * nothing but still refreshes the checksum, and a negative index throws
         * ArrayIndexOutOfBoundsException.
         */
        public void set(int index, int value) {
            if (index == 2) {
                value = MathUtil.clampInt(value, 0, 350000000);
            }
            if (index < this.values.length) {
                this.values[index] = value;
            }
            this.cachedChecksum = checksum();
        }

        // Returns 0 when the values no longer match the stored checksum.
        public int get(int index) {
            // An index of 32 or more returns -1 without checking. A negative index throws.
            if (index < this.values.length) {
                if (checksum() == this.cachedChecksum) {
                    return this.values[index];
                }
                return 0;
            }
            return -1;
        }
    }

    /**
     * writeProfile and readProfile carry only coins, currentSlot, muted, musicOn, speed, sfxOn,
     * language and fullscreen; the other fields keep their in-memory values across a save and
     * load.
     */
    public static class Profile {
        public int coins = 0;
        public boolean muted = false;
        public boolean musicOn = true;
        public int speed = 1;
        public boolean sfxOn = true;
        public int language = 0;
        public boolean fullscreen = false;
        public int currentSlot = 0;
        public boolean licensed = false;
        public int mode = 0;
        public int flags = 0;
        public boolean simpleGraphics = false;
    }

    /**
     * Zeroes values through set so the stored checksum matches afterwards, and every get then
     * returns 0. The active field is left unchanged.
     */
    public void reset(SaveData data) {
        data.name = "";
        data.timestamp = 0;
        data.version = 2;
        for (int i = 0; i < data.size(); i++) {
            data.set(i, 0);
        }
        for (int i = 0; i < data.bytes.length; i++) {
            data.bytes[i] = 0;
        }
        for (int i = 0; i < data.flags.length; i++) {
            data.flags[i] = 0;
        }
        for (int i = 0; i < data.counters.length; i++) {
            data.counters[i] = 0;
        }
        for (int i = 0; i < data.letters.length; i++) {
            data.letters[i] = 0;
        }
    }

    public int getHeaderSize() {
        // 224 is the fixed part written by writeTo: timestamp and version 8, 32 values 128, two
        // flag words 8, 32 raw bytes, 4 counters 16, and 16 letters 32.
        return 224;
    }

    public int serializedSize(SaveData data) {
        if (data == null) {
            return 0;
        }
        // Adds a 2-byte name length and 2 bytes per name char. For example, the name "Ann" gives
        // 224 + 2 + 6 = 232.
        return getHeaderSize() + 2 + (data.name.length() * 2);
    }

    public void applySlot(int slot) {
        GemPanel panel = GemPanel.instance;
        // With no GemPanel instance nothing is applied, not even the Economy fields.
        if (panel == null) {
            return;
        }
        // The slot's own arrays are assigned, not copied, so changes made through GemPanel and
        // Economy.unlockFlags alter the slot and are saved with it.
        panel.allowances = Game.saveManager.getSlot(slot).letters;
        GemPanel.instance.gemsWon = Game.saveManager.getSlot(slot).counters;
        GemPanel.instance.resetCounts();
        Economy.setSaveBuffer(Game.saveManager.getSlot(slot).bytes);
        Economy.unlockFlags = Game.saveManager.getSlot(slot).flags;
    }

    // Buffer layout: sum A, payload, sum B, checksum, 8-byte key.
    public int encode(SaveData data) {
        // Tag -2 marks the root as slot data; readSaveData rejects any other root tag.
        int root = Game.saveTree.reserve((byte) -2, 0);
        int sz = serializedSize(data);
        // Layout for payload size sz: sum A at 0..3, payload at 4..sz+3, sum B at sz+4, checksum
        // at sz+8, key at sz+12. For "Ann", totalSize is 232 + 20 = 252.
        int totalSize = sz + 4 + 8 + 8;
        byte[] buf = new byte[totalSize];
        writeTo(data, buf, 4, false);
        int a = 0;
        int b = 0;
        // Both sums cover only the payload bytes. They use signed byte values and wrapping int
        // arithmetic, and readSaveData repeats exactly this loop to compare.
        for (int i = 4; i < totalSize - 8 - 8; i++) {
            a += (buf[i] * i) + (i * 71);
            b += buf[i] + a;
        }
        TreeCodec.writeInt(a, buf, 0);
        TreeCodec.writeInt(b, buf, (totalSize - 8) - 8);
        // Offsets everything before the checksum, so sums and payload alike. Byte i is raised by
        // 23 * (i + 19); byte 0 gets 437, which modulo 256 is 181.
        for (int i = 0; i < totalSize - 4 - 8; i++) {
            buf[i] = (byte) ((23 * (i + 19)) + buf[i]);
        }
        // The checksum is taken over the offset bytes, so readSaveData can check it right after
        // decrypting and before it removes the offset.
        BillingUtils.writeChecksum(BillingUtils.computeChecksum(buf, 0, totalSize - 4 - 8), buf, totalSize - 4 - 8);
        byte[] token = new byte[8];
        BillingUtils.fillKey(token);
        // Encrypts everything but the trailing 8 key bytes, so the key can be read back
        // unencrypted.
        BillingUtils.encrypt(buf, token, totalSize - 8, 7, 11);
        for (int i = 7; i >= 0; i--) {
            // The key is stored with byte i raised by (i + 37) * 3, so byte 0 by 111; readSaveData
            // subtracts the same amount to recover it.
            token[i] += (i + 37) * 3;
            buf[(totalSize - 8) + i] = token[i];
        }
        // Tag 20 carries the version offset by 9895933 on read, so 9895937 decodes to 4. That must
        // equal get(0), which initNew and saveSlot set to 4, or the load is rejected.
        Game.saveTree.addIntValue((byte) 20, 9895937, root);
        // The stored length is lowered by 2229013. readSaveData adds it back only when a tag 20
        // version leaf is present.
        Game.saveTree.addIntValue((byte) 14, totalSize - 2229013, root);
        for (byte elem : buf) {
            // One tag 13 leaf per buffer byte, in buffer order; readSaveData refills the buffer in
            // the order it walks the leaves.
            Game.saveTree.addByte((byte) 13, elem, root);
        }
        return root;
    }

    public void flushProgress() {
        // Skipped while the game is not ready and a menu is shown.
        if (!Game.isReady() && Game.inMenu) {
            return;
        }
        try {
            ((ShopScene) Game.world.getLevel((byte) 2)).flush();
        } catch (Exception e) {
        }
    }

    public boolean saveProfile() {
        String profileName = Game.getProfileName();
        // The backup is taken before the tree is reset and rewritten, so .bk0 holds the previous
        // profile file.
        backupSaveFile(profileName);
        Game.saveTree.reset();
        int node = writeProfile(this.profile);
        return writeSaveTree("ExampleStudio/saves/MythDefenseDF/" + profileName + ".dat", node);
    }

    public boolean saveActive() {
        return saveSlot(this.profile.currentSlot);
    }

    public void copyFrom(SaveData dst, SaveData src) {
        dst.name = src.name;
        dst.timestamp = src.timestamp;
        dst.version = src.version;
        for (int i = 0; i < dst.size(); i++) {
            dst.set(i, src.get(i));
        }
        for (int i = 0; i < dst.bytes.length; i++) {
            dst.bytes[i] = src.bytes[i];
        }
        for (int i = 0; i < dst.flags.length; i++) {
            dst.flags[i] = src.flags[i];
        }
        for (int i = 0; i < dst.counters.length; i++) {
            dst.counters[i] = src.counters[i];
        }
        for (int i = 0; i < dst.letters.length; i++) {
            dst.letters[i] = src.letters[i];
        }
        dst.set(2, MathUtil.clampInt(dst.get(2), 0, 350000000));
    }

    public void saveAll() {
        // Saves only when a world exists and its current level is not 0, in this order: profile,
        // active slot, shop flush, then clock reset.
        LevelManager w = Game.world;
        if (w != null && w.getCurrent() != 0) {
            saveProfile();
            saveActive();
            flushProgress();
            Game.resetClock();
        }
    }

    public boolean isGameOver(SaveData data) {
        // A failed checksum also counts as game over, since get then returns 0 for both values.
        return data.get(17) <= 0 || data.get(2) <= 0;
    }

    /**
     * Sets only value 0, value 24, the name, the timestamp in Unix seconds, and the first three
     * letters; every other field keeps what it held before.
     */
    public void initNew(SaveData data, String playerName, int slot) {
        data.set(0, 4);
        data.set(24, slot);
        data.name = playerName;
        data.timestamp = (int) (System.currentTimeMillis() / 1000);
        data.letters[0] = 1;
        data.letters[1] = 1;
        data.letters[2] = 1;
    }

    private boolean writeSaveTree(String path, int rootIndex) {
        // 47 is the char code of '/', so the internal copy uses only the bare file name.
        int sep = path.lastIndexOf(47);
        String filename = path;
        if (sep != -1) {
            filename = path.substring(sep + 1);
        }
        // The result reflects only the internal write. The shared-storage copy is skipped when the
        // path contains StringTable.lookup(58) or storage is not mounted, and its outcome is
        // ignored.
        boolean success = TreeCodec.writeFile(filename, 3, Game.saveTree, rootIndex) == 0;
        if (!path.contains(StringTable.lookup(58)) && FileHandles.isStorageMounted()) {
            TreeCodec.writeFile(path, 2, Game.saveTree, rootIndex);
        }
        return success;
    }

    /**
     * Writes fields in the order readFrom reads them, but readFrom has no username section, so a
     * buffer written with appendUsername = true cannot be read back by it. encode passes false.
     */
    public boolean writeTo(SaveData data, byte[] out, int offset, boolean appendUsername) {
        if (out == null) {
            return false;
        }
        int sz = serializedSize(data);
        if (appendUsername) {
            sz += 18;
        }
        // Returns false before writing anything when out cannot hold the whole record after
        // offset.
        if (out.length < sz + offset) {
            return false;
        }
        int pos = offset + BillingUtils.writeLength(data.name.length(), out, offset);
        for (int i = 0; i < data.name.length(); i++) {
            pos += BillingUtils.writeChar(data.name.charAt(i), out, pos);
        }
        int pos2 = pos + BillingUtils.writeValue(data.timestamp, out, pos);
        int pos3 = pos2 + BillingUtils.writeValue(data.version, out, pos2);
        for (int i = 0; i < data.size(); i++) {
            // Values are read through get, so after a failed checksum they are all written as 0.
            pos3 += BillingUtils.writeValue(data.get(i), out, pos3);
        }
        int bits = 0;
        // Packs flags 0-31 into one word, one bit each, set when the flag byte is positive. Flags
        // 32-63 go into a second word, so flags[33] = 1 sets bit 1 of bits2.
        for (int i = 0; i < 32; i++) {
            int v = 1 << i;
            if (data.flags[i] > 0) {
                bits |= v;
            }
        }
        int pos4 = pos3 + BillingUtils.writeValue(bits, out, pos3);
        int bits2 = 0;
        for (int i = 32; i < 64; i++) {
            int v2 = 1 << (i % 32);
            if (data.flags[i] > 0) {
                bits2 |= v2;
            }
        }
        int pos5 = pos4 + BillingUtils.writeValue(bits2, out, pos4);
        // Each username char is stored as one byte, and the field is padded to 18 bytes.
        if (appendUsername) {
            int nameLen = Game.userName.length();
            int lenWrite = 0;
            while (lenWrite < nameLen) {
                out[pos5] = (byte) Game.userName.charAt(lenWrite);
                lenWrite++;
                pos5++;
            }
            pos5 += 18 - nameLen;
        }
        for (int i = 0; i < data.bytes.length; i++) {
            out[pos5] = data.bytes[i];
            pos5++;
        }
        for (int i = 0; i < data.counters.length; i++) {
            pos5 += BillingUtils.writeValue(data.counters[i], out, pos5);
        }
        for (int i = 0; i < data.letters.length; i++) {
            pos5 += BillingUtils.writeChar(data.letters[i], out, pos5);
        }
        return true;
    }

    public boolean writeFile(String path, byte[] data) {
        return writeFileRange(path, data, -1);
    }

    /**
     * A length of -1 means the whole array, and null data means length 0. ok becomes true only
     * when the write call returns without throwing; flush or release failures are ignored.
     */
    public boolean writeFileRange(String path, byte[] data, int length) {
        boolean ok = false;
        if (data != null) {
            if (length == -1) {
                length = data.length;
            }
        } else {
            length = 0;
        }
        int handle = FileHandles.open(path, 17);
        if (handle != -1) {
            try {
                FileHandles.write(handle, data, 0, length);
                ok = true;
            } catch (Exception e) {
            }
            try {
                FileHandles.flush(handle);
                FileHandles.release(handle);
            } catch (Exception e2) {
            }
        }
        return ok;
    }

    public boolean loadSlots(boolean useAltName) {
        boolean ready = Game.isReady();
        // Returns false and changes no slot while the game is not ready and a menu is shown.
        if (!ready && Game.inMenu) {
            return false;
        }
        SaveData data = new SaveData();
        reset(data);
        boolean hasZero;
        boolean hasOne;
        if (loadSlotFile(data, useAltName, 0)) {
            sanitize(data);
            data.set(2, data.get(2));
            // The file is placed by the slot number stored at value 24, not by which file it came
            // from.
            if (data.get(24) != 0) {
                copyFrom(this.slotOne, data);
                hasZero = false;
                hasOne = true;
            } else {
                copyFrom(this.slotZero, data);
                hasZero = true;
                hasOne = false;
            }
        } else {
            hasZero = false;
            hasOne = false;
        }
        reset(data);
        // hasZero and hasOne are only ever set to true here. If both files carry the same slot
        // number, the second copy overwrites the first and the other slot is still treated as
        // missing.
        if (loadSlotFile(data, useAltName, 1)) {
            sanitize(data);
            data.set(2, data.get(2));
            if (data.get(24) == 0) {
                copyFrom(this.slotZero, data);
                hasZero = true;
            } else {
                copyFrom(this.slotOne, data);
                hasOne = true;
            }
        }
        boolean loaded = hasZero || hasOne;
        // When no file loads, a new slot 0 is made under the player's name; slot 1 then follows it.
        if (!loaded) {
            initNew(this.slotZero, Game.userName, 0);
            hasZero = true;
        }
        // A missing slot is created under the name of the other one.
        if (hasZero && !hasOne) {
            initNew(this.slotOne, this.slotZero.name, 1);
        } else if (!hasZero && hasOne) {
            initNew(this.slotZero, this.slotOne.name, 0);
        }
        boolean onlyZero = hasZero && !hasOne;
        // With the alternate name, the current slot is the one compareProgress ranks ahead.
        if (useAltName) {
            Profile current = Game.saveManager.getProfile();
            current.currentSlot = Game.saveManager.compareProgress(Game.saveManager.getSlot(0), Game.saveManager.getSlot(1));
        }
        // When no file loaded, the current slot is set to 1, which initNew just created; when only
        // slot 0 loaded, it is set to 0, the slot that holds the progress.
        if (onlyZero) {
            Game.saveManager.getProfile().currentSlot = loaded ? 0 : 1;
        }
        Game.saveManager.applySlot(Game.saveManager.getProfile().currentSlot);
        return loaded;
    }

    /**
     * Slot 1 files get a "c" suffix on the base name; paths[0] is the .dat file and paths[1] is
     * .bk0.
     */
    private boolean loadSlotFile(SaveData data, boolean useAltName, int slot) {
        String[] paths = {"", "", "", ""};
        boolean result = false;
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "";
        }
        String slotName = Game.getSlotName();
        String baseName = (useAltName ? StringTable.lookup(68) : slotName) + (slot == 1 ? "c" : "");
        paths[0] = baseName + ".dat";
        for (int i = 1; i <= 1; i++) {
            paths[i] = baseName + ".bk" + (i - 1);
        }
        Game.saveTree.reset();
        boolean tryExternal = false;
        int attempt = 0;
        boolean ok = false;
        // The main file is tried in internal storage first, then on the shared storage path.
        do {
            int rootIndex;
            if (tryExternal) {
                rootIndex = TreeCodec.readFile("ExampleStudio/saves/MythDefenseDF/" + paths[attempt], Game.saveTree, 2);
                tryExternal = false;
            } else {
                rootIndex = TreeCodec.readFile(paths[attempt], Game.saveTree, 3);
                if (attempt == 0) {
                    tryExternal = true;
                }
            }
            if (rootIndex >= 0) {
                try {
                    // A parse exception is logged and counts as a failed read, so the next path is
                    // tried.
                    ok = readSaveData(data, rootIndex);
                } catch (Exception e) {
                    BillingUtils.log("PROFILE" + BillingUtils.stackTraceOf(e));
                    ok = false;
                }
            }
            if (!ok && !tryExternal) {
                attempt++;
            }
        } while (!ok && attempt <= 2);
        if (attempt > 2 && attempt <= 2) {
            rotateBackups(baseName, attempt - 1);
        }
        // A slot read with an empty name is reset and reported as not loaded.
        if (ok && data.name.length() == 0) {
            reset(data);
        } else {
            result = ok;
        }
        return result;
    }

    /**
     * Reads internal storage only: the .dat file first, then .bk0.
     */
    public boolean loadProfile() {
        String[] paths = {"", "", "", ""};
        String baseName = Game.getProfileName();
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "";
        }
        paths[0] = baseName + ".dat";
        for (int i = 1; i <= 1; i++) {
            paths[i] = baseName + ".bk" + (i - 1);
        }
        int attempt = 0;
        Game.saveTree.reset();
        boolean ok = false;
        do {
            int rootIndex = TreeCodec.readFile(paths[attempt], Game.saveTree, 3);
            if (rootIndex >= 0) {
                // Any tree that reads counts as success, since the return value of readProfile is
                // ignored, including a root that is not tagged -3.
                readProfile(this.profile, rootIndex);
                ok = true;
            }
            if (!ok) {
                attempt++;
            }
            if (ok) {
                break;
            }
        } while (attempt <= 2);
        if (attempt > 2 && attempt <= 2) {
            rotateBackups(baseName, attempt - 1);
        }
        Game.resetClock();
        // The slot is applied even when nothing loaded, using the profile's existing currentSlot.
        Game.saveManager.applySlot(Game.saveManager.getProfile().currentSlot);
        return ok;
    }

    public boolean saveSlot(int slot) {
        SaveData s = getSlot(slot);
        // A slot with no name is never written.
        if (s.name.length() == 0) {
            return false;
        }
        if (Game.isReady() || !Game.inMenu) {
            // Stamping the slot number and version 4 before encoding makes loadSlots route the
            // file back to this slot and lets readSaveData's version check pass.
            s.set(24, slot);
            s.set(0, 4);
            String name = Game.getSlotName() + (slot == 1 ? "c" : "");
            backupSaveFile(name);
            Game.saveTree.reset();
            int node = encode(s);
            return writeSaveTree("ExampleStudio/saves/MythDefenseDF/" + name + ".dat", node);
        }
        return false;
    }

    public boolean switchSlot(int slot) {
        if (this.profile.currentSlot == slot) {
            return false;
        }
        // The current slot is saved before the switch so its progress is written under its own
        // file name.
        saveActive();
        getProfile().currentSlot = slot;
        applySlot(slot);
        getProfile().muted = false;
        try {
            // Returns true even when deleting the file throws.
            Game.activity.deleteFile(Game.getSaveFileName());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public SaveData currentData() {
        return getSlot(this.profile.currentSlot);
    }

    public int writeProfile(Profile p) {
        // Tag -3 marks a profile root, which readProfile requires; each leaf tag matches a case in
        // readProfile.
        int root = Game.saveTree.reserve((byte) -3, 0);
        Game.saveTree.addIntAsByte((byte) 0, p.coins, root);
        Game.saveTree.addIntAsByte((byte) 15, p.currentSlot, root);
        Game.saveTree.addBoolean((byte) 1, p.muted, root);
        Game.saveTree.addBoolean((byte) 3, p.musicOn, root);
        Game.saveTree.addIntAsByte((byte) 16, p.speed, root);
        Game.saveTree.addBoolean((byte) 17, p.sfxOn, root);
        Game.saveTree.addIntAsByte((byte) 18, p.language, root);
        Game.saveTree.addBoolean((byte) 19, p.fullscreen, root);
        return root;
    }

    public boolean readProfile(Profile out, int rootIndex) {
        if (Game.saveTree.tags[rootIndex] != -3) {
            return false;
        }
        // Children are walked until the index 65535 is reached. Unknown tags are skipped, and
        // fields whose tag is absent keep their prior values.
        for (int idx = Game.saveTree.lookupIndex(rootIndex); idx != 65535; idx = Game.saveTree.findSlot(rootIndex, idx)) {
            int leaf = Game.saveTree.childAt(rootIndex, idx);
            if (leaf != 65535) {
                switch (Game.saveTree.tags[leaf]) {
                    case 0:
                        out.coins = Game.saveTree.getByte(leaf);
                        break;
                    case 1:
                        out.muted = Game.saveTree.getBool(leaf);
                        break;
                    case 3:
                        out.musicOn = Game.saveTree.getBool(leaf);
                        break;
                    case 15:
                        out.currentSlot = Game.saveTree.getByte(leaf);
                        break;
                    case 16:
                        out.speed = Game.saveTree.getByte(leaf);
                        break;
                    case 17:
                        out.sfxOn = Game.saveTree.getBool(leaf);
                        break;
                    case 18:
                        out.language = Game.saveTree.getByte(leaf);
                        break;
                    case 19:
                        out.fullscreen = Game.saveTree.getBool(leaf);
                        break;
                }
            }
        }
        return true;
    }

    public boolean readSaveData(SaveData out, int rootIndex) {
        if (Game.saveTree.tags[rootIndex] != -2) {
            return false;
        }
        int version = -1;
        // A first pass finds the version; if several tag 20 leaves exist, the last one wins.
        for (int idx = Game.saveTree.lookupIndex(rootIndex); idx != 65535; idx = Game.saveTree.findSlot(rootIndex, idx)) {
            int leaf = Game.saveTree.childAt(rootIndex, idx);
            if (leaf != 65535 && Game.saveTree.tags[leaf] == 20) {
                version = Game.saveTree.getInt(leaf) - 9895933;
            }
        }
        int dataLength = 0;
        int pos = 0;
        byte[] buf = null;
        for (int idx = Game.saveTree.lookupIndex(rootIndex); idx != 65535; idx = Game.saveTree.findSlot(rootIndex, idx)) {
            int leaf = Game.saveTree.childAt(rootIndex, idx);
            if (leaf != 65535) {
                int tag = Game.saveTree.tags[leaf];
                // Bytes that come before the tag 14 length, or beyond it, are dropped. A second
                // tag 14 allocates a new buffer and discards the bytes gathered so far.
                if (tag != 13) {
                    if (tag == 14) {
                        dataLength = Game.saveTree.getInt(leaf);
                        if (version != -1) {
                            dataLength += 2229013;
                        }
                        if (dataLength > 10000) {
                            return false;
                        }
                        buf = new byte[dataLength];
                        pos = 0;
                    }
                } else if (buf != null && pos < buf.length) {
                    buf[pos] = Game.saveTree.getByte(leaf);
                    pos++;
                }
            }
        }
        // Rejects an empty buffer, a byte count that differs from the stated length, a missing
        // version, or a version below 4.
        if (pos <= 0 || pos != dataLength || version == -1 || !(version >= 4)) {
            return false;
        }
        byte[] token = new byte[8];
        for (int i = 7; i >= 0; i--) {
            token[i] = buf[dataLength - 8 + i];
            token[i] = (byte) (token[i] - ((i + 37) * 3));
        }
        BillingUtils.decrypt(buf, token, dataLength - 8, 7, 11);
        int checksumPos = dataLength - 4 - 8;
        if (BillingUtils.computeChecksum(buf, 0, checksumPos) != BillingUtils.readChecksum(buf, checksumPos)) {
            return false;
        }
        // Removes encode's offset for versions below 1000; higher versions use a 29 * (i + 13)
        // offset instead.
        for (int i = 0; i < checksumPos; i++) {
            if (version < 1000) {
                buf[i] = (byte) (buf[i] - ((i + 19) * 23));
            } else {
                buf[i] = (byte) (buf[i] - ((i + 13) * 29));
            }
        }
        int a = 0;
        int b = 0;
        for (int i = 4; i < dataLength - 8 - 8; i++) {
            a += (buf[i] * i) + (i * 71);
            b += buf[i] + a;
        }
        int storedA = TreeCodec.readInt(buf, 0);
        int storedB = TreeCodec.readInt(buf, dataLength - 8 - 8);
        if (storedA != a || storedB != b) {
            return false;
        }
        // The payload is parsed into a temporary object, so out is left unchanged on every failure
        // path.
        SaveData tmp = new SaveData();
        readFrom(tmp, buf, 4);
        // Value 0 inside the payload must match the version from tag 20, tying the tree leaf to
        // the encrypted data.
        if (tmp.get(0) != version) {
            return false;
        }
        copyFrom(out, tmp);
        return true;
    }

    public int readFrom(SaveData out, byte[] in, int offset) {
        // Needs at least the header plus 4 bytes after offset. It returns the bytes consumed or
        // -1; for the name "Ann", that is 2 + 6 + 224 = 232.
        if (in == null || out == null || in.length == 0 || in.length - offset < getHeaderSize() + 2 + 2) {
            return -1;
        }
        int nameLen = BillingUtils.readLength(in, offset);
        if (in.length < (nameLen * 2) + 2 + getHeaderSize() + offset) {
            return -1;
        }
        int pos = offset + 2;
        char[] name = new char[nameLen];
        for (int i = 0; i < nameLen; i++) {
            name[i] = BillingUtils.readChar(in, pos);
            pos += 2;
        }
        out.name = new String(name);
        int pos2 = pos + 4;
        out.timestamp = BillingUtils.readInt(in, pos);
        // The version field is kept apart from value 0, which readSaveData checks separately.
        out.version = BillingUtils.readInt(in, pos2);
        int pos3 = pos2 + 4;
        for (int i = 0; i < out.size(); i++) {
            // Values are stored through set, so value 2 is clamped here and the checksum is
            // refreshed.
            out.set(i, BillingUtils.readInt(in, pos3));
            pos3 += 4;
        }
        int bits = BillingUtils.readInt(in, pos3);
        int pos4 = pos3 + 4;
        for (int i = 0; i < 32; i++) {
            out.flags[i] = (byte) ((bits & (1 << (i % 32))) != 0 ? 1 : 0);
        }
        int bits2 = BillingUtils.readInt(in, pos4);
        int pos5 = pos4 + 4;
        for (int i = 0; i < 32; i++) {
            out.flags[i + 32] = (byte) ((bits2 & (1 << i)) != 0 ? 1 : 0);
        }
        for (int i = 0; i < out.bytes.length; i++) {
            out.bytes[i] = in[pos5];
            pos5++;
        }
        for (int i = 0; i < out.counters.length; i++) {
            out.counters[i] = BillingUtils.readInt(in, pos5);
            pos5 += 4;
        }
        for (int i = 0; i < out.letters.length; i++) {
            out.letters[i] = BillingUtils.readChar(in, pos5);
            pos5 += 2;
        }
        return pos5 - offset;
    }

    /**
     * Copies the existing .dat file to .bk0. Returns false when there is no file, the read yields
     * no bytes, or the write fails.
     */
    private boolean backupSaveFile(String name) {
        String[] paths = {"", "", "", ""};
        boolean success = false;
        paths[0] = name + ".dat";
        for (int i = 1; i <= 1; i++) {
            paths[i] = name + ".bk" + (i - 1);
        }
        int handle = FileHandles.open(paths[0], 16);
        boolean found = handle != -1;
        int size = FileHandles.getSlotStatus(handle);
        if (found) {
            byte[] buf = new byte[size];
            boolean readOk = FileHandles.readBytes(handle, buf) > 0;
            FileHandles.release(handle);
            if (readOk) {
                success = writeFile(paths[1], buf);
            }
        }
        return success;
    }

    private void rotateBackups(String baseName, int startIdx) {
        // A start index of 1 returns at once without copying anything.
        if (startIdx == 1) {
            return;
        }
        String[] paths = {"", "", "", ""};
        paths[0] = baseName + ".dat";
        for (int i = 1; i <= 1; i++) {
            paths[i] = baseName + ".bk" + (i - 1);
        }
        int target = 1;
        do {
            int handle = FileHandles.open(paths[startIdx], 16);
            int size = FileHandles.getSlotStatus(handle);
            if (handle != -1) {
                byte[] buf = new byte[size];
                boolean readOk = FileHandles.readBytes(handle, buf) > 0;
                FileHandles.release(handle);
                if (readOk) {
                    writeFile(paths[target], buf);
                }
            }
            startIdx++;
            target++;
        } while (startIdx <= 1);
    }

    /**
     * Returns the same object as getSettings.
     */
    public Profile getProfile() {
        return this.profile;
    }

    /**
     * Newer callers' names: loadGame reads both slot files (loadSlots), stop saves everything
     * (saveAll), and the settings, stats and level data are the profile and the current slot.
     */
    public boolean loadGame(boolean useAltName) {
        return loadSlots(useAltName);
    }

    public void stop() {
        saveAll();
    }

    public int getSize(SaveData data) {
        return serializedSize(data);
    }

    public Profile getSettings() {
        return this.profile;
    }

    public SaveData getStats() {
        return currentData();
    }

    public SaveData getSaveData() {
        return currentData();
    }

    public SaveData getCurrentLevelData() {
        return currentData();
    }

    public SaveData getSlot(int slot) {
        return slot == 0 ? this.slotZero : this.slotOne;
    }

    public int compareProgress(SaveData a, SaveData b) {
        // A slot counts as alive when values 17 and 2 are both positive. If both are alive, the
        // higher value 2 wins and ties go to 1, so 500 against 500 returns 1. If only b is alive,
        // the result is 1; otherwise it is 0.
        boolean aAlive = a.get(17) > 0 && a.get(2) > 0;
        boolean bAlive = b.get(17) > 0 && b.get(2) > 0;
        if (aAlive && bAlive) {
            return a.get(2) > b.get(2) ? 0 : 1;
        }
        if (aAlive || !bAlive) {
            return 0;
        }
        return 1;
    }
}
