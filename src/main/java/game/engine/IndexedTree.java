package game.engine;

import app.core.FileHandles;

public class IndexedTree extends ScriptState {
    private char lastChar = '\u0000';
    private int freeIndex = 0;
    public char[] links = null;
    private int linkCapacity = 0;

    public void log(String s) {
        System.out.println(s);
    }

    public IndexedTree(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, int linkCount) {
        this.init(intCount, byteCount, boolCount, floatCount, stringCount, linkCount);
    }

    public int findSlot(int index, int current) {
        return this.types[index] == 6 && this.slots[index] != '\uffff' && (current + 1) < this.links[this.slots[index]] ? (char) (current + 1) : '\uffff';
    }

    public int reserveChild(byte tag, int parent, int size) {
        if (size > 0 && size >= this.linkCapacity - this.freeIndex) {
            this.log("Free space for child is not found");
            return '\uffff';
        } else {
            char id = this.allocate(tag, (char) parent, (byte) 6);


            if (id != '\uffff' && size > 0) {

                this.slots[id] = (char) this.freeIndex;
                ++this.freeIndex;
                this.links[this.slots[id]] = 0;
                this.freeIndex += size;
            }

            return id;
        }
    }

    public int lookupIndex(int index) {

        return this.types[index] == 6 && this.slots[index] != '\uffff' && this.links[this.slots[index]] != 0 ? 0 : '\uffff';
    }

    public void reset() {
        this.data.clearBools();
        this.data.clearBytes();
        this.data.clearInts();
        this.data.clearFloats();
        this.data.clearStrings();
        this.freeHint = 0;
        this.maxIndex = -1;
        this.freeIndex = 0;
        this.count = 0;

        for (int i = 0; i < this.limit; ++i) {
            this.slots[i] = '\uffff';
        }

        for (int i = 0; i < this.limit; ++i) {
            this.types[i] = 0;
        }

        for (int i = 0; i < this.limit; ++i) {
            this.tags[i] = 0;
        }

        for (int i = 0; i < this.linkCapacity; ++i) {
            this.links[i] = '\uffff';
        }

        for (int i = 0; i < this.limit; ++i) {
            this.parents[i] = '\uffff';
        }

    }

    public char childAt(int index, int offset) {
        return this.links[this.slots[index] + 1 + offset];
    }

    public int sizeOf(int index) {
        return index != '\uffff' && this.types[index] == 6 && this.slots[index] != '\uffff' ? this.links[this.slots[index]] : 0;
    }

    public void init(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, int linkCount) {
        int total = intCount + byteCount + boolCount + floatCount + stringCount + linkCount;
        if (total > '\ufffe') {
            this.log("Number of elements > 0xfffe!");
        } else {
            this.data = new SlotPool(intCount, byteCount, boolCount, floatCount, stringCount);
            this.limit = (char) total;
            this.freeHint = 0;
            this.freeIndex = 0;
            this.maxIndex = -1;
            this.count = 0;
            this.linkCapacity = this.limit + linkCount;
            this.slots = new char[this.limit];
            this.links = new char[this.linkCapacity];
            this.parents = new char[this.limit];
            this.types = new byte[this.limit];
            this.tags = new byte[this.limit];

            for (int i = 0; i < this.limit; ++i) {
                this.slots[i] = '\uffff';
            }

            for (int i = 0; i < this.linkCapacity; ++i) {
                this.links[i] = '\uffff';
            }

            for (int i = 0; i < this.limit; ++i) {
                this.parents[i] = '\uffff';
            }
        }

    }

