/*
 * Converts a tree held in a ScriptState into a stream of tagged binary records followed by an
 * 18-byte trailer, and parses such a file back. writeFile opens a handle and calls writeAll.
 * writeAll zeroes the per-type counts, lets writeNode recurse through the tree into copy_buf, and
 * appends the counts and checksums. readFile checks the trailer, reads the data once to verify its
 * checksum, sizes the tree from the counts, then reads the data again to rebuild nodes and values.
 * All buffers, counts and the checksum are static, so calls must not overlap.
 */
package game.engine;

import app.core.Checksum;
import app.core.FileHandles;

public class TreeCodec
{

	/**
	 * Running checksum of the data bytes in file order. pushBytes and writeAll feed it on write,
	 * and readFile's first pass feeds it to verify.
	 */
	private static Checksum cs = new Checksum();

	/**
	 * Staging buffer for records on write and for file chunks on read; it also holds the 18-byte
	 * trailer.
	 */
	private static byte[] copy_buf = new byte[1024];

	private static byte[] read_buf = new byte[4];

	/**
	 * Per-type totals in the order ints, bytes, bools, floats, strings, nodes. writeNode adds to
	 * them, and readFile loads them from the trailer for tree.hasRoom and tree.configure.
	 */
	private static char[] counts = new char[6];

	private static final int NIL = 0xFFFF;

	/**
	 * Record type bytes: every record begins with one of these, then a tag byte.
	 */
	private static final int DATA_INT = 1;

	private static final int DATA_BYTE = 2;

	private static final int DATA_BOOL = 3;

	private static final int DATA_FLOAT = 4;

	private static final int DATA_STRING = 5;

	private static final int DATA_NODE = 6;

	private static final int DATA_END_NODE = 7;

	private static final int DATA_FLOAT_PAIR = 8;

	private static final int DATA_FLOAT_QUAD = 9;

	private static final int DATA_INT_ARRAY = 10;

	private static final int DATA_BYTE_ARRAY = 11;

	private static final int ACT_BINARY = 2;

	private static final int ACT_PLAIN = 3;

	private static final int ACT_BASE64 = 4;

	/**
	 * Error codes are negative, so readFile can return them in the same int as a root index, which
	 * is a char and never negative.
	 */
	private static final int ERR_NONE = 0;

	private static final int ERR_OPEN = -2;

	private static final int ERR_SIZE = -1;

	private static final int ERR_STREAM = -5;

	private static final int ERR_DEPTH = -4;

	private static final int ERR_METHOD = -3;

	private static final int ERR_INVALID = -6;

	private static final int ERR_CHECKSUM = -7;

	private static final int ERR_SCRATCH = -8;

	private static final int MAX_DEPTH = 15;

	/**
	 * Open-node stack for readFile: entry d is the node that values at depth d are added to.
	 */
	private static char[] tree_roots;

	static
	{
		String[] data_type_names = { "*", "TYPE_INT", "TYPE_BYTE", "TYPE_BOOL", "TYPE_FLOAT", "TYPE_STRING", "TYPE_NODE", "TYPE_FLOAT_PAIR", "TYPE_FLOAT_QUAD", "TYPE_INT_ARRAY" };

		tree_roots = new char[MAX_DEPTH];
	}

	public static void logMessage (String msg) {}

	/**
	 * Maps a method to the mode flags passed to FileHandles.open. An unknown method returns -1,
	 * the same value as a failed open, so readFile reports both as ERR_OPEN.
	 */
	public static int openFile (
		String path,
		int method
	)
	{
		int before, file_handle;

		switch (method)
		{
			case ACT_BINARY:
			before = 32;
			break;

			case ACT_PLAIN:
			before = 16;
			break;

			case ACT_BASE64:
			before = 0;
			break;

			default:
			before = -1;

		}

 		if (before == -1) return -1;

		file_handle = FileHandles.open (path, before | 0);

		return file_handle;
	}

	/**
	 * Makes room for a record of size bytes at offset. If it would reach the 1024-byte end, the
	 * bytes so far are checksummed, written, and 0 is returned; otherwise offset comes back
	 * unchanged. For example, offset 1020 and size 6 give 1026, so 1020 bytes are flushed.
	 */
	private static int pushBytes (
		int offset,
		int size,
		int file_handle
	)
	{
		// Flush the buffer when the next record would not fit
		if (size + offset >= 1024)
		{
			cs.update (copy_buf, 0, offset);

			FileHandles.write (file_handle, copy_buf, 0, offset);

			offset = 0;
		}

		return offset;
	}

