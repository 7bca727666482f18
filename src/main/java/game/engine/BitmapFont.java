/*
 * Renders strings and integers as sprites from a glyph sheet. load reads the first child of an XML
 * font description for glyph size, frame counts, optional per-glyph widths and the glyph order,
 * then loads the texture and configures the inherited sprite sheet, so it must run before drawing.
 * drawText and drawNumber turn their input into a char array and pass it to layout. layout
 * measures every line in a first pass, then fills the inherited per-sprite arrays with positions,
 * frames and colours in a second pass and draws them.
 */
package game.engine;

import app.core.FileHandles;
import app.core.XmlTree;

public class BitmapFont extends SpriteSheet {
	/**
	 * Vertical distance between lines in pixels; layout multiplies it by the line index to get
	 * each glyph's y.
	 */
	private int lineHeight = 0;
	/**
	 * True when the font has no widths attribute; then every glyph advances by frameWidth instead
	 * of its own entry in charWidths.
	 */
	private boolean proportional = true;
	/**
	 * Read by layout: 0 starts each line at pivotX, 1 makes it end at pivotX and 2 centres it on
	 * pivotX.
	 */
	private int alignment = 0;
	/**
	 * Glyph order: a character's position in this string is both its frame index and its index
	 * into charWidths.
	 */
	private String charTable = null;
	private int[] charWidths = null;
	/**
	 * Width of each line from layout's measuring pass, indexed by line number, with room for 64
	 * lines.
	 */
	private int[] lineWidths = new int[64];
	private float[] defaultColor = {1, 1, 1, 1};
	/**
	 * Colour applied to the next glyph; layout resets it to defaultColor on each call and ^ codes
	 * change it.
	 */
	private float[] currentColor = {1, 1, 1, 1};
	/**
	 * Buffer for drawNumber, filled by BillingUtils.formatInt, with room for 11 characters.
	 */
	private char[] chars = new char[11];
	
	public void load(String resPath, int format, boolean hdEnabled, float scaleX) {

		XmlTree xml = new XmlTree();
		// If the XML cannot be loaded the method returns silently and the font keeps its previous
		// state.
		if (!xml.load(resPath, 0)) {
			return;
		}

		int n = xml.getChildCount(xml.getRoot());
		int node = xml.getFirstChild(xml.getRoot());

		if (n == 0) {
			FileHandles.log(2, "", "Text not loaded:" + resPath);
			return;
		}
		
		// Widths are scaled by scaleX and truncated, so a width of 10 with scaleX 1.5 becomes 15.
		if (xml.getAttribute(node, "widths").length() != 0) {
			charWidths = BillingUtils.parseIntArray(xml.getAttribute(node, "widths"), false);
			for(int i = 0; i < charWidths.length; i++) {
				charWidths[i] = (int) (charWidths[i] * scaleX);
			}
			proportional = false;
		} else {
			proportional = true;
		}
		charTable = xml.getAttribute(node, "codetable");
		
		int tw = Integer.parseInt(xml.getAttribute(node, "sizex"));
		int th = Integer.parseInt(xml.getAttribute(node, "sizey"));
		int numberOfFrames = Integer.parseInt(xml.getAttribute(node, "frames_total"));
		int framesPerLine = Integer.parseInt(xml.getAttribute(node, "frames_per_line"));
		// Only the exact value "true" turns on unpremultiplying.
		boolean unpremultAlpha = ((xml.getAttribute(node, "unpremult_alpha").length() != 0) &&
				xml.getAttribute(node, "unpremult_alpha").equals("true"));
		
		float[] downScale = new float[1];
		// The HD path is requested only when hdEnabled is set and Engine.scaleX exceeds 1.1;
		// resolvePath writes its size factor into downScale[0].
		String texPath = SceneLoader.resolvePath((hdEnabled && Engine.scaleX > 1.1f), xml.getAttribute(node, "path"), downScale);

		int textureId = Engine.buffers.loadTexture(texPath, unpremultAlpha, format, 1.0f);
		
		lineHeight = Integer.parseInt(xml.getAttribute(node, "line_height"));

		// Tile sizes are multiplied by downScale before configure; the next two lines divide
		// frameWidth and frameHeight by the same factor and apply scaleX, so with downScale 2 and
		// scaleX 1 a frameWidth of 64 becomes 32.
		configure(textureId, numberOfFrames, framesPerLine, (int) (tw * downScale[0]), (int) (th * downScale[0]));
		
		frameWidth = MathUtil.round(frameWidth * scaleX / downScale[0]);
		frameHeight = MathUtil.round(frameHeight * scaleX / downScale[0]);
	}
	
	public void setAlignment(int alignVal) {
		alignment = alignVal;
	}
	
