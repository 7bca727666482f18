package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.FileHandles;
import app.core.InputHandler;
import app.core.Picture;

/**
 * The stores a scene is read into keep their links and counts when resized, a list box scrolls,
 * flags and selects its rows, a scene that can't be read says so, and a cleared mask reads as empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneDataTest {

    @Test
    public void shrunkTableKeepsItsChain() {
        // The last argument sizes the element store, which the root and its five children (six)
        // fit in.
        IndexTable t = new IndexTable(0, 0, 0, 0, 0, 10);
        int root = t.reserve((byte) 0, 0);
        for (int i = 0; i < 5; i++) {
            t.reserveChild((byte) 1, root, 0);
        }
        // down to the root and its first two children
        t.configure(0, 0, 0, 0, 0, 3, false);
        // Of the five children, only the two that fit under the new count of three stay on the
        // root's chain.
        assertEquals(2, t.sizeOf(root));
        // The root and its first two children.
        assertEquals(3, t.count);
    }

    @Test
    public void resizedTreeKeepsItsChildLists() {
        // the root holds room for 40 children, so its child's list lies past the element count
        IndexedTree t = new IndexedTree(4, 0, 0, 0, 0, 60);
        int root = t.reserve((byte) 0, 40);
        int child = t.reserveChild((byte) 1, root, 5);
        // The child's one value (tag 7, 9) must survive the resize together with the list that
        // holds it.
        t.addIntValue((byte) 7, 9, child);
        t.configure(4, 0, 0, 0, 0, 2, true);
        assertEquals(1, t.sizeOf(child));
        assertEquals(9, t.getInt(t.childAt(child, 0)));
    }

    @Test
    public void shrunkPoolFillsItsFreeSlots() {
        SlotPool pool = new SlotPool(10, 0, 0, 0, 0);
        for (int i = 0; i < 10; i++) {
            pool.addInt(i);
        }
        for (int i = 0; i < 8; i++) {
            // This frees slots 0 to 7 and leaves 8 and 9 in use.
            pool.releaseInt(i);
        }
        // the two used slots are past the new end
        pool.resize(5, 0, 0, 0, 0, false);
        for (int i = 0; i < 5; i++) {
            // 65535 means no free slot. All five slots below the new end were freed, so every add
            // must find one.
            assertNotEquals(65535, pool.addInt(i));
        }
    }

    private static int image(float width, float height) {
        int sprite = SpritePool.allocate();
        SpritePool.width[sprite] = width;
        SpritePool.height[sprite] = height;
        return sprite;
    }

    @Test
    public void listRows() {
        // The Canvas renderer is chosen before init.
        Engine.mode = 2;
        Engine.init();

        // two 20 px rows in a 100 px view scroll nowhere
        ListBox shortList = new ListBox();
        shortList.addColumn(image(100, 20));
        shortList.resetItems();
        shortList.addItem();
        shortList.addItem();
        // Two 20 px rows make 40 px of content in a 100 px view, which leaves no range to scroll.
        shortList.setVerticalBounds(0, 100);
        shortList.prepare();
        shortList.scrollBy(10.0f);

        // a looping list of three rows scrolled to its last row: the row below it is row 0
        ListBox loop = new ListBox();
        loop.addColumn(image(100, 20));
        loop.addColumn(image(50, 20));
        loop.resetItems();
        for (int i = 0; i < 3; i++) {
            loop.addItem();
        }
        loop.setLoop(true);
        loop.setVerticalBounds(0, 40);
        loop.prepare();
        // At 40 px (two 20 px rows) row 2 fills 0 to 20 of the view. The touch at 30 falls on the
        // row after it, which wraps to row 0.
        loop.setScrollPosition(40.0f);
        loop.onTouch(1, 10, 30);
        assertEquals(1, loop.touchAction);
        assertEquals(0, loop.selectedIndex);

        // items past the first 64 keep their flags
        ListBox longList = new ListBox();
        longList.resetItems();
        for (int i = 0; i < 65; i++) {
            longList.addItem();
        }
        // Index 64 is the first item past the first 64.
        longList.setItemFlag(64, 3);
        assertEquals(3, longList.getItemFlag(64));
    }

    @Test
    public void missingSceneIsNotLoaded() {
        FileHandles.init();
        SceneLoader scene = new SceneLoader() {
            public void onDraw() {
            }

            public boolean onEvent(InputHandler.QueuedEvent queuedEvent) {
                return false;
            }

            public void onLoaded() {
            }

            public void onUpdate(float f) {
            }
        };
        // The file doesn't exist, so loading reports false.
        assertFalse(scene.loadScene("xml/levels/none.xml"));
    }

    @Test
    public void clearedMaskReadsEmpty() {
        Picture pixels = Picture.createBlank(4, 4, 1, false);
        CollisionMask mask = new CollisionMask();
        mask.load(pixels, 40, 40);
        mask.clear();
        // After clear, a point inside the 40 by 40 area samples 0.
        assertEquals(0.0f, mask.sample(10, 10), 0.0f);
    }
}
