/*
 * Stores a tree of elements in parallel arrays indexed by char, with 65535 meaning no element.
 * Each element has a type (0 marks a free index), a tag, a parent and a place in its parent's
 * doubly linked child chain, and the chain's first member is the parent's headLink. allocate()
 * picks a free index and appends it to the parent's chain, and configure() resizes every array
 * while keeping links inside the new bounds. Six query slots sit on top: setSlot() gathers a
 * parent's children of one tag, and firstAt(), nextAt() and getChar() read them back. Slots 0 to 2
 * read from a cached list, and slots 3 to 5 walk the chain.
 */
package game.engine;

import app.core.FileHandles;

public class IndexTable extends ScriptState {

	/**
	 * Cached element indices for query slots 0 to 2, at most 512 per slot, filled by setSlot().
	 */
	private char[][] charTable = new char[3][512];
	/**
	 * Per query slot: countTable holds how many children matched, cursorTable the position last
	 * returned by firstAt() or nextAt(), and parentTable and tagTable the parent and tag queried
	 * (65535 and 0 when the slot is unset).
	 */
	private char[] countTable = new char[6];
	private char[] cursorTable = new char[6];
	private char[] parentTable = new char[6];
	private byte[] tagTable = new byte[6];
	/**
	 * Per element: the previous and next sibling in the parent's child chain, and in headLink the
	 * element's own first child; each is 65535 when absent.
	 */
	public char[] prevLink = null;
	public char[] nextLink = null;
	public char[] headLink = null;

	public IndexTable(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, int nodeCount) {
		init(intCount, byteCount, boolCount, floatCount, stringCount, nodeCount);
	}

	public void log(String text) {
		System.out.println(text);
	}

	@Override
	public int findSlot(int key, int index) {
		// key is not used; the result is the next sibling of index, or 65535 at the chain's end.
		return this.nextLink[index];
	}

	@Override
	public int reserveChild(byte tag, int parent, int size) {
		// size is not used; every element made here has type 6, the only type allocate() accepts
		// as a parent.
		return allocate(tag, parent, (byte) 6);
	}

	public char getChar(int slot, int position) {
		char parent = this.parentTable[slot];
		// Slots keep 65535 as "no parent" and 0 as "no tag"; either marks the slot unset, and 65535
		// is also the "nothing" result for out-of-range positions.
		if (parent == 65535 || this.tagTable[slot] == 0 || position < 0 || position >= this.countTable[slot]) {
			return (char) 65535;
		}
		if (slot < 3) {
			return this.charTable[slot][position];
		}
		// slots without a cached table walk the child chain, counting only matching types
		int matched = 0;
		// Example: children tagged A, B, A and a slot tag A; position 1 passes the first A and the
		// B and returns the third child.
		char current = this.headLink[parent];
		do {
			if (this.tags[current] == this.tagTable[slot]) {
				if (matched == position) {
					return current;
				}
				matched++;
			}
			current = this.nextLink[current];
		} while (current != 65535);
		return (char) 65535;
	}

	@Override
	public int lookupIndex(int key) {
		return this.headLink[key];
	}

	public int getCountAt(int slot) {
		// Slots 6 and up and unset slots count as empty, so callers get 0 rather than a stale
		// count.
		if (slot >= 6 || this.parentTable[slot] == 65535 || this.tagTable[slot] == 0) {
			return 0;
		}
		return this.countTable[slot];
	}

	public char firstAt(int slot) {
		if (this.parentTable[slot] == 65535 || this.tagTable[slot] == 0) {
			return (char) 65535;
		}
		// Resetting the cursor here restarts iteration, so firstAt() must come before a run of
		// nextAt() calls.
		this.cursorTable[slot] = 0;
		return slot < 3 ? this.charTable[slot][this.cursorTable[slot]] : getChar(slot, this.cursorTable[slot]);
	}

	public char nextAt(int slot) {
		if (this.parentTable[slot] == 65535 || this.tagTable[slot] == 0) {
			return (char) 65535;
		}
		// countTable is promoted to int, so a count of 0 gives -1 and every cursor stops here;
		// with a count of 3, nextAt() after firstAt() yields positions 1 and 2, then 65535.
		if (this.cursorTable[slot] >= this.countTable[slot] - 1) {
			return (char) 65535;
		}
		if (slot < 3) {
			return this.charTable[slot][++this.cursorTable[slot]];
		}
		return getChar(slot, ++this.cursorTable[slot]);
	}