	/**
	 * Appends the records for key at offset in copy_buf and returns the new offset. For a node it
	 * recurses into each child, threading the offset through, so a subtree comes out depth-first
	 * between a NODE record and an END_NODE record. It also adds to counts for every value and
	 * node it writes.
	 */
	private static int writeNode (
		int key,
		ScriptState tree,
		int file_handle,
		int offset
	)
	{
		// Fixed size of an int or float record: type, tag and 4 value bytes. Other types override
		// it below.
		int subsize = 6;

		int result;

		byte vartype = tree.types[key];

		if (vartype == DATA_NODE)
		{
			int slot;

			boolean can_compress = true;

			int size2 = 0;

			byte same_type = 0;

			// Children sharing one value type and the node's tag are packed into one record
			for (slot = tree.lookupIndex (key); slot != NIL && can_compress; slot = tree.findSlot (key, slot))
			{
				char child = tree.childAt (key, slot);

				if (same_type == 0)
				{
					same_type = tree.types[child];
				}
				else if (same_type != tree.types[child] || tree.types[child] == 0)
				{
					can_compress = false;
				}

				// Packing drops the children's tags, so each child must carry the node's tag,
				// which readFile gives every unpacked value.
				if (tree.tags[child] != tree.tags[key])
					can_compress = false;

				if (can_compress)
					size2++;
			}

			// The packed length is one byte that the reader takes as signed, so more than 127
			// children are written as a plain node.
			if (size2 < 1 || size2 > 127) can_compress = false;

			// Only exactly two or four floats, or a run of ints or bytes, get a packed record.
			// Anything else, including nested nodes, bools and strings, goes out as a plain node.
			if (can_compress)
			{
				if (size2 == 2 && same_type == DATA_FLOAT)
					same_type = DATA_FLOAT_PAIR;
				else if (size2 == 4 && same_type == DATA_FLOAT)
					same_type = DATA_FLOAT_QUAD;
				else if (same_type == DATA_INT)
					same_type = DATA_INT_ARRAY;
				else if (same_type == DATA_BYTE)
					same_type = DATA_BYTE_ARRAY;
				else
					can_compress = false;
			}

			if (can_compress)
			{
				// Sizes: a float pair is 2 + 2*4 = 10 bytes and a quad is 2 + 4*4 = 18. Arrays add
				// a count byte, so 5 ints take 5*4 + 3 = 23 bytes and 5 bytes take 8.
				switch (same_type)
				{
					case DATA_FLOAT_PAIR:
					subsize = 10; break;

					case DATA_FLOAT_QUAD:
					subsize = 18; break;

					case DATA_INT_ARRAY:
					size2 *= 4;
					// fall through

					case DATA_BYTE_ARRAY:
					subsize = size2 + 3; break;

					default:
					subsize = 0;
				}

				result = TreeCodec.pushBytes (offset, subsize, file_handle);

				byte length;

				switch (same_type)
				{
					case DATA_FLOAT_PAIR:
					case DATA_FLOAT_QUAD:
					// A packed record has no END_NODE. readFile rebuilds it as a child node with
					// this tag that holds the values.
					copy_buf[result++] = same_type;
					copy_buf[result++] = tree.tags[key];

					for (slot = tree.lookupIndex (key); slot != NIL; slot = tree.findSlot (key, slot))
					{
						char child = tree.childAt (key, slot);

						TreeCodec.writeFloat (tree.data.floatValues[tree.slots[child]], copy_buf, result);

						result += 4;
					}

					// Floats are counted one by one, and the group also counts as one node because
					// readFile reserves a node for it.
					if (same_type == DATA_FLOAT_PAIR)
						counts[3] += 2;
					else
						counts[3] += 4;

					counts[5]++;
					break;

					case DATA_INT_ARRAY:
					copy_buf[result++] = same_type;
					copy_buf[result++] = tree.tags[key];
					length = (byte) tree.sizeOf (key);
					copy_buf[result++] = length;

					for (slot = tree.lookupIndex (key); slot != NIL; slot = tree.findSlot (key, slot))
					{
						char child = tree.childAt (key, slot);

						TreeCodec.writeInt (tree.data.intValues[tree.slots[child]], copy_buf, result);

						result += 4;
					}

					counts[0] += length;
					counts[5]++;
					break;

					case DATA_BYTE_ARRAY:
					copy_buf[result++] = same_type;
					copy_buf[result++] = tree.tags[key];
					length = (byte) tree.sizeOf (key);
					copy_buf[result++] = length;

					for (slot = tree.lookupIndex (key); slot != NIL; slot = tree.findSlot (key, slot))
					{
						char child = tree.childAt (key, slot);

						copy_buf[result++] = tree.data.byteValues[tree.slots[child]];
					}

					counts[1] += length;
					counts[5]++;
					break;

					default:
					break;
				}
			}
			else
			{
				// A plain node record is type, tag and the child count as an unsigned 16-bit
				// value.
				offset = TreeCodec.pushBytes (offset, 4, file_handle);

				copy_buf[offset++] = (byte) DATA_NODE;
				copy_buf[offset++] = tree.tags[key];
				TreeCodec.writeChar ((char) tree.sizeOf (key), copy_buf, offset);

				offset += 2; counts[5]++;

				for (slot = tree.lookupIndex (key); slot != NIL; slot = tree.findSlot (key, slot))
				{
					offset = TreeCodec.writeNode (tree.childAt (key, slot), tree, file_handle, offset);
				}

				offset = TreeCodec.pushBytes (offset, 2, file_handle);

				copy_buf[offset++] = (byte) DATA_END_NODE; copy_buf[offset++] = tree.tags[key];

				result = offset;
			}
		}
		else
		{
			// Regular datatypes

			if (vartype != DATA_INT)
			{
				// Byte and bool records take 3 bytes. A string takes its length plus type, tag and
				// length byte. Unknown types reserve and write nothing.
				if (vartype == DATA_BYTE || vartype == DATA_BOOL)
				{
					subsize = 3;
				}
				else if (vartype != DATA_FLOAT)
				{
					subsize = (vartype == DATA_STRING) ? tree.data.stringLengths[tree.slots[key]] + 3 : 0;
				}
			}

			result = TreeCodec.pushBytes (offset, subsize, file_handle);

			vartype = tree.types[key];

			switch (vartype)
			{
				case DATA_INT:
				copy_buf[result++] = tree.types[key];
				copy_buf[result++] = tree.tags[key];

				TreeCodec.writeInt (tree.data.intValues[tree.slots[key]], copy_buf, result);

				result += 4; counts[0]++;
				break;

				case DATA_FLOAT:
				copy_buf[result++] = tree.types[key];
				copy_buf[result++] = tree.tags[key];

				TreeCodec.writeFloat (tree.data.floatValues[tree.slots[key]], copy_buf, result);

				result += 4; counts[3]++;
				break;

				case DATA_BYTE:
				copy_buf[result++] = tree.types[key];
				copy_buf[result++] = tree.tags[key];

				copy_buf[result++] = tree.data.byteValues[tree.slots[key]];

				counts[1]++;
				break;

				case DATA_BOOL:
				copy_buf[result++] = tree.types[key];
				copy_buf[result++] = tree.tags[key];

				copy_buf[result++] = tree.data.boolValues[tree.slots[key]] ? (byte) 1 : (byte) 0; counts[2]++;
				break;

				case DATA_STRING:
				copy_buf[result++] = tree.types[key];
				copy_buf[result++] = tree.tags[key];
				int pos = result + 1;

				// The length byte precedes the text. readString copies the bytes after it and
				// returns how many it copied, which moves result past them.
				copy_buf[result] = tree.data.stringLengths[tree.slots[key]];
				int copied = tree.data.readString (tree.slots[key], copy_buf, pos);
				pos += copied;

				result = pos;

				counts[4]++;
				break;

				default:
				break;
			}
		}

		return result;
	}

