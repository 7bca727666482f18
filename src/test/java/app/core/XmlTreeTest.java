package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The sibling walk must step over an element that has children to the element after it.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlTreeTest
{
	@Test
	public void siblingWalkSkipsOverChildrenOfPreviousElement() throws Exception
	{
		// The file is written to external storage and loaded from there, so that storage has to
		// read as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "tree_test.xml");
		FileOutputStream out = new FileOutputStream(file);
		out.write("<root><a><a1/><a2/></a><b/></root>".getBytes("UTF-8"));
		out.close();
		FileHandles.init();

		XmlTree tree = new XmlTree();
		// 32 = external storage, read access.
		assertTrue(tree.load("tree_test.xml", 32));

		int a = tree.getFirstChild(tree.getRoot());
		assertEquals("a", tree.getTagName(a));
		int a1 = tree.getFirstChild(a);
		int a2 = tree.getNextSibling(a1);
		assertEquals("a2", tree.getTagName(a2));
		assertEquals(-1, tree.getNextSibling(a2));

		int b = tree.getNextSibling(a);
		// In document order root is 0, a is 1, a1 is 2, a2 is 3 and b is 4, so the walk from a
		// stepped past both of its children.
		assertEquals(4, b);
		assertEquals("b", tree.getTagName(b));
		assertEquals(-1, tree.getNextSibling(b));
		// Only a and b count as the root's children, not a1 and a2.
		assertEquals(2, tree.getChildCount(tree.getRoot()));
	}
}
