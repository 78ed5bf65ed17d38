/*
 * Loads bitmap fonts from resource files into per-font image arrays, each with a char-code-to-tile
 * table and a width table, then draws, measures, wraps and scrolls text glyph by glyph.
 * loadAllFonts must run before any drawing or measuring, because every lookup reads those static
 * arrays. When Game state marks a button or dialogue screen, digits, '#' and '*' are drawn from
 * the button set instead of the text font. Language text is read from archives by loadLevelText
 * and loadMenuStrings, cut into sections by extractValues and split into lines by splitLines, and
 * the results are stored in Game fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every caller shares one set of loaded fonts and one set of scroll slots.
 */
public final class GlyphFont
{
	// Font image sets
	private static Image[] plainFontImages = new Image[145];
	private static Image[] thinFontImages = new Image[145];
	private static Image[] bigFontImages = new Image[145];
	private static Image[] buttonImages = new Image[12];
	/**
	 * Each index table has one entry per byte value and holds a tile index stored as a byte, read
	 * back with & 0xFF; a code never listed in a font file keeps 0 and so maps to tile 0.
	 */
	private static byte[] plainFontIndex = new byte[256];
	private static byte[] thinFontIndex = new byte[256];
	private static byte[] bigFontIndex = new byte[256];
	private static byte[] buttonIndex = new byte[256];
	/**
	 * getWidths replaces these arrays in loadAllFonts; until then they hold zeros.
	 */
	private static byte[] plainFontAdvance = new byte[plainFontImages.length];
	private static byte[] thinFontAdvance = new byte[thinFontImages.length];
	private static byte[] bigFontAdvance = new byte[bigFontImages.length];
	private static byte[] buttonAdvance = new byte[buttonImages.length];
	/**
	 * getLineHeight returns the first three of these for font numbers 0, 1 and 2.
	 */
	public static int smallLineHeight = 15;
	public static int mediumLineHeight = 20;
	public static int largeLineHeight = 24;
	public static int keyLineHeight = 14;
	/**
	 * Scroll state for five independent lines, addressed by the index passed to
	 * drawScrollingString and resetScroll; a direction of -1 makes the offset grow, so the text
	 * moves left.
	 */
	private static int[] scrollOffset = new int[5];
	private static int[] scrollTimer = new int[5];
	private static int[] scrollDirection = new int[5];
	
	/**
	 * After each set is loaded, a garbage-collection hint lets the large read buffer of that file
	 * be reclaimed before the next file is read.
	 */
	public static void loadAllFonts() {
		loadImageSet("/fp.dat", plainFontIndex, plainFontImages, 0);
		plainFontAdvance = getWidths(plainFontImages);
		System.gc();
		loadImageSet("/ft.dat", thinFontIndex, thinFontImages, 0);
		thinFontAdvance = getWidths(thinFontImages);
		System.gc();
		loadImageSet("/fbig.dat", bigFontIndex, bigFontImages, 0);
		bigFontAdvance = getWidths(bigFontImages);
		System.gc();
		loadImageSet("/buttons2.dat", buttonIndex, buttonImages, 0);
		buttonAdvance = getWidths(buttonImages);
		System.gc();
	}