	/**
	 * Computes a 16-bit CRC over up to length bytes from offset, clamped to the end of buf. It
	 * starts from 0xFFFF and uses the byte-wise form of the CCITT polynomial, so an empty range
	 * returns 0xFFFF.
	 */
	public static int computeChecksum (
		byte buf[],
		int offset,
		int length
	)
	{
		int i, k, x, iVal, loopc;

		loopc = length < buf.length - offset ? length : buf.length - offset;

		x = 0xFFFF;

		for (i = offset; i < offset + loopc; i++)
		{
			iVal = buf[i];

			// The byte is signed, but masking after the XOR drops its sign extension, so byte -1
			// acts as 0xFF.
			k = (x >> 0x08 ^ iVal) & 0xFF;

			k ^= (k >> 0x04);

			x = (((x << 0x08) ^ (k << 0x0C) ^ (k << 0x05) ^ k) & 0xFFFF);
		}

		return x;
	}

	/**
	 * Stores the int big-endian and returns 4; for example, 0x01020304 becomes the bytes 01 02 03
	 * 04.
	 */
	public static int writeInt (
		int integer,
		byte[] the_byte_array,
		int offset
	)
	{ // signed

		the_byte_array[offset + 0] = (byte)((integer & 0xFF000000L) >> 24);
		the_byte_array[offset + 1] = (byte)((integer & 0xFF0000L) >> 16);

		the_byte_array[offset + 2] = (byte)((integer & 0xFF00L) >> 8);
		the_byte_array[offset + 3] = (byte)(integer & 0xFFL);

		return 4;
	}

