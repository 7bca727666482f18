/*
 * Parses an XML file from a FileHandles slot into a DOM and flattens its elements into parallel
 * arrays indexed in pre-order, with the root at 0. Each index records its element, parent, first
 * child, next sibling and child count, with -1 for none, so callers walk the tree with
 * getFirstChild and getNextSibling. Only element nodes get indices; text and comments are skipped.
 */
package app.core;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlTree {

	/**
	 * Index i in this and each int array refers to the same element; count is the next index to
	 * hand out while linking.
	 */
	Element[] elements = null;
	
	int[] parents = null;
	int[] firstChild = null;
	int[] nextSibling = null;
	int[] childCount = null;
	
	int count = 0;
	
	private String tagName(int index)
	{
		return elements[index].getTagName();
	}
	
	/**
	 * Returns false if parsing fails, including when no builder could be created; otherwise the
	 * previous tree is replaced.
	 */
	private boolean load (int slot)
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		
		// External entities are not resolved, where the parser allows turning them off.
		try
		{
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e){}
		
		try
		{
			builder = f.newDocumentBuilder();
		}
		catch (Exception e){}
		
		Document doc = null;
		
		try
		{
			doc = builder.parse(FileHandles.getInputStream(slot));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		// countElements leaves out the root, hence the added one. E.g. <a><b><c/></b><d/></a>
		// gives 3+1=4 entries: a=0, b=1, c=2, d=3, with firstChild[0]=1, nextSibling[1]=3,
		// firstChild[1]=2 and childCount[0]=2.
		int nr = countElements(doc.getDocumentElement());
		nr ++;
		
		elements = new Element[nr];
		parents = new int[nr];
		nextSibling = new int[nr];
		firstChild = new int[nr];
		childCount = new int[nr];
		
		for (int i = 0; i < nr; i ++)
		{
			firstChild[i] = -1;
			nextSibling[i] = -1;
			parents[i] = -1;
			childCount[i] = 0;
		}
		count = 1;
		
		parents[0] = -1;
		nextSibling[0] = -1;
			
		elements[0] = doc.getDocumentElement();

		firstChild[0] = linkChildren(doc.getDocumentElement(),0);

		return true;
	}

	public boolean load (String path, int mode)
	{
		// With access bits 0, the file is opened for reading; the slot is released whatever the
		// parse result.
		int slot = FileHandles.open(path,0 | mode);
		
		if (slot == -1)
		{
			return false;
		}
		
		boolean result = load(slot);
		FileHandles.release(slot);

		return result;
	}
	
	public int getFirstChild(int index)
	{
		return firstChild[index];
	}

	public int getNextSibling(int index)
	{
		return nextSibling[index];
	}
	
	public String getTagName (int index)
	{
		return tagName(index);
	}
	
	private String readAttribute(int index, String attribute)
	{
		return elements[index].getAttribute(attribute);
	}
	
	public int getChildCount(int index)
	{
		return childCount[index];
	}
	public int getRoot ()
	{
		return 0;
	}

	public String getAttribute(int index, String attribute)
	{
		return readAttribute(index, attribute);
	}

	/**
	 * Counts all element descendants at every depth, not the element itself.
	 */
	private int countElements(Element element)
	{
		if (element.getChildNodes() == null || element.getChildNodes().getLength() == 0)
		{
			return 0;
		}
		
		int result = 0;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			if (children.item(i) instanceof Element)
			{
				Element e = (Element)children.item(i);
				result ++;
				
				result += countElements(e);
			}
		}
		
		return result;
	}
	
	/**
	 * Assigns indices to the element children of the element stored at index and returns the first
	 * child's index or -1, linking each earlier child's nextSibling as the next one is found.
	 */
	private int linkChildren(Element element, int index) {
		if (element.getChildNodes() == null || element.getChildNodes().getLength() == 0)
		{
			return -1;
		}

		NodeList children = element.getChildNodes();

		int result = -1;

		int last = -1;

		for (int i = 0; i < children.getLength(); i ++)
		{
			if (children.item(i) instanceof Element)
			{
				Element e = (Element)children.item(i);

				elements[count] = e;
				
				if (result == -1)
				{
					result = count;
				}

				if (last != -1)
				{
					nextSibling[last] = count;
				}

				childCount[index]++;

				parents[count] = index;

				count++;

				// count is incremented before the recursive call, so the children take the indices
				// right after their parent, which keeps the order pre-order. The recursion moves
				// count past the descendants, so this element's own index is kept in current.
				int current = count-1;
				firstChild[current] = linkChildren(e, current);
				
				// Marks the provisional end of the sibling chain; a later element sibling
				// overwrites it.
				nextSibling[current] = -1;


				last = current;
			}
		}

		return result;
	}
	
}
