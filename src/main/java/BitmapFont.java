/*
 * Measures and draws text with a bitmap font whose glyphs are pieces cut from one atlas image. The
 * constructor reads sprite rectangles and per-glyph piece lists from the .fbd resource. It then
 * maps characters to glyph slots from the charSet ranges and precomputes each glyph's advance.
 * measureRange and drawRange both take a range packed as (start << 16) | end, the packing wrapText
 * produces, and both look each char up through charIndex. The other measure and draw methods pass
 * a plain length, which packs as start 0.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Indexed by sprite id: each sprite is the atlas rectangle at (glyphOffsetX, glyphOffsetY)
     * with this width and the matching glyphHeights height; a height of 0 marks a piece that only
     * sets the advance.
     */
    private byte[] glyphWidths;
    byte[] glyphHeights;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    /**
     * Maps a char code to its glyph slot, read as unsigned with & 255; chars below the highest
     * mapped char but outside every charSet range read as slot 0.
     */
    byte[] charIndex;
    private Image fontImage;
    private int maxAscent;
    private byte[] ascent;
    /**
     * The per-piece arrays hold two slots per glyph, at glyph * 2 and glyph * 2 + 1, and
     * glyphCounts says how many of them a glyph uses.
     */
    byte[] glyphXOffsets;
    private byte[] glyphYOffsets;
    short[] glyphIds;
    byte[] glyphCounts;
    /**
     * Horizontal advance of each glyph in pixels, filled by the constructor from the extents of
     * its pieces.
     */
    byte[] advances;
    private int glyphCount;
    int lineHeight;
    public int letterSpacing = 0;
    public int spaceWidth;

    public BitmapFont(String name, String charSet, int[] kernLeft, int[] kernRight) {
        DataInputStream in = null;
        try {
            in = ResourceUtils.openResourceStream(new StringBuffer().append(name).append(".fbd").toString());
            int spriteCount = in.readInt();
            this.glyphOffsetX = new short[spriteCount];
            this.glyphOffsetY = new short[spriteCount];
            this.glyphWidths = new byte[spriteCount];
            this.glyphHeights = new byte[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                this.glyphOffsetX[i] = in.readShort();
                this.glyphOffsetY[i] = in.readShort();
                this.glyphWidths[i] = in.readByte();
                this.glyphHeights[i] = in.readByte();
            }
            this.glyphCount = in.readInt();
            this.glyphXOffsets = new byte[this.glyphCount << 1];
            this.glyphYOffsets = new byte[this.glyphCount << 1];
            this.ascent = new byte[this.glyphCount];
            this.glyphIds = new short[this.glyphCount << 1];
            this.glyphCounts = new byte[this.glyphCount];
            for (int glyph = 0; glyph < this.glyphCount; glyph++) {
                this.ascent[glyph] = in.readByte();
                byte pieceCount = in.readByte();
                this.glyphCounts[glyph] = pieceCount;
                for (int piece = 0; piece < pieceCount; piece++) {
                    this.glyphIds[(glyph << 1) + piece] = in.readShort();
                    this.glyphXOffsets[(glyph << 1) + piece] = in.readByte();
                    this.glyphYOffsets[(glyph << 1) + piece] = in.readByte();
                }
            }
            this.lineHeight = in.readInt();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        int maxChar = 0;
        // charSet holds inclusive (first, last) char pairs; a trailing unpaired char is skipped,
        // and the highest last char sizes charIndex.
        for (int i = 0; i < charSet.length() - 1; i += 2) {
            char end = charSet.charAt(i + 1);
            if (end > maxChar) {
                maxChar = end;
            }
        }
        this.charIndex = new byte[maxChar + 1];
        int slot = 0;
        // Slots follow charSet order and index the glyphs in file order; for "AZaz", A..Z get
        // slots 0..25 and a..z get 26..51.
        for (int i = 0; i < charSet.length() - 1; i += 2) {
            int cStart = charSet.charAt(i);
            int cEnd = charSet.charAt(i + 1);
            for (int c = cStart; c <= cEnd; c++) {
                this.charIndex[c] = (byte) slot;
                slot++;
            }
        }
        // The tallest ascent sets a shared top line; drawRange lowers each glyph by maxAscent
        // minus its own ascent so all glyphs line up.
        this.maxAscent = 0;
        for (int i = 0; i < this.ascent.length; i++) {
            if (this.ascent[i] > this.maxAscent) {
                this.maxAscent = this.ascent[i];
            }
        }
        try {
            this.fontImage = ResourceUtils.loadImage(name);
        } catch (Exception e2) {
        }
        this.advances = new byte[this.glyphCount];
        for (int glyph = 0; glyph < this.glyphCount; glyph++) {
            int advance = 0;
            int cursorLeft = 1000000;
            // The advance spans from the leftmost piece edge to the rightmost; pieces at x 1 width
            // 5 and x -1 width 3 give right 6, left -1, advance 7. A zero-height piece instead
            // makes its width the whole advance.
            for (int piece = 0; piece < this.glyphCounts[glyph]; piece++) {
                int spriteId = this.glyphIds[(glyph << 1) + piece];
                if (this.glyphHeights[spriteId] == 0) {
                    advance = this.glyphWidths[spriteId];
                    cursorLeft = 0;
                    break;
                }
                int right = this.glyphXOffsets[(glyph << 1) + piece] + this.glyphWidths[spriteId];
                if (advance < right) {
                    advance = right;
                }
                int left = this.glyphXOffsets[(glyph << 1) + piece];
                if (cursorLeft > left) {
                    cursorLeft = left;
                }
            }
            this.advances[glyph] = (byte) (advance - cursorLeft);
        }
        // letterSpacing is still 0 here, so spaceWidth is the bare advance of the space glyph.
        this.spaceWidth = measure(" ");
    }

    public final int measureRange(String text, int range) {
        // Start sits in the high 16 bits and end in the low 16; only end is clamped to the text
        // length.
        int start = range >> 16;
        int end = range & 65535;
        if (end > text.length()) {
            end = text.length();
        }
        int width = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            // Char 8482 is measured with the glyph of char 176, as drawRange draws it.
            if (c == 8482) {
                c = 176;
            }
            // Each char must not exceed the highest char in charSet, or charIndex is read past its
            // end.
            width += this.advances[this.charIndex[c] & 255] + this.letterSpacing;
        }
        return width;
    }

    public final int measure(String text) {
        return measureRange(text, text.length());
    }

    /**
     * Unlike measureRange, end is not clamped here, so the range must lie within text.
     */
    public final void drawRange(Graphics g, int range, String text, int x, int y, boolean lockClip) {
        int start = range >> 16;
        int end = range & 65535;
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == 8482) {
                c = 176;
            }
            int glyph = this.charIndex[c] & 255;
            // Top edge of this glyph, lowered so glyphs with a smaller ascent line up with the
            // tallest.
            int baselineY = (this.maxAscent - this.ascent[glyph]) + y;
            for (int piece = 0; piece < this.glyphCounts[glyph]; piece++) {
                int spriteId = this.glyphIds[(glyph << 1) + piece];
                if (this.glyphHeights[spriteId] != 0) {
                    int pieceX = x + this.glyphXOffsets[(glyph << 1) + piece];
                    int pieceY = baselineY + this.glyphYOffsets[(glyph << 1) + piece];
                    // Clipping to the piece rectangle while drawing the whole atlas, shifted by
                    // the sprite's atlas position, shows only that sprite. With lockClip the clip
                    // is also intersected with the caller's clip; without it, pieces can draw
                    // outside that clip.
                    g.setClip(pieceX, pieceY, this.glyphWidths[spriteId], this.glyphHeights[spriteId]);
                    if (lockClip) {
                        g.clipRect(savedClipX, savedClipY, savedClipW, savedClipH);
                    }
                    // Anchor 0 is treated as top-left by MIDP Graphics.
                    g.drawImage(this.fontImage, pieceX - this.glyphOffsetX[spriteId], pieceY - this.glyphOffsetY[spriteId], 0);
                }
            }
            x += this.advances[glyph] + this.letterSpacing;
        }
        // Restores the caller's clip, which the per-piece setClip calls replaced.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        drawRange(g, text.length(), text, x, y, false);
    }

    public final void drawTextRange(Graphics g, int range, String txt, int x, int y) {
        drawRange(g, range, txt, x, y, false);
    }

    /**
     * Align bits: 1 centers and 2 right-aligns horizontally, while 4 centers and 8 bottom-aligns
     * vertically by lineHeight; 1 wins over 2 and 4 over 8. A 40-pixel-wide text with align 1
     * starts at x - 20.
     */
    public final void drawAligned(Graphics g, String text, int x, int y, int align) {
        int end = text.length();
        if ((align & 1) != 0) {
            x -= measureRange(text, end) >> 1;
        } else if ((align & 2) != 0) {
            x -= measureRange(text, end);
        }
        if ((align & 4) != 0) {
            y -= this.lineHeight >> 1;
        } else if ((align & 8) != 0) {
            y -= this.lineHeight;
        }
        drawRange(g, end, text, x, y, false);
    }
}
