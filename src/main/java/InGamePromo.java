/*
 * Runs an in-game promotion menu on a fixed 128x160 screen, with all state held in static fields.
 * initialize checks for the promo resource and builds the list of items from application
 * properties. startSession resets the selection and takes GameCanvas's off-screen buffer. In state
 * 0, each handleKey call runs one loadStep, which fills images, glyph rectangles and text chunks.
 * In state 1, keys move between items and options, and paint redraws the buffer when dirty is set
 * and then copies it to the screen. State 3 releases the images, and handleKey then returns true
 * to hand control back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InGamePromo {

	/**
	 * Set from the resource check in initialize, then to itemCount > 0; while false, handleKey
	 * returns true at once and paint draws nothing.
	 */
	public static boolean enabled;

	/**
	 * Copy of itemType made by enterItem; paint uses it as the text chunk index for the item's own
	 * text.
	 */
	public static int currentItem;

	/**
	 * Starts at -1 in startSession and is advanced by each state-0 handleKey call; paint also
	 * shows it as progress.
	 */
	public static int loadCounter;

	public static boolean operatorVariant;

	/**
	 * 0 runs loading steps, 1 shows the menu and takes input, 3 makes the next handleKey release
	 * images and return true.
	 */
	public static int state;

	/**
	 * Index into itemIds, not an item id.
	 */
	public static int selectedIndex;

	/**
	 * Set to 13 by initialize, so steps 0 through 13 run before the menu opens.
	 */
	public static int loadSteps;

	public static int itemCount;

	/**
	 * Item ids in display order, at most 9; id 8 is always placed directly after id 7.
	 */
	public static int[] itemIds;

	/**
	 * Shared with GameCanvas; paint draws into backBuffer only when dirty and copies this image to
	 * the screen every frame.
	 */
	public static Image background;

	public static Graphics backBuffer;

	public static boolean dirty;

	/**
	 * True while the exit confirmation is shown after fire is pressed on an item with a URL.
	 */
	public static boolean exiting = false;

	public static boolean exitedFinal = false;

	public static boolean showMenu = false;

	/**
	 * Filled from record 2: 0 and 1 are the left arrows, 2 and 3 the right arrows, 4 and 5 the
	 * soft-key icons, 6 the placeholder item image and 7 the extra last option for groups 0 and 1.
	 */
	public static Image[] icons;

	public static Image[] itemImages;

	public static Image[][] optionImages;

	/**
	 * Number of usable options per group, so also the row count of that group's list.
	 */
	public static int[] optionCounts;

	/**
	 * 0, 1 or 2 for items 3, 4 and 5.
	 */
	public static int groupIndex;

	/**
	 * Indexed by item id; null means no info box and no launch on fire.
	 */
	public static String[] itemUrls;

	public static Image promoImage;

	/**
	 * First option row shown in the scroll window; selectedRow is the chosen row, counted from the
	 * top of the whole list.
	 */
	public static int firstRow;

	public static int selectedRow;

	/**
	 * Holds the option count of the current group, not a page count; it stays 0 for items that are
	 * not groups.
	 */
	public static int pageCount;

	/**
	 * Set in paint as min(pageCount, 4); handleKey's scrolling reads the value from the last
	 * paint.
	 */
	public static int visibleRows;

	public static int itemType;

	public static boolean showInfo;

	public static boolean isGroup;

	/**
	 * Set when fire on item 7 moves to the gift entry (item 8); it blocks left and right item
	 * changes until the right soft key goes back.
	 */
	public static boolean isGift;

	public static String recommendUrl;

	/**
	 * Digits typed on the gift entry, at most 19.
	 */
	public static String inputText;

	public static int infoBoxX;

	public static int infoBoxY;

	public static int infoBoxWidth;

	public static int infoBoxHeight;

	public static String title;

	/**
	 * Set together with launchUrl when a URL is chosen; launchUrl is cleared again if the right
	 * soft key cancels the exit.
	 */
	public static boolean exitRequested = false;

	public static String launchUrl = null;

	/**
	 * One width per text line, 10 entries; allocated by startSession and needed by drawTextBytes.
	 */
	public static int[] lineWidths;

	public static int maxLineWidth;

	public static int textHeight;

	/**
	 * Taken from the height of glyph 32 in loadStep.
	 */
	private static int lineHeight;

	public static byte[] dataBlob;

	/**
	 * End offsets of the text chunks in dataBlob; drawDataChunk drops the last byte of each span.
	 */
	public static short[] dataOffsets;

	/**
	 * Shared cursor of readUnsignedShort, readByte and readImage; loadStep sets it back to 0
	 * before each step.
	 */
	public static int readPos;

	/**
	 * Entry 0 is the font as stored, entry 1 a copy with one palette colour changed to red; a 0
	 * byte in text selects between them.
	 */
	private static Image[] fontImages;

	/**
	 * x, y, width and height of each byte code's glyph in the font image, stored as signed bytes.
	 */
	public static byte[][] glyphRects;

	public static int fontIndex;

	/**
	 * One-shot flag: drawTextBytes measures, clears it and returns without drawing.
	 */
	public static boolean skipDraw;

	/**
	 * Width of the typed digits, saved so paint can place the blinking cursor after the centred
	 * text.
	 */
	public static int cursorOffset = 0;

	/**
	 * Counts paints while an arrow shows its pressed icon; both flags clear once it passes 4.
	 */
	public static int arrowTick;

	public static boolean arrowLeft;

	public static boolean arrowRight;

	/**
	 * Bit 1 shows the left soft-key icon, bit 2 the right one.
	 */
	public static byte softKeyFlags;

	/**
	 * Negative spacing makes glyphs and lines overlap by one pixel.
	 */
	public static int charSpacing = -1;

	public static int lineSpacing = -1;

	public static int infoTextId;

	/**
	 * Property key prefixes for option groups 0, 1 and 2.
	 */
	public static final String[] urlKeys = { "URL-WH", "URL-BS", "URL" };

	public static final void fillGradientRect(Graphics g, int x, int y, int w, int h,
			int c1, int c2) {
		// The red part is not masked, so the colours must fit in 24 bits.
		int red1 = c1 >> 16;
		int green1 = c1 >> 8 & 0xff;
		int blue1 = c1 & 0xff;
		int red2 = c2 >> 16;
		int green2 = c2 >> 8 & 0xff;
		int blue2 = c2 & 0xff;

		// Clips the rectangle to the 128x160 screen.
		if (y + h > 160) {
			h = 160 - y;
		}

		if (x + w > 128) {
			w = 128 - x;
		}

		int redSpan = red2 - red1;
		int greenSpan = green2 - green1;
		int blueSpan = blue2 - blue1;
		int baseRed = red1;
		int baseGreen = green1;
		int baseBlue = blue1;
		int bandRow;

		// The colour depends on the absolute screen row j, not on the row inside the rectangle;
		// the callers shown fill the whole screen.
		for (int j = y; j < y + h; j++) {
			// The gradient runs from c1 at the top to c2 at row 80, then back toward c1 at the
			// bottom. Past row 80, bandRow goes negative while the base is switched to c2. For
			// example, at row 120, bandRow = -40, giving c2 - (c2 - c1) * 40 / 80, the midpoint.
			if (j < 80) {
				bandRow = j;
			} else if (j == 80) {
				bandRow = 0;
				baseRed = red2;
				baseGreen = green2;
				baseBlue = blue2;
			} else {
				bandRow = 80 - j;
			}

			g.setColor(baseRed + redSpan * bandRow / 80, baseGreen + greenSpan * bandRow / 80, baseBlue + blueSpan * bandRow / 80);
			g.drawLine(x, j, x + w, j);
		}
	}

	public static final void drawProgressBar(Graphics g, int y, int w, int steps, int totalSteps) {
		if (steps > totalSteps) {
			steps = totalSteps;
		}

		// Centres the bar. Example: w = 96 and totalSteps = 13 give bx = 16 and bw = 92; at step 6
		// dx = 6 * 92 / 13 = 42, so a 43-pixel fill starts at x = 18. totalSteps must be nonzero.
		int bx = (128 - w) / 2;
		int bw = w - 2 - 2;
		int dx = steps * bw / totalSteps;
		g.setColor(16777215);
		g.drawRect(bx, y, w, 6);
		g.setColor(16711680);
		g.fillRect(bx + 1 + 1, y + 1 + 1, dx + 1, 3);
	}

	public static final int readUnsignedShort(byte[] arr) {
		// Little-endian and advances readPos by 2. Example: bytes 0x10, 0x02 give 16 + 512 = 528;
		// the masks undo sign extension.
		final int v1 = arr[readPos++];
		final int v2 = arr[readPos++] << 8;
		return (v1 & 0xFF) + (v2 & 0xFFFF);
	}

	public static final byte readByte(byte[] arr) {
		return arr[readPos++];
	}

	public static final Image readImage(byte[] arr) {
		// Each image is stored as a 2-byte length followed by that many bytes of image data.
		final int len = readUnsignedShort(arr);
		final Image r = Image.createImage(arr, readPos, len);

		readPos += len;
		return r;
	}

	private static Image createColoredPng(byte[] png, int start, int length, int paletteIndex, int color)
	{
		// Patches one palette entry of the PNG held in png in place, then decodes it; the array's
		// bytes stay changed afterwards.
		long crc;

		int lengthPos = 0;
		// Finds the "PLTE" chunk type; if none is found, lengthPos stays 0 and reading
		// png[lengthPos - 4] throws.
		for (int i = start; lengthPos == 0 && i < start + length; i++)
		{
			if ((png[i] & 0xFF) == 'P' && (png[i + 1] & 0xFF) == 'L' && (png[i + 2] & 0xFF) == 'T' && (png[i + 3] & 0xFF) == 'E') {
				lengthPos = i;
			}
		}

		// The 4 bytes before the type hold the chunk's big-endian data length.
		int palLength = ((png[lengthPos - 4] << 24) & 0xFF000000) + ((png[lengthPos - 3] << 16) & 0xFF0000) + ((png[lengthPos - 2] << 8) & 0xFF00)
				+ ((png[lengthPos - 1] << 0) & 0xFF);

		// change palette color

		png[lengthPos + 4 + 3 * paletteIndex] = (byte) ((color & 0xFF0000) >> 16);
		png[lengthPos + 4 + 3 * paletteIndex + 1] = (byte) ((color & 0xFF00) >> 8);
		png[lengthPos + 4 + 3 * paletteIndex + 2] = (byte) (color & 0xFF);

		// PNG computes the chunk CRC over the type and data, which makes palLength + 4 bytes.
		byte[] crc_buf = new byte[palLength + 4];
		System.arraycopy(png, lengthPos, crc_buf, 0, palLength + 4);

		// crc32
		{
			long c;
			// CRC-32 with the reflected polynomial 0xEDB88320, as PNG uses; the table is rebuilt
			// on every call.
			long[] crcTable = new long[256];

			for (int n = 0; n < 256; n++) {
				c = n;

				for (int k = 0; k < 8; k++) {
					if ((c & 1) == 1) {
						c = 0xEDB88320L ^ (c >> 1);
					} else {
						c = c >> 1;
					}
				}

				crcTable[n] = c;
			}

			crc = 0xFFFFFFFFL;

			for (int n = 0; n < crc_buf.length; ++n) {
				// The signed byte is sign-extended, but the & 0xFF index keeps only the low 8
				// bits, and crc stays within 32 bits.
				crc = crcTable[(int) (crc ^ (crc_buf[n])) & 0xFF] ^ (crc >> 8);
			}
		}

		crc = crc ^ 0xFFFFFFFFL;
		// update crc
		png[lengthPos + 4 + palLength] = (byte) ((crc & 0xFF000000L) >> 24);
		png[lengthPos + 4 + palLength + 1] = (byte) ((crc & 0xFF0000L) >> 16);
		png[lengthPos + 4 + palLength + 2] = (byte) ((crc & 0xFF00L) >> 8);
		png[lengthPos + 4 + palLength + 3] = (byte) ((crc & 0xFFL) >> 0);

		System.gc();

		// Decodes from the same start and length, so png must hold the whole PNG there.
		return Image.createImage(png, start, length);

	}

	public static final void drawDataChunk(int index, Graphics g, int x, int y, int anchor) {
		// Chunk 0 starts at 0 and every other chunk at the previous end. Example: offsets 40 and
		// 55 give chunk 1 as bytes 40 to 53, length 14.
		final int start = (index == 0) ? (0) : (dataOffsets[index - 1] & 0xFFFF);
		final int len = (dataOffsets[index] & 0xFFFF) - start - 1;

		// An empty chunk returns before measuring, so skipDraw stays set and the measured values
		// keep their old contents.
		if (len == 0)
		{
			return;
		}

		drawTextBytes(dataBlob, start, len, g, x, y, anchor);
	}

	public static final void drawText(String str, Graphics g, int x, int y, int anchor) {
		// Each byte of the string picks a glyph by its value, as in the stored chunks.
		drawTextBytes(str.getBytes(), 0, str.length(), g, x, y, anchor);
	}

	/**
	 * The first pass measures each line into lineWidths (at most 10 entries). A newline only
	 * splits while lines < 9, so later newlines are drawn as glyphs. lineWidths must be
	 * allocated, which startSession does.
	 */
	public static final void drawTextBytes(byte[] text, int offset, int length, Graphics g, int x, int y, int anchor) {
		// Only the first entry is reset here; each later one is zeroed when its newline is
		// reached.
		lineWidths[0] = 0;
		maxLineWidth = 0;

		int lines = 0;

		for (int i = offset; i < offset + length; i++) {
			int code = text[i] & 0xFF;

			if (code == 10 && lines < 9) {
				// Every glyph added width + charSpacing, so one spacing is taken off. Example:
				// widths 5, 4 and 6 with spacing -1 add up to 12, and the line ends at 13.
				lineWidths[lines] -= charSpacing;

				if (lineWidths[lines] > maxLineWidth) {
					maxLineWidth = lineWidths[lines];
				}

				lineWidths[++lines] = 0;
			} else if (code != 0 && code != 1) {
				lineWidths[lines] += glyphRects[code][2] + charSpacing;
			}
		}

		lineWidths[lines] -= charSpacing;

		if (lineWidths[lines] > maxLineWidth) {
			maxLineWidth = lineWidths[lines];
		}

		// Example: three lines (lines = 2) with lineHeight 10 and lineSpacing -1 give 30 - 2 = 28.
		textHeight = (lines + 1) * lineHeight + lines * lineSpacing;

		// measure only
		if (skipDraw) {
			skipDraw = false;
			return;
		}

		// Moves the start by half the total line spacing; with spacing -1 and three lines, that is
		// 1 pixel up.
		y += lineSpacing * lines / 2;

		int currentLine = 0;

		// The vertical anchor applies to the whole block; with TOP, y stays where it is.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= textHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= textHeight >> 1;
		}

		int posX = x;
		boolean newLine = true;

		for (int i = offset; i < offset + length; i++) {
			int code = text[i] & 0xFF;

			// The horizontal anchor is applied to each line's own measured width, so every line is
			// aligned on its own.
			if (newLine) {
				posX = x;

				if ((anchor & Graphics.RIGHT) != 0) {
					posX -= lineWidths[currentLine];
				} else if ((anchor & Graphics.HCENTER) != 0) {
					posX -= lineWidths[currentLine] >> 1;
				}

				newLine = false;
			}

			if (code == 10 && currentLine < 9) {
				y += lineHeight + lineSpacing;
				currentLine++;
				newLine = true;
			} else if (code == 0) {
				// font switch: next byte selects the font image
				code = text[++i] & 0xFF;
				fontIndex = code;
			} else {
				// The clip changes with each glyph, which is why it is set back to the full screen
				// at the end.
				g.setClip(posX, y, glyphRects[code][2], glyphRects[code][3]);
				g.drawRegion(fontImages[fontIndex], glyphRects[code][0], glyphRects[code][1],
						glyphRects[code][2], glyphRects[code][3], 0, posX, y,
						Graphics.LEFT | Graphics.TOP);
				posX += glyphRects[code][2] + charSpacing;
			}
		}

		g.setClip(0, 0, 128, 160);
		// A font switch lasts only until the end of this text.
		fontIndex = 0;
	}

	public static final void initialize() {
		// Properties are read only when the resource check succeeds; otherwise enabled stays
		// false.
		enabled = GameCanvas.loadResource("/dataIGP", false);

		if (enabled) {
			loadAppProperties();
		}

		loadSteps = 13;
	}

	public static final boolean isUsableValue(String v, boolean checkNo) {
		if (v == null) return false;

		v = v.trim();
		// Rejects null, blank and "DEL" in any case; "NO" is rejected only when checkNo is false.
		// Example: " no " gives false with checkNo false and true with checkNo true.
		return v.length() != 0 && v.toUpperCase().compareTo("DEL") != 0
				&& (checkNo || v.toUpperCase().compareTo("NO") != 0);

	}

	private static void loadAppProperties() {
		String[] urlSuffixes = { "APAL", "BRBO", "MDPL", "OPERATOR", "URL-RECOMMEND", "ORANGE" };
		String[][] optionSuffixes = { { "DEHO", "ASP3", "RF07", "" }, { "GANG", "MHMP", "BBRK", "" }, { "OPERATOR", "ARCADE" } };
		int operatorValue = 0;
		try
		{
			// A missing or non-numeric value throws inside the try, leaving operatorValue at 0.
			operatorValue = Integer.parseInt(Gloft1Ctr100.app.getAppProperty((new StringBuffer())
					.append("URL-").append(urlSuffixes[urlSuffixes.length - 1]).toString()));
		}
		catch (Exception e)
		{
		}

		operatorVariant = operatorValue == 1;
		boolean haveRecommend = false;

		if (!operatorVariant)
		{
			try
			{
				// The value is cut to start at its first "http" in any case; a null value, or one
				// with no "http", throws and leaves haveRecommend false.
				recommendUrl = Gloft1Ctr100.app.getAppProperty("URL-RECOMMEND");
				recommendUrl = recommendUrl.substring(recommendUrl.toLowerCase().indexOf("http"));
				haveRecommend = isUsableValue(recommendUrl, true);

			}
			catch (Exception e)
			{
				haveRecommend = false;
			}
		}

		itemCount = 0;
		itemIds = new int[9];
		itemUrls = new String[9];
		// Row sizes 4, 4 and 2 match the three optionSuffixes rows.
		optionValues = new String[3][];
		optionIndices = new int[3][];
		optionTextIds = new int[3][];
		optionCounts = new int[3];
		optionValues[0] = new String[4];
		optionIndices[0] = new int[4];
		optionTextIds[0] = new int[4];
		optionValues[1] = new String[4];
		optionIndices[1] = new int[4];
		optionTextIds[1] = new int[4];
		optionValues[2] = new String[2];
		optionIndices[2] = new int[2];
		optionTextIds[2] = new int[2];
		// Advances once for each non-group id that reads a URL property, so ids 0, 1 and 2 use the
		// first three suffixes. In the operator variant id 6 reads the fourth; otherwise id 6 only
		// steps past it.
		int urlKeyIdx = 0;

		for (int itemId = 0; itemId < 9; itemId++)
		{
			if (operatorVariant)
			{
				if (itemId == 3 || itemId == 4 || itemId == 5) {
					continue;
				}
			}
			else if (itemId == 6)
			{
				urlKeyIdx++;
				continue;
			}

			int optionCount = 0;

			if (itemId != 3 && itemId != 4 && itemId != 5)
			{
				if (itemId == 7)
				{
					// Item 7 brings item 8 (gift entry) with it, and itemId++ skips id 8 in the loop.
					if (haveRecommend)
					{
						itemUrls[itemId] = recommendUrl;
						itemIds[itemCount++] = itemId;
						itemIds[itemCount++] = 8;
						itemId++;
					}
				}
				else
				{
					itemUrls[itemId] = Gloft1Ctr100.app.getAppProperty((new StringBuffer()).append("URL-").append(
							urlSuffixes[urlKeyIdx++]).toString());

					// A missing URL still lists ids below 7, with a null URL so they have no info
					// box and fire does nothing; ids 7 and 8 are left out.
					if (itemUrls[itemId] == null || itemUrls[itemId].length() == 0)
					{
						itemUrls[itemId] = null;

						if (itemId < 7 || itemId > 9)
						{
							itemIds[itemCount++] = itemId;
						}

						continue;
					}

					// "NO" keeps the item listed but clears its URL; blank or "DEL" drops it.
					if (isUsableValue(itemUrls[itemId], true))
					{
						itemIds[itemCount++] = itemId;

						if (itemUrls[itemId].toUpperCase().compareTo("NO") == 0)
						{
							itemUrls[itemId] = null;
						}
					}
				}
			}
			else
			{
				// Items 3, 4 and 5 become option groups 0, 1 and 2, whose text ids start at 12, 16
				// and 20.
				int groupIdx = 0;
				int firstTextId = 12;

				if (itemId == 4)
				{
					groupIdx = 1;
					firstTextId = 16;
				}

				if (itemId == 5)
				{
					groupIdx = 2;
					firstTextId = 20;
				}

				for (int optIdx = 0; optIdx < optionSuffixes[groupIdx].length; optIdx++)
				{
					String optionKey = optionSuffixes[groupIdx][optIdx];

					// In groups 0 and 1 the last, empty suffix uses the bare prefix as its key;
					// every other option is keyed prefix-suffix.
					if (optIdx < optionSuffixes[groupIdx].length - 1 || groupIdx == 2)
					{
						optionKey = (new StringBuffer()).append(urlKeys[groupIdx]).append("-").append(optionKey)
								.toString();
					}
					else
					{
						optionKey = urlKeys[groupIdx];
					}

					String optVal = Gloft1Ctr100.app.getAppProperty(optionKey);

					// Passing false here also drops "NO". Values and indices are packed by
					// optionCount, while text ids are stored by the original option index.
					if (isUsableValue(optVal, false))
					{
						optionValues[groupIdx][optionCount] = optVal;
						optionIndices[groupIdx][optionCount++] = optIdx;
						optionTextIds[groupIdx][optIdx] = firstTextId + optIdx;
					}
				}

				// A group is listed only if at least one of its options is usable.
				if (optionCount > 0)
				{
					itemIds[itemCount++] = itemId;
					optionCounts[groupIdx] = optionCount;
				}
			}
		}

		enabled = itemCount > 0;
	}

	public static final void startSession(String gameTitle, int language) {
		title = gameTitle;
		loadCounter = -1;
		state = 0;
		selectedIndex = 0;
		// Needs itemIds from loadAppProperties, so initialize must have found the resource.
		itemType = itemIds[0];
		firstRow = 0;
		selectedRow = 0;
		fontIndex = 0;
		lineWidths = new int[10];
		// startWithText creates this buffer first, through stopLoader.
		background = GameCanvas.buffer;
		backBuffer = GameCanvas.bufferGraphics;
	}

	public static final boolean hasItem(int itemId) {
		boolean found = false;

		for (int i1 = 0; i1 < itemCount; i1++)
		{
			if (itemIds[i1] == itemId)
			{
				found = true;
				break;
			}
		}

		return found;
	}

	private static void loadStep(int step) {
		readPos = 0;
		int imageIndex = 0;
		// Steps 5 to 7 load the images of items 0 to 2, steps 6 to 11 deal with items 1 to 6, and
		// step 12 deals with item 7.
		int itemId = step - 5;

		if (step == 12)
		{
			itemId = 7;
		}

		int group = 0;
		int groupStart = 0;
		int groupCount = 0;

		// For steps 6 to 12, an item that is not listed skips its whole step; a listed one first
		// gets the placeholder icon, which step 4 has already loaded.
		if (itemId > 0 && step < 13)
		{
			if (!hasItem(itemId))
			{
				return;
			}

			itemImages[itemId] = icons[6];
		}

		switch (step)
		{
			case 0:
				icons = new Image[8];
				itemImages = new Image[9];
				optionImages = new Image[3][];
				optionImages[0] = new Image[4];
				optionImages[1] = new Image[4];
				optionImages[2] = new Image[2];
				break;

			case 1:
				GameCanvas.loadResource("/dataIGP", true);
				break;

			default:
				break;

			case 5:
			case 6:
			case 7:
				// Records 3 to 5 hold the images of items 0 to 2.
				byte[] data1 = GameCanvas.getRecord(3 + itemId, false);
				itemImages[itemId] = readImage(data1);
				break;

			// Steps 8 and 9 fall through deliberately, and the step checks keep each step's own
			// group. Records 6 to 8 hold the option images of groups 0 to 2.
			case 8:
				groupCount = 3;
				groupStart = 6;

			case 9:
				if (step == 9)
				{
					group = 1;
					groupCount = 3;
					groupStart = 7;
				}

			case 10:
				if (step == 10)
				{
					group = 2;
					groupCount = 2;
					groupStart = 8;
				}

				byte[] data2 = GameCanvas.getRecord(groupStart, false);

				for (; imageIndex < groupCount; imageIndex++)
				{
					optionImages[group][imageIndex] = readImage(data2);
				}

				// Groups 0 and 1 read 3 stored images, and icons[7] fills their fourth slot.
				if (step != 10)
				{
					optionImages[group][imageIndex] = icons[7];
				}

				break;

			case 4:
				byte[] data3 = GameCanvas.getRecord(2, false);

				for (int i1 = 0; i1 < 8; i1++)
				{
					icons[i1] = readImage(data3);
				}

				return;

			case 3:
				fontImages = new Image[2];
				glyphRects = new byte[256][4];
				byte[] data4 = GameCanvas.getRecord(1, false);
				// The first 2 bytes hold the length of the font image; readPos is rewound so
				// readImage reads that prefix again.
				int len = readUnsignedShort(data4);
				readPos = 0;
				fontImages[0] = readImage(data4);
				// Makes the red copy from the same bytes, changing palette entry 1 to 0xFF0000.
				fontImages[1] = createColoredPng(data4, 2, len, 1, 16711680);
				// The table size is in bytes, at 5 bytes per glyph: code, x, y, width, height.
				int numGlyphs = readUnsignedShort(data4) / 5;

				for (int i1 = 0; i1 < numGlyphs; i1++)
				{
					int glyphIndex = readByte(data4) & 0xFF;
					glyphRects[glyphIndex][0] = readByte(data4);
					glyphRects[glyphIndex][1] = readByte(data4);
					glyphRects[glyphIndex][2] = readByte(data4);
					glyphRects[glyphIndex][3] = readByte(data4);

					if (glyphIndex == 32)
					{
						lineHeight = glyphRects[glyphIndex][3];
					}
				}

				return;

			case 2:
				byte[] data5 = GameCanvas.getRecord(0, false);
				// skip leading header value
				readUnsignedShort(data5);
				// The text chunks are copied out of the record into dataBlob.
				int blobLen = readUnsignedShort(data5);
				dataBlob = new byte[blobLen];
				System.arraycopy(data5, readPos, dataBlob, 0, blobLen);
				readPos += blobLen;
				// skip value preceding the offset table
				readUnsignedShort(data5);
				// Holds the number of chunks; only count - 1 end offsets are stored, and the last
				// end is set to the blob length.
				int recordCount = (data5[readPos++] & 0xFF) | ((data5[readPos++] & 0xFF) << 8);
				dataOffsets = new short[recordCount];

				for (int i1 = 0; i1 < recordCount - 1; i1++)
				{
					dataOffsets[i1] = (short) ((data5[readPos++] & 0xFF) + ((data5[readPos++] & 0xFF) << 8));
				}

				dataOffsets[recordCount - 1] = (short) blobLen;
				return;

			case 11:
				if (operatorVariant)
				{
					// Record 9 holds the operator image of item 6 and then promoImage.
					byte[] data6 = GameCanvas.getRecord(9, false);
					itemImages[6] = readImage(data6);
					promoImage = readImage(data6);
				}

				break;

			case 13:
				GameCanvas.clearResource();
				break;
		}
	}

	/**
	 * With clearAll false, only item and option images are dropped, and icons, font and text stay
	 * loaded.
	 */
	public static final void releaseImages(boolean clearAll) {
		int i1;

		if (clearAll)
		{
			GameCanvas.clearResource();
			glyphRects = null;
			fontImages = null;

			for (i1 = 0; i1 < 8; i1++)
			{
				icons[i1] = null;
			}

			icons = null;
		}

		for (i1 = 0; i1 < 9; i1++)
		{
			itemImages[i1] = null;
		}

		if (clearAll)
		{
			itemImages = null;
		}

		if (clearAll)
		{
			promoImage = null;
		}

		for (int i2 = 0; i2 < optionImages.length; i2++)
		{
			if (optionImages[i2] != null)
			{
				for (int i3 = 0; i3 < optionImages[i2].length; i3++)
				{
					optionImages[i2][i3] = null;
				}
			}
		}

		if (clearAll)
		{
			optionImages = null;
		}

		if (clearAll)
		{
			dataOffsets = null;
			dataBlob = null;
			lineWidths = null;
			background = null;
			backBuffer = null;
			title = null;
		}

		System.gc();
	}

	public static final boolean isResourceReady() {
		return GameCanvas.tryFinish();
	}

	/**
	 * Returns true when the caller should leave the promo, either because it is disabled or
	 * because the images have just been released; otherwise it returns false.
	 */
	public static final boolean handleKey(int key) {
		if (!enabled)
		{
			return true;
		}

		switchEnd: switch (state)
		{
			case 0:
				// Each call runs one load step. Counting starts at -1, and the post-increment
				// makes step 0 the first. Once step loadSteps has run, the next call opens the menu.
				if (loadCounter++ >= loadSteps)
				{
					enterItem();
					state = 1;
					showMenu = true;
					dirty = true;

				}
				else
				{
					loadStep(loadCounter);
				}

				break;

			default:
				break;

			case 3:
				releaseImages(true);
				return true;

			case 1:
				if (exiting)
				{
					switch (key)
					{
						// Confirming sets exitedFinal; the right soft key cancels and clears
						// launchUrl.
						case GameCanvas.KEY_5:
						case GameCanvas.PAD_FIRE:
							dirty = true;
							exitedFinal = true;
							System.out.println("IGP Exit 2");
							break;

						default:
							break;

						case GameCanvas.KEY_SOFT_RIGHT:
							launchUrl = null;
							dirty = true;
							exiting = false;
							break;
					}

					return false;
				}

				// digit entry on the gift number screen
				if (itemType == 8 && key >= GameCanvas.KEY_0 && key <= GameCanvas.KEY_9)
				{
					showInfo = false;

					// Assumes KEY_0 to KEY_9 are consecutive codes, as the range check above also
					// does.
					if (inputText.length() < 19)
					{
						dirty = true;
						inputText = (new StringBuffer()).append(inputText).append(key - GameCanvas.KEY_0).toString();
					}

					break;
				}

				switch (key)
				{
					default:
						break switchEnd;

					case GameCanvas.KEY_2:
					case GameCanvas.PAD_UP:
						// The window follows the selection. Example: with 4 visible rows, moving
						// from row 3 to row 4 gives 4 - 0 >= 4, so firstRow becomes 1.
						if (isGroup && selectedRow > 0)
						{
							selectedRow--;

							if (selectedRow - firstRow < 0)
							{
								firstRow--;
							}

							showInfo = itemType == 5 && optionValues[groupIndex][selectedRow] != null
									&& optionValues[groupIndex][selectedRow].length() > 0;
							dirty = true;
						}

						break switchEnd;

					case GameCanvas.KEY_8:
					case GameCanvas.PAD_DOWN:
						if (isGroup && selectedRow < pageCount - 1)
						{
							selectedRow++;

							if (selectedRow - firstRow >= visibleRows)
							{
								firstRow++;
							}

							showInfo = itemType == 5 && optionValues[groupIndex][selectedRow] != null
									&& optionValues[groupIndex][selectedRow].length() > 0;
							dirty = true;
						}

						break switchEnd;

					case GameCanvas.KEY_4:
					case GameCanvas.PAD_LEFT:
						if (itemCount <= 1)
						{ break switchEnd; }

						// On the gift entry, left deletes the last digit; selectedIndex is
						// unchanged, so the enterItem call below enters item 8 again.
						if (itemType == 8)
						{
							String str = inputText;

							if (str.length() > 0)
							{
								str = str.substring(0, str.length() - 1);
							}

							inputText = str;
							dirty = true;
						}
						else
						{
							if (isGift)
							{
								break switchEnd;
							}

							// Wraps from the first item to the last, skipping the gift entry.
							// Example: itemIds {0, 1, 2, 7, 8} go from index 0 to index 4, which
							// holds 8, and so to index 3.
							if (selectedIndex-- == 0)
							{
								selectedIndex = itemCount - 1;

								if (itemIds[selectedIndex] == 8)
								{
									selectedIndex = itemCount - 2;
								}
							}
						}

						arrowLeft = true;
						break;

					case GameCanvas.KEY_6:
					// Right only clears arrowLeft; the move itself happens after the switch.
					case GameCanvas.PAD_RIGHT:
						arrowLeft = false;
						break;

					case GameCanvas.KEY_5:
					case GameCanvas.PAD_FIRE:
						String url = itemUrls[itemType];

						if (isGroup)
						{
							url = optionValues[groupIndex][selectedRow];
						}

						// Fire on item 7 moves to the entry right after it (id 8) and sets isGift.
						// On id 8, empty input shows text 24, and typed digits build the gift URL
						// from item 7's URL.
						if (itemType == 7 || isGift)
						{
							boolean ok = false;

							if (itemType == 8)
							{
								if (inputText.trim().length() == 0)
								{
									inputText = "";
									infoTextId = 24;
									layout();
									showInfo = true;
									dirty = true;
									break switchEnd;
								}

								if (isGift)
								{
									ok = true;
									url = (new StringBuffer()).append(itemUrls[7]).append("&GIFT=yes&SMSF=")
											.append(digitsToLetters(inputText)).toString();
								}
							}

							if (!ok)
							{
								selectedIndex++;

								if (itemType == 7)
								{
									isGift = true;
								}

								enterItem();
								break switchEnd;
							}
						}

						// A non-empty URL starts the exit confirmation; launchUrl keeps it for the
						// caller.
						if (url != null && url.length() > 0)
						{
							launchUrl = url;
							exiting = true;
							System.out.println("IGP Exit");
							exitRequested = true;
							dirty = true;
						}

						break switchEnd;

					case GameCanvas.KEY_SOFT_RIGHT:
						// From the gift entry, this goes back to item 7, and enterItem clears
						// inputText and isGift.
						if (isGift)
						{
							cursorOffset = 0;
							selectedIndex--;
							enterItem();
							break switchEnd;
						}

						// The next handleKey call releases everything and returns true.
						state = 3;
						break switchEnd;
				}

				if (itemCount <= 1)
				{
					break;
				}

				// Falls through here from the left and right keys. Moving right from
				// item 7 skips over item 8, and the index wraps to 0 at the end.
				if (!arrowLeft)
				{
					if (isGift)
					{
						break;
					}

					// Example: itemIds {0, 1, 7, 8} at index 2 first go to 3, then 3 == itemCount
					// - 1, so the index wraps to 0.
					if (itemType == 7)
					{
						selectedIndex++;
					}

					if (selectedIndex++ == itemCount - 1)
					{
						selectedIndex = 0;
					}

					arrowRight = true;
				}

				firstRow = 0;
				selectedRow = 0;

				enterItem();
				break;
		}

		return false;
	}

	public static final void enterItem() {
		// Items 7 and 8 always show the placeholder icon.
		if (itemIds[selectedIndex] >= 7)
		{
			itemImages[itemIds[selectedIndex]] = icons[6];
		}

		dirty = true;
		itemType = itemIds[selectedIndex];
		softKeyFlags = 0;
		currentItem = itemType;
		selectedRow = 0;
		pageCount = 0;
		firstRow = 0;

		isGroup = false;
		// Item 5 replaces this below with whether its first option has a value.
		showInfo = itemUrls[itemType] != null && itemUrls[itemType].length() > 0;

		if (itemType == 3)
		{
			groupIndex = 0;
			isGroup = true;
		}

		if (itemType == 4)
		{
			groupIndex = 1;
			isGroup = true;
		}

		if (itemType == 5)
		{
			groupIndex = 2;
			isGroup = true;
			showInfo = optionValues[groupIndex][0] != null && optionValues[groupIndex][0].length() > 0;
		}

		if (isGroup)
		{
			pageCount = optionCounts[groupIndex];
		}

		if (itemType == 7)
		{
			inputText = "";
			isGift = false;
		}

		if (showInfo || isGroup || isGift)
		{
			softKeyFlags |= 1;
		}

		softKeyFlags |= 2;
		infoTextId = 10;

		// The info text is 11 for ids 0 to 2, 23 for id 7 and 10 for all others.
		if (itemType < 3)
		{
			infoTextId = 11;
		}
		else if (itemType == 7)
		{
			infoTextId = 23;
		}

		layout();

		if (itemType == 6 && operatorVariant)
		{
			// The operator item 6 puts the box 47 pixels above the bottom edge.
			infoBoxY = 160 - infoBoxHeight - 47;
		}
	}

	public static final String digitsToLetters(String numStr) {
		char[] digits = new char[numStr.length()];

		for (int i1 = 0; i1 < numStr.length(); i1++)
		{
			// Maps '0' to 'A' up to '9' to 'J'; for example "305" becomes "DAF".
			digits[i1] = (char) (65 + (numStr.charAt(i1) - 48));
		}

		return new String(digits);
	}

	public static final void layout() {
		skipDraw = true;
		// Measures only; a null Graphics is fine because skipDraw returns before g is used.
		drawDataChunk(infoTextId, null, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		infoBoxWidth = maxLineWidth + 4;
		infoBoxHeight = textHeight - 2 + 2;
		// Centres the box on the screen, and ids 3 and up then place it 15 pixels above the
		// bottom. Example: width 60 and height 20 give a 64-wide box at x 32, y 70, or y 125 for
		// ids 3 and up.
		infoBoxX = 64 - infoBoxWidth / 2;
		infoBoxY = 80 - infoBoxHeight / 2;

		if (itemType >= 3)
		{
			infoBoxY = 160 - infoBoxHeight - 15;
		}
	}

	public static final void stopLoader() {
		GameCanvas.createBuffer();
	}

	public static final void startWithText(String title, int language) {
		// The buffer must exist before startSession stores it.
		stopLoader();
		GameCanvas.languageIndex = language;
		GameCanvas.state = 2;
		startSession(title, GameCanvas.languageIndex);
	}

	public static final void setFlagBits(int keyCode) {
		// Replaces all key bits with this key's mapped bits, while clearFlagBits removes only its
		// own.
		GameCanvas.keys = GameCanvas.mapKey(keyCode);
	}

	public static final void clearFlagBits(int keyCode) {
		GameCanvas.keys &= ~GameCanvas.mapKey(keyCode);
	}

	public static final void paint(Graphics g) {
		g.setClip(0, 0, 128, 160);

		if (!enabled)
		{
			return;
		}

		switch (state)
		{
			default:
				break;

			case 0:
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				drawProgressBar(g, 80, 96, loadCounter, loadSteps);
				g.setColor(16777215);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString(title, 64, 75, Graphics.HCENTER | Graphics.BOTTOM);
				break;

			case 1:
				// Only the buffer is redrawn when dirty; the blinking parts below are drawn
				// straight to g each frame so they never stay in the buffer.
				backBuffer.setClip(0, 0, 128, 160);

				if (dirty)
				{
					dirty = false;

					// The default fades from black to blue 250; ids 7 and 8 use 0x800080 to
					// 0xFF0080, and the operator item 6 is solid black.
					int c1 = 0;
					int c2 = 250;

					int cursorColor = 16711680;

					if (itemType >= 7)
					{
						c1 = 8388736;
						c2 = 16711808;
					}

					if (itemType == 6 && operatorVariant)
					{
						c2 = c1 = 0;
					}

					fillGradientRect(backBuffer, 0, 0, 128, 160, c1, c2);

					if ((softKeyFlags & 1) != 0)
					{
						backBuffer.drawImage(icons[5], 2, 158, Graphics.LEFT
								| Graphics.BOTTOM);
					}

					if ((softKeyFlags & 2) != 0)
					{
						backBuffer.drawImage(icons[4], 126, 158, Graphics.RIGHT
								| Graphics.BOTTOM);
					}

					if (exiting)
					{
						// The confirmation text is centred on row 80, one and a half lines above
						// it.
						drawDataChunk(25, backBuffer, 64, 80 - lineHeight - (lineHeight >> 1)
								- lineSpacing, Graphics.HCENTER | Graphics.TOP);
						g.drawImage(background, 0, 0, 0);
						return;
					}

					int imageY = 2;
					int y1 = 30;
					int anchor2 = Graphics.HCENTER | Graphics.TOP;
					boolean showImage = itemImages[itemType] != null;
					boolean drawText = true;

					if (itemType < 3)
					{
						imageY = 5;
						// Ids 0 to 2 need their image loaded. Example: image height 60 gives y1 =
						// 80 + 32 - 2 = 110.
						y1 = 80 + (5 + itemImages[itemType].getHeight()) / 2 - 2;
						anchor2 = Graphics.HCENTER | Graphics.VCENTER;
					}
					else if (!isGroup && !isGift)
					{
						anchor2 = Graphics.HCENTER | Graphics.VCENTER;
						y1 = 80;
					}

					if (itemType == 6)
					{
						if (operatorVariant)
						{
							imageY = 10;
							backBuffer.drawImage(promoImage, 113, 145, Graphics.RIGHT | Graphics.BOTTOM);
							drawDataChunk(9, backBuffer, 30, 45, Graphics.LEFT
									| Graphics.TOP);
							drawText = false;
						}
						else
						{
							y1 = 30;
							drawDataChunk(20, backBuffer, 64, 80, Graphics.HCENTER
									| Graphics.VCENTER);
						}
					}

					if (itemType == 7)
					{
						drawDataChunk(22, backBuffer, 64, 30, Graphics.HCENTER
								| Graphics.TOP);
					}

					if (itemType == 8)
					{
						backBuffer.setColor(16777200);
						backBuffer.drawRect(20, 80, 88, 20);
						drawInfoBox(backBuffer);
						drawText(inputText, backBuffer, 64, 89, Graphics.HCENTER
								| Graphics.VCENTER);
						cursorOffset = maxLineWidth;
					}

					if (isGroup)
					{
						// Row height is the larger of two text lines and the first option image,
						// plus 2. Example: lineHeight 10 and a 24-pixel image give 26.
						int cpHeight = Math.max(2 * lineHeight
								, optionImages[groupIndex][optionIndices[groupIndex][0]].getHeight())
								+ 2;

						if (groupIndex == 2)
						{
							cpHeight += 10;
						}

						visibleRows = Math.min(pageCount, 4);
						// Centres the rows; with more than 2 rows they move down by half of y1
						// plus the item text height. Example: 4 rows of 26 give 28, then 28 + (30
						// + 20) / 2 = 53.
						int layoutY = (160 - visibleRows * cpHeight) / 2;

						// measure the item text height
						skipDraw = true;
						drawDataChunk(currentItem, null, 0, 0, 0);

						if (visibleRows > 2)
						{
							layoutY += (y1 + textHeight) / 2;
						}

						// Arrows appear only when not every row fits on screen.
						if (visibleRows < pageCount)
						{
							if (selectedRow > 0)
							{
								drawArrow(backBuffer, 64, layoutY - 8 - 2, 16, 65535
										, true, false);
							}

							if (selectedRow < pageCount - 1)
							{
								drawArrow(backBuffer, 64, layoutY + visibleRows * cpHeight + 8
										+ 2, 16, 65535, true, true);
							}
						}

						int cpY = layoutY;

						for (int row = firstRow; row < firstRow + visibleRows; row++)
						{
							// Maps the packed row to the original option index, which picks the
							// image and text id.
							int idx = optionIndices[groupIndex][row];
							int cpCenterY = cpY + cpHeight / 2;

							backBuffer.drawImage(optionImages[groupIndex][idx], 25, cpCenterY, Graphics.LEFT
									| Graphics.VCENTER);
							drawDataChunk(optionTextIds[groupIndex][idx], backBuffer, 25 + optionImages[groupIndex][idx].getWidth() + 2
									, cpCenterY - 1, Graphics.LEFT | Graphics.VCENTER);
							cpY = cpCenterY + cpHeight / 2;
						}

						int cursorRow = selectedRow - firstRow;
						int crHeight = cpHeight - 2;
						int crY = layoutY + cpHeight * cursorRow + 1;
						int crWidth = 80;

						if ((itemType == 3 || itemType == 4) && cursorRow == visibleRows - 1)
						{
							crWidth += 5;
						}

						backBuffer.setColor(cursorColor);
						backBuffer.drawRect(24, crY, crWidth, crHeight);
						backBuffer.drawRect(23, crY - 1, crWidth + 2
								, crHeight + 2);
					}

					if (showImage)
					{
						backBuffer.drawImage(itemImages[itemType], 64, imageY, Graphics.HCENTER
								| Graphics.TOP);
					}

					if ((itemType != 6 || !operatorVariant) && drawText)
					{
						drawDataChunk(currentItem, backBuffer, 64, y1, anchor2);
					}
				}

				g.drawImage(background, 0, 0, 0);

				if (exiting)
				{
					return;
				}

				// blinking cursor / info box
				if (System.currentTimeMillis() % 1000L > 500L)
				{
					if (itemType == 8)
					{
						g.setColor(16777200);
						// Puts the cursor 2 pixels right of the centred digits.
						int cursorX = 64 + cursorOffset / 2 + 2;
						g.drawLine(cursorX, 83, cursorX, 97);
					}
					else
					{
						drawInfoBox(g);
					}
				}

				if (itemCount <= 1)
				{
					return;
				}

				if (!isGift)
				{
					// Triangle wave over 700 ms: t / 50 % 14 goes from 0 to 13, and the result
					// moves from -3 to 4.
					int arrowOffset = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
					int idx = 1;
					int idx2 = 3;

					// A pressed arrow shows its other icon until arrowTick passes 4, counted per
					// paint.
					if (arrowLeft)
					{
						idx = 0;
						arrowTick++;
					}

					g.drawImage(icons[idx], 2 + arrowOffset, 80, Graphics.LEFT | Graphics.VCENTER);

					if (arrowRight)
					{
						idx2 = 2;
						arrowTick++;
					}

					g.drawImage(icons[idx2], 126 - arrowOffset, 80, Graphics.RIGHT | Graphics.VCENTER);

					if (arrowTick > 4)
					{
						arrowRight = arrowLeft = false;
						arrowTick = 0;
					}
				}

				break;
		}
	}

	/**
	 * size is made odd; a white triangle is drawn first, then a coloured one inset 1 pixel at the
	 * tip and 2 at the sides, which leaves a white outline. Not inverted, the base lies below the
	 * tip; inverted flips it.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean inverted) { // (x, y) is the tip
		int sign = 1;

		if (inverted)
		{
			sign = -1;
		}

		if (size % 2 == 0)
		{
			size--;
		}

		g.setColor(16777215); // white
		if (vertical)
		{
			g.fillTriangle(x, y, x - (size >> 1), y + sign * (size >> 1), x + (size >> 1), y
					+ sign * (size >> 1));
		}
		else
		{
			g.fillTriangle(x, y, x - sign * (size >> 1), y - (size >> 1), x - sign * (size >> 1), y
					+ (size >> 1));
		}

		g.setColor(color);
		if (vertical)
		{
			g.fillTriangle(x, y + sign, x - (size >> 1) + 2, y + sign * (size >> 1) - sign, x + (size >> 1) - 2,
					y + sign * (size >> 1) - sign);
		}
		else
		{
			g.fillTriangle(x - sign, y, x - sign * (size >> 1) + sign, y - (size >> 1) + 2, x - sign * (size >> 1)
					+ sign, y + (size >> 1) - 2);
		}
	}

	public static final void drawInfoBox(Graphics g) {
		if (showInfo)
		{
			g.setColor(16711680);
			g.fillRect(infoBoxX, infoBoxY, infoBoxWidth, infoBoxHeight);
			drawDataChunk(infoTextId, g, 64, infoBoxY - 1, Graphics.HCENTER
					| Graphics.TOP);
		}
	}

 /**
  * Per group, the usable property values packed from row 0; optionIndices gives each row's
  * original option index.
  */
 public static String[][] optionValues;

 public static int[][] optionIndices;

 /**
  * Per group, indexed by original option index; only usable options get a text id.
  */
 public static int[][] optionTextIds;
}
