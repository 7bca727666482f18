/*
 * Base for a tree of typed values whose payloads live in a SlotPool. Each node index has a type
 * code in types (1 int, 2 byte, 3 bool, 4 float, 5 string), and slots holds the position of its
 * payload in the matching SlotPool array. Each add method first takes a payload entry from data,
 * then asks the subclass's allocate for a node with the key, parent and type code, and returns the
 * payload if allocate fails. The get methods read a node of any type and convert it. data and the
 * arrays must be set before use.
 */
package game.engine;

public abstract class ScriptState {
	protected char freeHint = 0;
	/**
	 * Number of nodes in use; getIntOr and getBoolOr treat indices at or past it as absent, and
	 * hasRoom compares it with limit.
	 */
	public char count = 0;
	protected int maxIndex = -1;
	public SlotPool data = null;
	public char limit = 1000;
	public char[] slots = null;
	public char[] parents = null;
	public byte[] types = null;
	public byte[] tags = null;
	
	public int addBoolean(byte key, boolean value, int parent) {
		char dataIndex = (char) data.addBool(value);
		// 0xffff is the failure value both from the pool and from allocate, and it is what the
		// caller gets back.
		if (dataIndex == 0xffff) {
			return 0xffff;
		}
		
		char slotIndex = allocate(key, parent, (byte) 3);
		if (slotIndex != 0xffff) {
			slots[slotIndex] = dataIndex;
		} else {
			// Handing the payload back keeps a failed node allocation from using up pool space.
			data.releaseBool(dataIndex);
		}

		return slotIndex;
	}
	
	public int addIntValue(byte key, int value, int parent) {
		char dataIndex = (char) data.addInt(value);
		if (dataIndex == 0xffff) {
			return 0xffff;
		}
		
		char slotIndex = allocate(key, parent, (byte) 1);
		if (slotIndex != 0xffff) {
			slots[slotIndex] = dataIndex;
		} else {
			data.releaseInt(dataIndex);
		}
		return slotIndex;
	}

	/**
	 * Converts any type to int without a bounds check: floats truncate toward zero (-2.7 gives
	 * -2), booleans give 1 or 0, strings give their first stored byte, and unknown types give 0.
	 */
	public int getInt(int index) {
		if (types[index] == 1) {
			return data.intValues[slots[index]];
		} 
		
		if (types[index] == 2) {
			return data.byteValues[slots[index]];
		} 
		
		if (types[index] == 3) {
			return data.boolValues[slots[index]] ? 1 : 0;
		}

		if (types[index] == 4) {
			return (int) data.floatValues[slots[index]];
		} 

		if (types[index] == 5) {
			// Each string occupies a block of 64 entries in stringData, so a node's string starts
			// at slots[index] * 64.
			return data.stringData[slots[index] * 64];			
		} 

		return 0;
	}

	/**
	 * Returns "" for any node that is not a string.
	 */
	public String getString(int index) {
		String result = "";

		if (types[index] == 5) {
			result = data.getString(slots[index]);
		}

		return result;
	}

	
	/**
	 * Keeps only the low 8 bits, so 300 is stored as 44.
	 */
	public int addIntAsByte(byte key, int value, int parent) {
		return addByte(key, (byte) value, parent);
	}

	/**
	 * Narrowing follows Java casts: int 300 gives 44, and float 200.5 gives -56 after truncation
	 * to 200.
	 */
	public byte getByte(int index) {
		if (types[index] == 1) {
			return (byte) data.intValues[slots[index]];
		} 

		if (types[index] == 5) {
			return (byte) data.stringData[slots[index] * 64];			
		} 

		if (types[index] == 2) {
			return data.byteValues[slots[index]];
		} 
		
		if (types[index] == 3) {
			return (byte) (data.boolValues[slots[index]] ? 1 : 0);
		}

		if (types[index] == 4) {
			return (byte) (data.floatValues[slots[index]]);
		} 

		return 0;
	}
	
	public int addByte(byte key, byte value, int parent) {
		char dataIndex = (char) data.addByte(value);
		if (dataIndex == 0xffff) {
			return 0xffff;
		}

		char slotIndex = allocate(key, parent, (byte) 2);
		if (slotIndex != 0xffff) {
			slots[slotIndex] = dataIndex;
		} else {
			data.releaseByte(dataIndex);
		}
		
		return slotIndex;
	}