	public void init(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, int nodeCount) {
		int total = intCount + byteCount + boolCount + floatCount + stringCount + nodeCount;
		// 65535 is the null index, so at most 65534 elements fit; a larger total logs and leaves
		// every table as it was.
		if (total > 65534) {
			log("Number of elements > 0xfffe!");
			return;
		}
		for (int slot = 0; slot < 6; slot++) {
			this.parentTable[slot] = 65535;
			this.tagTable[slot] = 0;
			this.cursorTable[slot] = 0;
		}
		// The SlotPool gets the first five counts; nodeCount only adds to the element total.
		this.data = new SlotPool(intCount, byteCount, boolCount, floatCount, stringCount);
		this.limit = (char) total;
		this.freeHint = 0;
		// maxIndex -1 and count 0 mean no index is in use, and the link tables start at 65535 so
		// each element begins with no siblings, children or parent.
		this.maxIndex = -1;
		this.count = 0;
		this.slots = new char[this.limit];
		this.prevLink = new char[this.limit];
		this.nextLink = new char[this.limit];
		this.headLink = new char[this.limit];
		this.parents = new char[this.limit];
		this.types = new byte[this.limit];
		this.tags = new byte[this.limit];
		for (int index = 0; index < this.limit; index++) {
			this.prevLink[index] = 65535;
			this.nextLink[index] = 65535;
			this.headLink[index] = 65535;
			this.parents[index] = 65535;
		}
	}

	@Override
	public int sizeOf(int key) {
		if (key == 65535) {
			return 0;
		}
		char current = this.headLink[key];
		if (current == 65535) {
			return 0;
		}
		// Every child is counted whatever its tag, and the cast keeps the count within 16 bits.
		int count = 1;
		while (this.nextLink[current] != 65535) {
			count++;
			count = (char) count;
			current = this.nextLink[current];
		}
		return count;
	}

	@Override
	public void configure(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, int nodeCount, boolean preserve) {
		int newSize = intCount + byteCount + boolCount + floatCount + stringCount + nodeCount;
		if (newSize > 65534) {
			log("Number of elements > 0xfffe!");
			return;
		}
		// With preserve the table never shrinks below the highest used index: maxIndex 99 and a
		// requested 50 give a limit of 100. Without it, entries at or above the new size are
		// dropped.
		char newMax = preserve ? (char) Math.max(newSize, this.maxIndex + 1) : (char) newSize;
		char oldSize = this.limit;
		// The SlotPool is resized even when the element limit stays the same, and in that case the
		// arrays below are left alone.
		this.data.resize(intCount, byteCount, boolCount, floatCount, stringCount, preserve);
		if (this.limit != newMax) {
			this.limit = newMax;
			char[] oldValues = this.slots;
			char[] oldPrev = this.prevLink;
			char[] oldNext = this.nextLink;
			char[] oldHead = this.headLink;
			char[] oldParents = this.parents;
			byte[] oldTypes = this.types;
			byte[] oldTags = this.tags;
			char sharedSize = (char) Math.min(oldSize, newMax);
			this.slots = new char[this.limit];
			FileHandles.copyArray(oldValues, 0, this.slots, 0, sharedSize);
			this.prevLink = new char[this.limit];
			FileHandles.copyArray(oldPrev, 0, this.prevLink, 0, sharedSize);
			this.nextLink = new char[this.limit];
			FileHandles.copyArray(oldNext, 0, this.nextLink, 0, sharedSize);
			this.headLink = new char[this.limit];
			FileHandles.copyArray(oldHead, 0, this.headLink, 0, sharedSize);
			this.parents = new char[this.limit];
			FileHandles.copyArray(oldParents, 0, this.parents, 0, sharedSize);
			this.types = new byte[this.limit];
			FileHandles.copyArray(oldTypes, 0, this.types, 0, sharedSize);
			this.tags = new byte[this.limit];
			FileHandles.copyArray(oldTags, 0, this.tags, 0, sharedSize);
			// Indices added by growth start free and unlinked.
			for (int index = sharedSize; index < this.limit; index++) {
				this.types[index] = 0;
				this.prevLink[index] = 65535;
				this.nextLink[index] = 65535;
				this.headLink[index] = 65535;
				this.parents[index] = 65535;
			}
			// Links to dropped entries are passed over to the next kept one, and the count and the
			// highest index are taken again from the kept entries.
			this.count = 0;
			this.maxIndex = -1;
			for (int index = 0; index < sharedSize; index++) {
				while (this.nextLink[index] >= this.limit && this.nextLink[index] != 65535) {
					this.nextLink[index] = oldNext[this.nextLink[index]];
				}
				while (this.prevLink[index] >= this.limit && this.prevLink[index] != 65535) {
					this.prevLink[index] = oldPrev[this.prevLink[index]];
				}
				// A dropped first child is replaced through oldNext, so the parent's chain starts
				// at its first kept child.
				while (this.headLink[index] >= this.limit && this.headLink[index] != 65535) {
					this.headLink[index] = oldNext[this.headLink[index]];
				}
				if (this.parents[index] >= this.limit) {
					this.parents[index] = 65535;
				}
				if (this.types[index] != 0) {
					this.count = (char) (this.count + 1);
					this.maxIndex = index;
				}
			}
		}
	}