	/**
	 * Stores the float's IEEE 754 bit pattern big-endian, so readFloat can rebuild it exactly.
	 */
	public static int writeFloat (
		float integer,
		byte[] the_byte_array,
		int offset
	)
	{ // signed

		long integer2 = Float.floatToIntBits (integer);

		the_byte_array[offset + 0] = (byte)((integer2 & 0xFF000000L) >> 24);
		the_byte_array[offset + 1] = (byte)((integer2 & 0xFF0000L) >> 16);

		the_byte_array[offset + 2] = (byte)((integer2 & 0xFF00L) >> 8);
		the_byte_array[offset + 3] = (byte)(integer2 & 0xFFL);

		return 4;
	}

	/**
	 * Masking each byte with 0xFF keeps a negative byte's sign from spreading into the higher
	 * bits.
	 */
	public static float readFloat (
		byte src[],
		int offset
	)
	{
		int res;

		final int s1 = src[offset] & 0xFF;
		final int s2 = src[offset + 1] & 0xFF;
		final int s3 = src[offset + 2] & 0xFF;
		final int s4 = src[offset + 3] & 0xFF;

		final int one = s1 << 24;
		final int two = s2 << 16;
		final int three = s3 << 8;
		final int four = s4;

		long q = (one | two | three | four) & 0xFFFFFFFFL;

 		res = (int) q;

		return Float.intBitsToFloat (res);
	}

	public static char readChar (
		byte src[],
		int offset
	)
	{
		final char result = (char)((src[offset] & 0xFF) << 8 | (src[offset + 1] & 0xFF));

		return result;
	}

	public static int writeChar (
		char character,
		byte[] the_byte_array,
		int offset
	)
	{ // unsigned

		the_byte_array[offset + 0] = (byte)((character & 0xFF00) >> 8);
		the_byte_array[offset + 1] = (byte)(character & 0xFF);

		return 2;
	}

	/**
	 * Rebuilds a signed int from four big-endian bytes; for example, FF FF FF FE gives -2.
	 */
	public static int readInt (
		byte src[],
		int offset
	)
	{

		int result;

		final int o1 = src[offset] & 0xFF;
		final int o2 = src[offset + 1] & 0xFF;
		final int o3 = src[offset + 2] & 0xFF;
		final int o4 = src[offset + 3] & 0xFF;

		final int one = o1 << 24;
		final int two = o2 << 16;
		final int three = o3 << 8;
		final int four = o4;

		long q = (one | two | three | four) & 0xFFFFFFFFL;

		result = (int) q;

		return result;
	}

