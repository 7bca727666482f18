/*
 * Keeps five fixed-capacity pools of bools, bytes, ints, floats and 64-byte strings, each tracked
 * by a value array, a parallel used-flag array, a live count, a free-slot search hint and the
 * highest used index. The add methods search from the hint to the end, then wrap to the start,
 * store the value and return its slot index; the release methods clear the flag, pull the hint
 * down and walk the top index back. Arrays exist only after allocate, which the constructor calls;
 * resize copies into new arrays and recounts. Errors are printed through log, never thrown.
 */
package game.engine;

import app.core.FileHandles;

/**
 * Slot-based pool for game engine values.
 * Manages free/used slots, supports bool, int, byte, float, and string values.
 */
public class SlotPool {

	// Capacity of each pool type (max nodes)
	public char boolCapacity  = 100;
	/**
	 * Capacities are chars (0 to 65535); allocate rejects anything above 65534, so 65535, the int
	 * value of (char)-1, can never be a real slot and serves as the failure index returned by the
	 * add methods.
	 */
	public char intCapacity   = 100;
	public char byteCapacity  = 100;
	public char floatCapacity = 100;
	/**
	 * Each string slot owns a fixed 64-byte block of stringData, so 20 slots mean 1280 bytes.
	 */
	public char stringCapacity= 20;


	// ——————————————————————————————————————————————————————————————
	// Data and state arrays for each slot type
	// ——————————————————————————————————————————————————————————————
	// Booleans
	public boolean[] boolValues = null;          // value if used
	/**
	 * Release only clears this flag; the old value stays in boolValues until the slot is reused or
	 * clearBools runs.
	 */
	public boolean[] boolUsed   = null;          // true if allocated
	public char boolCount = 0;                   // number of allocated bools
	/**
	 * A search start, not a promise: add moves it to the slot after the one it filled, release
	 * lowers it to the freed index, and add still checks the flags from here.
	 */
	private char boolFree = 0;                   // next free hint
	/**
	 * Highest index whose used flag is set, or -1 when the pool is empty.
	 */
	public int boolMax = -1;                     // max used index

	// Bytes
	public byte[] byteValues = null;
	public boolean[] byteUsed = null;
	public char byteCount = 0;
	private char byteFree = 0;
	public int byteMax = -1;

	// Ints
	public int[] intValues = null;
	public boolean[] intUsed = null;
	public char intCount = 0;
	private char intFree = 0;
	public int intMax = -1;

	// Floats
	public float[] floatValues = null;
	public boolean[] floatUsed = null;
	public char floatCount = 0;
	private char floatFree = 0;
	public int floatMax = -1;

	// Strings (each slot has 64 bytes)
	public byte[] stringData = null;
	/**
	 * Stored as a signed byte; lengths never exceed 64, so they stay positive.
	 */
	public byte[] stringLengths = null;
	private boolean[] stringUsed = null;
	public char stringCount = 0;
	private char stringFree = 0;
	public int stringMax = -1;

	// ——————————————————————————————————————————————————————————————
	// Constructor
	// ——————————————————————————————————————————————————————————————
	public SlotPool(int maxInts, int maxBytes, int maxBools, int maxFloats, int maxStrings) {
		// Arguments arrive in the order ints, bytes, bools, floats, strings, matching allocate; if
		// any exceeds 65534, allocate logs and returns before creating any arrays.
		allocate(maxInts,maxBytes,maxBools,maxFloats,maxStrings);
	}
	public void log(String str) {
		// Every range, overflow and not-found condition in this class reports here, on standard
		// output, and the caller sees only the return value.
		System.out.println(str);
	}
	// ——————————————————————————————————————————————————————————————
	// Reset / Clear Functions
	// Each of the following clears all values, usage flags, and indices
	// ——————————————————————————————————————————————————————————————

	public void clearBools() {
		// Values and flags are both wiped over the full capacity, then count, top index and hint
		// return to their empty-pool starting values.
		for (int i = 0; i < boolCapacity; i++) boolValues[i] = false;
		for (int i = 0; i < boolCapacity; i++) boolUsed[i] = false;
		boolCount = 0;
		boolMax   = -1;
		boolFree  = 0;
	}

	public void clearBytes() {
		for (int i = 0; i < byteCapacity; i++) {
			byteValues[i] = 0;
		}
		for (int i = 0; i < byteCapacity; i++) byteUsed[i] = false;
		byteCount = 0;
		byteMax   = -1;
		byteFree  = 0;
	}