    public void configure(int intCount, int byteCount, int boolCount, int floatCount, int stringCount, int linkCount, boolean keepUsed) {
        int total = intCount + byteCount + boolCount + floatCount + stringCount + linkCount;
        if (total > '\ufffe') {
            this.log("Number of elements > 0xfffe!");
        } else {
            if (keepUsed) {
                total = Math.max(total, this.maxIndex + 1);
            }
            char oldLimit = this.limit;
            // With keepUsed, the link space never shrinks below the child lists in use either.
            int newLinkCapacity = keepUsed ? Math.max(total + linkCount, this.freeIndex) : total + linkCount;
            this.data.resize(intCount, byteCount, boolCount, floatCount, stringCount, keepUsed);
            if (this.limit != total || this.linkCapacity != newLinkCapacity) {
                this.limit = (char) total;
                this.linkCapacity = newLinkCapacity;
                char[] oldSlots = this.slots;
                char[] oldLinks = this.links;
                char[] oldParents = this.parents;
                byte[] oldTypes = this.types;
                byte[] oldTags = this.tags;
                int copyCount = (char) Math.min(oldLimit, this.limit);
                int linkCopy = Math.min(oldLinks.length, this.linkCapacity);
                this.slots = new char[this.limit];
                FileHandles.copyArray(oldSlots, 0, this.slots, 0, copyCount);
                this.links = new char[this.linkCapacity];
                FileHandles.copyArray(oldLinks, 0, this.links, 0, linkCopy);
                this.parents = new char[this.limit];
                FileHandles.copyArray(oldParents, 0, this.parents, 0, copyCount);
                this.types = new byte[this.limit];
                FileHandles.copyArray(oldTypes, 0, this.types, 0, copyCount);
                this.tags = new byte[this.limit];
                FileHandles.copyArray(oldTags, 0, this.tags, 0, copyCount);

                for (int i = copyCount; i < this.limit; ++i) {
                    this.slots[i] = '\uffff';
                }

                for (int i = linkCopy; i < this.linkCapacity; ++i) {
                    this.links[i] = '\uffff';
                }

                for (int i = copyCount; i < this.limit; ++i) {
                    this.parents[i] = '\uffff';
                }
            }
        }

    }

    protected char allocate(byte tag, int parent, byte type) {
        if (this.count >= this.limit) {
            this.log("Number of elements has exceeded maximum");
            return '\uffff';
        } else {
            int index = this.freeHint;

            while (true) {
                if (index >= this.limit) {
                    index = '\uffff';
                    break;
                }

                if (this.types[index] == 0) {
                    break;
                }

                index = (char) (index + 1 & '\uffff');
            }

            if (this.freeHint > 0 && index == '\uffff') {
                for (int i = 0; i < this.freeHint; ++i) {
                    if (this.types[i] == 0) {
                        index = (char) (i & '\uffff');
                        break;
                    }
                }
            }

            if (index == '\uffff') {
                this.log("Free index for element is not found");
                return '\uffff';
            } else {
                boolean attached = true;
                if (parent != '\uffff' && this.types[parent] == 6) {
                    if (this.slots[parent] == '\uffff') {
                        this.slots[parent] = (char) this.freeIndex;
                        ++this.freeIndex;
                        this.links[this.slots[parent]] = 0;
                    }

                    int linkPos = (char) (this.slots[parent] + this.links[this.slots[parent]] + 1);
                    if (linkPos < this.linkCapacity && this.links[linkPos] == '\uffff') {
                        this.links[this.slots[parent]] = (char) (this.links[this.slots[parent]] + 1);
                        this.links[linkPos] = (char) (index & '\uffff');
                        if (linkPos >= this.freeIndex) {
                            this.freeIndex = linkPos + 1;
                        }

                        ++this.lastChar;
                        attached = true;
                    } else {
                        attached = false;
                    }
                }

                if (attached) {
                    this.slots[index] = '\uffff';
                    this.parents[index] = (char) parent;
                    this.types[index] = type;
                    this.tags[index] = tag;
                    if (index < this.limit - 1) {
                        this.freeHint = (char) ((index + 1) & 0xFFFF);
                    }

                    if (index > this.maxIndex) {
                        this.maxIndex = index;
                    }

                    ++this.count;
                } else {
                    this.log("Free index for child is not found");
                    index = '\uffff';
                }

                return (char) index;
            }
        }
    }

    public int reserve(byte tag, int size) {
        return this.reserveChild(tag, '\uffff', size);
    }

}
