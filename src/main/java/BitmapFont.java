/**
 * Draws text with a bitmap font whose glyphs sit side by side in one sprite strip and are cut out
 * by per-glyph width and x offset. In fixed-width mode each glyph is instead a consecutive sprite
 * starting at baseSprite. A 255-entry table maps character codes to glyph indexes; unmapped
 * characters are skipped and measure zero. Drawing, measuring and wrapping all advance by glyph
 * width minus spacing, and the aligned draw measures first to shift the starting x.
 */
public final class BitmapFont {
    private byte[] advances;

    private short[] offsets;

    private byte height;

    private short baseSprite;

    private int spacing;

    private int[] charMap;

    private boolean fixedWidth;

    /**
     * advances holds each glyph's width in strip order. height serves as both glyph height and line
     * height.
     */
    public BitmapFont(final short baseSprite, final byte[] advances, final byte height, final char[] chars) {
        this.charMap = new int[255];
        this.baseSprite = baseSprite;
        this.advances = advances;
        this.height = height;
        this.offsets = new short[advances.length];
        for (int i = 1; i < advances.length; ++i) {
            // Prefix sums give each glyph's x in the strip; e.g. advances 4, 6, 5 give offsets 0,
            // 4, 10.
            this.offsets[i] += (short)(this.offsets[i - 1] + advances[i - 1]);
        }
        for (int j = 0; j < this.charMap.length; ++j) {
            this.charMap[j] = -1;
            // A code listed twice maps to its first index; codes 255 and above are never mapped.
            for (int k = 0; k < chars.length; ++k) {
                if (j == chars[k]) {
                    this.charMap[j] = k;
                    break;
                }
            }
        }
    }

    public final void drawString(final SpriteSheet spriteSheet, final int x, final int y, final String s) {
        this.drawChars(spriteSheet, x, y, s.toCharArray(), 0, s.length());
    }

    public final void drawChars(final SpriteSheet spriteSheet, int x, final int y, final char[] chars, int i, final int end) {
        spriteSheet.resetClip();
        while (i < end) {
            if (chars[i] < this.charMap.length && this.charMap[chars[i]] != -1) {
                if (this.fixedWidth) {
                    spriteSheet.drawImage(this.baseSprite + this.charMap[chars[i]], x, y);
                }
                else {
                    // The strip is passed with a negative x offset equal to the glyph's strip
                    // position, using the glyph's width and the font height as the size.
                    spriteSheet.drawImageOffset(this.baseSprite, x, y, this.advances[this.charMap[chars[i]]], this.height, -this.offsets[this.charMap[chars[i]]], 0);
                }
                x += this.advances[this.charMap[chars[i]]] - this.spacing;
            }
            ++i;
        }
        spriteSheet.resetClip();
    }

    public final void drawAligned(final SpriteSheet spriteSheet, final int x, final int y, final String s, final byte align) {
        this.drawAlignedChars(spriteSheet, x, y, s.toCharArray(), 0, s.length(), align);
    }

    public final void drawAlignedChars(final SpriteSheet spriteSheet, int x, final int y, final char[] chars, final int start, final int end, final byte align) {
        // 1 centers on x, 2 right-aligns to x
        switch (align) {
            case 1: {
                // E.g. a 30-pixel string centered on x 88 starts at 73.
                x -= this.measureChars(chars, start, end - start) / 2;
                break;
            }
            case 2: {
                x -= this.measureChars(chars, start, end - start);
                break;
            }
        }
        this.drawChars(spriteSheet, x, y, chars, start, end);
    }

    public final int charWidth(final char c) {
        if (c < this.charMap.length && this.charMap[c] != -1) {
            return this.advances[this.charMap[c]];
        }
        return 0;
    }

    public final int textWidth(final char[] chars) {
        return this.measureChars(chars, 0, chars.length);
    }

    /**
     * Spacing is subtracted once per gap between characters: "ab" with widths 4 and 6 and spacing
     * 1 measures 9.
     */
    public final int measureChars(final char[] chars, final int offset, final int count) {
        int width = 0;
        for (int i = offset; i < count + offset; ++i) {
            final int charWidth;
            if ((charWidth = this.charWidth(chars[i])) != -1) {
                width += charWidth;
            }
        }
        if (count > 0) {
            width -= (count - 1) * this.spacing;
        }
        return width;
    }

    public final int stringWidth(final String s) {
        return this.textWidth(s.toCharArray());
    }

    public final int getLineHeight() {
        return this.height;
    }

    public final String[] wrapText(final char[] chars, final int maxWidth) {
        final int[] breaks = new int[chars.length];
        int lineCount = 0;
        int lineStart = 0;
        while (lineStart < chars.length) {
            int lineWidth = 0;
            int lastSpace = 0;
            int j = lineStart;
            while (j < chars.length) {
                if (chars[j] == '\n') {
                    // Turns the newline into a space in the caller's array and ends the line after
                    // it, so the returned line keeps that space.
                    chars[j] = ' ';
                    breaks[lineCount++] = j + 1;
                    lineStart = j + 1;
                    break;
                }
                lineWidth += this.charWidth(chars[j]) - this.spacing;
                if (lineWidth > maxWidth) {
                    // Break after the last space on this line. With no space, the word is cut at
                    // the character that overflowed, and that character starts the next line.
                    if (lastSpace > lineStart) {
                        breaks[lineCount++] = lastSpace + 1;
                        lineStart = lastSpace + 1;
                    }
                    else {
                        breaks[lineCount++] = j;
                        lineStart = j;
                    }
                    break;
                }
                if (chars[j] == ' ') {
                    lastSpace = j;
                }
                ++j;
            }
            // Reaching the end of the text without overflow ends the scan; the remainder is added
            // below.
            if (j == chars.length) {
                break;
            }
        }
        // Empty input yields zero lines. E.g. "ab cd" with 3-pixel glyphs, spacing 0 and maxWidth
        // 10 overflows at c (width 12). It breaks after the space at index 2 and returns "ab " and
        // "cd".
        if (lineStart != chars.length) {
            breaks[lineCount++] = chars.length;
        }
        final String[] lines = new String[lineCount];
        int start = 0;
        for (int k = 0; k < lineCount; ++k) {
            final int end;
            lines[k] = new String(chars, start, (end = breaks[k]) - start);
            start = end;
        }
        return lines;
    }

    public final void setSpacing(final int spacing) {
        this.spacing = spacing;
    }
}
