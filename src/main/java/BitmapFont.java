/*
 * Loads a bitmap font and its text from the packaged resource "r", keeps everything in static
 * arrays and draws or measures text with it. loadFont reads the file header (a table of block
 * offsets), builds glyph and overlay images for each glyph set with Layer.createImage, and unless
 * told not to also reads the character tables and the locale entries. loadPage reopens the same
 * resource, skips to one page's offset, replaces the per-block arrays, then rewrites block 14 and
 * word-wraps fixed blocks. Text lines are byte arrays: a byte of zero or more is a glyph index, a
 * negative byte b is composite entry -b - 1. Block indices of 1000 or more select locale entry
 * index - 1000, which is always drawn with zero spacing. loadFont must run before any other
 * method.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
	/**
	 * Byte offsets of the text blocks, counted from the end of the header; loadPage skips this
	 * many bytes to reach a page, and only accepts indices up to length - 2.
	 */
	public static int[] pageOffsets;
	
	/**
	 * String banks of the page loaded by loadPage, one entry per block; the entry is null when
	 * that block holds byte lines instead.
	 */
	public static String[][] textStrings;
	/**
	 * Byte lines of the loaded page, indexed [block][line][glyph]; the entry stays null for blocks
	 * stored as string banks.
	 */
	public static byte[][][] pageRuns;
	/**
	 * Spacing per block of the loaded page; drawBytes adds it to x after each glyph, on top of a
	 * fixed one-pixel overlap.
	 */
	public static short[] charSpacings;
	/**
	 * Unmasked strings of each locale entry whose format code is 0 or 1.
	 */
	public static String[][] localeStrings;
	/**
	 * Byte lines of each locale entry with any other format code; reached through block indices of
	 * 1000 and up.
	 */
	public static byte[][][] extraPageRuns;
	
	/**
	 * Character of each plain glyph, per glyph set; a glyph's position here is its index in
	 * glyphImages and glyphWidths, and lookups scan it in order.
	 */
	public static char[][] glyphChars;
	/**
	 * Characters drawn as a base glyph plus an overlay image; searched only when a character is
	 * not in glyphChars.
	 */
	public static char[][] compositeChars;
	/**
	 * Per composite entry: [0] is the base glyph index into glyphImages, [1] the overlay index
	 * into compositeImages of the same set.
	 */
	public static byte[][][] compositeParts;
	/**
	 * Overlay x offset from the base glyph's left edge; compositeOffsetY below is the matching y
	 * offset.
	 */
	public static byte[][] compositeOffsetX;
	public static byte[][] compositeOffsetY;
	/**
	 * Glyph bitmaps per set; every glyph of a set is lineSpacing[set] pixels high and
	 * glyphWidths[set][g] wide.
	 */
	public static Image[][] glyphImages;
	public static byte[][] glyphWidths;
	/**
	 * Overlay bitmaps per set; the entry is null for a set whose overlay count is zero.
	 */
	public static Image[][] compositeImages;
	public static byte[][] compositeWidths;
	public static byte[][] compositeHeights;
	/**
	 * Glyph height of each set, used also as the line advance in drawBlockLines, drawWrapped and
	 * getRunOffset.
	 */
	public static byte[] lineSpacing;
	/**
	 * Per glyph set, added to y by drawText and drawRunAt but not by drawBlock.
	 */
	public static short[] baseYOffsets;
	
	/**
	 * Glyph set of each block of the loaded page; for negative format codes it is -code - 2.
	 */
	public static short[] glyphSetIndex;
	/**
	 * Glyph set of each locale entry stored as byte lines, equal to format code - 2.
	 */
	public static short[] extraGlyphSetIndex;
	public static short[] extraCharSpacings;
	
	/**
	 * Index of the page in memory; -100 keeps the first loadPage call from matching.
	 */
	public static int currentIndex = -100;
	/**
	 * y just below the last line of the most recent drawWrapped call that reached its end; an
	 * early return leaves it unchanged.
	 */
	public static short textEndY;

	// Loads font data from JAR root resource "/r".
	public static void loadFont(MIDlet midlet, boolean skipText) {
		// Reads strictly in file order (header, bitmaps for every set, character tables, locale
		// entries), so the reads cannot be reordered. Any exception ends loading silently and
		// keeps the arrays built so far; the finally block closes the stream either way.
		DataInputStream data = null;
		try {
			data = new DataInputStream(midlet.getClass().getResourceAsStream("r"));

			// First header byte is skipped; loadPage skips it the same way.
			data.readByte();
			byte offsetCount = data.readByte();
			// One leading int plus offsetCount more, so offsetCount 3 gives 4 offsets. The count
			// is a signed byte, so at most 127.
			BitmapFont.pageOffsets = new int[offsetCount + 1];
			BitmapFont.pageOffsets[0] = data.readInt();
			for (short i = 0; i < offsetCount; i++) {
				BitmapFont.pageOffsets[i + 1] = data.readInt();
			}

			// Read per-glyph-set bitmap data.
			byte glyphSetCount = data.readByte();
			// Each array gets one slot per glyph set; the loop below fills the slots set by set.
			BitmapFont.glyphImages = new Image[glyphSetCount][];
			BitmapFont.glyphWidths = new byte[glyphSetCount][];
			BitmapFont.compositeImages = new Image[glyphSetCount][];
			BitmapFont.compositeWidths = new byte[glyphSetCount][];
			BitmapFont.compositeHeights = new byte[glyphSetCount][];
			BitmapFont.lineSpacing = new byte[glyphSetCount];

			for (int set = 0; set < glyphSetCount; set++) {
				// Metadata: [2] glyph count, [1] line spacing, [2] paletteByteCount
				short glyphCount = data.readShort();
				BitmapFont.glyphImages[set] = new Image[glyphCount];
				BitmapFont.glyphWidths[set] = new byte[glyphCount];
				// This byte is both the glyph height of the set and its line advance.
				BitmapFont.lineSpacing[set] = data.readByte();

				short paletteByteCount = data.readShort();

				// Per-glyph widths: [1] each, repeated for glyphCount glyphs.
				for (int g = 0; g < glyphCount; g++) {
					BitmapFont.glyphWidths[set][g] = data.readByte();
				}

				// Palette: raw RGB24, (paletteByteCount / 3) entries.
				byte[][] palette = new byte[paletteByteCount / 3][3];
				byte[] paletteRaw = new byte[paletteByteCount];
				data.read(paletteRaw);
				for (int p = 0; p < paletteByteCount / 3; p++) {
					palette[p][0] = paletteRaw[p * 3 + 0];
					palette[p][1] = paletteRaw[p * 3 + 1];
					palette[p][2] = paletteRaw[p * 3 + 2];
				}

				// Glyph bitmaps: width * height bytes each.
				byte[] transFlagsSuppressed = new byte[1];

				for (int g = 0; g < glyphCount; g++) {
					// One byte per pixel, height times width: a set 12 pixels high with a 7-pixel
					// glyph reads 84 bytes.
					byte[] pixels = new byte[lineSpacing[set] * glyphWidths[set][g]];
					data.read(pixels);
					BitmapFont.glyphImages[set][g] = Layer.createImage(
							BitmapFont.glyphWidths[set][g], lineSpacing[set], (byte) 0, pixels, palette, transFlagsSuppressed);
				}

				// Composite images (present only if compositeGlyphCount != 0).
				short compositeGlyphCount = data.readShort();
				// A zero count means no overlay table follows in the stream for this set, so
				// nothing more is read for it here.
				if (compositeGlyphCount != 0) {
					BitmapFont.compositeImages[set] = new Image[compositeGlyphCount];
					BitmapFont.compositeWidths[set] = new byte[compositeGlyphCount];
					BitmapFont.compositeHeights[set] = new byte[compositeGlyphCount];

					short compPaletteByteCount = data.readShort();

					// Per-composite sizes: [1] each width, [1] each height.
					for (int cg = 0; cg < compositeGlyphCount; cg++) {
						BitmapFont.compositeWidths[set][cg] = data.readByte();
						BitmapFont.compositeHeights[set][cg] = data.readByte();
					}

					// Palette: raw RGB24.
					byte[][] compPalette = new byte[compPaletteByteCount / 3][3];
					byte[] compPaletteRaw = new byte[compPaletteByteCount];
					data.read(compPaletteRaw);
					for (int p = 0; p < compPaletteByteCount / 3; p++) {
						compPalette[p][0] = compPaletteRaw[p * 3 + 0];
						compPalette[p][1] = compPaletteRaw[p * 3 + 1];
						compPalette[p][2] = compPaletteRaw[p * 3 + 2];
					}

					// Composite bitmaps: width * height bytes each.
					for (int cg = 0; cg < compositeGlyphCount; cg++) {
						// Overlays have their own width and height, unlike glyphs, which share the
						// set's height.
						byte[] pixels = new byte[compositeWidths[set][cg] * compositeHeights[set][cg]];
						data.read(pixels);
						BitmapFont.compositeImages[set][cg] = Layer.createImage(
								compositeWidths[set][cg], compositeHeights[set][cg], (byte) 0, pixels, compPalette, transFlagsSuppressed);
					}
				} else {
					BitmapFont.compositeImages[set] = null;
				}
			}

			// Only the glyph images are wanted.
			if (skipText) {
				return;
			}

			// Read per-glyph-set character metadata.
			// Characters are stored XOR-ed with their position: chars[i] = readChar() ^ i.
			BitmapFont.baseYOffsets = new short[glyphSetCount];
			BitmapFont.glyphChars = new char[glyphSetCount][];
			BitmapFont.compositeChars = new char[glyphSetCount][];
			BitmapFont.compositeParts = new byte[glyphSetCount][][];
			BitmapFont.compositeOffsetX = new byte[glyphSetCount][];
			BitmapFont.compositeOffsetY = new byte[glyphSetCount][];

			for (short set = 0; set < glyphSetCount; set++) {
				// Example of the masking: a stored value 0x44 at position 3 gives 0x44 ^ 3 = 0x47.
				int glyphCharCount = data.readInt();
				BitmapFont.glyphChars[set] = new char[glyphCharCount];
				for (short i = 0; i < glyphCharCount; i++) {
					BitmapFont.glyphChars[set][i] = (char)(data.readChar() ^ i);
				}

				byte compositeCharCount = data.readByte();
				// Composite tables are sized by a signed byte, so each set has at most 127
				// composites, matching the -1 to -128 range of negative line bytes.
				BitmapFont.compositeChars[set] = new char[compositeCharCount];
				BitmapFont.compositeParts[set] = new byte[compositeCharCount][2];
				BitmapFont.compositeOffsetX[set] = new byte[compositeCharCount];
				BitmapFont.compositeOffsetY[set] = new byte[compositeCharCount];
				for (int i = 0; i < compositeCharCount; i++) {
					BitmapFont.compositeChars[set][i] = (char)(data.readChar() ^ i);
					BitmapFont.compositeParts[set][i][0] = data.readByte(); // base glyph index
					BitmapFont.compositeParts[set][i][1] = data.readByte(); // composite image index
					BitmapFont.compositeOffsetX[set][i] = data.readByte();
					BitmapFont.compositeOffsetY[set][i] = data.readByte();
				}
			}

			// Read per-locale string banks and compressed text runs.
			byte localeCount = data.readByte();
			// The locale arrays are indexed by entry; entries that are string banks keep zero in
			// the glyph set and spacing arrays and null in extraPageRuns.
			BitmapFont.localeStrings = new String[localeCount][];
			BitmapFont.extraGlyphSetIndex = new short[localeCount];
			BitmapFont.extraCharSpacings = new short[localeCount];
			BitmapFont.extraPageRuns = new byte[localeCount][][];

			for (int locale = 0; locale < localeCount; locale++) {
				// Leading UTF string entry (read and discarded).
				data.readUTF();

				byte formatCode = data.readByte();
				// Codes 2 and up are byte lines whose glyph set is code - 2, so code 3 uses set 1.
				if (formatCode == 0 || formatCode == 1) {
					// String bank: [4] string count, then length-prefixed UTF-8 strings.
					int stringCount = data.readInt();
					BitmapFont.localeStrings[locale] = new String[stringCount];
					for (int s = 0; s < stringCount; s++) {
						// Stored with position masking; unmask after readUTF().
						BitmapFont.localeStrings[locale][s] = new String(unmaskChars(data.readUTF()));
					}
				} else {
					// Compressed: [1] glyphSetIndex = formatCode - 2, [1] charSpacing,
					//             [4] runCount, then per-run: [4] runLen + bytes[runLen].
					BitmapFont.extraGlyphSetIndex[locale] = (short)(formatCode - 2);
					// The spacing read here is not used when drawing: every path that reaches
					// locale entries uses zero spacing instead.
					BitmapFont.extraCharSpacings[locale] = (short)data.readByte();
					int runCount = data.readInt();
					BitmapFont.extraPageRuns[locale] = new byte[runCount][];
					for (int r = 0; r < runCount; r++) {
						int runLen = data.readInt();
						BitmapFont.extraPageRuns[locale][r] = new byte[runLen];
						for (int i = 0; i < runLen; i++) {
							BitmapFont.extraPageRuns[locale][r][i] = data.readByte();
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (data != null) {
					data.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// Loads the text block at pageOffsets[pageIndex] from resource "r".
	// A negative format code stores the spacing as an int and the glyph set as -(code) - 2,
	// and is then read as a string bank.
	public static void loadPage(MIDlet midlet, int pageIndex) {
		// Repeating the current index is a no-op, so block 14 is only rebuilt after a fresh read
		// from the file.
		if (pageIndex == BitmapFont.currentIndex) {
			return;
		}
		// Set before reading, so a read that fails still marks the page as loaded and the same
		// index returns early next time.
		BitmapFont.currentIndex = pageIndex;
		BitmapFont.textStrings = null;
		BitmapFont.glyphSetIndex = null;
		BitmapFont.charSpacings = null;
		BitmapFont.pageRuns = null;
		// Drops the old page's arrays and requests collection before the new page is allocated,
		// keeping peak memory lower.
		System.gc();

		DataInputStream data = null;
		try {
			data = new DataInputStream(midlet.getClass().getResourceAsStream("r"));

			// Walks the same header layout as loadFont; the offsets are counted from the end of
			// this header.
			data.readByte();
			byte totalPages = data.readByte();
			data.readInt();

			// Skip index entries (already available as pageOffsets).
			for (int i = 0; i < totalPages; i++) {
				data.readInt();
			}

			// Returning inside try still closes the stream in finally, and it also skips the
			// rebuild of block 14 and the wrapping below.
			if (pageIndex + 1 >= BitmapFont.pageOffsets.length) {
				return;
			}

			// Linear scan: skip page blocks until reaching pageOffsets[pageIndex].
			int bytesSkipped = 0;
			int iterations = 0;
			do {
				bytesSkipped += data.skipBytes(BitmapFont.pageOffsets[pageIndex] - bytesSkipped);
				iterations++;
			} while (bytesSkipped < BitmapFont.pageOffsets[pageIndex] && iterations <= BitmapFont.pageOffsets[pageIndex]);

			// An offset of 0 also ends here, because a single pass already makes iterations 1,
			// which is greater than 0.
			if (iterations > BitmapFont.pageOffsets[pageIndex]) {
				return;
			}

			data.readUTF(); // page name (discard)

			int runCount = data.readInt();
			BitmapFont.textStrings = new String[runCount][];
			BitmapFont.glyphSetIndex = new short[runCount];
			BitmapFont.charSpacings = new short[runCount];
			BitmapFont.pageRuns = new byte[runCount][][];

			for (int r = 0; r < runCount; r++) {
				byte formatCode = data.readByte();
				// Example: code -3 stores the spacing as an int and uses glyph set 1. The block is
				// then read as a string bank, so pageRuns[r] stays null.
				if (formatCode < 0) {
					BitmapFont.charSpacings[r] = (short)data.readInt();
					BitmapFont.glyphSetIndex[r] = (short)(-formatCode - 2);
					formatCode = 1;
				}

				if (formatCode == 0 || formatCode == 1) {
					// String bank.
					int stringCount = data.readInt();
					BitmapFont.textStrings[r] = new String[stringCount];
					for (int s = 0; s < stringCount; s++) {
						BitmapFont.textStrings[r][s] = new String(unmaskChars(data.readUTF()));
					}
				} else {
					// Compressed run.
					BitmapFont.glyphSetIndex[r] = (short)(formatCode - 2);
					BitmapFont.charSpacings[r] = (short)data.readByte(); // charSpacing
					int runCount2 = data.readInt();
					BitmapFont.pageRuns[r] = new byte[runCount2][];
					for (int i = 0; i < runCount2; i++) {
						int runLen = data.readInt();
						BitmapFont.pageRuns[r][i] = new byte[runLen];
						for (int j = 0; j < runLen; j++) {
							BitmapFont.pageRuns[r][i][j] = data.readByte();
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				data.close();
			} catch (Exception e) {
			}
		}

		// Prepend the app name and the first line of block 21 plus the version to block 14.
		System.gc();
		// These steps are outside the try, so they need blocks 14 and 21 to have been loaded as
		// byte lines. The app properties come from GameCanvas.midlet, not from the midlet
		// argument.
		String appName = GameCanvas.midlet.getAppProperty("MIDlet-Name").toUpperCase();
		String versionStr = new StringBuffer().append(" : ")
				.append(GameCanvas.midlet.getAppProperty("MIDlet-Version"))
				.toString();
		// Both pieces use block 14's glyph set; a character missing from that set maps to the
		// set's glyph count (see toGlyphIndices).
		byte[] nameBytes = toGlyphIndices(appName, BitmapFont.glyphSetIndex[14]);
		byte[] versionBytes = toGlyphIndices(versionStr, BitmapFont.glyphSetIndex[14]);
		// New layout: [0] app name, [1] first line of block 21 followed by " : " and the version,
		// [2] and [3] empty, then block 14's old lines from index 4. A 5-line block becomes 9
		// lines.
		byte[][] newPage = new byte[BitmapFont.pageRuns[14].length + 4][];
		newPage[0] = nameBytes;
		// Two empty lines in a row make drawWrapped draw a divider at the second one.
		newPage[2] = new byte[0]; // empty line
		newPage[1] = new byte[BitmapFont.pageRuns[21][0].length + versionBytes.length];
		newPage[3] = new byte[0];
		int k;
		for (k = 0; k < BitmapFont.pageRuns[21][0].length; k++) {
			newPage[1][k] = BitmapFont.pageRuns[21][0][k];
		}
		for (int j = 0; j < versionBytes.length; j++) {
			newPage[1][k + j] = versionBytes[j];
		}
		for (int j = 0; j < BitmapFont.pageRuns[14].length; j++) {
			newPage[j + 4] = BitmapFont.pageRuns[14][j];
		}
		// The whole line array is replaced; the old array is still reachable only through
		// newPage's copied line references.
		BitmapFont.pageRuns[14] = newPage;

		// Pre-wrap word-wrapped pages across preset widths.
		// Pages: 74-85 (176 px wide), 4 (156 px wide).
		for (int i = 0; i < 12; i++) {
			// With keepOriginal true each call replaces the block's lines in place. This runs
			// after the block-14 rebuild, and each of these blocks must be stored as byte lines.
			BitmapFont.wrapRun(74 + i, 176, true);
		}
		BitmapFont.wrapRun(4, 156, true);
	}

	public static void drawBlock(int styleIndex, int runIndex, int x, int y, Graphics g, int anchor) {
		try {
			byte[] run;
			short gsIdx;
			short charSpacing;
			if (styleIndex >= 1000) {
				styleIndex -= 1000;
				run = BitmapFont.extraPageRuns[styleIndex][runIndex];
				gsIdx = BitmapFont.extraGlyphSetIndex[styleIndex];
				charSpacing = 0;
				// The 1000 is added back because measureRun does its own subtraction and must also
				// see a locale entry.
				styleIndex += 1000;
			} else {
				run = BitmapFont.pageRuns[styleIndex][runIndex];
				gsIdx = BitmapFont.glyphSetIndex[styleIndex];
				charSpacing = BitmapFont.charSpacings[styleIndex];
			}

			// anchor & 8 right-aligns at x; anchor & 1 centers at x
			if ((anchor & Graphics.RIGHT) > 0) {
				x -= BitmapFont.measureRun(styleIndex, runIndex);
			} else if ((anchor & Graphics.HCENTER) > 0) {
				x -= BitmapFont.measureRun(styleIndex, runIndex) >> 1;
			}

			BitmapFont.drawBytes(charSpacing, gsIdx, run, g, x, y);
		} catch (Exception e) {
		}
	}

	/**
	 * Like drawBlock but for a line array given directly, measured with measureBytes and shifted
	 * down by the set's baseYOffsets.
	 */
	private static void drawRunAt(byte[] run, int startX, int y, Graphics g, int anchor, int glyphSet, int charSpacing) {
		try {
			int adjX = startX;
			if ((anchor & Graphics.RIGHT) > 0) {
				adjX -= BitmapFont.measureBytes(run, glyphSet, charSpacing);
			} else if ((anchor & Graphics.HCENTER) > 0) {
				adjX -= BitmapFont.measureBytes(run, glyphSet, charSpacing) >> 1;
			}
			int adjY = y + BitmapFont.baseYOffsets[glyphSet];
			BitmapFont.drawBytes(charSpacing, glyphSet, run, g, adjX, adjY);
		} catch (Exception e) {
		}
	}

	// str = character string, styleIndex = glyph set index, charYPos = y position,
	// charWidth = x position, glyphGap = gap between consecutive glyphs, g = Graphics, anchor = anchor point
	public static void drawText(String str, int charWidth, int charYPos, int styleIndex, int glyphGap, Graphics g, int anchor) {
		// Characters are matched by linear search, first in glyphChars and then in compositeChars.
		// A character found in neither draws nothing and advances x by glyphGap only. Example:
		// with widths 5 and 6 and glyphGap 1, the first glyph is at x and the second at x + 6 - 1
		// = x + 5.
		if ((anchor & Graphics.RIGHT) > 0) {
			charWidth -= BitmapFont.measureText(str, styleIndex, glyphGap);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			charWidth -= BitmapFont.measureText(str, styleIndex, glyphGap) >> 1;
		}
		charYPos += BitmapFont.baseYOffsets[styleIndex];
		for (int i = 0; i < str.length(); i++) {
			boolean notFound = true;
			byte w = 0;
			char ch = str.charAt(i);
			// singles first
			for (int j = 0; j < BitmapFont.glyphChars[styleIndex].length; j++) {
				if (BitmapFont.glyphChars[styleIndex][j] != ch) {
					continue;
				}
				notFound = false;
				// Subtracting i shifts each glyph one pixel further left per position, so the
				// effective advance is width + glyphGap - 1, as measureText counts it.
				g.drawImage(BitmapFont.glyphImages[styleIndex][j], charWidth - i, charYPos, 0);
				w = BitmapFont.glyphWidths[styleIndex][j];
				break;
			}
			// then composite characters: base glyph plus overlay
			if (notFound) {
				for (int j = 0; j < BitmapFont.compositeChars[styleIndex].length; j++) {
					if (BitmapFont.compositeChars[styleIndex][j] != ch) {
						continue;
					}
					g.drawImage(
						BitmapFont.glyphImages[styleIndex][BitmapFont.compositeParts[styleIndex][j][0]],
						charWidth - i, charYPos, 0);
					g.drawImage(
						BitmapFont.compositeImages[styleIndex][BitmapFont.compositeParts[styleIndex][j][1]],
						charWidth - i + BitmapFont.compositeOffsetX[styleIndex][j],
						charYPos + BitmapFont.compositeOffsetY[styleIndex][j], 0);
					w = BitmapFont.glyphWidths[styleIndex][BitmapFont.compositeParts[styleIndex][j][0]];
					break;
				}
			}
			// w is 0 for an unmatched character, so only glyphGap is added.
			charWidth += w + glyphGap;
		}
	}

	// Draws every run of a block, one line below the other.
	public static void drawBlockLines(int styleIndex, int x, int y, Graphics g, int anchor, int lineGap) {
		// The y step per line is lineGap + the set's glyph height, so a 12-pixel set with lineGap
		// 2 steps 14 pixels; getRunOffset totals the same steps.
		int lineCount;
		short gsIdx;
		if (styleIndex >= 1000) {
			styleIndex -= 1000;
			lineCount = BitmapFont.extraPageRuns[styleIndex].length;
			gsIdx = BitmapFont.extraGlyphSetIndex[styleIndex];
			// Restored so drawBlock still selects the locale entry.
			styleIndex += 1000;
		} else {
			lineCount = BitmapFont.pageRuns[styleIndex].length;
			gsIdx = BitmapFont.glyphSetIndex[styleIndex];
		}
		for (int j = 0; j < lineCount; j++) {
			BitmapFont.drawBlock(styleIndex, j, x, y, g, anchor);
			y += lineGap + BitmapFont.lineSpacing[gsIdx];
		}
	}

	/**
	 * Lines with y below 0 are skipped but still advance y, and the loop stops at the first line
	 * whose bottom would reach clipBottom. The return value is the count of lines not drawn,
	 * counting both skipped and cut-off lines: with 10 lines, 2 above the top and 5 drawn, it
	 * returns 5. The clip tests use y before yOffset is added.
	 */
	public static int drawWrapped(int styleIndex, int x, int y, int xOffset, int yOffset, int clipBottom, Graphics g, int anchor, int lineGap) {
		byte[][] bb;
		short s;
		short charSpacing;
		if (styleIndex >= 1000) {
			styleIndex -= 1000;
			bb = BitmapFont.extraPageRuns[styleIndex];
			s = BitmapFont.extraGlyphSetIndex[styleIndex];
			charSpacing = 0;
			styleIndex += 1000;
		} else {
			bb = BitmapFont.pageRuns[styleIndex];
			s = BitmapFont.glyphSetIndex[styleIndex];
			charSpacing = BitmapFont.charSpacings[styleIndex];
		}
		int emptyRuns = 0;
		int dividerIndex = 0;
		int remaining = bb.length;
		for (int j = 0; j < bb.length; j++) {
			// If the next line reaches the clip bottom, return early.
			if ((y + BitmapFont.lineSpacing[s]) >= clipBottom) {
				// Returning here leaves textEndY as it was.
				return remaining;
			}
			if (bb[j].length == 0) {
				// Counts consecutive empty lines; a non-empty line resets the count, so three or
				// more empty lines in a row still give one divider.
				emptyRuns++;
			} else {
				emptyRuns = 0;
			}
			// Two consecutive empty runs: draw a centred divider sprite.
			if (emptyRuns == 2) {
				// Calls ballSprites.draw with dividerIndex + 6. x centres
				// ballSprites.width(dividerIndex, 0) in a 176-pixel width, and y centres its
				// height on the line. This happens even for lines above the top.
				GameScreen.ballSprites.draw(dividerIndex + 7 - 1, 0,
						(176 - GameScreen.ballSprites.width(dividerIndex, 0)) / 2,
						y + yOffset - (GameScreen.ballSprites.height(dividerIndex, 0) / 2), 0, g);
				dividerIndex++;
			}
			// Skip if y is negative (line is above clip top).
			if (y >= 0) {
				BitmapFont.drawRunAt(bb[j], x + xOffset, y + yOffset,
						g, anchor, s, charSpacing);
				// Only drawn lines are counted off, so skipped lines stay in the returned count.
				remaining--;
			}
			y += lineGap + BitmapFont.lineSpacing[s];
		}
		// Record bottom of drawn text for canvas scroll clamping.
		BitmapFont.textEndY = (short)(y + yOffset);
		// Returns 0 when every line was drawn.
		return remaining;
	}

	/**
	 * Draws a block line then a string right after it, with no gap between them, using one
	 * alignment for the pair. Both parts are then drawn left-anchored (4 is Graphics.LEFT) from
	 * the adjusted x.
	 */
	public static void drawLabeled(int styleIndex, int runIndex, String text,
			int x, int y, int glyphSet, int glyphGap, Graphics g, int anchor, int lineGap) {
		// Align the combined run + text width.
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= BitmapFont.measureRun(styleIndex, runIndex) + BitmapFont.measureText(text, glyphSet, glyphGap);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= (BitmapFont.measureRun(styleIndex, runIndex) + BitmapFont.measureText(text, glyphSet, glyphGap)) >> 1;
		}
		BitmapFont.drawBlock(styleIndex, runIndex, x, y, g, 4);
		BitmapFont.drawText(text, x + BitmapFont.measureRun(styleIndex, runIndex), y, glyphSet, glyphGap, g, 4);
	}

	/**
	 * Same as drawLabeled with a second block line after the string. x is moved by each part's
	 * measured width, so the three parts touch edge to edge.
	 */
	public static void drawLabeledPair(int firstStyle, int firstRun, String text, int secondStyle, int secondRun, int x, int y, int glyphSet, int glyphGap, Graphics g, int anchor, int lineGap) {
		// Align the total width (run + text + run).
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= BitmapFont.measureRun(firstStyle, firstRun) + BitmapFont.measureText(text, glyphSet, glyphGap) + BitmapFont.measureRun(secondStyle, secondRun);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= (BitmapFont.measureRun(firstStyle, firstRun) + BitmapFont.measureText(text, glyphSet, glyphGap) + BitmapFont.measureRun(secondStyle, secondRun)) >> 1;
		}
		BitmapFont.drawBlock(firstStyle, firstRun, x, y, g, 4);
		x += BitmapFont.measureRun(firstStyle, firstRun);
		BitmapFont.drawText(text, x, y, glyphSet, glyphGap, g, 4);
		x += BitmapFont.measureText(text, glyphSet, glyphGap);
		BitmapFont.drawBlock(secondStyle, secondRun, x, y, g, 4);
	}

	/**
	 * Adds w + glyphGap - 1 per character, then takes back one glyphGap - 1. Example: widths 5 and
	 * 6 with glyphGap 1 total 11, which is where the second glyph drawn by drawText ends. An empty
	 * string gives 1 - glyphGap.
	 */
	public static int measureText(String str, int glyphSet, int glyphGap) {
		int gap = glyphGap - 1;
		int total = 0;
		for (int i = 0; i < str.length(); i++) {
			boolean notFound = true;
			byte w = 0;
			char ch = str.charAt(i);
			for (int j = 0; j < BitmapFont.glyphChars[glyphSet].length; j++) {
				if (BitmapFont.glyphChars[glyphSet][j] != ch) {
					continue;
				}
				notFound = false;
				w = BitmapFont.glyphWidths[glyphSet][j];
				break;
			}
			if (notFound) {
				for (int j = 0; j < BitmapFont.compositeChars[glyphSet].length; j++) {
					if (BitmapFont.compositeChars[glyphSet][j] != ch) {
						continue;
					}
					w = BitmapFont.glyphWidths[glyphSet][BitmapFont.compositeParts[glyphSet][j][0]];
					break;
				}
			}
			total += w + gap;
		}
		total += -gap;
		return total;
	}

	// Sums (glyphWidth + charSpacing - 1) for every byte in the run, then subtracts (charSpacing - 1).
	// Negative byte values are 1-based composite indices: actual index = (-byte - 1).
	public static int measureRun(int styleIndex, int runIndex) {
		// Example: glyph widths 6 then a composite whose base is 5 wide, spacing 2: (6 + 1) + (5 +
		// 1) - 1 = 12. drawBytes puts the second glyph at x + 7, so it ends at x + 12.
		byte[] run;
		short charSpacing;
		short gsIdx;
		if (styleIndex >= 1000) {
			styleIndex -= 1000;
			run = BitmapFont.extraPageRuns[styleIndex][runIndex];
			charSpacing = 0;
			gsIdx = BitmapFont.extraGlyphSetIndex[styleIndex];
		} else {
			run = BitmapFont.pageRuns[styleIndex][runIndex];
			charSpacing = BitmapFont.charSpacings[styleIndex];
			gsIdx = BitmapFont.glyphSetIndex[styleIndex];
		}

		int total = 0;
		for (int i = 0; i < run.length; i++) {
			if (run[i] < 0) {
				int compositeIdx = -run[i] - 1;
				total += BitmapFont.glyphWidths[gsIdx][BitmapFont.compositeParts[gsIdx][compositeIdx][0]] + charSpacing - 1;
			} else {
				total += BitmapFont.glyphWidths[gsIdx][run[i]] + charSpacing - 1;
			}
		}
		total += -charSpacing + 1;
		return total;
	}

	/**
	 * Total height of a block as drawn by drawBlockLines: lines times (glyph height + lineGap), so
	 * 6 lines, 12 pixels and gap 2 give 84.
	 */
	public static int getRunOffset(int styleIndex, int lineGap) {
		int offset;
		byte[][][] runs;
		if (styleIndex >= 1000) {
			styleIndex -= 1000;
			offset = BitmapFont.extraPageRuns[styleIndex].length * getLineSpacing(styleIndex + 1000);
			runs = BitmapFont.extraPageRuns;
		} else {
			offset = BitmapFont.pageRuns[styleIndex].length * getLineSpacing(styleIndex);
			runs = BitmapFont.pageRuns;
		}
		return offset + runs[styleIndex].length * lineGap;
	}

	/**
	 * Returns the number of locale entries read by loadFont.
	 */
	public static int getPageCount() {
		return BitmapFont.extraPageRuns.length;
	}

	/**
	 * Looks up the glyph height through the block's glyph set, subtracting 1000 first for locale
	 * entries.
	 */
	public static int getLineSpacing(int styleIndex) {
		if (styleIndex >= 1000) {
			return BitmapFont.lineSpacing[BitmapFont.extraGlyphSetIndex[styleIndex - 1000]];
		}
		return BitmapFont.lineSpacing[BitmapFont.glyphSetIndex[styleIndex]];
	}

	public static int getLineSpacingAt(int gsIndex) {
		return BitmapFont.lineSpacing[gsIndex];
	}

	/**
	 * Each decoded line gets one trailing space, so lines "AB" and "C" give "AB C ". Only blocks
	 * of the loaded page are read.
	 */
	public static String getPageText(int pageIndex) {
		String s = "";
		for (int i = 0; i < BitmapFont.pageRuns[pageIndex].length; i++) {
			s = new StringBuffer().append(s).append(decodeRun(pageIndex, i)).append(" ").toString();
		}
		return s;
	}

	/**
	 * Reverses the line encoding: non-negative bytes index glyphChars, a negative b gives
	 * compositeChars[-b - 1].
	 */
	private static String decodeRun(int styleIndex, int runIndex) {
		String s = "";
		short gsIdx = BitmapFont.glyphSetIndex[styleIndex];
		for (int i = 0; i < BitmapFont.pageRuns[styleIndex][runIndex].length; i++) {
			if (BitmapFont.pageRuns[styleIndex][runIndex][i] >= 0) {
				s = new StringBuffer().append(s).append(BitmapFont.glyphChars[gsIdx][BitmapFont.pageRuns[styleIndex][runIndex][i]]).toString();
			} else {
				int compIdx = -BitmapFont.pageRuns[styleIndex][runIndex][i] - 1;
				s = new StringBuffer().append(s).append(BitmapFont.compositeChars[gsIdx][compIdx]).toString();
			}
		}
		return s;
	}

	/**
	 * Same sum as measureRun for a line passed directly. One glyph measures its own width exactly,
	 * and an empty line gives 1 - charSpacing.
	 */
	private static int measureBytes(byte[] run, int glyphSet, int charSpacing) {
		int total = 0;
		for (int i = 0; i < run.length; i++) {
			if (run[i] < 0) {
				int compositeIdx = -run[i] - 1;
				total += BitmapFont.glyphWidths[glyphSet][BitmapFont.compositeParts[glyphSet][compositeIdx][0]] + charSpacing - 1;
			} else {
				total += BitmapFont.glyphWidths[glyphSet][run[i]] + charSpacing - 1;
			}
		}
		total += -charSpacing + 1;
		return total;
	}

	/**
	 * Searches plain glyphs only, not composites, and returns -1 when the character is missing.
	 */
	public static byte indexOfChar(char ch, int glyphSet) {
		for (int j = 0; j < BitmapFont.glyphChars[glyphSet].length; j++) {
			if (BitmapFont.glyphChars[glyphSet][j] == ch) {
				return (byte) j;
			}
		}
		return -1;
	}

	// Greedy word-wrapping: split each byte run at spaces, then merge tokens into lines
	// whose total pixel width <= maxWidth.  If keepOriginal is true the wrapped result
	// replaces pageRuns[styleIndex]; the result is returned either way.
	public static byte[][] wrapRun(int styleIndex, int maxWidth, boolean keepOriginal) {
		// Lines that already fit are kept as they are, and so are too-wide lines with no space to
		// split at. Other lines are filled greedily and a word that does not fit starts a new
		// line. Words are joined by a single space byte, and the fit test adds the measured space
		// width to the two measured parts.
		short gsIdx = BitmapFont.glyphSetIndex[styleIndex];
		byte spaceByte = BitmapFont.indexOfChar(' ', gsIdx);
		int runCount = BitmapFont.pageRuns[styleIndex].length;
		short charSpacing = BitmapFont.charSpacings[styleIndex];
		byte[] spaceRun = new byte[1];
		spaceRun[0] = spaceByte;
		// Width of one space glyph alone, since a single glyph measures to exactly its own width.
		int spaceWidth = BitmapFont.measureBytes(spaceRun, gsIdx, charSpacing);
		Vector out = new Vector();
		for (int i = 0; i < runCount; i++) {
			Vector vector;
			byte[] currentLine;
			if (BitmapFont.measureBytes(BitmapFont.pageRuns[styleIndex][i], gsIdx, charSpacing) <= maxWidth) {
				vector = out;
				// The original array is reused, so the result may share line arrays with the old
				// block.
				currentLine = BitmapFont.pageRuns[styleIndex][i];
			} else {
				byte[][] words = BitmapFont.splitBytes(BitmapFont.pageRuns[styleIndex][i], spaceByte);
				if (words.length == 1) {
					vector = out;
					currentLine = BitmapFont.pageRuns[styleIndex][i];
				} else {
					// greedy line-fill: add words to currentLine while they still fit
					byte[] currentLine2 = words[0];
					for (int j = 1; j < words.length; j++) {
						byte[] wordToAdd = words[j];
						if (BitmapFont.measureBytes(currentLine2, gsIdx, charSpacing)
								+ BitmapFont.measureBytes(wordToAdd, gsIdx, charSpacing)
								+ spaceWidth <= maxWidth) {
							byte[] newWord = new byte[currentLine2.length + wordToAdd.length + 1];
							System.arraycopy(currentLine2, 0, newWord, 0, currentLine2.length);
							newWord[currentLine2.length] = spaceByte;
							System.arraycopy(wordToAdd, 0, newWord, currentLine2.length + 1, wordToAdd.length);
							currentLine2 = new byte[newWord.length];
							System.arraycopy(newWord, 0, currentLine2, 0, newWord.length);
						} else {
							// The filled line is stored and the word that did not fit starts the
							// next one.
							out.addElement(currentLine2);
							currentLine2 = words[j];
						}
					}
					// Skips adding an empty pending line.
					if (currentLine2.length <= 0) {
						continue;
					}
					vector = out;
					currentLine = currentLine2;
				}
			}
			vector.addElement(currentLine);
		}
		byte[][] result = new byte[out.size()][];
		for (int i = 0; i < out.size(); i++) {
			byte[] wordToAdd2 = (byte[]) out.elementAt(i);
			result[i] = new byte[wordToAdd2.length];
			result[i] = wordToAdd2;
		}
		if (keepOriginal) {
			BitmapFont.pageRuns[styleIndex] = result;
		}
		return result;
	}

	/**
	 * Splits at a delimiter only right after a non-delimiter byte. Extra delimiters stay at the
	 * front of the next word, and a trailing one is dropped. Example: "A", space, space, "B" gives
	 * "A" and " B"; "A " gives only "A".
	 */
	private static byte[][] splitBytes(byte[] input, byte delimiter) {
		Vector outer = new Vector();
		Vector inner = new Vector();
		boolean afterWord = false;
		for (int i = 0; i < input.length; i++) {
			if (input[i] != delimiter) {
				inner.addElement(new Byte(input[i]));
				afterWord = true;
			} else {
				if (afterWord && input[i] == delimiter) {
					outer.addElement(inner);
					inner = new Vector();
				} else {
					inner.addElement(new Byte(input[i]));
				}
				afterWord = false;
			}
		}
		if (inner.size() != 0) {
			outer.addElement(inner);
		}
		byte[][] result = new byte[outer.size()][];
		for (int i = 0; i < outer.size(); i++) {
			Vector chunk = (Vector) outer.elementAt(i);
			result[i] = new byte[chunk.size()];
			for (int j = 0; j < chunk.size(); j++) {
				result[i][j] = ((Byte) chunk.elementAt(j)).byteValue();
			}
		}
		return result;
	}

	// Draws a run of glyph indices left to right starting at (x, y); each glyph is drawn
	// one pixel further left per position, and x advances by glyph width + spacing.
	// Negative byte values are 1-based composite indices: the base glyph is drawn from
	// glyphImages and the overlay from compositeImages at its offset.
	private static void drawBytes(int spacing, int indexInto_glyphSet, byte[] run, Graphics g, int x, int y) {
		// baseline first holds the glyph index and then that glyph's width. The added spacing plus
		// the x - i shift gives a net advance of width + spacing - 1 per glyph, which matches
		// measureBytes.
		int baseline;
		for (int i = 0; i < run.length; i++) {
			if (run[i] < 0) {
				int specialGlyphIndex = -run[i] - 1;
				g.drawImage(BitmapFont.glyphImages[indexInto_glyphSet][BitmapFont.compositeParts[indexInto_glyphSet][specialGlyphIndex][0]], x - i, y, 0);
				g.drawImage(BitmapFont.compositeImages[indexInto_glyphSet][BitmapFont.compositeParts[indexInto_glyphSet][specialGlyphIndex][1]], x - i + BitmapFont.compositeOffsetX[indexInto_glyphSet][specialGlyphIndex], y + BitmapFont.compositeOffsetY[indexInto_glyphSet][specialGlyphIndex], 0);
				baseline = BitmapFont.glyphWidths[indexInto_glyphSet][BitmapFont.compositeParts[indexInto_glyphSet][specialGlyphIndex][0]];
			} else {
				baseline = run[i];
				g.drawImage(BitmapFont.glyphImages[indexInto_glyphSet][baseline], x - i, y, 0);
				baseline = BitmapFont.glyphWidths[indexInto_glyphSet][baseline];
			}
			// For a composite the advance uses the base glyph's width; the overlay does not widen
			// the line.
			x += baseline + spacing;
		}
	}

	// Reverses the per-position character masking of stored strings.
	private static char[] unmaskChars(String s) {
		// XORs each character with its position. Example: stored values 0x41 and 0x43 become 0x41
		// and 0x42.
		char[] out = new char[s.length()];
		for (char i = 0; i < s.length(); i = (char)(i + 1)) {
			out[i] = (char)(s.charAt(i) ^ i);
		}
		return out;
	}

	// Maps each character in the string to its glyph index in the given glyph set.
	public static byte[] toGlyphIndices(String str, int index) {
		// Searches plain glyphs only. A character not found becomes the set's glyph count cast to
		// byte, so in a 40-glyph set it becomes 40.
		byte[] result = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			int g = 0;
			while (g < BitmapFont.glyphChars[index].length && BitmapFont.glyphChars[index][g] != ch) {
				g++;
			}
			result[i] = (byte) g;
		}
		return result;
	}
}