	public void clearFloats() {
		for (int i = 0; i < floatCapacity; i++) floatValues[i] = 0.0f;
		for (int i = 0; i < floatCapacity; i++) floatUsed[i] = false;
		floatCount = 0;
		floatMax   = -1;
		floatFree  = 0;
	}

	public void clearInts() {
		for (int i = 0; i < intCapacity; i++) {
			intValues[i] = 0;
		}
		for (int i = 0; i < intCapacity; i++) intUsed[i] = false;
		intCount = 0;
		intMax   = -1;
		intFree  = 0;
	}

	public void clearStrings() {
		for (int i = 0; i < stringCapacity; i++) stringUsed[i] = false;
		for (int i = 0; i < stringCapacity; i++) stringLengths[i] = 0;
		// String bytes are zeroed across every 64-byte block, not just the used lengths.
		for (int i = 0; i < stringCapacity * 64; i++) stringData[i] = 0;
		stringCount = 0;
		stringMax   = -1;
		stringFree  = 0;
	}

	// ——————————————————————————————————————————————————————————————
	// Per-slot Release Functions (free a specific slot)
	// ——————————————————————————————————————————————————————————————

	public void releaseInt(int index) {
		// Only the upper bound is checked; a negative index reaches the array access and throws.
		if (index >= intCapacity) { log("Int index is out of range"); return; }
		// Releasing a free slot changes nothing, so a double release cannot drive the count down
		// twice.
		if (!intUsed[index]) return;

		intUsed[index] = false;

		// Lowering the hint makes the next add try this freed slot first, e.g. hint 8 and release
		// 3 leaves the hint at 3.
		if (index < intFree) intFree = (char)index;
		// The top index only moves when the top slot itself is freed: with used {0,1,5}, releasing
		// 5 steps intMax down through 4, 3, 2 and stops at 1.
		if (intMax == index) while (intMax > -1 && !intUsed[intMax]) intMax--;
		if (intCount > 0) intCount--;
	}

	public String getString(int index) {

		// Decodes the stored bytes with the platform default charset; the used flag is not
		// checked, and a released slot has length 0, giving an empty string.
		return new String(stringData, index * 64, (int)stringLengths[index]);
	}

	public void releaseString(int index) {
		if (index >= stringCapacity) { log("Int index is out of range"); return; }
		if (!stringUsed[index]) return;

		stringUsed[index] = false;
		// The 64 data bytes are left in place; zeroing the length is what makes getString and
		// readString return nothing for this slot.
		stringLengths[index] = 0;

		if (index < stringFree) stringFree = (char)index;
		if (stringMax == index) while (stringMax > -1 && !stringUsed[stringMax]) stringMax--;
		if (stringCount > 0) stringCount--;
	}

	// ——————————————————————————————————————————————————————————————
	// Allocation / Resize
	// ——————————————————————————————————————————————————————————————

	public void allocate(int intCount, int byteCount, int boolCount, int floatCount, int stringCount) {
		// (char)-2 is 65534; validation runs before any field is touched, so a rejected call
		// leaves the previous arrays and counters intact.
		if (intCount   > (char)-2 || byteCount > (char)-2 || boolCount  > (char)-2 ||floatCount > (char)-2||stringCount > (char)-2) {
			log("Number of vals > 0xfffe!");

			return;
		}

		// Assign capacities
		boolCapacity = (char)boolCount;
		intCapacity = (char)intCount;
		byteCapacity = (char)byteCount;
		floatCapacity = (char)floatCount;
		stringCapacity = (char)stringCount;

		// Reset all max indexes
		intMax =
				byteMax =
						boolMax =
								floatMax =
										stringMax = -1;

		// Allocate arrays with appropriate capacities
		boolValues = new boolean[boolCapacity];
		boolUsed   = new boolean[boolCapacity];
		// The parameters shadow the count fields, so this.boolCount is needed to reset the field
		// rather than the argument.
		this.boolCount = 0;
		boolFree  = 0;

		byteValues = new byte[byteCapacity];
		byteUsed   = new boolean[byteCapacity];
		this.byteCount = 0;
		byteFree  = 0;

		intValues = new int[intCapacity];
		intUsed   = new boolean[intCapacity];
		this.intCount = 0;
		intFree  = 0;

		floatValues = new float[floatCapacity];
		floatUsed   = new boolean[floatCapacity];
		this.floatCount = 0;
		floatFree  = 0;

		// Allocate strings
		stringData    = new byte[stringCapacity * 64];
		stringLengths = new byte[stringCapacity];
		stringUsed    = new boolean[stringCapacity];
		this.stringCount = 0;
		stringFree  = 0;
	}