	@Override
	protected char allocate(byte tag, int parent, byte type) {
		// Fails with 65535 when every index is used, or when a parent is given that is not a
		// type-6 element.
		if (this.count >= this.limit) {
			log("Number of elements has exceeded maximum");
			return (char) 65535;
		} else if (parent != 65535 && this.types[parent] != 6) {
			return (char) 65535;
		} else {
			char newIndex = (char) 65535;
			int probe = this.freeHint;
			// The search runs from freeHint to the end, then from 0 up to freeHint: with a limit
			// of 8, freeHint 5, indices 5 to 7 used and 2 free, it returns 2.
			while (true) {
				if (probe >= this.limit) {
					break;
				} else if (this.types[probe] == 0) {
					newIndex = (char) probe;
					break;
				} else {
					probe++;
				}
			}
			// nothing free after the hint: search the slots before it
			if (this.freeHint > 0 && newIndex == 65535) {
				for (int index = 0; index < this.freeHint; index++) {
					if (this.types[index] == 0) {
						newIndex = (char) index;
						break;
					}
				}
			}
			if (newIndex != 65535) {
				this.slots[newIndex] = 65535;
				this.parents[newIndex] = (char) parent;
				this.types[newIndex] = type;
				this.tags[newIndex] = tag;
				// append the new element to the end of its parent's child chain
				if (this.parents[newIndex] != 65535 && this.types[this.parents[newIndex]] != 0) {
					// Appending walks the whole chain from the head, so its cost grows with the
					// number of siblings.
					char current = this.headLink[this.parents[newIndex]];
					if (current != 65535) {
						while (this.nextLink[current] != 65535) {
							current = this.nextLink[current];
						}
						this.nextLink[current] = newIndex;
						this.prevLink[newIndex] = current;
						this.nextLink[newIndex] = 65535;
					} else {
						this.headLink[this.parents[newIndex]] = newIndex;
						this.prevLink[newIndex] = 65535;
						this.nextLink[newIndex] = 65535;
					}
				} else {
					this.prevLink[newIndex] = 65535;
					this.nextLink[newIndex] = 65535;
				}
				// freeHint moves past the new index unless that is the last index; it then keeps
				// its old value.
				if (newIndex < this.limit - 1) {
					this.freeHint = (char) (newIndex + 1);
				}
				if (newIndex > this.maxIndex) {
					this.maxIndex = newIndex;
				}
				this.count = (char) (this.count + 1);
				return newIndex;
			}
			log("Free index for element is not found");
			return (char) 65535;
		}
	}

	@Override
	public int reserve(byte tag, int size) {
		// Creates a top-level type-6 element with no parent; size is not used.
		return allocate(tag, 65535, (byte) 6);
	}

	public int findIndex(int parent, byte tag) {
		char result;
		char current = this.headLink[parent];
		if (current == 65535) {
			return 65535;
		}
		// On success this returns the first element of that tag. If the chain ends with no match,
		// result is then overwritten by the trailing block, so the returned value is 65535 only
		// because current is 65535 at that point.
		while (this.tags[current] != tag) {
			current = this.nextLink[current];
			if (current == 65535) {
				result = 65535;
				break;
			}
		}
		{
			result = current;
		}
		return result;
	}

	public boolean setSlot(int parent, byte tag, int outSlot) {
		if (outSlot >= 6) {
			return false;
		}
		// The slot is reset before searching; when no child matches, the early return leaves it
		// holding the new parent and tag with a count of 0.
		this.parentTable[outSlot] = (char) parent;
		this.tagTable[outSlot] = tag;
		this.countTable[outSlot] = 0;
		this.cursorTable[outSlot] = 0;
		char cursor = (char) findIndex(parent, tag);
		if (cursor == 65535) {
			return false;
		}
		// collect matching children; the first three slots also cache them, up to 512 each
		while (true) {
			if (this.tags[cursor] == tag) {
				if (outSlot < 3) {
					this.charTable[outSlot][this.countTable[outSlot]] = cursor;
				}
				this.countTable[outSlot] = (char) (this.countTable[outSlot] + 1);
				// The 512 cap applies to every slot and matches the length of each charTable row.
				if (this.countTable[outSlot] >= 512) {
					break;
				}
			}
			cursor = this.nextLink[cursor];
			if (cursor == 65535) {
				break;
			}
		}
		if (this.countTable[outSlot] == 0) {
			this.parentTable[outSlot] = 65535;
			this.tagTable[outSlot] = 0;
			this.cursorTable[outSlot] = 0;
		}
		return this.countTable[outSlot] > 0;
	}

	@Override
	public char childAt(int node, int slot) {
		// node is not used; slot is returned as it was given.
		return (char) slot;
	}
}