	public void drawNumber(int number) {
		// formatInt writes the digits into chars and returns how many it used.
		int n = BillingUtils.formatInt(number, chars);
		layout(chars, n, true);
	}

	public void drawText(String text) {
		if (text.length() == 0) {
			layout(null, 0, true);
		}

		char[] c = new char[text.length()];
		text.getChars(0, text.length(), c, 0);

		layout(c, text.length(), true);
	}
	
	/**
	 * Lays out the first length chars of text (-1 means the whole array). Both passes treat '\n',
	 * '\t' and '^' the same way, so the measured line widths and the glyph count match what the
	 * second pass writes.
	 */
	public void layout(char[] text, int length, boolean forceFlush) {
		int charCount = 0;
		int posX = 0;
		int posY = 0;
		int textWidth = 0;
		
		int i = 0;
		
		if (length == -1) {
			length = text.length;
		}
		
		while (i < length) {
			char ch = text[i];
			switch (ch) {
			case '\n':
				posY++;
				posX = 0;
				i++;
				continue;
			
			case '\t':
				// A tab advances three frame widths and draws nothing.
				posX += 3 * frameWidth;
				i++;
				continue;

			case '^':
				// skip the colour code that follows the marker
				i += 9;
				continue;
			default:
				charCount++;
				if (proportional) {
					posX += frameWidth;
				} else {					
					// indexOf returns 0 for characters absent from charTable, so they take the
					// width of the first glyph.
					posX += charWidths[indexOf(text[i])];
				}
				if (posX > textWidth) {
					textWidth = posX;
				}
				// Storing the running x keeps the width up to the last glyph of the line.
				lineWidths[posY] = posX;				
			}
			i++;
		}
		
		// charCount equals the number of sprites the second pass writes, so storage is resized to
		// exactly that when forceFlush is set.
		if (forceFlush && capacity != charCount) {
			allocate(charCount);
		}

		// Resetting here keeps a ^ colour from a previous call from carrying over.
		for(i = 0; i < 4; i++) {
			currentColor[i] = defaultColor[i];
		}

		i = 0;
		posY = 0;
		posX = 0;
		
		boolean newline = true;

		int k = 0;

		while(i < length){
			
			if (newline) {
				int startX = posX;

				switch(alignment) {
				case 0:
					startX = 0;
					break;
				case 1:
					startX = -lineWidths[posY];
					break;
				case 2:
					startX = -lineWidths[posY]/2;
					break;
				}

				posX = (int) (startX + pivotX);

				newline = false;
			}
			
			char ch = text[i];
			switch (ch) {
			case '\n':
    			posY++;
    			newline = true;
    			i++;
    			continue;
    			
			case '\t':
				posX += 3 * frameWidth;
				i++;
				continue;
				
			case '^':
				// The 8 hex digits after '^' are read as AARRGGBB: "^FF00FF00" gives red 0, green
				// 1, blue 0, alpha 1.
				String val = String.copyValueOf(text, i+1, 8);
				long rgba = Long.parseLong(val, 16);
				
				currentColor[0] =  (rgba >> 16 & 0xff) / 255f;
				currentColor[1] = (rgba >> 8 & 0xff) / 255f;
				currentColor[2] = (rgba >> 0 & 0xff) / 255f;
				currentColor[3] = (rgba >> 24 & 0xff) / 255f;
				
				i += 9;
				continue;
			}
			int ci = indexOf(ch);

			float oX = 0;
			
			if (!proportional) {
				// With fixed widths a glyph is shifted left by half the unused cell: frameWidth 16
				// and width 10 gives an offset of -3, then x advances by 10.
				oX -= (Math.round((frameWidth - charWidths[ci]) / 2f));
			}
			
			xs[k] = posX + oX;
			// Each line sits lineHeight below the previous one.
			ys[k] = posY * lineHeight;
			frameIndices[k] =  ci;
			widths[k] = 1;
			heights[k] = 1;
			angles[k] = 0;
			colors[k*4 + 0] = currentColor[0];
			colors[k*4 + 1] = currentColor[1];
			colors[k*4 + 2] = currentColor[2];
			colors[k*4 + 3] = currentColor[3];
			visibleFlags[k] = true;
			
			posX += proportional? frameWidth: charWidths[ci];
			
			k++;
			i++;
		}
		drawSelf();
		
		// update runs only when forceFlush is set; drawSelf runs on every call.
		if (forceFlush) {
			update(true, true, true);
		}
	}

	/**
	 * Linear search through charTable; an unknown character yields index 0, the same as
	 * charTable's first character.
	 */
	private int indexOf(char ch) {
		
		for (int i = 0; i < charTable.length(); i++) {
			if (charTable.charAt(i) == ch) {
				return i;
			}
		}
		return 0;
	}
	
}