	public void releaseByte(int index) {
		if (index >= byteCapacity) { log("Byte index is out of range"); return; }
		if (!byteUsed[index]) return;

		byteUsed[index] = false;

		if (index < byteFree) byteFree = (char)index;
		// Same downward walk as for ints: the top index stops at the next still-used slot, or -1.
		if (byteMax == index) while (byteMax > -1 && !byteUsed[byteMax]) byteMax--;
		if (byteCount > 0) byteCount--;
	}


	public void releaseFloat(int index) {
		if (index >= floatCapacity) { log("float index is out of range"); return; }
		if (!floatUsed[index]) return;

		floatUsed[index] = false;

		if (index < floatFree) floatFree = (char)index;
		if (floatMax == index) while (floatMax > -1 && !floatUsed[floatMax]) floatMax--;
		if (floatCount > 0) floatCount--;
	}


	// ——————————————————————————————————————————————————————————————
	// Allocation of new values
	// ——————————————————————————————————————————————————————————————

	public int addInt(int value) {
		// Checking the count first avoids scanning the flags when the pool is known to be full.
		if (intCount >= intCapacity) {
			log("Number of ints has exceeded maximum");
			// (char)-1 widens to the int 65535, not -1, so callers must compare against 65535.
			return (char)-1;
		}

		// Look for next free slot
		int i = intFree;
		for (; i < intCapacity && intUsed[i]; i++) ;
		// Reaching the end of the array without a free flag marks the search as failed with 65535.
		if (i >= intCapacity) i = (char)-1;

		// Wraps to search the slots below the hint, which a release may have freed without
		// lowering the hint past them.
		if (intFree > 0 && i == (char)-1) {
			// Search from beginning if no free found at intFree
			for (int j = 0; j < intFree; j++)
				if (!intUsed[j]) { i = j; break; }
		}

		if (i != (char)-1) {
			intValues[i] = value;
			intUsed[i] = true;
			// The hint moves past the filled slot except at the last index, e.g. with capacity
			// 100, filling slot 99 leaves the hint where it was.
			if (i < intCapacity - 1) intFree = (char)(i + 1);
			if (i > intMax) intMax = i;
			intCount++;
			return i;
		} else {
			// Reached only when the count says there is room yet every used flag scanned is set.
			log("Free index for int is not found");
		}

		return (char)-1;
	}

	public void releaseBool(int index) {
		if (index >= boolCapacity) {
			log("Bool index is out of range");
			return;
		}
		if (!boolUsed[index]) return;

		boolUsed[index] = false;

		// Pulls the hint down so the freed slot is the first one the next addBool tries.
		if (index < boolFree) {
			boolFree = (char)index;
		}
		if (boolMax == index) {
			while (boolMax > -1 && !boolUsed[boolMax]) {
				boolMax--;
			}
		}
		if (boolCount > 0) {
			boolCount--;
		}
	}

	public int addBool(boolean value) {
		if (boolCount >= boolCapacity) {
			log("Number of booleans has exceeded maximum");
			return (char)-1;
		}

		// Look for next free slot
		int i = boolFree;
		// Skips used slots from the hint onward; the loop body is empty.
		for (; i < boolCapacity && boolUsed[i]; i++) ;
		if (i >= boolCapacity) i = (char)-1;

		if (boolFree > 0 && i == (char)-1) {
			// Search from beginning if no free found at boolFree
			for (int j = 0; j < boolFree; j++)
				if (!boolUsed[j]) { i = j; break; }
		}

		if (i != (char)-1) {
			boolValues[i] = value;
			boolUsed[i] = true;
			// As with ints, the hint stays put when the last slot is filled.
			if (i < boolCapacity - 1) boolFree = (char)(i + 1);
			if (i > boolMax) boolMax = i;
			boolCount++;
			return i;
		} else {
			log("Free index for boolean is not found");
		}

		return (char)-1;
	}

