/*
 * Loads images by index and draws them through a Graphics object set by the caller, with clipping,
 * mirroring and palette tinting. An image comes from the packed "/image.dat" file when its offset
 * table gives that index a non-empty range, and otherwise from "/<index>.png". Decoded images are
 * kept in images until they are released. The packed bytes stay in data only while caching is on;
 * otherwise they are read again for each load and then dropped. decodeImage builds a recoloured
 * copy by finding the PNG PLTE chunk, blending its colours, rewriting its CRC and decoding, then
 * restores the original chunk when the bytes are cached.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
    /**
     * Decoded images by index; null entries are loaded on first use by getImage.
     */
    protected Image[] images;
    private Graphics g;
    private boolean cacheImages;
    /**
     * Packed image bytes that follow the offset table; kept only while cacheImages is true.
     */
    private byte[] data;
    /**
     * Start offsets into data, one more than the number of images, so image i spans offsets[i] up
     * to offsets[i+1].
     */
    private int[] offsets;
    /**
     * Position of the PLTE type bytes found by the last search, or -1 when none was found.
     */
    private int chunkOffset = -1;
    private int chunkLength;
    /**
     * Backup of the chunk type, palette and CRC (chunkLength + 8 bytes), used to undo tinting in
     * the cached data.
     */
    private byte[] chunkBytes;
    private int[] crcTable;

    protected SpriteSheet(short size) {
        this.images = new Image[size];
        this.loadOffsets();
    }

    /**
     * The file begins with an int one less than the entry count, followed by that many ints; a
     * stored 3 means four offsets are read, describing three images.
     */
    private void loadOffsets() {
        try {
            DataInputStream dis;
            if ((dis = Storage.openStream("/image.dat")) != null) {

                int count = dis.readInt() + 1;
                this.offsets = new int[count];
                for (int i = 0; i < count; i++) {
                    this.offsets[i] = dis.readInt();
                }
                dis.close();
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void loadImage(int index) {
        // A zero-length range or an index outside the table falls through to loading the PNG
        // resource instead.
        if (this.offsets != null && index < this.offsets.length - 1 && this.offsets[index + 1] - this.offsets[index] > 0) {
            this.loadData();
            this.images[index] = Image.createImage(this.data, this.offsets[index], this.offsets[index + 1] - this.offsets[index]);
            // Without caching, the packed bytes are released after each image, so the next load
            // reads the file again.
            if (!this.cacheImages) {
                this.data = null;
            }
            return;
        }
        try {
            this.images[index] = Image.createImage("/" + index + ".png");
        }
        catch (Exception e2) {
        }
    }

    private Image getImage(int index) {
        if (this.images[index] == null) {
            this.loadImage(index);
        }
        return this.images[index];
    }

    public final int getWidth(int index) {
        return this.getImage(index).getWidth();
    }

    public final int getHeight(int index) {
        return this.getImage(index).getHeight();
    }

    /**
     * Dropping the references lets getImage reload each image when it is next used.
     */
    public final void releaseImages() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
    }

    protected final void setGraphics(Graphics g) {
        this.g = g;
    }

    public final void drawImage(int index, int x, int y) {
        this.g.drawImage(this.getImage(index), x, y, 0);
    }

    public final void drawImageOffset(int index, int x, int y, int width, int height, int offsetX, int offsetY) {
        this.setClip(x, y, width, height);
        this.drawImage(index, x + offsetX, y + offsetY);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.g.drawRect(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.g.fillRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.g.setClip(x, y, width, height);
    }

    public final void resetClip() {
        // Sets a fixed 1000 by 1000 clip from the origin.
        this.g.setClip(0, 0, 1000, 1000);
    }

    public final void setColorRgb(int r, int g, int b) {
        this.g.setColor(r, g, b);
    }

    public final void setColor(int color) {
        this.g.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int x, int y) {
        this.g.translate(x, y);
    }

    /**
     * Draws the part of image index that falls inside the box at x,y of size width by height, with
     * clipX and clipY shifting the image relative to the box. Mode 0 draws the image unchanged,
     * mode 1 mirrors it, and mode 2 mirrors and rotates it by 180 degrees. The clip is left set to
     * the box.
     */
    public final void drawSprite(int index, int x, int y, int width, int height, int clipX, int clipY, int mode) {
        int w = this.getWidth(index);
        int h = this.getHeight(index);
        int nw;
        int nh;
        int tx = 0;
        int ty = 0;
        // A negative shift means the image starts left of or above the box, so that many source
        // pixels are skipped; a clipX of -5 gives x2 = 5.
        int x2 = -clipX < 0 ? 0 : -clipX;
        int y2 = -clipY < 0 ? 0 : -clipY;
        // Trims the source region so it never runs past the image edge; with w = 30, x2 = 5 and
        // width = 30, srcW becomes 25.
        int srcW = x2 + width > w ? w - x2 : width;
        int srcH = y2 + height > h ? h - y2 : height;
        switch (mode) {
            case 0: {
                tx = x + clipX;
                ty = y + clipY;
                break;
            }
            case 1: {
                // Mirroring flips the image horizontally, so a positive horizontal shift moves the
                // drawn copy left instead of right, and a region that ends early is placed against
                // the box's right edge.
                if (clipX > 0) {
                    tx = x - clipX;
                } else if (width - clipX > w) {
                    nw = w + clipX;
                    tx = x + width - nw;
                    srcW = nw;
                } else {
                    tx = x;
                }
                if (clipY > 0) {
                    ty = y + clipY;
                } else if (height - clipY > h) {
                    nh = h + clipY;
                    ty = y;
                    srcH = nh;
                } else {
                    ty = y;
                }
                break;
            }
            case 2: {
                // Mode 2 amounts to a vertical flip, so the vertical shift is reversed and a short
                // region is placed against the box's bottom edge instead.
                if (clipY > 0) {
                    ty = y - clipY;
                } else if (height - clipY > h) {
                    nh = h + clipY;
                    ty = y + height - nh;
                    srcH = nh;
                } else {
                    ty = y;
                }
                if (clipX > 0) {
                    tx = x + clipX;
                } else if (width - clipX > w) {
                    nw = w + clipX;
                    tx = x;
                    srcW = nw;
                } else {
                    tx = x;
                }
                break;
            }
        }
        this.setClip(x, y, width, height);
        switch (mode) {
            default:
                break;
            case 0:
                this.drawImage(index, tx, ty);
                break;
            case 1:
                this.g.drawRegion(this.getImage(index), x2, y2, srcW, srcH, Sprite.TRANS_MIRROR, tx, ty, 0);
                break;
            case 2:
                this.g.drawRegion(this.getImage(index), x2, y2, srcW, srcH, Sprite.TRANS_MIRROR_ROT180, tx, ty, 0);
                break;
        }
        this.setClip(x, y, width, height);
    }

    /**
     * Draws the whole image in the chosen mode, then restores the caller's clip, which drawSprite
     * would otherwise leave set to the image box.
     */
    public final void drawImageFlipped(int index, int x, int y, int mode) {
        int clipX = this.g.getClipX();
        int clipY = this.g.getClipY();
        int clipWidth = this.g.getClipWidth();
        int clipHeight = this.g.getClipHeight();
        this.drawSprite(index, x, y, this.getWidth(index), this.getHeight(index), 0, 0, mode);
        this.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Turning caching on reads the packed file now; turning it off frees the bytes.
     */
    public final void setCacheEnabled(boolean enabled) {
        this.cacheImages = enabled;
        if (this.cacheImages) this.loadData(); else this.data = null;
    }

    private void loadData() {
        if (this.data == null) {
            try {
                DataInputStream dis;
                int records;
                dis = Storage.openStream("/image.dat");
                // Reads the whole table again and then the data, whose size is the last offset;
                // offsets count from the first byte after the table.
                records = dis.readInt() + 1;
                this.offsets = new int[records];
                for (int i = 0; i < records; i++) {
                    this.offsets[i] = dis.readInt();
                }
                this.data = new byte[this.offsets[records - 1]];
                dis.readFully(this.data);
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes a tinted version of srcIndex into dstIndex: pct 0 keeps the original colours and pct
     * 100 gives a solid r, g, b palette. It reads offsets and data directly, so the packed file
     * must be present.
     */
    public final void decodeImage(int srcIndex, int dstIndex, int pct, int r, int g, int b) {
        this.loadData();
        int offset = this.offsets[srcIndex];
        int length;
        if ((length = this.offsets[srcIndex + 1] - this.offsets[srcIndex]) == 0) {
            return;
        }
        this.findChunk(offset, length);
        this.applyTint(pct, r, g, b);
        try {
            // Decoding happens while data holds the tinted palette; if the bytes stay cached, the
            // backup is copied back afterwards so later loads of srcIndex see the original
            // colours.
            this.images[dstIndex] = Image.createImage(this.data, offset, length);
        } catch (Exception e) {
        }
        if (!this.cacheImages) {
            this.data = null;
        } else if (this.chunkOffset != -1) {
            System.arraycopy(this.chunkBytes, 0, this.data, this.chunkOffset, this.chunkLength + 8);
        }
        this.chunkBytes = null;
    }

    // Blends each RGB triple of the found chunk toward the given colour by pct percent, then refreshes its CRC.
    private void applyTint(int pct, int r, int g, int b) {
        if (this.chunkOffset != -1) {
            int dr = r * pct;
            int dg = g * pct;
            int db = b * pct;
            // The loop starts after the 4 type bytes and steps one 3-byte palette entry at a time;
            // with pct 50, a red of 200 and r = 0, the new red is (200*50 + 0)/100 = 100.
            for (int i = this.chunkOffset + 4; i < this.chunkLength + this.chunkOffset + 4; i += 3) {
                int nr = ((this.data[i] & 255) * (100 - pct) + dr) / 100;
                int ng = ((this.data[i + 1] & 255) * (100 - pct) + dg) / 100;
                int nb = ((this.data[i + 2] & 255) * (100 - pct) + db) / 100;
                // Values above 255 are clamped to 255, which is stored as byte -1.
                this.data[i] = nr > 255 ? (byte) -1 : (byte) nr;
                this.data[i + 1] = ng > 255 ? (byte) -1 : (byte) ng;
                this.data[i + 2] = nb > 255 ? (byte) -1 : (byte) nb;
            }
            // A PNG chunk CRC covers the type and the data, hence chunkLength + 4 bytes starting
            // at the type.
            this.writeCrc(this.data, this.chunkOffset, this.chunkLength + 4);
        }
    }

    // Locates the chunk and keeps a backup copy of it so the cached data can be restored after tinting.
    private void findChunk(int offset, int length) {
        byte[] chunkType = "PLTE".getBytes();
        this.chunkOffset = this.indexOf(this.data, offset, length, chunkType);
        if (this.chunkOffset != -1) {
            // The 4 bytes just before the type hold the chunk length.
            this.chunkLength = Storage.bytesToInt(this.data[this.chunkOffset - 4], this.data[this.chunkOffset - 3], this.data[this.chunkOffset - 2], this.data[this.chunkOffset - 1]);
            this.chunkBytes = new byte[this.chunkLength + 8];
            System.arraycopy(this.data, this.chunkOffset, this.chunkBytes, 0, this.chunkLength + 8);
        }
    }

    // Computes the CRC-32 over length bytes from pos and stores it right after them.
    private void writeCrc(byte[] data, int pos, int length) {
        // The lookup table for the reflected CRC-32 polynomial is built once and reused.
        if (this.crcTable == null) {
            this.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int c = i;
                int j = 8;
                while (--j >= 0) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                this.crcTable[i] = c;
            }
        }
        int result = -1;
        int n = length;
        while (--n >= 0) {
            result = this.crcTable[(result ^ data[pos++]) & 255] ^ result >>> 8;
        }
        // After the loop n is -1 and pos has moved past the covered bytes, so pos + n + 1 is the
        // first byte after them, where the inverted CRC is stored.
        System.arraycopy(Storage.intToBytes(~result), 0, data, pos + n + 1, 4);
    }

    /**
     * Compares only the first four pattern bytes, which is the length of a chunk type, and returns
     * the first match in the range or -1.
     */
    private int indexOf(byte[] source, int offset, int length, byte[] pattern) {
        int endIndex = length + offset - pattern.length;
        for (int i = offset; i < endIndex; i++) {
            if (source[i] == pattern[0] && source[i + 1] == pattern[1] && source[i + 2] == pattern[2] && source[i + 3] == pattern[3]) {
                return i;
            }
        }
        return -1;
    }
}