	public int addFloat(byte key, float value, int parent) {
		char dataIndex = (char) data.addFloat(value);
		if (dataIndex == 0xffff) {
			return 0xffff;
		}

		char slotIndex = allocate(key, parent, (byte) 4);
		if (slotIndex != 0xffff) {
			slots[slotIndex] = dataIndex;
		} else {
			data.releaseFloat(dataIndex);
		}
		return slotIndex;
	}

	public int addArray(byte key, byte[] value, int from, byte count, int parent) {
		char dataIndex = (char) data.addString(value, from, count);
		if (dataIndex == 0xffff) {
			return 0xffff;
		}
		
		char slotIndex = allocate(key, parent, (byte) 5);
		if (slotIndex != 0xffff) {
			slots[slotIndex] = dataIndex;
		} else {
			data.releaseString(dataIndex);
		}
		
		return slotIndex;
	}

	public boolean getBool(int index) {
		
		if (types[index] == 3) {
			return data.boolValues[slots[index]];
		} 

		if (types[index] == 1) {
			return data.intValues[slots[index]] != 0;
		} 

		if (types[index] == 5) {
			return data.stringData[slots[index] * 64] != 0;
		} 

		if (types[index] == 2) {
			return data.byteValues[slots[index]] != 0;
		} 

		if (types[index] == 4) {
			return data.floatValues[slots[index]] != 0;
		} 

		return false;
	}

	protected abstract char allocate(byte tag, int parent, byte type);

	/**
	 * Indices outside 0..count-1 give fallback, but a string or unknown type gives 0, not
	 * fallback.
	 */
	public int getIntOr(int index, int fallback) {
		if ((index < 0) || (index >= count)) {
			return fallback;
		}

		if (types[index] == 1) {
			return data.intValues[slots[index]];
		} 

		if (types[index] == 2) {
			return data.byteValues[slots[index]];
		} 

		if (types[index] == 3) {
			return data.boolValues[slots[index]]? 1: 0;
		} 

		if (types[index] == 4) {
			return (int) data.floatValues[slots[index]];
		} 

		return 0;
	}
	
	/**
	 * Unlike getIntOr, string and unknown types return fallback here.
	 */
	public boolean getBoolOr(int index, boolean fallback) {
		if ((index < 0) || (index >= count)) {
			return fallback;
		}

		if (types[index] == 3) {
			return data.boolValues[slots[index]];
		} 

		if (types[index] == 1) {
			return data.intValues[slots[index]] != 0;
		} 

		if (types[index] == 2) {
			return data.byteValues[slots[index]] != 0;
		} 

		if (types[index] == 4) {
			return data.floatValues[slots[index]] != 0;
		} 

		return fallback;
	}

	/**
	 * needed lists counts of ints, bytes, bools, floats, strings and one further kind; each of the
	 * first five is checked against its pool, and all six together must fit the free slots.
	 * Example: {2,0,1,0,0,1} needs 2 free ints, 1 free bool and 4 free slots.
	 */
	public boolean hasRoom(char[] needed) {
		int freeInts = data.intCapacity - data.intCount;
		int freeBytes = data.byteCapacity - data.byteCount;
		int freeBools = data.boolCapacity - data.boolCount;
		int freeFloats = data.floatCapacity - data.floatCount;
		int freeStrings = data.stringCapacity - data.stringCount;
		int freeSlots = limit - count;
		int totalNeeded = needed[0] + needed[1] + needed[2] + 
				needed[3] + needed[4] + needed[5];

		return (freeInts >= needed[0]) && (freeBytes >= needed[1]) &&
				(freeBools >= needed[2]) && (freeFloats >= needed[3]) &&
				(freeStrings >= needed[4]) && (freeSlots >= totalNeeded);
	}

	public abstract void configure(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, int nodeCount, boolean keepUsed);

	public abstract int reserve(byte tag, int size);

	public abstract int findSlot(int key, int start);

	public abstract char childAt(int node, int slot);

	public abstract int reserveChild(byte tag, int parent, int size);

	public abstract int sizeOf(int index);

	public abstract int lookupIndex(int key);

}