	public int addByte(byte value) {
		if (byteCount >= byteCapacity) {
			log("Number of bytes has exceeded maximum");
			return (char)-1;
		}

		// Same search as addInt: from the hint to the end, then 65535 if nothing was free.
		int i = byteFree;
		for (; i < byteCapacity && byteUsed[i]; i++) ;
		if (i >= byteCapacity) i = (char)-1;

		if (byteFree > 0 && i == (char)-1) {
			for (int j = 0; j < byteFree; j++)
				if (!byteUsed[j]) { i = j; break; }
		}

		if (i != (char)-1) {
			byteValues[i] = value;
			byteUsed[i] = true;
			// Advances the byte hint past the newly filled slot.
			if (i < byteCapacity - 1) byteFree = (char)(i + 1);
			if (i > byteMax) byteMax = i;
			byteCount++;
			return i;
		} else {
			log("Free index for byte is not found");
		}

		return (char)-1;
	}

	public int addFloat(float value) {
		if (floatCount >= floatCapacity) {
			log("Number of floats has exceeded maximum");
			return (char)-1;
		}

		int i = floatFree;
		for (; i < floatCapacity && floatUsed[i]; i++) ;
		if (i >= floatCapacity) i = (char)-1;

		// Second pass over slots below the hint when the first pass found nothing.
		if (floatFree > 0 && i == (char)-1) {
			for (int j = 0; j < floatFree; j++)
				if (!floatUsed[j]) { i = j; break; }
		}

		if (i != (char)-1) {
			floatValues[i] = value;
			floatUsed[i] = true;
			if (i < floatCapacity - 1) floatFree = (char)(i + 1);
			if (i > floatMax) floatMax = i;
			floatCount++;
			return i;
		} else {
			log("Free index for float is not found");
		}

		return (char)-1;
	}

	/**
	 * Copies up to 64 bytes from bytes starting at ofs into a free slot; longer input is cut, e.g.
	 * origSize 100 stores only the first 64 bytes.
	 */
	public int addString(byte[] bytes, int ofs, int origSize) {
		if (stringCount >= stringCapacity) {
			log("Number of strings has exceeded maximum");
			return (char)-1;
		}

		int i = stringFree;
		for (; i < stringCapacity && stringUsed[i]; i++) ;
		if (i >= stringCapacity) i = (char)-1;

		if (stringFree > 0 && i == (char)-1) {
			for (int j = 0; j < stringFree; j++)
				if (!stringUsed[j]) { i = j; break; }
		}

		if (i != (char)-1) {
			stringUsed[i] = true;
			char size = (char)Math.min(64, origSize);
			// Fits in a signed byte because size is at most 64.
			stringLengths[i] = (byte)size;
			int offset = i * 64;
			// The slot's block starts at i * 64, e.g. slot 3 begins at byte 192 of stringData.
			FileHandles.copyArray(bytes,ofs,stringData,offset,size);
			if (i < stringCapacity - 1) stringFree = (char)(i + 1);
			if (i > stringMax) stringMax = i;
			stringCount++;
			return i;
		} else {
			log("Free index for string is not found");
		}

		return (char)-1;
	}

	public int readString(int index, byte[] bytes, int ofs) {
		// Copies no more than the stored length or the room left in the target, e.g. length 40, a
		// 50-byte target and ofs 20 copy 30 bytes; the used flag is not checked.
		char origSize = (char)Math.min(stringLengths[index], bytes.length-ofs);
		int offset = index * 64;
		FileHandles.copyArray(stringData,offset,bytes,ofs,origSize);
		return origSize;
	}