	/**
	 * Loads a file written by writeFile into tree and returns the index of the first node created,
	 * or a negative error code. The file is opened up to three times: to check the trailer, to
	 * checksum the data and to decode it. Nothing reaches tree until both checksums pass. With no
	 * node record, root stays NIL and 0xFFFF is returned.
	 */
	public static int readFile (
		String name,
		ScriptState tree,
		int method
	)
	{
		char root = (char) NIL;
		int file_handle = -1;
		int ec = ERR_NONE;

		try
		{
			parse:
			{
				file_handle = openFile (name, method);

				if (file_handle == -1)
				{
					return ERR_OPEN;
				}

				int size = FileHandles.getSlotStatus (file_handle);

				// The trailer alone is 18 bytes, so at least one data byte must precede it.
				if (size <= 18)
				{
					FileHandles.release (file_handle);
					return ERR_SIZE;
				}

				// The last 18 bytes: header checksum, six counts, data checksum
				int left = size - 18;

				FileHandles.skipBytes (file_handle, left);
				FileHandles.readSlot (file_handle, read_buf, 0, 2);

				char crc = TreeCodec.readChar (read_buf, 0);

				FileHandles.readSlot (file_handle, copy_buf, 0, 12);

				// This checksum covers the 12 count bytes, so bad counts are caught before they
				// are used.
				if (TreeCodec.computeChecksum (copy_buf, 0, 12) != crc)
				{
					ec = ERR_CHECKSUM; // Checksum error.
					break parse;
				}

				for (int i = 0; i < 6; i++)
				{
					counts[i] = TreeCodec.readChar (copy_buf, i * 2);
				}

				FileHandles.readSlot (file_handle, read_buf, 0, 4);

				// writeAll stored header checksum XOR data checksum, so XOR with the same header
				// checksum recovers the data checksum.
				int data_crc = crc ^ TreeCodec.readInt (read_buf, 0);

				// Reading has passed the data, so the file is reopened to read the data from its
				// first byte.
				FileHandles.release (file_handle); // Free up the previous and open a new one.
				file_handle = openFile (name, method);

				// First pass: checksum of the data part
				cs.reset ();

				size = left;

				while (size > 0)
				{
					int temp_len;

					if (copy_buf.length > size)
					{
						temp_len = size;
					}
					else
					{
						temp_len = copy_buf.length;
					}

					if (temp_len != FileHandles.readSlot (file_handle, copy_buf, 0, temp_len))
					{
						ec = ERR_STREAM; break;
					}

					size -= temp_len;
					cs.update (copy_buf, 0, temp_len);
				}

				FileHandles.release (file_handle);
				file_handle = -1;

				int crc2 = (int) cs.getChecksum ();

				// A short read or a data checksum mismatch both end with ERR_SCRATCH before
				// anything is decoded into tree.
				if (ec != ERR_NONE || data_crc != crc2)
				{
					ec = ERR_SCRATCH;
					break parse;
				}

				// The six counts go to tree.configure in the order writeAll stored them, ints
				// through nodes.
				if (!tree.hasRoom (counts))
				{
					tree.configure (counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], true);
				}

				file_handle = openFile (name, method);

				if (file_handle == -1)
				{
					return ERR_OPEN;
				}

				// tree_roots is static, so entries left by an earlier read are cleared.
				for (int i = 0; i < tree_roots.length; i++)
				{
					tree_roots[i] = (char) NIL; // Clear
				}

				// Second pass: decode records; a record cut off at the buffer end is moved to the front
				int kept = 0;
				int depth = 0;

				size = left;

				while (size > 0)
				{
					// New bytes go after the kept fragment, so kept + chunk never exceeds 1024.
					int chunk = Math.min (copy_buf.length - kept, size);

					if (chunk != FileHandles.readSlot (file_handle, copy_buf, kept, chunk))
					{
						ec = ERR_STREAM;

						break;
					}

					size -= chunk;

					int data_len = chunk + kept;

					int pos = 0;

					kept = 0;

					while (pos < data_len)
					{
						byte dtype = copy_buf[pos];

						if (dtype < DATA_INT || dtype > DATA_BYTE_ARRAY)
						{
							ec = ERR_INVALID;
							break;
						}

						// d is the full record length, including type and tag; 0 means it is not
						// yet known.
						int d;

						switch (dtype)
						{
							case DATA_INT:
							case DATA_FLOAT:
							d = 6; break;

							case DATA_BYTE:
							case DATA_BOOL:
							d = 3; break;

							case DATA_NODE:
							d = 4; break;

							case DATA_END_NODE:
							d = 2; break;

							case DATA_FLOAT_PAIR:
							d = 10; break;

							case DATA_FLOAT_QUAD:
							d = 18; break;

							default:
							d = 0;
						}

						// Variable-length records carry their element count after the tag
						if (d == 0 && data_len - pos >= 3)
						{
							if (copy_buf[pos + 2] < 0)
							{
								ec = ERR_INVALID;
								break;
							}

							if (dtype == DATA_INT_ARRAY)
							{
								d = copy_buf[pos + 2] * 4 + 3;
							}
							else if (dtype == DATA_STRING || dtype == DATA_BYTE_ARRAY)
							{
								d = copy_buf[pos + 2] + 3;
							}
						}

						// A record of unknown length, or one that runs past the bytes in hand, is
						// moved to the front and completed by the next read. For example, a 6-byte
						// int starting at 1020 of 1024 keeps 4 bytes, and the next read adds 1020
						// bytes after them.
						if (d == 0 || (d > 0 && d > data_len - pos))
						{
							kept = data_len - pos;

							FileHandles.copyArray (copy_buf, pos, copy_buf, 0, kept);

							break;
						}

						pos += 1;

						byte key = copy_buf[pos++];

						if (dtype == DATA_NODE)
						{
							// Slot 0 of tree_roots stays NIL for values at top level, so at most
							// MAX_DEPTH - 1 nested nodes can be open.
							if (depth == tree_roots.length - 1)
							{
								logMessage ("Maximum hierarchy inlay (" + tree_roots.length + ") exceeded");

								ec = ERR_DEPTH;
								break;
							}

							char child_count = TreeCodec.readChar (copy_buf, pos);

							pos += 2;

							// A top-level node has no parent and is reserved with reserve; deeper
							// nodes become children of the enclosing node.
							if (depth == 0)
							{
								tree_roots[++depth] = (char) tree.reserve (key, child_count);
							}
							else
							{
								// Java evaluates tree_roots[++depth] before the right side, so
								// depth is already raised and tree_roots[depth - 1] is the
								// enclosing node.
								tree_roots[++depth] = (char) tree.reserveChild (key, tree_roots[depth - 1], child_count);
							}

							// The first node reserved becomes the return value.
							if (root == NIL) root = tree_roots[depth];

							continue;
						}

						if (dtype == DATA_END_NODE)
						{
							if (depth == 0)
							{
								ec = ERR_INVALID;
								break;
							}

							tree_roots[depth] = (char) NIL;
							depth--;

							continue;
						}

						int result;

						switch (dtype)
						{
							case DATA_INT:
							// Each value goes under the node at the current depth, or NIL at the
							// top level.
							tree.addIntValue (key, TreeCodec.readInt (copy_buf, pos), tree_roots[depth]);
							pos += 4;
							break;

							case DATA_BYTE:
							tree.addByte (key, copy_buf[pos ++], tree_roots[depth]);
							break;

							case DATA_BOOL:
							tree.addBoolean (key, copy_buf[pos] == 1, tree_roots[depth]);
							pos += 1;
							break;

							case DATA_FLOAT:
							tree.addFloat (key, TreeCodec.readFloat (copy_buf, pos), tree_roots[depth]);
							pos += 4;
							break;

							case DATA_STRING:
							tree.addArray (key, copy_buf, pos + 1, copy_buf[pos], tree_roots[depth]);
							pos += copy_buf[pos] + 1;
							break;

							case DATA_FLOAT_PAIR:
							// A packed pair or quad becomes a child node with the record's tag,
							// and each float carries that tag too.
							result = tree.reserveChild (key, tree_roots[depth], 2);

							tree.addFloat (key, TreeCodec.readFloat (copy_buf, pos), result);

							pos += 4;
							tree.addFloat (key, TreeCodec.readFloat (copy_buf, pos), result);

							pos += 4;
							break;

							case DATA_FLOAT_QUAD:
							result = tree.reserveChild (key, tree_roots[depth], 4);

							tree.addFloat (key, TreeCodec.readFloat (copy_buf, pos), result);

							pos += 4;
							tree.addFloat (key, TreeCodec.readFloat (copy_buf, pos), result);

							pos += 4;
							tree.addFloat (key, TreeCodec.readFloat (copy_buf, pos), result);

							pos += 4;
							tree.addFloat (key, TreeCodec.readFloat (copy_buf, pos), result);

							pos += 4;
							break;

							case DATA_INT_ARRAY:
							// copy_buf[pos] is the element count. Values start one byte after it,
							// 4 bytes apart, so pos moves past count * 4 + 1 bytes.
							result = tree.reserveChild (key, tree_roots[depth], copy_buf[pos]);

							for (int i = 0; i < copy_buf[pos]; i++)
							{
								tree.addIntValue (key, TreeCodec.readInt (copy_buf, pos + 1 + i * 4), result);
							}

							pos += copy_buf[pos] * 4 + 1;
							break;

							case DATA_BYTE_ARRAY:
							result = tree.reserveChild (key, tree_roots[depth], copy_buf[pos]);

							for (int i = 0; i < copy_buf[pos]; i++)
							{
								tree.addByte (key, copy_buf[pos + 1 + i], result);
							}

							pos += copy_buf[pos] + 1;
							break;

							default:
							break;
						}
					}

					if (ec != ERR_NONE) break;
				}

				FileHandles.release (file_handle);
				file_handle = -1;
			}
		}
		catch (Exception ex)
		{
			// Any exception while reading or filling tree is reported as ERR_OPEN.
			ex.printStackTrace ();

			ec = ERR_OPEN;
		}