	/**
	 * Byte 0 is the tile count n, and record i starts at 1 + 5i with a char-code byte followed by
	 * a 4-byte little-endian absolute file offset. Tile i runs from its own offset to the offset
	 * in record i + 1, so the file needs n + 1 records, the last giving only an end offset.
	 * Example: tile 0 takes its char code from byte 1, its start from bytes 2..5 and its end from
	 * bytes 7..10.
	 */
	public static void loadImageSet(String file, byte[] table, Image[] dst, int offset) {
		byte[] buffer = new byte[0];
		InputStream stream = new Object().getClass().getResourceAsStream(file);

		try {
			// The buffer is sized from available(), and then filled one byte at a time.
			buffer = new byte[stream.available()];
			for (int i = 0; i < buffer.length; ++i) {
				stream.read(buffer, i, 1);
			}
			stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		int startIdx = 0;
		int endIdx = 0;
		// & 255 reads the count as unsigned, so dst must have room for as many as 255 tiles.
		int tileCount = (buffer[0] & 255);

		// Header: count byte, then 5-byte records (char code + little-endian offset)
		for (int i = 0; i < tileCount; i++)
		{
			int idx = 2 + 5 * i;
			startIdx = ((buffer[idx + 3] & 255) << 24) + ((buffer[idx + 2] & 255) << 16) + ((buffer[idx + 1] & 255) << 8) + (buffer[idx] & 255);
			idx = 2 + 5 * (i + 1);

			endIdx = ((buffer[idx + 3] & 255) << 24) + ((buffer[idx + 2] & 255) << 16) + ((buffer[idx + 1] & 255) << 8) + (buffer[idx] & 255);

			// Maps this record's char code to tile i; if a code is listed twice, the later tile
			// wins.
			table[(buffer[1 + i * 5] & 255)] = (byte)i;
			byte[] data = new byte[endIdx - startIdx];
			System.arraycopy(buffer, startIdx, data, 0, endIdx - startIdx);
			dst[i] = Image.createImage(data, 0, endIdx - startIdx);
		}
	}

	/**
	 * Draws one glyph with its top-left corner at (x, y) and returns the horizontal advance. The
	 * font number picks the image set, index table, space width and tracking, which is extra space
	 * after each glyph and is 1 only for font 0. Example: a 5-pixel glyph in font 0 returns 6.
	 */
	public static int drawChar(Graphics graphics, int chr, int x, int y, int font, boolean draw) {
		int tracking = 0;
		int spaceWidth = 0;
		Image[] images = null;
		byte[] widths = null;
		byte[] lut = null;

		// Only the low byte is used, which matches text decoded here as ISO-8859-1, one byte per
		// char.
		int i = chr & 0xFF;
		if (font == 0) {
			images = plainFontImages;
			widths = plainFontAdvance;
			lut = plainFontIndex;
			spaceWidth = 4;
			tracking = 1;
		}
		else if (font == 1) {
			images = thinFontImages;
			widths = thinFontAdvance;
			lut = thinFontIndex;
			spaceWidth = 5;
			tracking = 0;
		}
		else if (font == 2) {
			images = bigFontImages;
			widths = bigFontAdvance;
			lut = bigFontIndex;
			spaceWidth = 6;
			tracking = 0;
		}
		else if (font == 3) {
			images = buttonImages;
			widths = buttonAdvance;
			lut = buttonIndex;
		}
		// For font 3, spaceWidth stays 0, so a space advances 0.
		if (i == 32) {
			return spaceWidth;
		}
		// In the text fonts, '#' is drawn from the button set, and its advance is the button width
		// with no tracking.
		if ((i == 35) && (font != 3)) {
			graphics.drawImage(buttonImages[(buttonIndex[i] & 0xFF)], x, y, 20);

			return buttonAdvance[(buttonIndex[i] & 0xFF)];
		}
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(images[(lut[i] & 0xFF)], x, y, 20);

		return widths[(lut[i] & 0xFF)] + tracking;
	}

	/**
	 * Widths are stored as bytes; slots left null, past the tile count of the file, stay 0.
	 */
	private static byte[] getWidths(Image[] images) {
		byte[] widths = new byte[images.length];

		int index = 0;
		while (index < images.length) {
			if (images[index] != null) {
				widths[index] = (byte)images[index].getWidth();
			}
			++index;
		}
		return widths;
	}

	/**
	 * Centers big-font text on a 240-pixel line, ignoring the x argument, and blinks the char at
	 * Game.nameCursor. When counter % 16 is 9 to 15 that char is skipped, but its width is still
	 * added, so the text after it does not shift. Example: counter 20 gives 4, so it is drawn;
	 * counter 25 gives 9, so it is hidden.
	 */
	public static void drawStringCentered(String text, Graphics g, int y, int x, int counter) {
		int xOffset = 0;
		x = (240 - measureString(text, 2, false)) / 2;
		for (int i = 0; i < text.length(); ++i) {
			byte c = (byte)text.charAt(i);
			if ((counter % 16 <= 8) || (i != Game.nameCursor)) {
				xOffset += drawChar(g, c, x + xOffset, y, 2, true);
			}
			else {
				xOffset += bigFontImages[(bigFontIndex[c & 0xFF] & 0xFF)].getWidth();
			}
		}
	}

	/**
	 * Each glyph's advance moves the pen right. Digits, '#' and '*' use button glyphs when
	 * Game.screenState is 40, or in dialogue (Game.talkCase not -1) once Game.textDrawn is set or
	 * the state is 52.
	 */
	public static void drawString(String text, Graphics g, int x, int y, int font) {
		int xOffset = 0;
		for (int i = 0; i < text.length(); ++i) {
			byte c = (byte)text.charAt(i);
			if ((Game.screenState == 40) && ((c == 48) || (c == 49) || (c == 50) || (c == 51) || (c == 52) || (c == 53) || (c == 54) || (c == 55) || (c == 56) || (c == 57) || (c == 35) || (c == 42))) {
				xOffset += drawChar(g, c, x + xOffset, y, 3, true);
			} else if ((Game.talkCase != -1) && ((Game.textDrawn) || (Game.screenState == 52)) && ((c == 48) || (c == 49) || (c == 50) || (c == 51) || (c == 52) || (c == 53) || (c == 54) || (c == 55) || (c == 56) || (c == 57) || (c == 35) || (c == 42))) {
				xOffset += drawChar(g, c, x + xOffset, y, 3, true);
			} else {
				xOffset += drawChar(g, c, x + xOffset, y, font, true);
			}

		}
	}

	/**
	 * Draws like drawString, except that dialogue digits, '#' and '*' use button glyphs whenever
	 * Game.screenState is not 12.
	 */
	private static void drawStringAfterUnderscore(String text, Graphics g, int x, int y, int font) {
		// Only the part after the first '_' is drawn, starting at x. If there is no '_', indexOf
		// gives -1 and the whole string is drawn.
		int start = text.indexOf('_');
		int xOffset = 0;
		for (int i = start + 1; i < text.length(); i++) {
			int c = (byte)text.charAt(i);
			if ((Game.talkCase != -1) && (Game.screenState != 12) && ((c == 48) || (c == 49) || (c == 50) || (c == 51) || (c == 52) || (c == 53) || (c == 54) || (c == 55) || (c == 56) || (c == 57) || (c == 35) || (c == 42))) {
				xOffset += drawChar(g, c, x + xOffset, y, 3, true);
			} else {
				xOffset += drawChar(g, c, x + xOffset, y, font, true);
			}
		}
	}

	/**
	 * Font 3 and unknown numbers give 0.
	 */
	public static int getLineHeight(int font) {
		if (font == 0) {
			return smallLineHeight;
		}
		if (font == 1) {
			return mediumLineHeight;
		}
		if (font == 2) {
			return largeLineHeight;
		}
		return 0;
	}

	/**
	 * Sums the widths drawChar uses, with the button width for dialogue digits, '#' and '*', and
	 * adds tracking after every char, spaces included. With isName, measuring starts after the
	 * first '_', as in drawStringAfterUnderscore. Example: in font 0, glyphs 5 and 6 pixels wide
	 * give 5+1+6+1 = 13.
	 */
	public static int measureString(String str, int font, boolean isName) {
		Image[] images = null;
		byte[] lut = null;
		int spaceWidth = 0;
		int tracking = 0;
		int start = -1;
		if (isName) {
			start = str.indexOf('_');
		}
		int sum = 0;
		if (font == 0) {
			images = plainFontImages;
			lut = plainFontIndex;
			spaceWidth = 4;
			tracking = 1;
		} else if (font == 1) {
			images = thinFontImages;
			lut = thinFontIndex;
			spaceWidth = 5;
			tracking = 0;
		} else if (font == 2) {
			images = bigFontImages;
			spaceWidth = 6;
			lut = bigFontIndex;
			tracking = 0;
		}
		for (int i = start + 1; i < str.length(); i++)
		{
			int c = str.charAt(i) & 0xFF;
			if (c == 32) {
				sum += spaceWidth;
			} else if ((Game.talkCase != -1) && ((c == 48) || (c == 49) || (c == 50) || (c == 51) || (c == 52) || (c == 53) || (c == 54) || (c == 55) || (c == 56) || (c == 57) || (c == 35) || (c == 42))) {

				// In dialogue, digits, '#' and '*' take the width of the button glyph that
				// drawChar draws for them.
				sum += buttonImages[(buttonIndex[c] & 0xFF)].getWidth();
			} else {
				sum += images[(lut[c] & 0xFF)].getWidth();
			}
			sum += tracking;
		}
		return sum;
	}

	/**
	 * A negative index resets all five slots; otherwise only slots 0 to 3 are reset, and larger
	 * indices are left unchanged.
	 */
	public static void resetScroll(int index) {
		if (index < 0) {
			for (int i = 0; i < 5; i++) {
				scrollOffset[i] = 0;
				scrollTimer[i] = 0;
				scrollDirection[i] = -1;
			}
		} else if (index < 4) {
			scrollOffset[index] = 0;
			scrollTimer[index] = 0;
			scrollDirection[index] = -1;
		}
	}

	/**
	 * Text wider than 160 pixels is drawn from x = 40 inside a 160-pixel clip and bounces left and
	 * right; narrower text is centered on the 240-pixel line instead.
	 */
	public static void drawScrollingString(String str, Graphics g, int x, int y, int font, boolean draw, boolean isName, int index) {
		int w = measureString(str, font, isName);
		if ((w > 160) && (index < 5)) {
			// The offset changes by one every second drawing call and reverses about 2 pixels past
			// either end. Example: w = 200 gives a range of 40; the offset grows to 43, where 43 -
			// 2 > 40 flips the direction, then shrinks to -3, where -3 + 2 < 0 flips it back.
			if (scrollOffset[index] + 2 < 0) {
				scrollDirection[index] = -1;
			}
			if (scrollOffset[index] - 2 > w - 160) {
				scrollDirection[index] = 1;
			}
			// The clip is saved and restored afterwards; the new clip keeps its vertical extent
			// and starts at 40 or at the existing left edge, whichever is further right.
			int origX = g.getClipX();
			int origY = g.getClipY();
			int origW = g.getClipWidth();
			int origH = g.getClipHeight();
			int dx = 40;
			if (dx < origX) {
				dx = origX;
			}
			g.setClip(dx, origY, 240 - dx * 2, origH);

			if (draw) {
				x = 40;
				if (isName) {
					drawStringAfterUnderscore(str, g, x - scrollOffset[index], y, font);
				} else {
					drawString(str, g, x - scrollOffset[index], y, font);
				}

				// The timer wraps at 200, an even number, so the every-second-call pattern carries
				// on across the wrap.
				scrollTimer[index] += 1;
				if (scrollTimer[index] % 2 == 0) {
					scrollOffset[index] -= scrollDirection[index];
					if (scrollTimer[index] == 200) {
						scrollTimer[index] = 0;
					}
				}
			} else {
				// With draw false the text is shown from its start, and the scroll state is left
				// untouched.
				x = 40;
				if (isName) {
					drawStringAfterUnderscore(str, g, x, y, font);
				} else {
					drawString(str, g, x, y, font);
				}
			}
			g.setClip(origX, origY, origW, origH);
		} else {
			// Names are centered relative to x; other strings are centered on the line regardless
			// of x.
			if (isName) {
				drawStringAfterUnderscore(str, g, x + (240 - w) / 2, y, font);
			} else {
				drawString(str, g, (240 - w) / 2, y, font);
			}
		}
	}

	/**
	 * For each prefix in turn, returns the text between that prefix and the next ';'. Each search
	 * starts at the previous ';', so the prefixes must appear in the input in array order. A
	 * missing prefix or terminator gives null, and the next search then starts at the first ';' of
	 * the input. Example: "0:Hi;1:Yo;" with {"0:", "1:"} gives {"Hi", "Yo"}.
	 */
	private static String[] extractValues(String input, String[] prefixes, char delimiter)
	{
		String[] result = new String[prefixes.length];

		int end = 0;
		int index = 0;

		for (int i = 0; i < prefixes.length; i++) {
			if (input.indexOf(prefixes[i], end) != -1) {
				index = input.indexOf(prefixes[i], end) + prefixes[i].length();
			} else {
				index = -1;
			}
			end = input.indexOf(';', index);

			if ((index == -1) || (end == -1)) {
				result[i] = null;
			} else {
				result[i] = input.substring(index, end);
			}
		}
		return result;
	}

	/**
	 * Splits the input at either separator, dropping empty tokens and any '\r' or '\n' that is not
	 * a separator. Tokens become a group only when separator1 is the last char, so there is at
	 * most one group, and text after the last separator is lost. Example: "a\n\nb\n" gives {{"a",
	 * "b"}}.
	 */
	private static String[][] splitLines(char separator1, char separator2, String input)
	{
		if (input == null) {
			return null;
		}
		int length = input.length();

		StringBuffer strBuffer = new StringBuffer();
		Vector groups = new Vector();
		Vector vecStr = new Vector();
		for (int i = 0; i < length; i++) {
			char ch = input.charAt(i);
			if ((ch == separator1) || (ch == separator2)) {
				if (strBuffer.length() != 0) {
					vecStr.addElement(strBuffer.toString());
				}
				strBuffer = new StringBuffer();
				if ((ch == separator1) && (i + 1 == input.length())) {
					String[] group = new String[vecStr.size()];
					for (int j = 0; j < group.length; j++) {
						group[j] = ((String)vecStr.elementAt(j));
					}
					groups.addElement(group);
					vecStr.removeAllElements();
				}
			}
			else if ((ch != '\r') && (ch != '\n')) {
				strBuffer.append(ch);
			}

		}

		System.gc();
		String[][] result = new String[groups.size()][];
		for (int i = 0; i < groups.size(); i++) {
			result[i] = ((String[])groups.elementAt(i));
		}
		// For an input of exactly two chars, the first group is replaced by two null entries.
		if (length == 2) {
			result[0] = new String[2];
			result[0][0] = null;
			result[0][1] = null;
		}
		System.gc();
		return result;
	}

	/**
	 * Greedy word wrap that breaks at spaces, or at a '-' found before the next space, and keeps
	 * the break char at the end of its line. A word that does not fit starts a new line; a word
	 * wider than maxWidth on its own still gets a line. Example: "one two" with room for only
	 * "one" gives {"one ", "two"}.
	 */
	public static String[] wrapText(String input, int font, int maxWidth) {
		Vector result = new Vector();
		String temp = "";
		int end = 0;
		int prev = 0;
		boolean isSplit = true;
		while ((end != -1) && (prev < input.length()) && (end < input.length() - 1))
		{
			end = input.indexOf(" ", prev);
			// A hyphen counts only when a space still follows it and it is not at index 0; once no
			// space is left, end is -1 and no hyphen index is below it.
			if ((input.indexOf("-", prev) < end) && (input.indexOf("-", prev) > 0)) {
				end = input.indexOf("-", prev);
			}
			if (end == -1) {
				end = input.length() - 1;
			}
			// The width is measured without the break char.
			if (measureString(temp + input.substring(prev, end), font, false) <= maxWidth) {
				temp = temp + input.substring(prev, end + 1);
				prev = end + 1;
				isSplit = false;
			} else {
				// The last piece follows words already on the line, so the pending line is flushed
				// and the last piece becomes a line of its own.
				if ((end == input.length() - 1) && (!isSplit)) {
					result.addElement(temp);

					temp = input.substring(prev, end + 1);
				}
				// isSplit means the line is still empty, so the word is too wide by itself; it is
				// taken anyway, so the loop does not retry it forever.
				if (isSplit) {
					temp = temp + input.substring(prev, end + 1);
					prev = end + 1;
				}
				result.addElement(temp);
				temp = "";
				isSplit = true;
			}
		}
		if (temp != "") {
			result.addElement(temp);
		}
		// If no lines were produced, the whole input is returned as a single line.
		if ((result.size() == 0) && (input != "")) {
			result.addElement(input);
		}
		String[] array = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			array[i] = ((String)result.elementAt(i));
		}
		return array;
	}

