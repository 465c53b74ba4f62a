/*
 * Parses a packed little-endian resource into parallel tables: frames (pixel images or coloured
 * shapes), glyphs built from positioned frame parts, animation cells and palettes. It then draws
 * glyphs, animation cells and strings from those tables. decodeFrames must run before any getter
 * or draw call, and loadGlyphTable must run before the text methods, because it maps characters to
 * glyph indices and sets the line metrics. Text goes from drawWrapped or drawText to
 * drawTextLines, then drawGlyph, drawGlyphLayer (which recurses into nested glyphs), drawFrame and
 * drawFrameCore, which hands shapes to GameCanvas or draws cached or decoded pixels; run with
 * boundsMode 1 and a null Graphics, the same path only grows a bounding box held in static fields.
 * Static state such as the mark range, the bounds fields, measureText's results, wrapBuffer and
 * pixelBuffer is shared by every instance, so a result must be read before the next call replaces
 * it.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteFont
{
	static boolean flagA = false;
	private static boolean toggle = false;
	private static int cacheKeyO = 0;
	private static int cacheKeyP = 0;

	private int lastRow = -1;
	private int lastCol = -1;
	private int lastSlot = -1;
	private static final boolean ready;
	private static int[] scratch;
	private boolean dirty = false;
	/**
	 * Palette in use before a text call; drawWrapped and drawTextLines restore it at the end, and
	 * the \001 escape with argument 255 returns to it.
	 */
	private static int savedPalette;
	/**
	 * Widest line in pixels from the last measureText call; drawTextLines reads it for right and
	 * centre alignment.
	 */
	static int maxWidth;
	/**
	 * Total text height from the last measureText call: lineHeight for the first line plus
	 * lineSpacing + lineHeight for each newline.
	 */
	static int lineY;
	private boolean loaded = false;
	/**
	 * Set by loadGlyphTable from glyph 0: ascent plus the y offset of its second part.
	 */
	private int lineHeight;
	/**
	 * Extra gap between lines: the y offset of glyph 0's third part minus that of its second part.
	 */
	int lineSpacing;
	/**
	 * Advance for a space: the x offset of the first part of the glyph that ' ' maps to.
	 */
	private int spaceWidth;
	private int frameMode = 0;
	/**
	 * Distance from the top of a line to its baseline: the negated y offset of glyph 0's first
	 * part. drawTextLines adds it to the y it is given.
	 */
	private int ascent;
	/**
	 * Toggled by the \_ escape in drawTextLines and kept between calls, since nothing resets it.
	 */
	private boolean underline = false;
	/**
	 * Toggled by \^. While it is on, drawTextLines draws each glyph a second time one pixel to the
	 * right, and measureText and wrapText add one pixel per glyph.
	 */
	private boolean italic = false;
	private byte rawData[] = null;
	/**
	 * Hash buckets for character codes: row code % glyphCount starts with a (code, glyph) pair and
	 * may continue with further pairs for codes that share the bucket.
	 */
	short glyphTable[][];
	private short glyphCount;
	private int selectedIndex = -1;
	private int boundsBuf[] = new int[4];
	/**
	 * Shared by all instances; wrapText returns this same array, so a second call overwrites the
	 * lines of the first.
	 */
	private static short wrapBuffer[];
	/**
	 * Character range [markStart, markEnd) and the cap markLimit, which measureText and
	 * drawTextLines use instead of the whole string; -1 turns each one off. drawWrapped sets the
	 * range for each line and clears it afterwards.
	 */
	private static int markStart;
	private static int markEnd;
	private static int markLimit;
	private boolean pixelMode = false;
	private static int prevMark;
	private static int prevEnd;
	/**
	 * While this is 1, drawFrameCore only grows boundsMinX..boundsMaxY and draws nothing;
	 * renderFrame and boundsCore set it around a drawing pass with a null Graphics.
	 */
	private static int boundsMode;
	/**
	 * Output buffer of decodePixels, shared by all instances; the array returned by decodeFrameRgb
	 * is overwritten by the next decode.
	 */
	static int pixelBuffer[];
	private static int pixelBufferAlt[];
	private int frameCount;
	private byte frameData[];
	private byte frameData2[];
	/**
	 * Read by getFrameWidth and getFrameHeight as the frame's width and height, unsigned 16-bit.
	 */
	private short frameX[];
	private short frameY[];
	/**
	 * Extra 16-bit parameters of shape frames, packed back to back. frameOpIndex holds pairs of
	 * (frame index, first position in frameOps) that findRecordIndex searches.
	 */
	private short frameOps[];
	private short frameOpIndex[];
	/**
	 * Per glyph: the number of parts (read by getGlyphCount) and the index of its first part in
	 * the per-part arrays.
	 */
	private byte glyphWidths[];
	private short glyphStart[];
	/**
	 * Four values per glyph (x, y, width, height), stored as bytes or as 16-bit values depending
	 * on flag 0x400 or flagsExt bit 4.
	 */
	private byte glyphMetrics8[];
	private short glyphMetrics16[];
	private byte glyphFlags[];
	private short glyphTilesX[];
	private byte boundsBytes[];
	private short boundsShorts[];
	/**
	 * Running totals of the per-glyph rectangle counts, one entry longer than the glyph count, so
	 * glyph i owns rectangles boundsStart[i] to boundsStart[i+1]-1.
	 */
	private short boundsStart[];
	private byte lineFlags[];
	/**
	 * Per part: the index of the frame or nested glyph it draws, its x and y offsets, and its code
	 * byte (glyphCodes). Bit 0x10 of the code byte marks a nested glyph and its low bits give a
	 * transform.
	 */
	private byte glyphIndexBytes[];
	private short glyphIndexShorts[];
	private byte glyphCodes[];
	private short offsetXShort[];
	private short offsetYShort[];
	private byte offsetXBytes[];
	private byte offsetYBytes[];
	/**
	 * Per animation: the number of cells and the index of the first cell in the cell arrays.
	 */
	private byte frameBytes[];
	private short frameOffsets[];
	private byte frameSprite[];
	/**
	 * Per cell: the low 8 bits of the glyph, a byte read by getFrameDuration, the x and y offsets,
	 * and an attribute byte. The low 4 attribute bits are a transform and bits 0xc0 supply glyph
	 * index bits 8 and 9.
	 */
	private byte cellBytes[];
	private byte cellData[];
	private short cellValuesA[];
	private short cellValuesB[];
	private byte cellValuesBytesA[];
	private byte cellValuesBytesB[];
	private byte cellAttrs[];
	/**
	 * Rows of frame index remaps. When currentFrame is at least 0, drawFrameCore and
	 * drawGlyphLayer replace a frame index i with paletteTable[currentFrame][i]; decodeFrames
	 * leaves currentFrame at -1.
	 */
	private short paletteTable[][];
	private short pixelRows[][];
	private byte paletteBytes[][];
	private int currentFrame;
	/**
	 * Pixel bytes of all image frames back to back, with pixelOffsets giving each frame's start.
	 */
	private byte pixelData[];
	private int pixelOffsets[];
	/**
	 * Format bits read from the header: 4 per-frame palette set byte, 0x10 16-bit frame sizes,
	 * 0x80 32-bit pixel block lengths, 0x400 16-bit offsets, metrics and rectangles, 0x1000
	 * metrics computed at load, 0x8000 per-glyph rectangles present, 0x40000 16-bit cell offsets,
	 * 0x100000 16-bit part indices, 0x1000000 palettes and pixels present, 0x40000000 a palette
	 * set count byte.
	 */
	private int flags;
	private short frameCacheShort[][][];
	/**
	 * Colour arrays indexed [palette set][palette index]; a frame's set comes from glyphBits and
	 * the index from currentPalette.
	 */
	private int paletteCache[][][];
	private byte pixelCache[];
	/**
	 * Number of palettes in each set; each set's count byte overwrites it, so the last one read
	 * holds.
	 */
	int paletteSize;
	private int paletteLengths[];
	private int currentPalette;
	private boolean hasAlpha;
	private boolean hasAlphaBlend;
	private int flagsExt;
	private short encoding;
	/**
	 * Per palette set: maskBits selects the colour index bits of a run-length byte, and maskShift
	 * is the number of bits below the run count.
	 */
	private int maskBits[];
	private int maskShift[];
	static int boundsWidth;
	static int boundsHeight;
	private static int counter;
	private int frameCacheLayer[][][];
	/**
	 * Per palette index, one OffscreenImage per frame, filled by cacheFrames.
	 */
	private OffscreenImage frameCache[][];
	private OffscreenImage layerCache[];
	private int frameWidths[];
	private int frameHeights[];
	private int frameOriginX[];
	private int frameOriginY[];
	private int frameLayer[];
	/**
	 * Indexed by a 3-bit transform code; the value is passed to GameCanvas.drawFrameBufferRegion,
	 * and 0 selects the plain drawImage path instead.
	 */
	private static int transformA[] = {
		0, 2, 1, 3, 5, 7, 4, 6
	};
	/**
	 * transformB, transformC and transformD give the code that results from applying transform bit
	 * 1, 2 or 4 on top of an existing code; e.g. transformB[2] is 3.
	 */
	private static int transformB[] = {
		1, 0, 3, 2, 6, 7, 4, 5
	};
	private static int transformC[] = {
		2, 3, 0, 1, 5, 4, 7, 6
	};
	private static int transformD[] = {
		4, 5, 6, 7, 3, 2, 1, 0
	};
	private byte glyphKind[];
	private byte glyphBits[];
	private int glyphColor[];
	private static int boundsMinX;
	private static int boundsMinY;
	private static int boundsMaxX;
	private static int boundsMaxY;
	/**
	 * Shared four-int scratch: drawFrame passes width and height in its first two slots, and
	 * decodeFrames receives glyph boxes in it.
	 */
	static int tmpBounds[] = new int[4];
	/**
	 * When set, System.gc() is requested before and after large allocations and releases.
	 */
	private static boolean gcHint;
	static boolean inverse;
	/**
	 * A character equal to separator counts as a break point for wrapText but has no width and is
	 * not drawn.
	 */
	static char separator;
	private int lastTile = -1;
	static boolean debugDraw;
	private static boolean wrapEnabled;
	private static int lastGroup;
	private static int lastGroup2;

	static
	{
		ready = false;
		scratch = null;
		markStart = -1;
		markEnd = -1;
		markLimit = -1;
		prevMark = -1;
		prevEnd = -1;
		boundsMode = 0;
		boundsWidth = 128;
		boundsHeight = 160;
		counter = 0;
		gcHint = true;
		inverse = false;
		separator = '|';
		debugDraw = false;
		wrapEnabled = false;
		lastGroup = -1;
		lastGroup2 = -1;
	}

	/**
	 * Drops references to the parsed tables so the memory can be reclaimed, clearing inner rows
	 * first. Afterwards the getters that read glyphWidths, frameOffsets, cellBytes or the metrics
	 * throw NullPointerException, while glyphTable, pixelData, glyphKind and the cell offset
	 * arrays stay.
	 */
	final void releaseBuffers()
	{
		frameData = null;
		frameData2 = null;
		frameX = null;
		frameY = null;
		glyphIndexShorts = null;
		glyphIndexBytes = null;
		glyphWidths = null;
		cellBytes = null;
		frameBytes = null;
		glyphStart = null;
		glyphMetrics8 = null;
		glyphMetrics16 = null;
		glyphFlags = null;
		glyphTilesX = null;
		boundsBytes = null;
		boundsShorts = null;
		boundsStart = null;
		lineFlags = null;
		frameOffsets = null;
		frameSprite = null;
		if (paletteTable != null)
		{
			for (int i = 0; i < paletteTable.length; i++)
				paletteTable[i] = null;

			paletteTable = null;
		}
		if (paletteBytes != null)
		{
			for (int j = 0; j < paletteBytes.length; j++)
				paletteBytes[j] = null;

			paletteBytes = null;
		}
		if (pixelRows != null)
		{
			for (int k = 0; k < pixelRows.length; k++)
				pixelRows[k] = null;

			pixelRows = null;
		}
		if (paletteCache != null)
		{
			for (int l = 0; l < paletteCache.length; l++)
				paletteCache[l] = null;

			paletteCache = null;
		}
		SpriteFont spritefont = this;
		if (spritefont.frameCache != null)
		{
			for (int i1 = 0; i1 < spritefont.frameCache.length; i1++)
				spritefont.frameCache[i1] = null;

			spritefont.frameCache = null;
		}
		layerCache = null;
		frameWidths = null;
		frameHeights = null;
		frameOriginX = null;
		frameOriginY = null;
		frameLayer = null;
	}

	/**
	 * Parses the resource section by section in a fixed order: header flags, frames, glyph parts,
	 * optional rectangles, glyphs, cells, animations, then palettes and pixels. Each section
	 * starts with a 16-bit count, and the read position is handed from one section to the next.
	 */
	final void decodeFrames(byte abyte0[], int i)
	{
		int j4 = 0;
		byte abyte1[] = abyte0;
		SpriteFont spritefont = this;
		if (abyte1 == null)
			return;
		try
		{
			if (gcHint)
				System.gc();
			// The first two bytes are skipped; the next four form the flags word.
			j4++;
			j4++;
			spritefont.flags = (abyte1[j4++] & 0xff) + ((abyte1[j4++] & 0xff) << 8) + ((abyte1[j4++] & 0xff) << 16) + ((abyte1[j4++] & 0xff) << 24);
			int l1 = j4;
			byte abyte2[] = abyte1;
			SpriteFont spritefont1 = spritefont;
			// Frame section: a 16-bit frame count, then for each frame a leading byte that is 0
			// for a pixel frame or 247 to 255 for a shape with a 4-byte colour.
			spritefont.frameCount = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
			if (spritefont1.frameCount > 0)
			{
				spritefont1.frameX = new short[spritefont1.frameCount];
				spritefont1.frameY = new short[spritefont1.frameCount];
				int i8 = 0;
				int j8 = 0;
				short aword0[][] = null;
				if ((spritefont1.flags & 4) != 0)
					spritefont1.glyphBits = new byte[spritefont1.frameCount];
				// l8 says a colour follows and i9 a width and height pair; l5, l6 and l7 request
				// 2, 4 or 3 extra values.
				int l8 = 0;
				int i9 = 0;
				for (int j5 = 0; j5 < spritefont1.frameCount; j5++)
				{
					int l5 = 0;
					int l6 = 0;
					int l7 = 0;
					// A pixel frame reads only its optional palette set byte (flag 4) before its
					// size.
					if ((abyte2[l1] & 0xff) == 0)
					{
						l1++;
						l8 = 0;
						i9 = 1;
						if ((spritefont1.flags & 4) != 0)
							spritefont1.glyphBits[j5] = abyte2[l1++];
					} else
					if ((abyte2[l1] & 0xff) == 255)
					{
						l1++;
						// ensureRowBuffers allocates glyphKind and glyphColor on the first shape
						// frame, sized for all frames, so pixel frames keep kind 0.
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 1;
						l8 = 1;
						i9 = 1;
					} else
					if ((abyte2[l1] & 0xff) == 254)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 2;
						l8 = 1;
						i9 = 1;
					} else
					if ((abyte2[l1] & 0xff) == 253)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						// Kind 5 reads a size but no colour. drawFrameCore never draws it, and
						// countMatching and frameIndices use the parts that point at it as anchor
						// points.
						spritefont1.glyphKind[j5] = 5;
						l8 = 0;
						i9 = 1;
					} else
					if ((abyte2[l1] & 0xff) == 252)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 3;
						l8 = 1;
						i9 = 1;
						// Kinds 3 and 4 add two 16-bit values, which later become the angle
						// arguments of drawArc and fillArc.
						l5 = 1;
					} else
					if ((abyte2[l1] & 0xff) == 251)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 4;
						l8 = 1;
						i9 = 1;
						l5 = 1;
					} else
					if ((abyte2[l1] & 0xff) == 250)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 6;
						l8 = 1;
						i9 = 0;
						// Kinds 6 and 7 have no width and height; their four 16-bit values are the
						// offsets of two triangle corners from the draw position.
						l6 = 1;
					} else
					if ((abyte2[l1] & 0xff) == 249)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 7;
						l8 = 1;
						i9 = 0;
						l6 = 1;
					} else
					if ((abyte2[l1] & 0xff) == 248)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 8;
						l8 = 1;
						i9 = 1;
						// Kind 8 has a colour and a size only; drawFrameCore draws it as a line
						// across its box.
						l6 = 0;
					} else
					if ((abyte2[l1] & 0xff) == 247)
					{
						l1++;
						spritefont1.ensureRowBuffers(spritefont1.frameCount);
						spritefont1.glyphKind[j5] = 9;
						// Kind 9 reads a second 4-byte colour and a direction byte before the
						// size.
						l7 = 1;
						l8 = 1;
						i9 = 1;
						l6 = 0;
					}
					if (l8 != 0)
					{
						spritefont1.glyphColor[j5] = (abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8) + ((abyte2[l1++] & 0xff) << 16) + ((abyte2[l1++] & 0xff) << 24);
					}
					if (l7 != 0)
					{
						if (aword0 == null)
							aword0 = new short[spritefont1.frameCount][];
						short aword2[] = new short[3];
						// The second colour is split into its low and high 16 bits so it fits the
						// short array; drawFrameCore joins the halves again.
						int i10 = (abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8) + ((abyte2[l1++] & 0xff) << 16) + ((abyte2[l1++] & 0xff) << 24);
						aword2[0] = (short)i10;
						aword2[1] = (short)(i10 >> 16);
						aword2[2] = abyte2[l1++];
						aword0[j5] = aword2;
						i8++;
						j8 += 3;
					}
					if (i9 != 0)
					{
						if ((spritefont1.flags & 0x10) == 0)
						{
							spritefont1.frameX[j5] = (short)(abyte2[l1++] & 0xff);
							spritefont1.frameY[j5] = (short)(abyte2[l1++] & 0xff);
						} else
						{
							spritefont1.frameX[j5] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
							spritefont1.frameY[j5] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
						}
					}
					if (l5 != 0)
					{
						if (aword0 == null)
							aword0 = new short[spritefont1.frameCount][];
						short aword1[] = new short[2];
						aword1[0] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
						aword1[1] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
						aword0[j5] = aword1;
						i8++;
						j8 += 2;
					}
					if (l6 != 0)
					{
						if (aword0 == null)
							aword0 = new short[spritefont1.frameCount][];
						short aword3[] = new short[4];
						aword3[0] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
						aword3[1] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
						aword3[2] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
						aword3[3] = (short)((abyte2[l1++] & 0xff) + ((abyte2[l1++] & 0xff) << 8));
						aword0[j5] = aword3;
						i8++;
						j8 += 4;
					}
				}

				// Repacks the per-frame extras: frameOps gets the values back to back and
				// frameOpIndex one (frame, start) pair per shape frame. E.g. a kind-3 frame 4
				// followed by a kind-6 frame 7 gives frameOpIndex {4, 0, 7, 2} and six frameOps
				// values.
				if (i8 > 0)
				{
					spritefont1.frameOps = new short[j8];
					spritefont1.frameOpIndex = new short[i8 << 1];
					int k1 = 0;
					short word0 = 0;
					for (short word1 = 0; word1 < spritefont1.frameCount; word1++)
					{
						int i6 = -1;
						if (spritefont1.glyphKind[word1] == 3 || spritefont1.glyphKind[word1] == 4)
							i6 = 2;
						else
						if (spritefont1.glyphKind[word1] == 6 || spritefont1.glyphKind[word1] == 7)
							i6 = 4;
						else
						if (spritefont1.glyphKind[word1] == 9)
							i6 = 3;
						if (i6 > 0)
						{
							spritefont1.frameOpIndex[k1 << 1] = word1;
							spritefont1.frameOpIndex[(k1 << 1) + 1] = word0;
							for (int j6 = 0; j6 < i6; j6++)
							{
								spritefont1.frameOps[word0] = aword0[word1][j6];
								word0++;
							}

							// Releases the temporary per-frame array once its values are copied.
							aword0[word1] = null;
							k1++;
						}
					}

				}
			}
			byte abyte3[] = abyte1;
			int l2 = l1;
			SpriteFont spritefont2 = spritefont;
			short word2;
			// Part section: for each part, a frame or glyph index (1 byte, or 2 with flag
			// 0x100000), x and y offsets (1 byte each, or 2 with 0x400), and a code byte.
			if ((word2 = (short)((abyte3[l2++] & 0xff) + ((abyte3[l2++] & 0xff) << 8))) > 0)
			{
				if ((spritefont2.flags & 0x100000) != 0)
					spritefont2.glyphIndexShorts = new short[word2];
				else
					spritefont2.glyphIndexBytes = new byte[word2];
				if ((spritefont2.flags & 0x400) != 0)
				{
					spritefont2.offsetXShort = new short[word2];
					spritefont2.offsetYShort = new short[word2];
				} else
				{
					spritefont2.offsetXBytes = new byte[word2];
					spritefont2.offsetYBytes = new byte[word2];
				}
				spritefont2.glyphCodes = new byte[word2];
				for (int k2 = 0; k2 < word2; k2++)
				{
					if ((spritefont2.flags & 0x100000) != 0)
						spritefont2.glyphIndexShorts[k2] = (short)((abyte3[l2++] & 0xff) + ((abyte3[l2++] & 0xff) << 8));
					else
						spritefont2.glyphIndexBytes[k2] = abyte3[l2++];
					if ((spritefont2.flags & 0x400) != 0)
						if ((spritefont2.flags & 0x400) != 0)
						{
							spritefont2.offsetXShort[k2] = (short)((abyte3[l2++] & 0xff) + ((abyte3[l2++] & 0xff) << 8));
							spritefont2.offsetYShort[k2] = (short)((abyte3[l2++] & 0xff) + ((abyte3[l2++] & 0xff) << 8));
						} else
						{
							spritefont2.offsetXShort[k2] = abyte3[l2++];
							spritefont2.offsetYShort[k2] = abyte3[l2++];
						}
					else
					{
						spritefont2.offsetXBytes[k2] = abyte3[l2++];
						spritefont2.offsetYBytes[k2] = abyte3[l2++];
					}
					spritefont2.glyphCodes[k2] = abyte3[l2++];
				}

			}
			byte abyte4[] = abyte1;
			int i3 = l2;
			SpriteFont spritefont3 = spritefont;
			// Optional rectangle section: a count n, then 4·n values stored as bytes or as 16-bit
			// values according to flag 0x400.
			if ((spritefont.flags & 0x8000) != 0)
			{
				short word3 = (short)((abyte4[i3++] & 0xff) + ((abyte4[i3++] & 0xff) << 8));
				if ((spritefont3.flags & 0x400) == 0)
				{
					spritefont3.boundsBytes = new byte[word3 << 2];
					System.arraycopy(abyte4, i3, spritefont3.boundsBytes, 0, word3 << 2);
					i3 += word3 << 2;
				} else
				{
					spritefont3.boundsShorts = new short[word3 << 2];
					i3 = readShorts(abyte4, i3, spritefont3.boundsShorts, 0, word3 << 2, false);
				}
			}
			short word4;
			// Glyph section: for each glyph, a part count byte, a 16-bit first part, and with
			// 0x8000 a rectangle count byte that feeds the running totals in boundsStart. E.g.
			// counts 2 and 3 give boundsStart {0, 2, 5}.
			if ((word4 = (short)((abyte4[i3++] & 0xff) + ((abyte4[i3++] & 0xff) << 8))) > 0)
			{
				spritefont3.glyphWidths = new byte[word4];
				spritefont3.glyphStart = new short[word4];
				if ((spritefont3.flags & 0x8000) != 0)
					spritefont3.boundsStart = new short[word4 + 1];
				short word5 = 0;
				for (int j3 = 0; j3 < word4; j3++)
				{
					spritefont3.glyphWidths[j3] = abyte4[i3++];
					spritefont3.glyphStart[j3] = (short)((abyte4[i3++] & 0xff) + ((abyte4[i3++] & 0xff) << 8));
					if ((spritefont3.flags & 0x8000) != 0)
					{
						if ((spritefont3.flags & 0x8000) != 0)
						{
							spritefont3.boundsStart[j3] = word5;
							word5 += abyte4[i3++];
						}
					}
				}

				if ((spritefont3.flags & 0x8000) != 0)
					spritefont3.boundsStart[spritefont3.boundsStart.length - 1] = word5;
				// Metrics are read here only when flag 0x1000 is clear; otherwise they are
				// computed at the end from the drawn parts.
				if ((spritefont3.flags & 0x1000) == 0)
				{
					int k3 = word4 << 2;
					if ((spritefont3.flags & 0x400) == 0)
					{
						spritefont3.glyphMetrics8 = new byte[k3];
						for (int i4 = 0; i4 < k3; i4++)
							spritefont3.glyphMetrics8[i4] = abyte4[i3++];

					} else
					{
						spritefont3.glyphMetrics16 = new short[k3];
						for (int i4 = 0; i4 < k3; i4++)
							spritefont3.glyphMetrics16[i4] = (short)((abyte4[i3++] & 0xff) + ((abyte4[i3++] & 0xff) << 8));

					}
				}
			}
			byte abyte5[] = abyte1;
			int l3 = i3;
			SpriteFont spritefont4 = spritefont;
			short word6;
			// Cell section: for each cell, the glyph byte, the byte returned by getFrameDuration,
			// x and y (1 byte each, or 2 with 0x40000) and the attribute byte.
			if ((word6 = (short)((abyte5[l3++] & 0xff) + ((abyte5[l3++] & 0xff) << 8))) > 0)
			{
				spritefont4.cellBytes = new byte[word6];
				spritefont4.cellData = new byte[word6];
				if ((spritefont4.flags & 0x40000) != 0)
				{
					spritefont4.cellValuesA = new short[word6];
					spritefont4.cellValuesB = new short[word6];
				} else
				{
					spritefont4.cellValuesBytesA = new byte[word6];
					spritefont4.cellValuesBytesB = new byte[word6];
				}
				spritefont4.cellAttrs = new byte[word6];
				for (int k4 = 0; k4 < word6; k4++)
				{
					spritefont4.cellBytes[k4] = abyte5[l3++];
					spritefont4.cellData[k4] = abyte5[l3++];
					if ((spritefont4.flags & 0x40000) != 0)
					{
						spritefont4.cellValuesA[k4] = (short)((abyte5[l3++] & 0xff) + ((abyte5[l3++] & 0xff) << 8));
						spritefont4.cellValuesB[k4] = (short)((abyte5[l3++] & 0xff) + ((abyte5[l3++] & 0xff) << 8));
					} else
					{
						spritefont4.cellValuesBytesA[k4] = abyte5[l3++];
						spritefont4.cellValuesBytesB[k4] = abyte5[l3++];
					}
					spritefont4.cellAttrs[k4] = abyte5[l3++];
				}

			}
			byte abyte6[] = abyte1;
			int i5 = l3;
			SpriteFont spritefont5 = spritefont;
			short word7;
			// Animation section: for each animation, a cell count byte and a 16-bit first cell
			// index.
			if ((word7 = (short)((abyte6[i5++] & 0xff) + ((abyte6[i5++] & 0xff) << 8))) > 0)
			{
				spritefont5.frameBytes = new byte[word7];
				spritefont5.frameOffsets = new short[word7];
				for (int j5 = 0; j5 < word7; j5++)
				{
					spritefont5.frameBytes[j5] = abyte6[i5++];
					spritefont5.frameOffsets[j5] = (short)((abyte6[i5++] & 0xff) + ((abyte6[i5++] & 0xff) << 8));
				}

			}
			// Without frames there are no palettes or pixels to read, so decoding ends here.
			if (spritefont.frameCount <= 0)
			{
				if (gcHint)
					System.gc();
				return;
			}
			// Palette and pixel section, read only with flag 0x1000000 and only while bytes
			// remain.
			if ((spritefont.flags & 0x1000000) != 0)
			{
				int l7 = 0xffffff;
				int i8 = i5;
				SpriteFont spritefont6 = spritefont;
				if ((spritefont.flags & 0x1000000) != 0 && i8 < abyte1.length)
				{
					// word8 is the colour storage format handed to decodeRow. byte0 is the number
					// of palette sets: 1, unless flag 0x40000000 supplies a count byte.
					short word8 = (short)((abyte1[i8++] & 0xff) + ((abyte1[i8++] & 0xff) << 8));
					byte byte0 = 1;
					if ((spritefont6.flags & 0x40000000) != 0)
						byte0 = abyte1[i8++];
					if (spritefont6.paletteLengths == null)
						spritefont6.paletteLengths = new int[byte0];
					for (int j6 = 0; j6 < byte0; j6++)
					{
						int k6 = abyte1[i8++] & 0xff;
						spritefont6.paletteSize = k6;
						int i9;
						// Each set gives its palette count and the number of colours per palette,
						// where 0 stands for 256.
						if ((i9 = abyte1[i8++] & 0xff) == 0)
							i9 = 256;
						spritefont6.paletteLengths[j6] = i9;
						spritefont6.ensurePaletteSlots(byte0);
						i8 = spritefont6.decodeRow(i8, abyte1, word8, i9, j6, l7);
					}

					// The pixel encoding read here is used by decodePixels for every frame.
					spritefont6.encoding = (short)((abyte1[i8++] & 0xff) + ((abyte1[i8++] & 0xff) << 8));
					if (spritefont6.encoding == -23978)
					{
						spritefont6.hasAlpha = true;
						spritefont6.hasAlphaBlend = true;
					}
					// For these encodings a pixel byte holds a colour index in its low bits and a
					// run count above them. The loop counts the bits needed for length - 1: with
					// 16 colours, 15 needs 4 bits, so maskShift is 4 and maskBits is 15.
					if (spritefont6.encoding == 25840 || spritefont6.encoding == -22976)
					{
						if (spritefont6.maskBits == null)
						{
							spritefont6.maskBits = new int[byte0];
							spritefont6.maskShift = new int[byte0];
						}
						for (int j7 = 0; j7 < byte0; j7++)
						{
							int l8 = spritefont6.paletteLengths[j7] - 1;
							spritefont6.maskBits[j7] = 1;
							spritefont6.maskShift[j7] = 0;
							for (; l8 != 0; l8 >>= 1)
							{
								spritefont6.maskBits[j7] <<= 1;
								spritefont6.maskShift[j7]++;
							}

							spritefont6.maskBits[j7]--;
						}

					}
					if (spritefont6.frameCount > 0)
					{
						spritefont6.pixelOffsets = new int[spritefont6.frameCount];
						int k9 = 0;
						// l9 keeps the position of the first length field, because the second pass
						// reads the blocks again from there.
						int l9 = i8;
						// first pass: record where each frame's pixels start and skip over them
						for (int i10 = 0; i10 < spritefont6.frameCount; i10++)
						{
							int j10;
							if ((spritefont6.flags & 0x80) != 0)
								j10 = (abyte1[i8++] & 0xff) + ((abyte1[i8++] & 0xff) << 8) + ((abyte1[i8++] & 0xff) << 16) + ((abyte1[i8++] & 0xff) << 24);
							else
								j10 = (short)((abyte1[i8++] & 0xff) + ((abyte1[i8++] & 0xff) << 8));
							// Offsets are positions in pixelData, not in the input; e.g. blocks of
							// 10 and 6 bytes give offsets 0 and 10 and a 16-byte pixelData.
							spritefont6.pixelOffsets[i10] = k9;
							k9 += j10;
							i8 += j10;
						}

						int k10 = l9;
						spritefont6.pixelData = new byte[k9];
						for (int l10 = 0; l10 < spritefont6.frameCount; l10++)
						{
							int i11;
							if ((spritefont6.flags & 0x80) != 0)
								i11 = (abyte1[k10++] & 0xff) + ((abyte1[k10++] & 0xff) << 8) + ((abyte1[k10++] & 0xff) << 16) + ((abyte1[k10++] & 0xff) << 24);
							else
								i11 = (short)((abyte1[k10++] & 0xff) + ((abyte1[k10++] & 0xff) << 8));
							// Each block is copied to the offset the first pass recorded for it.
							System.arraycopy(abyte1, k10, spritefont6.pixelData, spritefont6.getPixelOffset(l10), i11);
							k10 += i11;
						}

					}
				}
			}
			// -1 disables frame index remapping; the 16 remap rows start empty.
			spritefont.currentFrame = -1;
			spritefont.paletteTable = new short[16][];
			// Computed metrics need the frames and parts read above, so this step runs last: each
			// glyph is drawn in bounds mode and its box stored as x, y, width, height.
			if ((spritefont.flags & 0x1000) != 0)
			{
				int j7;
				if ((j7 = spritefont.getGlyphTotal()) > 0)
				{
					int i11 = 0;
					if ((spritefont.flags & 0x400) != 0 || (spritefont.flagsExt & 4) != 0)
					{
						spritefont.glyphMetrics16 = new short[j7 << 2];
						for (int i9 = 0; i9 < j7; i9++)
						{
							// The box comes back as min x, min y, max x, max y, hence the
							// subtractions for width and height.
							spritefont.boundsWithPolicy(tmpBounds, i9, 0, 0, 0, false);
							spritefont.glyphMetrics16[i11++] = (short)tmpBounds[0];
							spritefont.glyphMetrics16[i11++] = (short)tmpBounds[1];
							spritefont.glyphMetrics16[i11++] = (short)(tmpBounds[2] - tmpBounds[0]);
							spritefont.glyphMetrics16[i11++] = (short)(tmpBounds[3] - tmpBounds[1]);
						}

					} else
					{
						spritefont.glyphMetrics8 = new byte[j7 << 2];
						for (int j9 = 0; j9 < j7; j9++)
						{
							spritefont.boundsWithPolicy(tmpBounds, j9, 0, 0, 0, false);
							spritefont.glyphMetrics8[i11++] = (byte)tmpBounds[0];
							spritefont.glyphMetrics8[i11++] = (byte)tmpBounds[1];
							spritefont.glyphMetrics8[i11++] = (byte)(tmpBounds[2] - tmpBounds[0]);
							spritefont.glyphMetrics8[i11++] = (byte)(tmpBounds[3] - tmpBounds[1]);
						}

					}
				}
			} else
			if ((spritefont.flagsExt & 4) != 0)
			{
				// Without computed metrics, flagsExt bit 4 is cleared, so the metric getters use
				// the storage chosen by flag 0x400 alone.
				spritefont.flagsExt &= -5;
			}
			if (gcHint)
				System.gc();
			return;
		}
		catch (Exception _ex)
		{
			// Any exception, such as reading past the end of a short array, ends decoding and
			// keeps the tables filled so far.
			return;
		}
	}

	/**
	 * Allocates only once; a later call with another size keeps the first arrays.
	 */
	private void ensureRowBuffers(int i)
	{
		if (glyphKind == null)
		{
			glyphKind = new byte[i];
			for (int j = 0; j < i; j++)
				glyphKind[j] = 0;

		}
		if (glyphColor == null)
			glyphColor = new int[i];
	}

	/**
	 * Drops palettes and pixel bytes. Afterwards hasPaletteData is false, so decodeFrameRgb
	 * returns null and image frames can only be drawn from images cacheFrames already built.
	 */
	final void resetDecodeBuffers(boolean flag)
	{
		pixelCache = null;
		frameCacheShort = null;
		paletteCache = null;
		pixelData = null;
		pixelOffsets = null;
		if (gcHint)
			System.gc();
	}

	final int getFrameDuration(int i, int j)
	{
		// Byte of cell j of animation i, read as unsigned.
		return cellData[frameOffsets[i] + j] & 0xff;
	}

	final int getFrameCount(int i)
	{
		return frameBytes[i] & 0xff;
	}

	final int getGlyphCount(int i)
	{
		return glyphWidths[i] & 0xff;
	}

	/**
	 * Every frame counts as kind 0 (a pixel frame) while glyphKind has not been allocated.
	 */
	private int getGlyphKind(int i)
	{
		if (glyphKind != null)
			return glyphKind[i];
		else
			return 0;
	}

	final int getFrameWidth(int i)
	{
		return frameX[i] & 0xffff;
	}

	final int getFrameHeight(int i)
	{
		return frameY[i] & 0xffff;
	}

	/**
	 * Cell x offset, signed in both storages; the byte form widens from a signed byte.
	 */
	private int getCellValue(int i)
	{
		if ((flags & 0x40000) != 0)
			return cellValuesA[i];
		else
			return cellValuesBytesA[i];
	}

	final int getCellValueAt(int i, int j)
	{
		return getCellValue(frameOffsets[i] + j);
	}

	private int getCellValueB(int i)
	{
		if ((flags & 0x40000) != 0)
			return cellValuesB[i];
		else
			return cellValuesBytesB[i];
	}

	private int getCellValueBAt(int i, int j)
	{
		return getCellValueB(frameOffsets[i] + j);
	}

	/**
	 * Part offsets are signed in both storages.
	 */
	private int readOffsetX(int i)
	{
		if ((flags & 0x400) != 0)
			return offsetXShort[i];
		else
			return offsetXBytes[i];
	}

	private int readOffsetY(int i)
	{
		if ((flags & 0x400) != 0)
			return offsetYShort[i];
		else
			return offsetYBytes[i];
	}

	/**
	 * Width of glyph i's box, stored unsigned in the third of its four metric slots.
	 */
	final int getBoundsWidth(int i)
	{
		if ((flags & 0x400) == 0 && (flagsExt & 4) == 0)
			return glyphMetrics8[(i << 2) + 2] & 0xff;
		else
			return glyphMetrics16[(i << 2) + 2] & 0xffff;
	}

	final int getBoundsHeight(int i)
	{
		if ((flags & 0x400) == 0 && (flagsExt & 4) == 0)
			return glyphMetrics8[(i << 2) + 3] & 0xff;
		else
			return glyphMetrics16[(i << 2) + 3] & 0xffff;
	}

	/**
	 * x and y come back signed.
	 */
	final int getOffsetX(int i)
	{
		if ((flags & 0x400) == 0 && (flagsExt & 4) == 0)
			return glyphMetrics8[i << 2];
		else
			return glyphMetrics16[i << 2];
	}

	final int getOffsetY(int i)
	{
		if ((flags & 0x400) == 0 && (flagsExt & 4) == 0)
			return glyphMetrics8[(i << 2) + 1];
		else
			return glyphMetrics16[(i << 2) + 1];
	}

	/**
	 * Index of the frame or nested glyph that part i draws; the byte form is unsigned, so it
	 * reaches at most 255.
	 */
	private int readGlyphValue(int i)
	{
		readGlyphByte(i);
		int j;
		if ((flags & 0x100000) != 0)
			j = glyphIndexShorts[i];
		else
			j = glyphIndexBytes[i] & 0xff;
		return j;
	}

	final int getGlyphValue(int i, int j)
	{
		return readGlyphValue(glyphIndex(i, j));
	}

	private int readGlyphByte(int i)
	{
		return glyphCodes[i] & 0xff;
	}

	final int getGlyphByte(int i, int j)
	{
		return readGlyphByte(glyphIndex(i, j));
	}

	/**
	 * Part j of glyph i, as an index into the per-part arrays.
	 */
	private int glyphIndex(int i, int j)
	{
		return glyphStart[i] + j;
	}

	final int getGlyphOffsetX(int i, int j)
	{
		return readOffsetX(glyphStart[i] + j);
	}

	final int getGlyphOffsetY(int i, int j)
	{
		return readOffsetY(glyphStart[i] + j);
	}

	/**
	 * Combines cellBytes with attribute bits 0xc0 moved to bits 8 and 9: attribute 0x41 with byte
	 * 5 gives glyph 261 (5 | 0x100).
	 */
	final int getCellGlyph(int i, int j)
	{
		int k = frameOffsets[i] + j;
		return cellBytes[k] & 0xff | (cellAttrs[k] & 0xc0) << 2;
	}

	/**
	 * Returns in ai the box {minX, minY, maxX, maxY} of cell j of animation i placed at (k, l),
	 * found by running drawFrameTransformed with a null Graphics in bounds mode. The fields start
	 * at inverted extremes, so a cell whose glyph has no parts leaves Integer.MAX_VALUE and
	 * MIN_VALUE in ai.
	 */
	final void renderFrame(int ai[], int i, int j, int k, int l, int i1)
	{
		boundsMinX = 0x7fffffff;
		boundsMinY = 0x7fffffff;
		boundsMaxX = 0x80000000;
		boundsMaxY = 0x80000000;
		boundsMode = 1;
		drawFrameTransformed(null, i, j, k, l, 0, 0, 0);
		boundsMode = 0;
		ai[0] = boundsMinX;
		ai[1] = boundsMinY;
		ai[2] = boundsMaxX;
		ai[3] = boundsMaxY;
	}

	/**
	 * Measures glyph i at the origin with no transform by drawing it in bounds mode.
	 */
	private void boundsWithPolicy(int ai[], int i, int j, int k, int l, boolean flag)
	{
		boundsCore(ai, i, 0, 0, 0, false, true);
	}

	/**
	 * With flag1 false, works from the stored metrics; with flag1 true, draws glyph i in bounds
	 * mode at (j, k) with transform l. Either way the static bounds fields and ai receive min x,
	 * min y, max x, max y.
	 */
	private void boundsCore(int ai[], int i, int j, int k, int l, boolean flag, boolean flag1)
	{
		if (!flag1)
		{
			int i1 = getOffsetX(i);
			int j1 = getOffsetY(i);
			int k1 = getBoundsWidth(i);
			int l1 = getBoundsHeight(i);
			// Mirroring keeps the box width: x 2 with width 5 spans 2..7, and after a flip x
			// becomes -7, spanning -7..-2.
			if ((l & 1) != 0)
				i1 = -i1 - k1;
			if ((l & 2) != 0)
				j1 = -j1 - l1;
			// Bit 4 swaps the axes: the new x is -y - height, the new y is the old x, and width
			// and height are exchanged.
			if ((l & 4) != 0)
			{
				int i5 = i1;
				i1 = -j1 - l1;
				j1 = i5;
				int j5 = k1;
				k1 = l1;
				l1 = j5;
			}
			boundsMinX = j + i1;
			boundsMinY = k + j1;
			boundsMaxX = boundsMinX + k1;
			boundsMaxY = boundsMinY + l1;
		} else
		{
			boundsMinX = 0x7fffffff;
			boundsMinY = 0x7fffffff;
			boundsMaxX = 0x80000000;
			boundsMaxY = 0x80000000;
			boundsMode = 1;
			drawGlyph(null, i, j, k, l, 0, 0);
			boundsMode = 0;
		}
		ai[0] = boundsMinX;
		ai[1] = boundsMinY;
		ai[2] = boundsMaxX;
		ai[3] = boundsMaxY;
	}

	final void boundsCoreSimple(int ai[], int i, int j, int k, int l)
	{
		boundsCore(ai, i, j, k, l, false, false);
	}

	/**
	 * Box of cell j of animation i placed at (k, l) with the extra transform i1, taken from stored
	 * metrics. The cell's own transform is composed with i1's bits, and its offset is mirrored or
	 * turned the same way as in drawFrameTransformed.
	 */
	final void computeTransformedBounds(int ai[], int i, int j, int k, int l, int i1)
	{
		int k1 = cellAttrs[frameOffsets[i] + j] & 0xf;
		if ((i1 & 1) != 0)
			k1 = transformB[k1 & 7] | k1 & -8;
		if ((i1 & 2) != 0)
			k1 = transformC[k1 & 7] | k1 & -8;
		if ((i1 & 4) != 0)
			k1 = transformD[k1 & 7] | k1 & -8;
		int l1 = getCellGlyph(i, j);
		int j2 = getCellValueAt(i, j);
		int k2 = getCellValueBAt(i, j);
		if ((i1 & 1) != 0)
			j2 = -j2;
		if ((i1 & 2) != 0)
			k2 = -k2;
		if ((i1 & 4) != 0)
		{
			int j3 = j2;
			j2 = -k2;
			k2 = j3;
		}
		boundsCore(ai, l1, k + j2, l + k2, k1, false, false);
	}

	/**
	 * Palette set for frame i; 0 when no set bytes were read.
	 */
	private int getGlyphBits(int i)
	{
		if (glyphBits == null)
			return 0;
		else
			return glyphBits[i];
	}

	/**
	 * Null for an index outside paletteSize or beyond the set's slots; decodePixels then reports
	 * failure.
	 */
	private int[] getPaletteColors(int i, int j)
	{
		if (j >= 0 && j < paletteSize && paletteCache != null && j < paletteCache[i].length)
			return paletteCache[i][j];
		else
			return null;
	}

	final int getType()
	{
		return frameMode;
	}

	final int getAnimationCount()
	{
		if (frameBytes == null)
			return 0;
		else
			return frameBytes.length;
	}

	final int getGlyphTotal()
	{
		if (glyphWidths == null)
			return 0;
		else
			return glyphWidths.length;
	}

	/**
	 * True only while the pixel data from decodeFrames is still held.
	 */
	private boolean hasPaletteData(int i)
	{
		if (pixelOffsets == null)
			return false;
		return pixelData != null;
	}

	private int getPixelOffset(int i)
	{
		if (pixelOffsets != null)
			return pixelOffsets[i];
		else
			return -1;
	}

	/**
	 * Counts the parts of glyph i that point directly at a kind-5 frame, skipping nested glyphs. j
	 * restricts the count to parts that use frame j; -1 accepts any.
	 */
	private int countMatching(int i, int j)
	{
		int k = getGlyphCount(i);
		int l = 0;
		for (int i1 = 0; i1 < k; i1++)
		{
			int j1 = getGlyphValue(i, i1);
			int k1;
			if (((k1 = getGlyphByte(i, i1)) & 0x10) == 0 && getGlyphKind(j1) == 5)
			{
				if (j != -1)
				{
					if (j != j1)
						continue;
				}
				l++;
			}
		}

		return l;
	}

	/**
	 * Collects the kind-5 anchor points of glyph i that match frame k (-1 for any). With an even j
	 * each point takes two slots (x, y); with an odd j it takes four (x, y, frame, part index); a
	 * j above 1 also puts the point count in slot 0. E.g. three points with j = 3 need 3 << 2 = 12
	 * slots plus the count, 13 in all. ai is reused when long enough, and null is returned when
	 * nothing matches.
	 */
	final int[] frameIndices(int i, int ai[], int j, int k)
	{
		int l = 0;
		int ai1[];
		int i1;
		if ((i1 = countMatching(i, k)) > 0)
		{
			ai1 = ai;
			// The shift amount is 1 + (j & 1), since + binds tighter than <<.
			int l1 = i1 << 1 + (j & 1);
			int k1 = l1 + (j > 1 ? 1 : 0);
			if (ai1 == null || ai1.length < k1)
				ai1 = new int[k1];
			int j1 = getGlyphCount(i);
			if (j > 1)
			{
				// Once the count is written, j drops to 0 or 1, so the per-point layout below
				// follows its low bit.
				j -= 2;
				ai1[l++] = i1;
			}
			for (int i2 = 0; i2 < j1; i2++)
			{
				int j2 = getGlyphValue(i, i2);
				int k2;
				if (((k2 = getGlyphByte(i, i2)) & 0x10) == 0 && getGlyphKind(j2) == 5)
				{
					if (k != -1)
					{
						if (k != j2)
							continue;
					}
					ai1[l] = getGlyphOffsetX(i, i2);
					ai1[l + 1] = getGlyphOffsetY(i, i2);
					if (j == 0)
						l += 2;
					else
					{
						ai1[l + 2] = j2;
						ai1[l + 3] = i2;
						l += 4;
					}
				}
			}

			return ai1;
		}
		return null;
	}

	/**
	 * Returns the anchor points of the glyph used by cell j of animation i, moved by the cell's
	 * offset and mirrored for the cell's flip bits. The loop covers countMatching(j1, -1) points
	 * of two slots each.
	 */
	final int[] alignedBounds(int i, int j, int ai[], int k, int l)
	{
		int j1 = getCellGlyph(i, j);
		int ai1[];
		if ((ai1 = frameIndices(j1, ai, 0, -1)) != null)
		{
			int k1 = countMatching(j1, -1);
			int i1 = cellAttrs[frameOffsets[i] + j] & 0xf;
			int l1 = getCellValueAt(i, j);
			int i2 = getCellValueBAt(i, j);
			int j2 = 0;
			for (int k2 = 0; k2 < k1; k2++)
			{
				ai1[j2] += l1;
				ai1[j2 + 1] += i2;
				// Mirrors around the cell x: point 3 with cell x 10 first becomes 13, then -13 +
				// 20 = 7, which is 10 - 3.
				if ((i1 & 1) != 0)
				{
					ai1[j2] = -ai1[j2];
					ai1[j2] += l1 << 1;
				}
				if ((i1 & 2) != 0)
				{
					int k3 = j2 + 1;
					ai1[k3] = -ai1[k3];
					ai1[j2 + 1] += i2 << 1;
				}
				j2 += 2;
			}

		}
		return ai1;
	}

	/**
	 * Number of rectangles glyph i has; 0 when the section was absent.
	 */
	final int getBoundsSize(int i)
	{
		if (boundsStart != null)
			return boundsStart[i + 1] - boundsStart[i];
		else
			return 0;
	}

	/**
	 * Writes rectangle j of glyph i into ai as x, y, width, height, with x and y signed and the
	 * sizes unsigned. A glyph without rectangles gets all zeros, and a missing table leaves ai
	 * unchanged.
	 */
	final void getBoundsRect(int i, int j, int ai[], int k)
	{
		if (boundsStart == null || ai == null)
			return;
		short word0 = boundsStart[i];
		short word1;
		int k1;
		if ((k1 = (word1 = boundsStart[i + 1]) - word0) <= 0 || k1 <= 0)
		{
			ai[0] = 0;
			ai[1] = 0;
			ai[2] = 0;
			ai[3] = 0;
			return;
		}
		// Computes (first rectangle + j) * 4, since + binds tighter than <<.
		int l = word0 + j << 2;
		if ((flags & 0x400) != 0)
		{
			if (boundsShorts == null)
				return;
			ai[0] = boundsShorts[l];
			ai[1] = boundsShorts[l + 1];
			ai[2] = boundsShorts[l + 2] & 0xffff;
			ai[3] = boundsShorts[l + 3] & 0xffff;
		} else
		{
			if (boundsBytes == null)
				return;
			ai[0] = boundsBytes[l];
			ai[1] = boundsBytes[l + 1];
			ai[2] = boundsBytes[l + 2] & 0xff;
			ai[3] = boundsBytes[l + 3] & 0xff;
		}
	}

	/**
	 * Picks an output buffer that differs from the input, so transformPixels never writes over its
	 * source: normally pixelBuffer, but pixelBufferAlt (grown to the input's length) when the
	 * input is pixelBuffer itself.
	 */
	static int[] scratchFor(int ai[])
	{
		if (ai == null || ai != pixelBuffer)
		{
			if (pixelBuffer == null)
				pixelBuffer = new int[3000];
			return pixelBuffer;
		}
		if (ai == null || ai != pixelBufferAlt)
		{
			if (pixelBufferAlt == null || pixelBufferAlt.length < ai.length)
				pixelBufferAlt = new int[ai.length];
			return pixelBufferAlt;
		} else
		{
			return null;
		}
	}

	final boolean isValidFrame(int i)
	{
		if (i < 0)
			return false;
		return false;
	}

	final boolean hasFrameCache(int i)
	{
		if (i < 0)
			return false;
		if (frameCache == null)
			return false;
		if (i >= frameCache.length)
			return false;
		return frameCache[i] != null;
	}

	final void unusedFlag(boolean flag)
	{
	}

	/**
	 * Reads paletteSize palettes of k colours for set l, each colour in storage format j, and
	 * returns the position after them. In the first two formats any colour that is not fully
	 * opaque sets hasAlpha, and a partly opaque one also sets hasAlphaBlend.
	 */
	private int decodeRow(int i, byte abyte0[], int j, int k, int l, int i1)
	{
		int ai[] = null;
		for (int j1 = 0; j1 < paletteSize; j1++)
		{
			paletteCache[l][j1] = new int[k];
			ai = paletteCache[l][j1];
			if (j == -30584)
			{
				for (int i2 = 0; i2 < k; i2++)
				{
					int k1;
					// Four little-endian bytes, used directly as the colour int.
					if (((k1 = (abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8) + ((abyte0[i++] & 0xff) << 16) + ((abyte0[i++] & 0xff) << 24)) & 0xff000000) != -16777216)
					{
						hasAlpha = true;
						if ((k1 & 0xff000000) != 0)
							hasAlphaBlend = true;
					}
					ai[i2] = k1;
				}

			} else
			if (j == 17476)
			{
				for (int j2 = 0; j2 < k; j2++)
				{
					short word0;
					if (((word0 = (short)((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8))) & 0xf000) != 61440)
					{
						hasAlpha = true;
						if ((word0 & 0xf000) != 0)
							hasAlphaBlend = true;
					}
					int l1;
					// Each 4-bit field is written twice into a byte: 0xF84C becomes 0xFF8844CC.
					ai[j2] = l1 = (word0 & 0xf000) << 16 | (word0 & 0xf000) << 12 | (word0 & 0xf00) << 12 | (word0 & 0xf00) << 8 | (word0 & 0xf0) << 8 | (word0 & 0xf0) << 4 | (word0 & 0xf) << 4 | word0 & 0xf;
				}

			} else
			if (j == 21781)
			{
				for (int k2 = 0; k2 < k; k2++)
				{
					int i3 = -16777216;
					short word1 = (short)((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
					// The top bit chooses alpha 0xff or 0, and each 5-bit field is shifted to the
					// top of its byte. E.g. 0x7C1F has the top bit clear and becomes 0xF800F8,
					// which is then replaced by 0xFF00FF.
					if ((word1 & 0x8000) != 32768)
					{
						i3 = 0;
						hasAlpha = true;
					}
					if ((i3 = i3 | (word1 & 0x7c00) << 9 | (word1 & 0x3e0) << 6 | (word1 & 0x1f) << 3) == 0xf800f8)
						i3 = 0xff00ff;
					ai[k2] = i3;
				}

			} else
			if (j == 25861)
			{
				for (int l2 = 0; l2 < k; l2++)
				{
					int j3 = -16777216;
					short word2 = (short)((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
					// Fields of 5, 6 and 5 bits. Only the value 63519 gets alpha 0; it expands to
					// 0xF800F8, which is then replaced by 0xFF00FF.
					if ((word2 & 0xffff) == 63519)
					{
						j3 = 0;
						hasAlpha = true;
					}
					if ((j3 = j3 | (word2 & 0xf800) << 8 | (word2 & 0x7e0) << 5 | (word2 & 0x1f) << 3) == 0xf800f8)
						j3 = 0xff00ff;
					ai[l2] = j3;
				}

			}
		}

		return i;
	}

	final void unusedHook(int i)
	{
	}

	/**
	 * Decodes frame i with its palette set and the current palette into the shared pixelBuffer.
	 * Returns null when the pixel data is gone or the palette lookup fails.
	 */
	private int[] decodeFrameRgb(int i)
	{
		if (hasPaletteData(i))
		{
			int k = getGlyphBits(i);
			if (decodePixels(k, pixelData, getPixelOffset(i), getFrameWidth(i), getFrameHeight(i)))
				return pixelBuffer;
		}
		return null;
	}

	/**
	 * Expands width k × height l pixels from abyte0, starting at j, into pixelBuffer as colours of
	 * palette set i, following the loaded encoding. pixelBuffer grows to at least 3000 entries
	 * when too short, and false comes back only when the palette lookup fails.
	 */
	private boolean decodePixels(int i, byte abyte0[], int j, int k, int l)
	{
		int i1 = 0;
		int j1 = k * l;
		if (pixelBuffer == null || pixelBuffer.length < j1)
			pixelBuffer = new int[Math.max(j1, 3000)];
		int ai[];
		if ((ai = getPaletteColors(i, currentPalette)) == null)
			return false;
		if (encoding == 25840)
		{
			while (i1 < j1)
			{
				// Example with maskShift 4: byte 0x35 writes colour 5 four times, which is the run
				// count 3 plus one.
				int k1 = abyte0[j++] & 0xff;
				int l1 = ai[k1 & maskBits[i]];
				int i2 = k1 >> maskShift[i];
				while (i2-- >= 0)
					pixelBuffer[i1++] = l1;
			}

		} else
		if (encoding == 10225)
		{
			while (i1 < j1)
			{
				int k1;
				// A byte above 127 is a run of (byte - 128) copies of the next index, so 0x83 0x05
				// gives three pixels of colour 5; smaller bytes are single indices.
				if ((k1 = abyte0[j++] & 0xff) > 127)
				{
					int l1 = ai[abyte0[j++] & 0xff];
					for (k1 -= 128; k1-- > 0;)
						pixelBuffer[i1++] = l1;
				} else
				{
					pixelBuffer[i1++] = ai[k1];
				}
			}

		} else
		if (encoding == 22258)
		{
			// The positions are pre-decremented so the ++ forms below start at the first pixel.
			j--;
			i1--;
			j1--;
			while (i1 < j1)
			{
				int k1;
				// A negative byte starts byte + 128 literal indices, e.g. -126 gives two.
				// Otherwise the byte is a run length for the next index, and the do-while writes
				// at least one pixel even for 0.
				if ((k1 = abyte0[++j]) < 0)
				{
					k1 += 128;
					do
						pixelBuffer[++i1] = ai[abyte0[++j] & 0xff];
					while (--k1 > 0);
				} else
				{
					int l1 = ai[abyte0[++j] & 0xff];
					do
						pixelBuffer[++i1] = l1;
					while (--k1 > 0);
				}
			}

		} else
		if (encoding == 5632)
		{
			// Two 4-bit indices per byte, high nibble first. The byte count rounds up, so 5 pixels
			// read 3 bytes and the spare slot after the last pixel is written too.
			int j3 = (j1 + ((j1 & 1) == 0 ? 0 : 2)) >> 1;
			while (--j3 >= 0)
			{
				byte byte1 = abyte0[j++];
				pixelBuffer[i1++] = ai[byte1 >> 4 & 0xf];
				pixelBuffer[i1++] = ai[byte1 & 0xf];
			}
		} else
		if (encoding == 1024)
		{
			// The same scheme with four 2-bit indices per byte, highest bits first.
			int l2 = (j1 + ((j1 & 3) == 0 ? 0 : 4)) >> 2;
			while (--l2 >= 0)
			{
				byte byte2 = abyte0[j++];
				pixelBuffer[i1++] = ai[byte2 >> 6 & 3];
				pixelBuffer[i1++] = ai[byte2 >> 4 & 3];
				pixelBuffer[i1++] = ai[byte2 >> 2 & 3];
				pixelBuffer[i1++] = ai[byte2 & 3];
			}
		} else
		if (encoding == 512)
		{
			// Eight 1-bit indices per byte, highest bit first.
			int i4 = (j1 + ((j1 & 7) == 0 ? 0 : 8)) >> 3;
			while (--i4 >= 0)
			{
				byte byte3 = abyte0[j++];
				pixelBuffer[i1++] = ai[byte3 >> 7 & 1];
				pixelBuffer[i1++] = ai[byte3 >> 6 & 1];
				pixelBuffer[i1++] = ai[byte3 >> 5 & 1];
				pixelBuffer[i1++] = ai[byte3 >> 4 & 1];
				pixelBuffer[i1++] = ai[byte3 >> 3 & 1];
				pixelBuffer[i1++] = ai[byte3 >> 2 & 1];
				pixelBuffer[i1++] = ai[byte3 >> 1 & 1];
				pixelBuffer[i1++] = ai[byte3 & 1];
			}
		} else
		if (encoding == 22018)
		{
			while (--j1 >= 0)
				pixelBuffer[i1++] = ai[abyte0[j++] & 0xff];
		} else
		if (encoding == -23978)
		{
			// Colours come first: a byte above 127 starts byte - 128 literal indices, and a
			// smaller byte is a run of that many copies of the next index. A second stream then
			// sets each pixel's alpha byte.
			while (i1 < j1)
			{
				int j4;
				if ((j4 = abyte0[j++] & 0xff) > 127)
				{
					for (j4 -= 128; j4-- > 0;)
						pixelBuffer[i1++] = ai[abyte0[j++] & 0xff];

				} else
				{
					int l4 = ai[abyte0[j++] & 0xff];
					while (j4-- > 0)
						pixelBuffer[i1++] = l4;
				}
			}

			// second pass: alpha channel, run-length coded with marker 254
			int k3 = 0;
			while (k3 < j1)
			{
				int i2;
				// Marker 254 is followed by a count and an alpha value for that many pixels; any
				// other byte is the alpha of one pixel.
				if ((i2 = abyte0[j++] & 0xff) == 254)
				{
					int j5 = abyte0[j++] & 0xff;
					int k4 = abyte0[j++] & 0xff;
					while (j5-- > 0)
					{
						pixelBuffer[k3] = k4 << 24 | pixelBuffer[k3] & 0xffffff;
						k3++;
					}
				} else
				{
					pixelBuffer[k3] = i2 << 24 | pixelBuffer[k3] & 0xffffff;
					k3++;
				}
			}

		}
		return true;
	}

	static void setSeparator(char c1)
	{
		separator = '|';
	}

	/**
	 * Builds the character table from aword0: [0] is the bucket count, then one (code, glyph) pair
	 * per bucket, then overflow records of (bucket, n, n pairs) appended behind the bucket's own
	 * pair. Line metrics come from the offsets of glyph 0's first three parts, so glyph 0 needs at
	 * least three parts and decodeFrames must have run. E.g. y offsets -8, 3 and 5 give ascent 8,
	 * lineHeight 11 and lineSpacing 2.
	 */
	final void loadGlyphTable(short aword0[])
	{
		glyphCount = aword0[0];
		glyphTable = new short[glyphCount][];
		int j = 1;
		for (int k = 0; k < glyphCount; k++)
		{
			glyphTable[k] = new short[2];
			glyphTable[k][0] = aword0[j++];
			glyphTable[k][1] = aword0[j++];
		}

		int l = j;
		while (l < aword0.length)
		{
			short word0 = aword0[l++];
			short word1 = aword0[l++];
			short aword1[] = new short[(word1 << 1) + 2];
			aword1[0] = glyphTable[word0][0];
			aword1[1] = glyphTable[word0][1];
			for (int i1 = 0; i1 < word1; i1++)
			{
				aword1[(i1 << 1) + 2] = aword0[l++];
				aword1[(i1 << 1) + 3] = aword0[l++];
			}

			glyphTable[word0] = aword1;
		}
		ascent = -getGlyphOffsetY(0, 0);
		int j1 = getGlyphOffsetY(0, 1);
		lineHeight = ascent + j1;
		lineSpacing = getGlyphOffsetY(0, 2) - getGlyphOffsetY(0, 1);
		spaceWidth = getGlyphOffsetX(glyphLookup(32), 0);
	}

	/**
	 * Checks the bucket's leading pair, then its overflow pairs; with 64 buckets, code 65 is
	 * looked up in bucket 1. An unknown code yields glyph 1, and 0 comes back before any table is
	 * loaded.
	 */
	final int glyphLookup(int i)
	{
		if (glyphTable == null)
			return 0;
		int j = i % glyphCount;
		if (glyphTable[j][0] == i)
			return glyphTable[j][1];
		int k = 2;
		int l = glyphTable[j].length;
		for (; k < l && glyphTable[j][k] != i; k += 2);
		if (k >= l)
			return 1;
		else
			return glyphTable[j][k + 1];
	}

	final int getSpacing()
	{
		return lineSpacing;
	}

	final int getLineHeight()
	{
		return lineHeight;
	}

	final int getSpaceWidth()
	{
		return spaceWidth;
	}

	final int getAscent()
	{
		return ascent;
	}

	/**
	 * Line i of a wrapText result ends before the character index stored at 2i+1; its width is
	 * stored at 2i+2.
	 */
	private static final int lineEnd(short aword0[], int i)
	{
		return aword0[(i << 1) + 1];
	}

	private static final int lineWidth(short aword0[], int i)
	{
		return aword0[(i << 1) + 2];
	}

	/**
	 * Splits s into lines no wider than i pixels. Slot 0 of the result holds the line count,
	 * followed by an (end index, width) pair per line. With flag set, lines may break inside a
	 * word; otherwise they break at the last space or separator, and a word is split only when its
	 * line has no break point. Widths leave out escapes and trailing spaces, and italic adds a
	 * pixel per glyph.
	 */
	final short[] wrapText(String s, int i, boolean flag)
	{
		if (wrapBuffer == null)
			wrapBuffer = new short[1000];
		int j = s.length();
		short word1 = 0;
		short word2 = 1;
		short word3 = 0;
		boolean flag4 = italic;
		int j1 = 0;
		short word4 = 0;
		// flag3 is the running italic state; flag4 is the state at the last break point, restored
		// when scanning resumes there.
		boolean flag3 = italic;
		for (int k = 0; k < j; k++)
		{
			char c1;
			if ((c1 = s.charAt(k)) != ' ' && c1 != separator)
			{
				if (c1 == '\\')
				{
					k++;
					char c2;
					if ((c2 = s.charAt(k)) == '^')
						flag3 = !flag3;
					continue;
				}
				// A newline ends a line at its own index; drawWrapped skips it at the start of the
				// next line.
				if (c1 == '\n')
				{
					wrapBuffer[word2++] = (short)k;
					wrapBuffer[word2++] = word1;
					word1 = 0;
					word4 = 0;
					continue;
				}
				int c3;
				if (c1 < ' ')
				{
					if (c1 == '\001')
					{
						k++;
						continue;
					}
					if (c1 != '\002')
						continue;
					k++;
					c3 = s.charAt(k);
				} else
				{
					c3 = glyphLookup(c1);
				}
				// Unknown glyph indices fall back to glyph 0.
				if (c3 >= getGlyphTotal())
					c3 = 0;
				int i2 = getGlyphOffsetX(c3, 0);
				if (flag3)
					i2++;
				word4 += (short)i2;
				// Example with 5-pixel glyphs, space 3 and limit 20 on "ab cd": at 'd' the width
				// reaches 23, so the line breaks at the space. The trailing space is removed (20)
				// and the 10 pixels of "cd" after it (word4) are subtracted, recording end 3 and
				// width 10; scanning then resumes at 'c'.
				if ((word1 += (short)i2) > i)
				{
					boolean flag8;
					// The line breaks before the current character when words may be split or when
					// this line has no break point.
					if ((flag8 = flag || j1 == 0))
					{
						word1 -= (short)i2;
						word3 = (short)(k - 1);
					}
					j1 = 0;
					for (int j2 = word3; j2 >= 0 && (s.charAt(j2) == ' ' || s.charAt(j2) == separator); j2--)
						if (s.charAt(j2) == ' ')
							word1 -= (short)spaceWidth;

					if (flag8)
					{
						flag4 = flag3;
						word4 = 0;
					}
					wrapBuffer[word2++] = (short)(word3 + 1);
					wrapBuffer[word2++] = (short)(word1 - word4);
					word1 = 0;
					k = word3;
					flag3 = flag4;
				}
				continue;
			}
			// At a space or separator the break point moves here and the width counted since the
			// break point resets.
			if (c1 == ' ')
				word1 += (short)spaceWidth;
			word3 = (short)k;
			flag4 = flag3;
			j1 = 1;
			word4 = 0;
			// Without word splitting, a line already too wide at a space ends there. The following
			// spaces and separators are skipped so the next line starts on a visible character.
			if (word1 > i && !flag)
			{
				j1 = 0;
				for (int l2 = word3; l2 >= 0 && (s.charAt(l2) == ' ' || s.charAt(l2) == separator); l2--)
					if (s.charAt(l2) == ' ')
						word1 -= (short)spaceWidth;

				for (; word3 < j && (s.charAt(word3) == ' ' || s.charAt(word3) == separator); word3++);
				k = --word3;
				flag3 = flag4;
				wrapBuffer[word2++] = (short)(word3 + 1);
				wrapBuffer[word2++] = word1;
				word1 = 0;
			}
		}

		// The final line runs to the end of the string. Slot 0 gets the pair count from word2,
		// which equals 1 + 2·lines.
		wrapBuffer[word2++] = (short)j;
		wrapBuffer[word2++] = word1;
		wrapBuffer[0] = (short)(word2 / 2);
		return wrapBuffer;
	}

	/**
	 * Draws the lines of a wrapText result aword0 at (i, j), at most l lines (-1 for all), with
	 * anchor bits i1; flag walks the lines last first, so the final line sits at the top. Each
	 * line is drawn by setting markStart/markEnd and calling drawTextLines, which then measures
	 * only that range. The tested bits have the values of Graphics.HCENTER (1), VCENTER (2), RIGHT
	 * (8) and BOTTOM (32).
	 */
	final void drawWrapped(Graphics g, String s, short aword0[], int i, int j, int k, int l, int i1, int j1, boolean flag)
	{
		short word0 = aword0[0];
		if (l == -1)
			l = word0;
		if (l > word0)
			l = word0;
		int i2 = lineHeight + lineSpacing;
		// Raises the block by its full or half height above the first line; e.g. 3 lines with a
		// 13-pixel step and BOTTOM move it up 26.
		if ((i1 & 0x20) != 0)
			j -= i2 * (l - 1);
		else
		if ((i1 & 2) != 0)
			j -= (l - 1) * i2 >> 1;
		savedPalette = currentPalette;
		int j2 = 0;
		// Lines starting more than one step above the clip are skipped, and the loop ends once a
		// line starts more than one step below it.
		int k2 = GameCanvas.getClipY(g, true);
		int i3 = k2 + GameCanvas.getClipHeight(g, true);
		int l2 = k2 - i2;
		int j4 = i3 + i2;
		if (flag)
		{
			for (int j3 = word0 - 1; j3 >= 0 && j2 <= l - 1; j3--)
			{
				markStart = j3 <= 0 ? 0 : lineEnd(aword0, j3 - 1);
				markEnd = lineEnd(aword0, j3);
				if (markStart < s.length() && s.charAt(markStart) == '\n')
					markStart++;
				int l3 = i;
				int i4;
				if ((i4 = j + j2 * i2) >= l2)
				{
					if (i4 > j4)
						break;
					if ((i1 & 0x2b) != 0)
					{
						if ((i1 & 8) != 0)
							l3 = i - lineWidth(aword0, j3);
						else
						if ((i1 & 1) != 0)
							l3 = i - (lineWidth(aword0, j3) >> 1);
						if ((i1 & 0x20) != 0)
							i4 -= lineHeight;
						else
						if ((i1 & 2) != 0)
							i4 -= lineHeight >> 1;
					}
					// flag false keeps palette escapes from one line active in the next;
					// savedPalette restores the palette after all lines.
					drawTextLines(g, s, l3, i4, 0, false);
				}
				j2++;
			}

		} else
		{
			for (int k3 = 0; k3 < word0 && j2 <= l - 1; k3++)
			{
				markStart = k3 <= 0 ? 0 : lineEnd(aword0, k3 - 1);
				markEnd = lineEnd(aword0, k3);
				if (markStart < s.length() && s.charAt(markStart) == '\n')
					markStart++;
				int i5 = i;
				int j5;
				if ((j5 = j + j2 * i2) >= l2)
				{
					if (j5 > j4)
						break;
					if ((i1 & 0x2b) != 0)
					{
						if ((i1 & 8) != 0)
							i5 = i - lineWidth(aword0, k3);
						else
						if ((i1 & 1) != 0)
							i5 = i - (lineWidth(aword0, k3) >> 1);
						if ((i1 & 0x20) != 0)
							j5 -= lineHeight;
						else
						if ((i1 & 2) != 0)
							j5 -= lineHeight >> 1;
					}
					drawTextLines(g, s, i5, j5, 0, false);
				}
				j2++;
			}

		}
		markStart = -1;
		markEnd = -1;
		markLimit = -1;
		currentPalette = savedPalette;
	}

	/**
	 * Measures s, or ac when s is null, within markStart/markEnd, leaving the results in maxWidth
	 * and lineY. Spaces add spaceWidth and separators add nothing; \001 skips its argument; \002
	 * takes the next character as a glyph index; other control characters and backslash escapes
	 * add no width. E.g. "ab\ncde" with 5-pixel glyphs, lineHeight 11 and spacing 2 gives maxWidth
	 * 15 and lineY 24.
	 */
	final void measureText(String s, char ac[])
	{
		if (s == null && ac == null)
			return;
		maxWidth = 0;
		lineY = lineHeight;
		int i1 = 0;
		boolean flag1 = s != null;
		int j1 = markStart >= 0 ? markStart : 0;
		int k;
		if (flag1)
			k = markEnd >= 0 ? markEnd : s.length();
		else
			k = markEnd >= 0 ? markEnd : ac.length;
		boolean flag2 = italic;
		for (int l = j1; l < k; l++)
		{
			char c1;
			if ((c1 = flag1 ? s.charAt(l) : ac[l]) == '\\')
			{
				l++;
				char c2 = flag1 ? s.charAt(l) : ac[l];
				if (c2 == '^')
					flag2 = !flag2;
				continue;
			}
			int i2;
			if (c1 > ' ' && c1 != separator)
				i2 = glyphLookup(c1);
			else
			if (c1 == ' ' || c1 == separator)
			{
				if (c1 == ' ')
					i1 += spaceWidth;
				continue;
			} else
			if (c1 == ' ')
			{
				i1 += spaceWidth;
				continue;
			} else
			if (c1 == '\n')
			{
				if (i1 > maxWidth)
					maxWidth = i1;
				i1 = 0;
				lineY = lineY + (lineSpacing + lineHeight);
				continue;
			} else
			if (c1 == '\001')
			{
				l++;
				continue;
			} else
			if (c1 == '\002')
			{
				l++;
				i2 = flag1 ? s.charAt(l) : ac[l];
			} else
			{
				continue;
			}
			int i3 = getGlyphOffsetX(i2, 0);
			i1 += i3;
			if (flag2)
				i1++;
		}

		if (i1 > maxWidth)
			maxWidth = i1;
	}

	/**
	 * Saves and restores the palette around the drawing, so palette escapes inside s do not
	 * outlast the call.
	 */
	final void drawText(Graphics g, String s, int i, int j, int k)
	{
		drawTextLines(g, s, i, j, k, true);
	}

	/**
	 * Draws s with anchor bits k around (i, j), where j is the top of the first line and glyphs
	 * sit on the baseline j + ascent; measureText runs first to get the block size for alignment.
	 * Escapes: \_ toggles underline, \^ toggles italic, and a backslash with any other character
	 * selects palette (char - '0'). \001 c sets palette c, or the saved one when c is 255, and
	 * \002 c draws glyph c directly.
	 */
	final void drawTextLines(Graphics g, String s, int i, int j, int k, boolean flag)
	{
		if (s == null)
			return;
		measureText(s, null);
		int l1 = j + ascent;
		if ((k & 0x2b) != 0)
		{
			if ((k & 8) != 0)
				i -= maxWidth;
			else
			if ((k & 1) != 0)
				i -= maxWidth >> 1;
			if ((k & 0x20) != 0)
				l1 -= lineY;
			else
			if ((k & 2) != 0)
				l1 -= lineY >> 1;
		}
		int i1 = i;
		if (flag)
			savedPalette = currentPalette;
		int k1 = markStart >= 0 ? markStart : 0;
		int l = markEnd >= 0 ? markEnd : s.length();
		if (markLimit >= 0 && l > markLimit)
			l = markLimit;
		for (int i2 = k1; i2 < l; i2++)
		{
			char c1;
			if ((c1 = s.charAt(i2)) == '\\')
			{
				i2++;
				char c2;
				if ((c2 = s.charAt(i2)) == '_')
					underline = !underline;
				else
				if (c2 == '^')
					italic = !italic;
				else
					setPaletteIndex((c2 & 0xff) - 48);
				continue;
			}
			if (c1 == separator)
				continue;
			int j2;
			if (c1 > ' ')
			{
				j2 = glyphLookup(c1);
			} else
			{
				if (c1 == ' ')
				{
					if (underline)
					{
						int i3 = glyphLookup(95);
						// The underline glyph is centred under the space: with space 4 and
						// underline width 2 it is drawn 1 pixel in.
						int k2 = i1 + (spaceWidth - getGlyphOffsetX(i3, 0) >> 1);
						drawGlyph(g, i3, k2, l1, 0, 0, 0);
					}
					i1 += spaceWidth;
					continue;
				}
				if (c1 == '\n')
				{
					i1 = i;
					l1 += lineSpacing + lineHeight;
					continue;
				}
				if (c1 == '\001')
				{
					i2++;
					char c3;
					if ((c3 = s.charAt(i2)) < paletteSize)
						setPaletteIndex(c3);
					if (c3 == '\377')
						currentPalette = savedPalette;
					continue;
				}
				if (c1 != '\002')
					continue;
				i2++;
				j2 = s.charAt(i2);
			}
			int k3 = j2;
			drawGlyph(g, k3, i1, l1, 0, 0, 0);
			if (underline)
			{
				int j3 = glyphLookup(95);
				int l2 = i1 + (getGlyphOffsetX(k3, 0) - getGlyphOffsetX(j3, 0) >> 1);
				drawGlyph(g, j3, l2, l1, 0, 0, 0);
			}
			// Italic draws the same glyph again one pixel to the right and advances one extra
			// pixel.
			if (italic)
			{
				i1++;
				drawGlyph(g, k3, i1, l1, 0, 0, 0);
			}
			j2 = getGlyphOffsetX(k3, 0);
			i1 += j2;
		}

		if (flag)
			currentPalette = savedPalette;
	}

	/**
	 * Out-of-range indices are ignored and the current palette stays.
	 */
	final void setPaletteIndex(int i)
	{
		if (i >= paletteSize || i < 0)
			return;
		currentPalette = i;
	}

	/**
	 * Allocates 16 palette slots per set only once; later calls keep the first array.
	 */
	private void ensurePaletteSlots(int i)
	{
		if (paletteCache == null)
			paletteCache = new int[i][16][];
	}

	final int getPaletteIndex()
	{
		return currentPalette;
	}

	/**
	 * Changes the alpha of palette i in set 0 in place, using j. With partly transparent colours,
	 * alpha is scaled, so 200 with j = 128 becomes 100. With only fully transparent colours, every
	 * entry that is neither 0xFF00FF nor already transparent gets alpha j; otherwise all entries
	 * get alpha j.
	 */
	final void tintPalette(int i, int j)
	{
		boolean flag = hasAlpha;
		boolean flag1 = hasAlphaBlend;
		boolean flag2 = flag;
		int j1 = j;
		int k1 = i;
		int l1 = 0;
		SpriteFont spritefont = this;
		int ai[];
		int i2 = (ai = getPaletteColors(0, k1)).length;
		if (flag1)
		{
			for (int j2 = i2 - 1; j2 >= 0; j2--)
			{
				int l2;
				int k2;
				ai[j2] = ((k2 = (l2 = ai[j2] >>> 24) * j1 >> 8) & 0xff) << 24 | ai[j2] & 0xffffff;
			}

			return;
		}
		if (flag2)
		{
			int l = (j1 & 0xff) << 24;
			for (int k2 = i2 - 1; k2 >= 0; k2--)
				if ((ai[k2] & 0xffffff) != 0xff00ff && ai[k2] >> 24 != 0)
					ai[k2] = l | ai[k2] & 0xffffff;

			return;
		}
		int i1 = (j1 & 0xff) << 24;
		for (int l = i2 - 1; l >= 0; l--)
			ai[l] = i1 | ai[l] & 0xffffff;

	}

	/**
	 * Gives each visible entry of palette i in set 0 the red channel of the same entry in the last
	 * palette as its alpha; a mask red of 0x80 yields alpha 0x80. Entries equal to 0xFF00FF or
	 * with alpha 0 are left alone, and both alpha flags are set.
	 */
	final void applyAlphaMask(int i)
	{
		int j1 = paletteSize - 1;
		int j = i;
		SpriteFont spritefont = this;
		int i1 = j1;
		int k = j;
		int l1 = 0;
		SpriteFont spritefont1 = this;
		spritefont.hasAlpha = true;
		spritefont1.hasAlphaBlend = true;
		int ai[] = spritefont1.getPaletteColors(0, k);
		int ai1[] = spritefont1.getPaletteColors(0, i1);
		for (int i2 = 0; i2 < ai.length; i2++)
			if ((ai[i2] & 0xffffff) != 0xff00ff && ai[i2] >> 24 != 0)
			{
				ai[i2] &= 0xffffff;
				ai[i2] |= (ai1[i2] & 0xff0000) << 8;
			}

	}

	/**
	 * Fills k values from position i, each a signed byte when flag is set and a little-endian
	 * 16-bit value otherwise, and returns the position after them.
	 */
	private static int readShorts(byte abyte0[], int i, short aword0[], int j, int k, boolean flag)
	{
		for (int l = 0; l < k; l++)
			aword0[l] = flag ? (short)abyte0[i++] : (short)((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));

		return i;
	}

	/**
	 * Builds an OffscreenImage with palette i for each pixel frame from j to k (-1 for the last)
	 * through GameCanvas.createFrameBuffer, skipping shape frames and frames that are empty or
	 * cannot be decoded. Runs only when flags has bit 8 or 0x1000000, and restores the current
	 * palette afterwards.
	 */
	final void cacheFrames(int i, int j, int k, int l)
	{
		// ensureFrameCache runs first, so the row for palette i exists even when there are no
		// frames; i must be below paletteSize.
		ensureFrameCache(i);
		if (frameCount == 0)
			return;
		if (k == -1)
			k = frameCount - 1;
		if ((flags & 0x1000008) != 0)
		{
			int i1 = currentPalette;
			currentPalette = i;
			if (gcHint)
				System.gc();
			for (int j1 = j; j1 <= k; j1++)
			{
				if (getGlyphKind(j1) != 0)
					continue;
				int k1 = getFrameWidth(j1);
				int l1 = getFrameHeight(j1);
				int ai[];
				if (k1 <= 0 || l1 <= 0 || (ai = decodeFrameRgb(j1)) == null)
					continue;
				int i3 = k1 * l1;
				boolean flag = false;
				// The last argument tells createFrameBuffer whether any pixel is not fully opaque.
				for (int j3 = 0; j3 < i3; j3++)
				{
					if ((ai[j3] & 0xff000000) == -16777216)
						continue;
					flag = true;
					break;
				}

				frameCache[i][j1] = GameCanvas.createFrameBuffer(ai, k1, l1, flag);
			}

			if (gcHint)
				System.gc();
			currentPalette = i1;
		}
		if (gcHint)
			System.gc();
	}

	private void ensureFrameCache(int i)
	{
		if (frameCache == null)
			frameCache = new OffscreenImage[paletteSize][];
		if (frameCache[i] == null)
			frameCache[i] = new OffscreenImage[frameCount];
	}

	final void clearFrameCache(int i, int j)
	{
		if (frameCache != null && i < frameCache.length)
			frameCache[i] = null;
	}

	/**
	 * Linear search of the (frame, start) pairs; -1 means frame i has no extra values.
	 */
	private int findRecordIndex(int i)
	{
		if (frameOpIndex != null)
		{
			for (int j = 0; j < frameOpIndex.length; j += 2)
				if (frameOpIndex[j] == i)
					return frameOpIndex[j + 1];

		}
		return -1;
	}

	/**
	 * Draws frame i at (j, k) with transform l and size i1 × j1, passing the size through the
	 * shared tmpBounds.
	 */
	final void drawFrame(Graphics g, int i, int j, int k, int l, int i1, int j1)
	{
		tmpBounds[0] = i1;
		tmpBounds[1] = j1;
		drawFrameCore(g, i, j, k, l, tmpBounds);
	}

	/**
	 * Draws frame i at (j, k). Shape frames go to GameCanvas primitives in their colour; in bounds
	 * mode the box is only accumulated; pixel frames use a cached image or freshly decoded pixels.
	 * ai holds the untransformed width and height, and bit 4 of l swaps them for the drawn box.
	 */
	private void drawFrameCore(Graphics g, int i, int j, int k, int l, int ai[])
	{
		if (currentFrame >= 0)
			i = paletteTable[currentFrame][i];
		int i1 = ai[0];
		int j1 = ai[1];
		int k1 = i1;
		int l1 = j1;
		if ((l & 4) != 0)
		{
			int k2 = k1;
			k1 = l1;
			l1 = k2;
		}
		if (getGlyphKind(i) != 0 && g != null)
		{
			g.setColor(glyphColor[i]);
			switch (glyphKind[i])
			{
			case 1: // '\001'
			{
				k1--;
				l1--;
				GameCanvas.drawRect(g, j, k, k1, l1, true);
				return;
			}

			case 2: // '\002'
			{
				// A colour with alpha other than 0 or 0xff goes through the blend path.
				if ((glyphColor[i] & 0xff000000) != 0xff000000 && (glyphColor[i] & 0xff000000) != 0)
				{
					GameCanvas.setBlendColor(glyphColor[i]);
					GameCanvas.fillBlendRect(g, j, k, k1, l1);
					return;
				}
				GameCanvas.fillRect(g, j, k, k1, l1, true);
				return;
			}

			case 3: // '\003'
			case 4: // '\004'
			{
				int k2;
				if ((k2 = findRecordIndex(i)) != -1)
				{
					int l2 = frameOps[k2];
					int i3 = frameOps[k2 + 1];
					// Example: start 30 and span 60 with bit 1 become start 60. Bit 2 negates both
					// values, and bit 4 subtracts 90.
					if ((l & 1) != 0)
						l2 = 90 - l2;
					if ((l & 2) != 0)
					{
						l2 = -l2;
						i3 = -i3;
					}
					if ((l & 4) != 0)
						l2 -= 90;
					if (glyphKind[i] == 3)
						GameCanvas.drawArc(g, j, k, k1, l1, l2, i3, true);
					else
						GameCanvas.fillArc(g, j, k, k1, l1, l2, i3, true);
				}
				return;
			}

			case 6: // '\006'
			case 7: // '\007'
			{
				int k2;
				if ((k2 = findRecordIndex(i)) != -1)
				{
					int l2 = frameOps[k2];
					int i3 = frameOps[k2 + 1];
					int j3 = frameOps[k2 + 2];
					int k3 = frameOps[k2 + 3];
					int l3 = j;
					int i4 = k;
					// The two corners are offsets from the origin. Mirroring negates them and
					// moves the origin by the larger magnitude so the shape stays on the same
					// side: corners (4,0) and (10,6) with bit 1 become (-4,0) and (-10,6), and x
					// moves right by 10.
					if ((l & 1) != 0)
					{
						l2 = -l2;
						j3 = -j3;
						j += Math.abs(l2) > Math.abs(j3) ? Math.abs(l2) : Math.abs(j3);
					}
					if ((l & 2) != 0)
					{
						i3 = -i3;
						k3 = -k3;
						k += Math.abs(i3) > Math.abs(k3) ? Math.abs(i3) : Math.abs(k3);
					}
					if ((l & 4) != 0)
					{
						int j4 = Math.abs(i3) > Math.abs(k3) ? Math.abs(i3) : Math.abs(k3);
						int k4 = k - i4;
						k = i4 + (j - l3);
						j = l3 - k4 + j4;
						int l4 = l2;
						l2 = -i3;
						i3 = l4;
						int i5 = j3;
						j3 = -k3;
						k3 = i5;
					}
					if (glyphKind[i] == 6)
					{
						GameCanvas.drawLine(g, j, k, j + l2, k + i3, true);
						GameCanvas.drawLine(g, j + l2, k + i3, j + j3, k + k3, true);
						GameCanvas.drawLine(g, j + j3, k + k3, j, k, true);
					} else
					{
						GameCanvas.fillTriangle(g, j, k, j + l2, k + i3, j + j3, k + k3, true);
					}
				}
				return;
			}

			case 8: // '\b'
			{
				// The line runs from the box's top-left corner to its bottom-right corner; bits 1
				// and 4 swap the x ends and bit 2 swaps the y ends.
				int k2 = j;
				int l2 = j + k1;
				int i3 = k;
				int j3 = k + l1;
				if ((l & 1) != 0)
				{
					k2 = l2;
					l2 = j;
				}
				if ((l & 2) != 0)
				{
					i3 = j3;
					j3 = k;
				}
				if ((l & 4) != 0)
				{
					int k3 = k2;
					k2 = l2;
					l2 = k3;
				}
				GameCanvas.drawLine(g, k2, i3, l2, j3, true);
				return;
			}

			case 9: // '\t'
			{
				int k2;
				if ((k2 = findRecordIndex(i)) != -1)
				{
					int l2 = glyphColor[i];
					int i3 = frameOps[k2] & 0xffff | frameOps[k2 + 1] << 16 & 0xffff0000;
					short word0 = frameOps[k2 + 2];
					// Directions 0 and 1 get their two colours swapped under bit 1, and directions
					// 2 and 3 under bit 2. The direction maps to 4, 8, 16 or 32, and bit 4 turns 4
					// into 16, 8 into 32, 16 into 8 and 32 into 4.
					if ((l & 1) != 0 && word0 < 2)
					{
						int j3 = l2;
						l2 = i3;
						i3 = j3;
					}
					if ((l & 2) != 0 && word0 > 1)
					{
						int j3 = l2;
						l2 = i3;
						i3 = j3;
					}
					int k3;
					if (word0 == 0)
						k3 = 4;
					else
					if (word0 == 1)
						k3 = 8;
					else
					if (word0 == 2)
						k3 = 16;
					else
						k3 = 32;
					if ((l & 4) != 0)
						if (k3 == 4)
							k3 = 16;
						else
						if (k3 == 8)
							k3 = 32;
						else
						if (k3 == 16)
							k3 = 8;
						else
						if (k3 == 32)
							k3 = 4;
					GameCanvas.fillGradient(g, j, k, k1, l1, l2, i3, k3);
				}
				return;
			}

			default:
				return;
			}
		}
		if (boundsMode == 1)
		{
			// Kind-5 frames are centred on their position when measured.
			if (getGlyphKind(i) == 5)
			{
				j -= k1 >> 1;
				k -= l1 >> 1;
			}
			if (j < boundsMinX)
				boundsMinX = j;
			if (k < boundsMinY)
				boundsMinY = k;
			if (j + k1 > boundsMaxX)
				boundsMaxX = j + k1;
			if (k + l1 > boundsMaxY)
				boundsMaxY = k + l1;
			return;
		}
		if (k1 > 0 && l1 > 0)
		{
			// With a real Graphics, frames lying wholly outside the clip are not drawn.
			if (GameCanvas.hasGraphics(g) && !checkVisible(g, j, k, k1, l1))
				return;
			int ai1[] = null;
			OffscreenImage framebuffer = null;
			// Pixel frames are drawn only when flags has bit 8 or 0x1000000.
			if ((flags & 0x1000008) != 0)
			{
				if (frameCache != null && frameCache[currentPalette] != null)
					framebuffer = frameCache[currentPalette][i];
				if (frameCacheLayer != null && frameCacheLayer[currentPalette] != null)
					ai1 = frameCacheLayer[currentPalette][i];
				boolean flag = hasAlpha;
				if (framebuffer == null)
				{
					// no cached image: decode the pixels and draw them directly
					int ai2[] = ai1;
					if (ai1 == null)
						ai2 = decodeFrameRgb(i);
					if (ai2 == null)
						return;
					GameCanvas.drawRgb(g, ai2, 0, i1, j, k, i1, j1, flag, flag, l, -1, true);
					return;
				}
				// 20 is Graphics.TOP | Graphics.LEFT; only transform 0 uses the plain drawImage
				// call.
				if (transformA[l & 7] == 0)
				{
					GameCanvas.drawImage(g, framebuffer, j, k, 20, false);
					return;
				}
				GameCanvas.drawFrameBufferRegion(g, framebuffer, 0, 0, i1, j1, transformA[l & 7], j, k, 20, false);
			}
		}
	}

	/**
	 * True when the box overlaps the clip. A box whose right edge equals the clip's left x still
	 * counts, e.g. x 0 with width 10 against a clip starting at 10.
	 */
	private static boolean checkVisible(Graphics g, int i, int j, int k, int l)
	{
		int i1 = GameCanvas.getClipX(g, true);
		int j1 = GameCanvas.getClipY(g, true);
		int k1 = GameCanvas.getClipWidth(g, true);
		int l1 = GameCanvas.getClipHeight(g, true);
		if (i + k < i1 || j + l < j1 || i >= i1 + k1 || j >= j1 + l1)
			return false;
		else
			return true;
	}

	/**
	 * Draws cell j of animation i at (k, l), composing the cell's transform with the extra bits
	 * i1: bit 1 negates the cell's x offset, bit 2 its y offset, and bit 4 turns (x, y) into (-y,
	 * x).
	 */
	final void drawFrameTransformed(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1)
	{
		int l1 = frameOffsets[i] + j;
		int j2 = cellBytes[l1] & 0xff;
		j2 |= (cellAttrs[l1] & 0xc0) << 2;
		int k2 = getCellValue(l1);
		int l2 = getCellValueB(l1);
		int i3 = cellAttrs[l1] & 0xf;
		if ((i1 & 1) != 0)
		{
			i3 = transformB[i3 & 7] | i3 & -8;
			k2 = -k2;
		}
		if ((i1 & 2) != 0)
		{
			i3 = transformC[i3 & 7] | i3 & -8;
			l2 = -l2;
		}
		if ((i1 & 4) != 0)
		{
			i3 = transformD[i3 & 7] | i3 & -8;
			int j3 = k2;
			k2 = -l2;
			l2 = j3;
		}
		drawGlyph(g, j2, k + k2, l + l2, i3, 0, 0);
	}

	final void drawGlyph(Graphics g, int i, int j, int k, int l, int i1, int j1)
	{
		drawGlyphLayer(g, i, j, k, l, i1, j1);
	}

	/**
	 * Draws each part of glyph i at its offset from (j, k), composing the part's transform with l.
	 * Mirroring sets x to -x - width so the part covers the mirrored span, and bit 4 swaps width
	 * and height before the offset is turned. Nested glyphs (code bit 0x10) recurse with the
	 * combined transform; frames get their unswapped size, since drawFrameCore swaps it itself.
	 */
	final void drawGlyphLayer(Graphics g, int i, int j, int k, int l, int i1, int j1)
	{
		int k1 = getGlyphCount(i);
		if (k1 > 0)
		{
			for (int l1 = 0; l1 < k1; l1++)
			{
				int i2 = glyphIndex(i, l1);
				int j2 = readGlyphByte(i2);
				int k2;
				int l2 = k2 = readGlyphValue(i2);
				int i3 = 0;
				int j3 = 0;
				// The size is looked up on the remapped frame, while drawFrame receives the
				// original index l2 and remaps it again itself.
				if ((j2 & 0x10) == 0 && currentFrame >= 0)
					k2 = paletteTable[currentFrame][k2];
				if ((j2 & 0x10) == 0)
				{
					i3 = getFrameWidth(k2);
					j3 = getFrameHeight(k2);
				}
				int k3 = i3;
				int l3 = j3;
				int i4 = readOffsetX(i2);
				int j4 = readOffsetY(i2);
				if ((j2 & 4) != 0)
				{
					int k4 = i3;
					i3 = j3;
					j3 = k4;
				}
				if ((l & 1) != 0)
				{
					j2 = transformB[j2 & 7] | j2 & -8;
					i4 = -i4 - i3;
				}
				if ((l & 2) != 0)
				{
					j2 = transformC[j2 & 7] | j2 & -8;
					j4 = -j4 - j3;
				}
				if ((l & 4) != 0)
				{
					j2 = transformD[j2 & 7] | j2 & -8;
					int k4 = i4;
					i4 = -j4 - j3;
					j4 = k4;
				}
				int k4 = j + i4;
				int l4 = k + j4;
				// bit 0x10 marks a nested glyph instead of a frame
				if ((j2 & 0x10) != 0)
					drawGlyph(g, k2, k4, l4, j2 & 0xf, i1, j1);
				else
					drawFrame(g, l2, k4, l4, j2 & 0xf, k3, l3);
			}

		}
	}

	/**
	 * Returns ai unchanged when k & 7 is 0. Otherwise it writes the pixels of an i × j image,
	 * transformed by k, into a buffer from scratchFor and returns that buffer; the ai1 argument is
	 * replaced by it. Case 1 reverses each row, case 2 reverses the row order, case 3 reverses the
	 * whole array, and cases 4 to 7 step through the source by j to swap the axes.
	 */
	static final int[] transformPixels(int ai[], int i, int j, int k, int ai1[])
	{
		if ((k &= 7) == 0)
			return ai;
		ai1 = scratchFor(ai);
		int k1 = 0;
		int l1 = 0;
		switch (k)
		{
		case 1: // '\001'
			int j2 = i * j;
			int i3 = i * (j - 1);
			for (int i2 = j; --i2 >= 0;)
			{
				for (int l2 = i; --l2 >= 0;)
					ai1[--j2] = ai[i3++];

				i3 -= i << 1;
			}

			break;

		case 2: // '\002'
			int j3 = (j - 1) * i;
			for (int k2 = j; --k2 >= 0;)
			{
				System.arraycopy(ai, l1, ai1, j3, i);
				j3 -= i;
				l1 += i;
			}

			break;

		case 3: // '\003'
			for (int l3 = i * j - 1; l3 >= 0;)
				ai1[k1++] = ai[l3--];

			break;

		case 4: // '\004'
			int k3 = i * j;
			for (int i4 = j; --i4 >= 0;)
			{
				int j4 = i4;
				for (int j5 = i; --j5 >= 0;)
				{
					ai1[--k3] = ai[j4];
					j4 += j;
				}

			}

			break;

		case 5: // '\005'
			int l4 = i * j;
			for (int k4 = j; --k4 >= 0;)
			{
				int l5 = j - 1 - k4;
				for (int k5 = i; --k5 >= 0;)
				{
					ai1[--l4] = ai[l5];
					l5 += j;
				}

			}

			break;

		case 6: // '\006'
			int i5 = i * j;
			int j6 = i5 - 1;
			for (int l6 = j; --l6 >= 0;)
			{
				int j7 = j6--;
				for (int k7 = i; --k7 >= 0;)
				{
					ai1[--i5] = ai[j7];
					j7 -= j;
				}

			}

			break;

		case 7: // '\007'
			int l7 = i * j;
			int i8 = l7 - j;
			for (int j8 = j; --j8 >= 0;)
			{
				int k8 = i8++;
				for (int l8 = i; --l8 >= 0;)
				{
					ai1[--l7] = ai[k8];
					k8 -= j;
				}

			}

			break;
		}
		return ai1;
	}

}