		if (ec == ERR_NONE)
		{
			return root;
		}
		else
		{
			// A pass cut short can leave the handle open, so it is released here.
			if (file_handle != -1)
			{
				FileHandles.release (file_handle);
			}

			return ec;
		}
	}

	/**
	 * Writes the tree under root to path and returns ERR_NONE or a negative code. Only ACT_BINARY
	 * and ACT_PLAIN are written; other methods, ACT_BASE64 included, give ERR_METHOD. The mode
	 * flags match openFile's with bit 1 added.
	 */
	public static int writeFile (
		String path,
		int method,
		ScriptState tree,
		int root
	)
	{
		int file_handle, open;
		int recc;

		switch (method)
		{
			case ACT_BINARY:
			open = 32; break;

			case ACT_PLAIN:
			open = 16; break;

			default:
			return ERR_METHOD;
		}

		recc = ERR_NONE;

		file_handle = FileHandles.open (path, open | 1);

		if (file_handle == -1)
		{
			recc = ERR_OPEN;
		}

		if (recc == ERR_NONE)
		{
			recc = TreeCodec.writeAll (file_handle, tree, root);

			FileHandles.release (file_handle);
		}

		return recc;
	}

	/**
	 * Writes the subtree at node, then the trailer, to an open handle that the caller releases.
	 * The trailer is the header checksum, six 2-byte counts, and 4 bytes of header checksum XOR
	 * data checksum.
	 */
	public static int writeAll (
		int fh,
		ScriptState tree,
		int node
	)
	{
		// The counts are filled by writeNode and written into the trailer, so they must start
		// at zero on every write.
		for (int i = 0; i < 0x06; i++)
		{
			counts[i] = 0;
		}

		cs.reset ();

		// writeNode flushes full chunks itself and returns how many bytes remain in copy_buf;
		// those are checksummed and written here.
		int size = TreeCodec.writeNode (node, tree, fh, 0);

		if (size > 0)
		{
			cs.update (copy_buf, 0, size);

			FileHandles.write (fh, copy_buf, 0, size);
		}

		int data_crc = (int) cs.getChecksum ();

		// The data is already written, so copy_buf is reused for the trailer: counts at bytes 2 to
		// 13, checksums at bytes 0 and 14.
		for (int i = 0; i < 0x06; i++)
		{
			TreeCodec.writeChar (counts[i], copy_buf, 2 + i * 2);
		}

		// Checksum of the counts; also masks the data checksum stored after them
		int header_crc = TreeCodec.computeChecksum (copy_buf, 2, 12);

		TreeCodec.writeChar ((char) header_crc, copy_buf, 0);

		TreeCodec.writeInt (header_crc ^ data_crc, copy_buf, 14);

		// A negative result from the final write is reported as ERR_SIZE.
		return (FileHandles.write (fh, copy_buf, 0, 18) >= 0) ? ERR_NONE : ERR_SIZE;
	}
}