	/**
	 * Takes the section keyed "<level>:" from this language's text in the levels archive and
	 * splits it into lines for Game.introTalkLines; a negative level reads section 0.
	 */
	public static void loadLevelText(int levelIndex) {
		ResourceLoader.openArchive("/levels.dat", 0);
		ResourceLoader.openEntry("/" + Game.languageIndex + ".txt");
		byte[] fileData = new byte[ResourceLoader.getEntrySize()];
		try {
			ResourceLoader.read(fileData);
		}
		catch (Exception e)
		{
		}
		ResourceLoader.close();
		if (levelIndex < 0) {
			levelIndex = 0;
		}
		String[] id = { levelIndex + ":" };
		String rawText = null;
		try
		{
			// ISO-8859-1 maps each byte to the char with the same value, so the 256-entry font
			// tables can index the text directly.
			rawText = new String(fileData, "ISO8859_1");
		}
		catch (Exception e)
		{
		}

		String levelText = extractValues(rawText, id, ';')[0];
		Game.introTalkLines = splitLines('\n', '\n', levelText)[0];
	}

	/**
	 * Cuts this language's menu text into one section per key in Game.stringKeys and splits each
	 * section into lines for a Game field. Sections are picked by their position in
	 * Game.stringKeys, so reordering those keys changes which text each field gets.
	 */
	public static void loadMenuStrings()
	{
		byte[] fileData = null;
		try
		{
			ResourceLoader.openArchive("/menu.dat", 0);
			ResourceLoader.openEntry("/" + Game.languageIndex + ".txt");
			fileData = new byte[ResourceLoader.getEntrySize()];
			Log.debug("b len = " + fileData.length);
		}
		catch (Exception e1)
		{
			Log.error("loadMenuStrings");
		}
		try
		{
			ResourceLoader.read(fileData);
		}
		catch (Exception e)
		{
		}
		ResourceLoader.close();
		Game.menuText = new String[5][];

		String rawText = null;
		try
		{
			rawText = new String(fileData, "ISO8859_1");
		}
		catch (Exception e)
		{
			Log.error("Unsupported encoding");
		}
		String[] filesStrings = extractValues(rawText, Game.stringKeys, ';');
		System.gc();
		Log.debug("fragments len = " + filesStrings.length);
		Game.menuText[0] = splitLines('\n', '\n', filesStrings[0])[0];
		// Each section is dropped after parsing, with a collection hint, so its memory can be
		// freed before the next section is split.
		filesStrings[0] = null;
		System.gc();
		Game.menuText[2] = splitLines('\n', '\n', filesStrings[2])[0];
		filesStrings[2] = null;
		System.gc();
		Game.menuText[1] = splitLines('\n', '\n', filesStrings[1])[0];
		filesStrings[1] = null;
		System.gc();
		Game.menuText[3] = splitLines('\n', '\n', filesStrings[3])[0];
		Game.menuText[4] = splitLines('\n', '\n', filesStrings[4])[0];
		Game.mainMenuItems = splitLines('\n', '\n', filesStrings[10])[0];
		Game.objectNames = splitLines('\n', '\n', filesStrings[7])[0];
		Game.yesNoLabels = splitLines('\n', '\n', filesStrings[6])[0];
		Game.greetingParts = splitLines('\n', '\n', filesStrings[5])[0];
		Game.helpTexts = splitLines('\n', '\n', filesStrings[8])[0];
		Game.iconNames = splitLines('\n', '\n', filesStrings[9])[0];
		splitLines('\n', '\n', filesStrings[11]);
		Game.objectsTitle = splitLines('\n', '\n', filesStrings[12])[0];
		Game.robotTalkTexts = splitLines('\n', '\n', filesStrings[13])[0];
		Game.keyHelpLines = splitLines('\n', '\n', filesStrings[14])[0];
		Game.playMenuItems = splitLines('\n', '\n', filesStrings[17])[0];
		Game.pauseItems = splitLines('\n', '\n', filesStrings[18])[0];
		Game.nameItems = splitLines('\n', '\n', filesStrings[19])[0];
		Game.communityItems = splitLines('\n', '\n', filesStrings[20])[0];
		Game.communityAboutItems = splitLines('\n', '\n', filesStrings[21])[0];
		Game.helpPages = splitLines('\n', '\n', filesStrings[22])[0];
		Game.hintItems = splitLines('\n', '\n', filesStrings[23])[0];
		Game.objectiveItems = splitLines('\n', '\n', filesStrings[24])[0];
		Game.helpMenuItems = splitLines('\n', '\n', filesStrings[25])[0];
		Game.levelItems = splitLines('\n', '\n', filesStrings[26])[0];
		Game.goalObjectNames = splitLines('\n', '\n', filesStrings[27])[0];
		Game.goalQualifiers = splitLines('\n', '\n', filesStrings[28])[0];
		splitLines('\n', '\n', filesStrings[29]);
		splitLines('\n', '\n', filesStrings[30]);
		Game.globalsItems = splitLines('\n', '\n', filesStrings[31])[0];
		Game.actionItems = splitLines('\n', '\n', filesStrings[32])[0];
		Game.controlItems = splitLines('\n', '\n', filesStrings[33])[0];
		Game.newStoryItems = splitLines('\n', '\n', filesStrings[34])[0];
		Game.languageMenuItems = splitLines('\n', '\n', filesStrings[35])[0];
		Game.hintTalkTexts = splitLines('\n', '\n', filesStrings[36])[0];
		Game.levelNames = splitLines('\n', '\n', filesStrings[37])[0];
		String[] levelOrderText = splitLines('\n', '\n', filesStrings[38])[0];
		// Every line of section 38 must be a decimal integer, or parseInt throws
		// NumberFormatException.
		Game.levelOrder = new int[levelOrderText.length];
		for (int i = 0; i < levelOrderText.length; i++) {
			Game.levelOrder[i] = Integer.parseInt(levelOrderText[i]);
		}
		Game.tutorialTalkTexts = splitLines('\n', '\n', filesStrings[39])[0];
		Game.detailTexts = splitLines('\n', '\n', filesStrings[40])[0];
	}

}