	/**
	 * Parameters are target capacities in the same order as allocate; pools whose capacity does
	 * not change keep their arrays, counts and top indexes untouched.
	 */
	public void resize(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, boolean keepUsed) {
		char newIntCapacity = (char)intCount;
		char newByteCapacity = (char)byteCount;
		char newBoolCapacity = (char)boolCount;
		char newFloatCapacity = (char)floatCount;
		char newStringCapacity = (char)stringCount;
		// With keepUsed set, each requested capacity is raised to the highest used index plus one, so
		// live slots are never cut off; without it, the arrays may shrink and drop used slots.
		if (keepUsed) {
			// Never shrink below the highest used index
			newIntCapacity = (char)Math.max(newIntCapacity,intMax+1);
			newByteCapacity = (char)Math.max(byteCount,byteMax+1);
			newBoolCapacity = (char)Math.max(boolCount,boolMax+1);
			newFloatCapacity = (char)Math.max(floatCount,floatMax+1);
			newStringCapacity = (char)Math.max(stringCount,stringMax+1);
		}

		// Reallocate if resizing is needed

		char oldIntCapacity = intCapacity;
		if (oldIntCapacity != newIntCapacity) {

			intCapacity = newIntCapacity;
			// Number of slots carried over, e.g. shrinking from 100 to 60 copies slots 0 to 59 and
			// drops 60 to 99.
			char  len = (char)Math.min(oldIntCapacity,intCapacity);

			int[] oldValues = intValues;
			intValues = new int[intCapacity];
			// Slots beyond the old capacity start as zero and unused in the new arrays.
			FileHandles.copyArray(oldValues,0,intValues,0,len);

			boolean[] oldUsed = intUsed;
			intUsed = new boolean[intCapacity];
			FileHandles.copyArray(oldUsed,0,intUsed,0,len);
			// Slots past a new, smaller end are gone, so the count and the top index are taken again.
			this.intCount = 0; intMax = -1;
			// Example: if only slots 2 and 7 survive, the count becomes 2 and intMax becomes 7.
			for (int i = 0; i < intCapacity; i++) if (intUsed[i]) { this.intCount++; intMax = i; }

		}


		char oldByteCapacity = byteCapacity;
		if (oldByteCapacity != newByteCapacity) {

			byteCapacity = newByteCapacity;

			char  len = (char)Math.min(oldByteCapacity,byteCapacity);

			byte[] oldValues = byteValues;
			byteValues = new byte[byteCapacity];
			FileHandles.copyArray(oldValues,0,byteValues,0,len);

			boolean[] oldUsed = byteUsed;
			byteUsed = new boolean[byteCapacity];
			FileHandles.copyArray(oldUsed,0,byteUsed,0,len);
			this.byteCount = 0; byteMax = -1;
			// Recounts bytes the same way, since a shrink may have dropped used slots.
			for (int i = 0; i < byteCapacity; i++) if (byteUsed[i]) { this.byteCount++; byteMax = i; }

		}


		char oldBoolCapacity = boolCapacity;
		if (oldBoolCapacity != newBoolCapacity) {
			boolCapacity = newBoolCapacity;
			char len =(char)Math.min(oldBoolCapacity, boolCapacity);

			boolean[] oldValues = boolValues;
			boolValues = new boolean[boolCapacity];
			FileHandles.copyArray(oldValues,0,boolValues,0,len);

			boolean[] oldUsed = boolUsed;
			boolUsed = new boolean[boolCapacity];
			FileHandles.copyArray(oldUsed,0,boolUsed,0,len);
			this.boolCount = 0; boolMax = -1;
			// Recounts bools the same way after the copy.
			for (int i = 0; i < boolCapacity; i++) if (boolUsed[i]) { this.boolCount++; boolMax = i; }
		}


		char oldFloatCapacity = floatCapacity;
		if (oldFloatCapacity != newFloatCapacity) {
			floatCapacity = newFloatCapacity;

			char len = (char)Math.min(oldFloatCapacity, floatCapacity);

			float[] oldValues = floatValues;
			floatValues = new float[floatCapacity];
			FileHandles.copyArray(oldValues,0,floatValues,0,len);

			boolean[] oldUsed = floatUsed;
			floatUsed = new boolean[floatCapacity];
			FileHandles.copyArray(oldUsed,0,floatUsed,0,len);
			this.floatCount = 0; floatMax = -1;
			// Recounts floats the same way after the copy.
			for (int i = 0; i < floatCapacity; i++) if (floatUsed[i]) { this.floatCount++; floatMax = i; }
		}


		char oldStringCapacity = stringCapacity;
		if (oldStringCapacity != newStringCapacity) {
			stringCapacity = newStringCapacity;
			char len = (char)Math.min(oldStringCapacity, stringCapacity);

			byte[] oldData = stringData;
			stringData = new byte[stringCapacity*64];
			// String data moves in whole 64-byte blocks, e.g. 10 kept slots copy 640 bytes.
			FileHandles.copyArray(oldData,0,stringData,0,64*len);

			boolean[] oldUsed = stringUsed;
			stringUsed = new boolean[stringCapacity];
			FileHandles.copyArray(oldUsed,0,stringUsed,0,len);
			byte[] oldLengths = stringLengths;
			stringLengths = new byte[stringCapacity];
			// Lengths are copied alongside the data so kept strings still read back with their
			// stored size.
			FileHandles.copyArray(oldLengths,0,stringLengths,0,len);
			this.stringCount = 0; stringMax = -1;
			// Recounts strings from the copied flags, as for the other pools.
			for (int i = 0; i < stringCapacity; i++) if (stringUsed[i]) { this.stringCount++; stringMax = i; }

		}
	}





}
