package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.FileHandles;
import game.engine.IndexedTree;
import game.engine.TreeCodec;

/**
 * The save files' checks: a slot file that fails them is passed over for its .bk0 backup, and
 * with no file at all a new slot is made. SaveManager is driven directly, as main's start and
 * saveAll drive it, against the activity's internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveChecksTest {
	private main activity;

	@Before
	public void setUp() {
		// attached to the app, not created: the game itself is not started
		this.activity = Robolectric.buildActivity(main.class).get();
		FileHandles.init();
		FileHandles.setContext(this.activity);
		// A new tree each test, so no nodes carry over between tests.
		Game.saveTree = new IndexedTree(64, 1024, 64, 16, 16, 64);
		Game.userName = "player1";
		// A new manager each test, so each one starts from a new profile.
		Game.saveManager = new SaveManager();
	}

	/** As at start, then two saves of slot 1 with value 5 at 1, then 2: savec.bk0 keeps the 1. */
	private void saveTwice() {
		// False: no slot file was found, so a new slot was made, with slot 1 current.
		assertFalse(Game.saveManager.loadSlots(false));
		assertEquals(1, Game.saveManager.getProfile().currentSlot);
		Game.saveManager.currentData().set(5, 1);
		assertTrue(Game.saveManager.saveActive());
		Game.saveManager.currentData().set(5, 2);
		assertTrue(Game.saveManager.saveActive());
		assertTrue(file("savec.bk0").exists());
	}

	/** What the next start reads back into slot 1. */
	private int reloadedValue() {
		// A new manager reads from disk, as the next start would, not from memory.
		Game.saveManager = new SaveManager();
		Game.saveManager.loadSlots(false);
		return Game.saveManager.getSlot(1).get(5);
	}

	private File file(String name) {
		return new File(this.activity.getFilesDir(), name);
	}

	@Test
	public void noFileMakesANewSlot() {
		assertFalse(Game.saveManager.loadSlots(false));
		SaveManager.SaveData slot = Game.saveManager.currentData();
		assertEquals("player1", slot.name);
		assertEquals(4, slot.get(0));
		// the new slot is written and read back
		slot.set(5, 3);
		assertTrue(Game.saveManager.saveActive());
		assertEquals(3, reloadedValue());
	}

	@Test
	public void onlySlotZeroOnFileStaysCurrent() {
		// slot 0 played and saved (save.dat), no slot 1 file: the next start shows slot 0's progress
		assertFalse(Game.saveManager.loadSlots(false));
		Game.saveManager.getProfile().currentSlot = 0;
		Game.saveManager.currentData().set(5, 7);
		assertTrue(Game.saveManager.saveActive());
		// Slot 0 saves to save.dat, so no savec.dat is written.
		assertFalse(file("savec.dat").exists());

		Game.saveManager = new SaveManager();
		// True: slot 0's file is found, and the profile keeps slot 0 current.
		assertTrue(Game.saveManager.loadSlots(false));
		assertEquals(0, Game.saveManager.getProfile().currentSlot);
		assertEquals(7, Game.saveManager.currentData().get(5));
	}

	@Test
	public void tamperedChecksumFallsBackToBackup() throws Exception {
		saveTwice();
		assertEquals(2, reloadedValue());
		// one payload byte changed, the file rewritten whole: only the save's own checksum can tell
		Game.saveTree.reset();
		int root = TreeCodec.readFile("savec.dat", Game.saveTree, 3);
		int n = 0;
		// Walks the root's entries; 65535 ends the walk and marks an empty child.
		for (int idx = Game.saveTree.lookupIndex(root); idx != 65535; idx = Game.saveTree.findSlot(root, idx)) {
			int leaf = Game.saveTree.childAt(root, idx);
			// One bit flipped in the 41st leaf tagged 13, since n counts from 0.
			if (leaf != 65535 && Game.saveTree.tags[leaf] == 13 && n++ == 40) {
				Game.saveTree.data.byteValues[Game.saveTree.slots[leaf]] ^= 0x10;
			}
		}
		// Rewritten through TreeCodec so the file's framing still reads; only the payload is
		// changed.
		assertEquals(0, TreeCodec.writeFile("savec.dat", 3, Game.saveTree, root));
		SaveManager.SaveData out = new SaveManager.SaveData();
		Game.saveTree.reset();
		// readSaveData must reject the tree for the reload below to fall back.
		assertFalse(Game.saveManager.readSaveData(out, TreeCodec.readFile("savec.dat", Game.saveTree, 3)));

		assertEquals(1, reloadedValue());
	}

	@Test
	public void truncatedFileFallsBackToBackup() throws Exception {
		saveTwice();
		try (RandomAccessFile f = new RandomAccessFile(file("savec.dat"), "rw")) {
			// Half the file is gone, so the read fails and the backup with value 1 is used.
			f.setLength(f.length() / 2);
		}
		assertEquals(1, reloadedValue());
	}
}
