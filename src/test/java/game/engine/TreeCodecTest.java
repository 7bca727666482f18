package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.FileHandles;

/**
 * A tree written by TreeCodec reads back with the same nodes, tags and values, and a file whose
 * data part was changed is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeCodecTest {
    private static final String PATH = "tree_codec_test.tree";
    /** 2 = binary file on external storage. */
    private static final int METHOD = 2;

    @Before
    public void setUp() {
        // The tree file goes to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileHandles.init();
    }

    /**
     * Root (tag 0) with a string table entry (tag 4) and a sprite row (tag 1) holding every value
     * type, a list of ints with one tag, and nodes the writer packs (int array, float pair, bytes).
     */
    private static int buildTree(IndexTable t) {
        int root = t.reserve((byte) 0, 0);
        // The length goes in as a byte, so this entry has to stay under 128 bytes. This one is 22.
        byte[] path = "img/cardinal/tower.png".getBytes();
        t.addArray((byte) 4, path, 0, (byte) path.length, root);
        int row = t.reserveChild((byte) 1, root, 0);
        t.addIntValue((byte) 7, 120, row);
        t.addIntValue((byte) 8, -35, row);
        t.addFloat((byte) 9, 1.5f, row);
        t.addBoolean((byte) 28, true, row);
        t.addByte((byte) 13, (byte) -2, row);
        for (int i = 0; i < 4; i++) {
            // Four values repeat tag 10 in the same row.
            t.addIntValue((byte) 10, 16 * i, row);
        }
        // The list and its items share tag 25, one of the forms the writer packs.
        int ints = t.reserveChild((byte) 25, row, 0);
        for (int i = 0; i < 3; i++) {
            t.addIntValue((byte) 25, 1000 + i, ints);
        }
        int pair = t.reserveChild((byte) 33, row, 0);
        t.addFloat((byte) 33, 0.25f, pair);
        t.addFloat((byte) 33, -8.0f, pair);
        int bytes = t.reserveChild((byte) 34, row, 0);
        for (int i = 0; i < 5; i++) {
            t.addByte((byte) 34, (byte) (i - 2), bytes);
        }
        // An empty child with no values.
        t.reserveChild((byte) 40, root, 0);
        return root;
    }

    private static void assertSameTree(ScriptState a, int na, ScriptState b, int nb) {
        // Tag and type must match. Then the value is compared by type: 4 float, 5 string, 6 a node
        // with children compared in turn, and any other type as an int.
        assertEquals(a.tags[na], b.tags[nb]);
        assertEquals(a.types[na], b.types[nb]);
        switch (a.types[na]) {
            case 4:
                // Floats must read back exactly, with no tolerance.
                assertEquals(a.data.floatValues[a.slots[na]], b.data.floatValues[b.slots[nb]], 0.0f);
                break;
            case 5:
                assertEquals(a.getString(na), b.getString(nb));
                break;
            case 6:
                assertEquals(a.sizeOf(na), b.sizeOf(nb));
                int sa = a.lookupIndex(na);
                int sb = b.lookupIndex(nb);
                // 65535 ends a child walk. While a has children left, b must have one too.
                while (sa != 65535) {
                    assertTrue(sb != 65535);
                    assertSameTree(a, a.childAt(na, sa), b, b.childAt(nb, sb));
                    sa = a.findSlot(na, sa);
                    sb = b.findSlot(nb, sb);
                }
                // b must have no extra child after a's last one.
                assertEquals(65535, sb);
                break;
            default:
                assertEquals(a.getInt(na), b.getInt(nb));
        }
    }

    @Test
    public void writtenTreeReadsBackTheSame() {
        IndexTable written = new IndexTable(16, 16, 16, 16, 16, 16);
        int root = buildTree(written);
        assertEquals(0, TreeCodec.writeFile(PATH, METHOD, written, root));

        // Read back both into the scene table and into the save tree.
        ScriptState[] readers = {new IndexTable(0, 0, 0, 0, 0, 0), new IndexedTree(0, 0, 0, 0, 0, 0)};
        for (ScriptState read : readers) {
            int readRoot = TreeCodec.readFile(PATH, read, METHOD);
            // A negative result is an error code.
            assertTrue(readRoot >= 0);
            assertSameTree(written, root, read, readRoot);
        }
    }

    /** Lists of more than 127 ints or bytes with the list's own tag read back whole. */
    @Test
    public void longListsReadBack() {
        IndexTable written = new IndexTable(256, 256, 0, 0, 0, 16);
        int root = written.reserve((byte) 0, 0);
        int ints = written.reserveChild((byte) 25, root, 0);
        // 200 ints and 130 bytes both exceed 127, the largest count a signed byte holds.
        for (int i = 0; i < 200; i++) {
            written.addIntValue((byte) 25, i, ints);
        }
        int bytes = written.reserveChild((byte) 34, root, 0);
        for (int i = 0; i < 130; i++) {
            written.addByte((byte) 34, (byte) i, bytes);
        }
        assertEquals(0, TreeCodec.writeFile(PATH, METHOD, written, root));

        ScriptState[] readers = {new IndexTable(0, 0, 0, 0, 0, 0), new IndexedTree(0, 0, 0, 0, 0, 0)};
        for (ScriptState read : readers) {
            int readRoot = TreeCodec.readFile(PATH, read, METHOD);
            assertTrue(readRoot >= 0);
            assertSameTree(written, root, read, readRoot);
        }
    }

    @Test
    public void changedDataIsRefused() throws Exception {
        IndexTable written = new IndexTable(16, 16, 16, 16, 16, 16);
        assertEquals(0, TreeCodec.writeFile(PATH, METHOD, written, buildTree(written)));

        RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), PATH), "rw");
        // This flips one bit of byte 10, which the expected -8 places in the data part.
        file.seek(10);
        int b = file.read();
        file.seek(10);
        file.write(b ^ 0x40);
        file.close();

        // -8: the data checksum does not match, and nothing is decoded.
        IndexTable read = new IndexTable(0, 0, 0, 0, 0, 0);
        assertEquals(-8, TreeCodec.readFile(PATH, read, METHOD));
        // A refused file leaves the reader empty.
        assertEquals(0, read.count);
    }
}
