/*
 * Loads animation and layout tables from one resource on first use of the class and draws from
 * them. Each table is a flat array. A start table (shape to parts, group to frames, frame to
 * layers and pieces) gives where each run begins, and the next entry marks its end, so every start
 * table has one extra closing value. A group's current frame is kept per slot in
 * GameScreen.hitFrames or altFrames, while its timer, frozen and looping flags are kept here per
 * group. advanceFrame steps frames, drawShapeFrame draws them via drawLayers, and drawParts draws
 * culled static part lists.
 */
import java.io.DataInputStream;

public final class GameData {
    /**
     * Full width of each sprite index, read near the end of the file; heights follow in
     * frameHeights.
     */
    public static final short[] frameWidths = new short[210];

    public static final short[] frameHeights = new short[210];

    public static final short[] partX = new short[43];

    public static final short[] partY = new short[43];

    /**
     * Start of each shape's run in the part arrays; entry 43 holds the total so that shape 42 has
     * an end.
     */
    public static final short[] partStart = new short[44];

    public static final byte[] partKind = new byte[576];

    public static final short[] partSprite = new short[576];

    public static final short[] partDx = new short[576];

    public static final short[] partDy = new short[576];

    public static final byte[] partFlag = new byte[576];

    public static final short[] groupCount = new short[57];

    /**
     * Group box size. Flips mirror layers and the origin within this box, and kind 1 layers use it
     * as their source window.
     */
    public static final short[] groupWidth = new short[57];

    public static final short[] groupHeight = new short[57];

    /**
     * Index of each group's first frame; the difference to the next entry is the group's frame
     * count.
     */
    public static final short[] groupFrameStart = new short[58];

    /**
     * Per frame, the start of its layers and of its pieces, each with a closing entry at index
     * 323.
     */
    public static final short[] frameLayerStart = new short[324];

    public static final short[] framePieceStart = new short[324];

    /**
     * Ticks each frame stays shown before advanceFrame steps past it.
     */
    public static final byte[] frameDuration = new byte[323];

    public static final short[] pieceX = new short[263];

    public static final short[] pieceY = new short[263];

    public static final short[] pieceWidth = new short[263];

    public static final short[] pieceHeight = new short[263];

    /**
     * Anchor of each group, subtracted from every layer so that the draw position lands on it.
     */
    public static final short[] groupOffsetX = new short[57];

    public static final short[] groupOffsetY = new short[57];

    public static final byte[] layerKind = new byte[633];

    public static final short[] layerSprite = new short[633];

    public static final short[] layerX = new short[633];

    public static final short[] layerY = new short[633];

    public static final byte[] layerFlip = new byte[633];

    static final short[] stageBackWidths;

    static final short[] stageGroundSteps;

    public static int screenWidth;

    public static int screenHeight;

    public static int viewX;

    public static int viewY;

    /**
     * One tick counter per group, shared by every slot that advances that group.
     */
    private static int[] frameTimers;

    /**
     * Set by lockAnimation when a non-looping group reaches an end; a frozen group ignores
     * advanceFrame for all slots.
     */
    private static final boolean[] frozen;

    /**
     * All entries are true after static init, so advanceFrame wraps unless a group is set to
     * false.
     */
    private static final boolean[] looping;

    public static final void loadData() {
        final DataInputStream dataInputStream = Storage.openStream("/x.dat");
        try {
            // Record order: 43 shapes, each with x, y and a part count, then per part a kind byte,
            // sprite, dx, dy and a flag byte. Then come 57 groups, each with count, width, height,
            // offset x and y and a frame count. Per frame follow a duration byte, a piece count
            // and the pieces, then a layer count and the layers. The file ends with 210 widths and
            // 210 heights.
            short partOffset = 0;
            for (int i = 0; i < 43; ++i) {
                GameData.partX[i] = dataInputStream.readShort();
                GameData.partY[i] = dataInputStream.readShort();
                // The start is stored before the count is read, so it points at this shape's first
                // part.
                GameData.partStart[i] = partOffset;
                final short partCount = dataInputStream.readShort();
                for (int p = 0; p < partCount; ++p) {
                    GameData.partKind[partOffset + p] = dataInputStream.readByte();
                    GameData.partSprite[partOffset + p] = dataInputStream.readShort();
                    GameData.partDx[partOffset + p] = dataInputStream.readShort();
                    GameData.partDy[partOffset + p] = dataInputStream.readShort();
                    GameData.partFlag[partOffset + p] = dataInputStream.readByte();
                }
                partOffset += partCount;
            }
            // Closing entry so the last shape's end can be read as partStart[shape + 1].
            GameData.partStart[43] = partOffset;
            short frameOffset = 0;
            short layerOffset = 0;
            short pieceOffset = 0;
            for (int j = 0; j < 57; ++j) {
                GameData.groupCount[j] = dataInputStream.readShort();
                GameData.groupWidth[j] = dataInputStream.readShort();
                GameData.groupHeight[j] = dataInputStream.readShort();
                GameData.groupOffsetX[j] = dataInputStream.readShort();
                GameData.groupOffsetY[j] = dataInputStream.readShort();
                final short frameCount = dataInputStream.readShort();
                GameData.groupFrameStart[j] = frameOffset;
                for (int k = 0; k < frameCount; ++k) {
                    GameData.frameDuration[frameOffset + k] = dataInputStream.readByte();
                    GameData.framePieceStart[frameOffset + k] = pieceOffset;
                    final short pieceCount = dataInputStream.readShort();
                    for (int p = 0; p < pieceCount; ++p) {
                        GameData.pieceX[pieceOffset + p] = dataInputStream.readShort();
                        GameData.pieceY[pieceOffset + p] = dataInputStream.readShort();
                        GameData.pieceWidth[pieceOffset + p] = dataInputStream.readShort();
                        GameData.pieceHeight[pieceOffset + p] = dataInputStream.readShort();
                    }
                    pieceOffset += pieceCount;
                    final short layerCount = dataInputStream.readShort();
                    GameData.frameLayerStart[frameOffset + k] = layerOffset;
                    for (int l = 0; l < layerCount; ++l) {
                        GameData.layerKind[layerOffset + l] = dataInputStream.readByte();
                        GameData.layerSprite[layerOffset + l] = dataInputStream.readShort();
                        GameData.layerX[layerOffset + l] = dataInputStream.readShort();
                        GameData.layerY[layerOffset + l] = dataInputStream.readShort();
                        GameData.layerFlip[layerOffset + l] = dataInputStream.readByte();
                    }
                    layerOffset += layerCount;
                }
                frameOffset += frameCount;
            }
            GameData.groupFrameStart[57] = frameOffset;
            GameData.frameLayerStart[323] = layerOffset;
            GameData.framePieceStart[323] = pieceOffset;
            for (int w = 0; w < 210; ++w) {
                GameData.frameWidths[w] = dataInputStream.readShort();
            }
            for (int h = 0; h < 210; ++h) {
                GameData.frameHeights[h] = dataInputStream.readShort();
            }
            // Reached only if every read succeeds. Any exception is swallowed, leaving later
            // entries at their zero defaults.
            dataInputStream.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Returns the x, y, width and height of the frame's first piece only.
     */
    public static final int[] getPieceRect(final int group, final int frame) {
        final short piece = GameData.framePieceStart[GameData.groupFrameStart[group] + frame];
        return new int[] { GameData.pieceX[piece], GameData.pieceY[piece], GameData.pieceWidth[piece], GameData.pieceHeight[piece] };
    }

    public static final void lockAnimation(final int group) {
        GameData.frozen[group] = true;
    }

    /**
     * Slots 0 and 1 take the frame from GameScreen.hitFrames. Slots 2 and up read
     * GameScreen.altFrames at column slot-2, in row 1 for group 72 and row 0 for every other
     * group.
     */
    public static final boolean isLastFrame(final int group, final int slot) {
        final short firstFrame = GameData.groupFrameStart[group];
        // E.g. group starts 10 and 14 give 4 frames, so the test is for index 3.
        final int frameCount = GameData.groupFrameStart[group + 1] - firstFrame;
        if (slot < 2) {
            if (GameScreen.hitFrames[group][slot] == frameCount - 1) {
                return true;
            }
        }
        else {
            int altIndex;
            if (group == 70) {
                altIndex = 0;
            }
            else if (group == 72) {
                altIndex = 1;
            }
            else {
                altIndex = 0;
            }
            if (GameScreen.altFrames[altIndex][slot - 2] == frameCount - 1) {
                return true;
            }
        }
        return false;
    }

    public static final byte getLastFrameIndex(final int group) {
        final short firstFrame = GameData.groupFrameStart[group];
        // The byte cast keeps correct values only for groups of up to 128 frames.
        return (byte)(GameData.groupFrameStart[group + 1] - firstFrame - 1);
    }

    public static final boolean isFlagClear(final int group, final int slot) {
        // Reads hitFrames regardless of slot, unlike isLastFrame.
        if (GameScreen.hitFrames[group][slot] == 0) {
            return true;
        }
        return false;
    }

    public static final void clearFlag(final int group, final int slot) {
        // Writes hitFrames for any slot; the next advanceFrame then starts from frame 0.
        GameScreen.hitFrames[group][slot] = 0;
    }

    public static final void setFrameDuration(final int group, final int duration) {
        final short firstFrame = GameData.groupFrameStart[group];
        final short endFrame = GameData.groupFrameStart[group + 1];
        for (int i = firstFrame; i < endFrame; ++i) {
            // Durations are stored per frame, not per slot, so this affects every slot; the cast
            // keeps the low 8 bits.
            GameData.frameDuration[i] = (byte)duration;
        }
    }

    public static final void advanceFrame(final int group, final boolean reverse, final int slot) {
        if (GameData.frozen[group]) {
            return;
        }
        int frame = 0;
        if (slot < 2) {
            frame = GameScreen.hitFrames[group][slot];
        }
        else {
            int altIndex;
            if (group == 70) {
                altIndex = 0;
            }
            else if (group == 72) {
                altIndex = 1;
            }
            else {
                altIndex = 0;
            }
            frame = GameScreen.altFrames[altIndex][slot - 2];
        }
        // The timer belongs to the group, so two slots advancing the same group in one tick add
        // two ticks to it.
        int timer = GameData.frameTimers[group];
        final short firstFrame = GameData.groupFrameStart[group];
        final int frameCount = GameData.groupFrameStart[group + 1] - firstFrame;
        final byte duration = GameData.frameDuration[firstFrame + frame];
        ++timer;
        if (reverse) {
            // E.g. duration 3: the first two calls only count, and the third steps and leaves the
            // timer at 0. A duration of 0 or less steps on every call.
            if (timer >= duration) {
                timer -= duration;
                if (GameData.looping[group]) {
                    // Wraps backward: frame 0 of 4 becomes 3.
                    frame = (frame - 1 + frameCount) % frameCount;
                }
                else if (frame <= 0) {
                    // A non-looping group reaching either end is frozen for every slot, not just
                    // this one.
                    lockAnimation(group);
                }
                else {
                    --frame;
                }
            }
        }
        else if (timer >= duration) {
            timer -= duration;
            if (GameData.looping[group]) {
                // Wraps forward: frame 3 of 4 becomes 0.
                frame = (frame + 1) % frameCount;
            }
            else if (frame >= frameCount - 1) {
                lockAnimation(group);
            }
            else {
                ++frame;
            }
        }
        // Writes the frame back to the same table row it was read from.
        if (slot < 2) {
            GameScreen.hitFrames[group][slot] = frame;
        }
        else {
            int altIndex;
            if (group == 70) {
                altIndex = 0;
            }
            else if (group == 72) {
                altIndex = 1;
            }
            else {
                altIndex = 0;
            }
            GameScreen.altFrames[altIndex][slot - 2] = frame;
        }
        GameData.frameTimers[group] = timer;
    }

    public static final void drawShapeFrame(final SpriteSheet spriteSheet, final int group, final int x, final int y, final int flip, final int slot) {
        int frame = 0;
        if (slot < 2) {
            frame = GameScreen.hitFrames[group][slot];
        }
        else {
            int altIndex;
            if (group == 70) {
                altIndex = 0;
            }
            else if (group == 72) {
                altIndex = 1;
            }
            else {
                altIndex = 0;
            }
            frame = GameScreen.altFrames[altIndex][slot - 2];
        }
        drawLayers(spriteSheet, group, frame, x, y, flip);
    }

    public static final void drawLayers(final SpriteSheet spriteSheet, final int group, final int frame, final int x, final int y, final int flip) {
        final short width = GameData.groupWidth[group];
        final short height = GameData.groupHeight[group];
        int layerDx = 0;
        int layerDy = 0;
        // The origin is the group anchor. When flipped, it is mirrored within the group box so the
        // anchor stays on the same visual point.
        int originX = GameData.groupOffsetX[group];
        int originY = GameData.groupOffsetY[group];
        // flip 1 mirrors horizontally, flip 2 vertically
        if (flip == 1) {
            originX = width - originX;
        }
        else if (flip == 2) {
            originY = height - originY;
        }
        final short firstFrame = GameData.groupFrameStart[group];
        for (int end = GameData.frameLayerStart[firstFrame + frame + 1], j = GameData.frameLayerStart[firstFrame + frame]; j < end; ++j) {
            final short sprite = GameData.layerSprite[j];
            short spriteWidth;
            short spriteHeight;
            short srcX;
            short srcY;
            // Kind 0 draws a whole sprite. Kind 1 draws a group-sized window whose source corner
            // is the layer's own x and y. Other kinds draw with zero size.
            if (GameData.layerKind[j] == 0) {
                spriteWidth = GameData.frameWidths[sprite];
                spriteHeight = GameData.frameHeights[sprite];
                srcX = 0;
                srcY = 0;
            }
            else if (GameData.layerKind[j] == 1) {
                srcX = GameData.layerX[j];
                srcY = GameData.layerY[j];
                spriteWidth = GameData.groupWidth[group];
                spriteHeight = GameData.groupHeight[group];
            }
            else {
                spriteHeight = (spriteWidth = 0);
                srcY = (srcX = 0);
            }
            if (flip == 0) {
                layerDx = GameData.layerX[j];
                layerDy = GameData.layerY[j];
            }
            else if (flip == 1) {
                // Mirrors the layer within the box. E.g. width 40, layer x 5 and sprite width 10
                // give 25; with origin 12 mirrored to 28, it lands 3 pixels left of x.
                layerDx = width - GameData.layerX[j] - spriteWidth;
                layerDy = GameData.layerY[j];
            }
            else if (flip == 2) {
                layerDx = GameData.layerX[j];
                layerDy = height - GameData.layerY[j] - spriteHeight;
            }
            // The layer's own flip is XORed with the requested one, so layer flag 1 drawn with
            // flip 1 passes 0.
            spriteSheet.drawSprite(sprite, layerDx - originX + x, layerDy - originY + y, spriteWidth, spriteHeight, srcX, srcY, GameData.layerFlip[j] ^ flip);
        }
    }

    public static final void drawParts(final SpriteSheet spriteSheet, final int shape, final int x, final int y) {
        final short firstPart = GameData.partStart[shape];
        for (int end = GameData.partStart[shape + 1], j = firstPart; j < end; ++j) {
            final int partX = GameData.partDx[j] + x;
            final int partY = GameData.partDy[j] + y;
            final short sprite = GameData.partSprite[j];
            // Only kind 0 parts are drawn; parts of any other kind are skipped.
            switch (GameData.partKind[j]) {
                case 0: {
                    final short spriteWidth = GameData.frameWidths[sprite];
                    final short spriteHeight = GameData.frameHeights[sprite];
                    // Parts wholly outside the view are culled before drawing.
                    if (isOffscreen(partX, partY, spriteWidth, spriteHeight)) {
                        continue;
                    }
                    if (GameData.partFlag[j] != 0) {
                        // A nonzero flag is passed to drawSprite as the flip value.
                        spriteSheet.drawSprite(sprite, partX, partY, spriteWidth, spriteHeight, 0, 0, GameData.partFlag[j]);
                        continue;
                    }
                    else {
                        // Unflipped parts clip to their own rectangle and draw the whole image.
                        spriteSheet.setClip(partX, partY, spriteWidth, spriteHeight);
                        spriteSheet.drawImage(sprite, partX, partY);
                        continue;
                    }
                }
            }
        }
    }

    public static final boolean isOffscreen(final int x, final int y, final int width, final int height) {
        // Edges touching the view count as visible. E.g. with the defaults, x -20 and width 15 end
        // at -5, left of viewX 0, so the part is offscreen.
        if (x <= GameData.screenWidth && y <= GameData.screenHeight && x + width >= GameData.viewX && y + height >= GameData.viewY) {
            return false;
        }
        return true;
    }

    static {
        // Runs first in the initializer; it uses only the table arrays, which are created before
        // the static block runs.
        loadData();
        stageBackWidths = new short[] { 352, 450, 440 };
        stageGroundSteps = new short[] { 111, 90, 185 };
        // The default view is the 176x208 play area at origin 0,0.
        screenWidth = 176;
        screenHeight = 208;
        viewX = 0;
        viewY = 0;
        GameData.frameTimers = new int[57];
        frozen = new boolean[57];
        looping = new boolean[57];
        for (int i = 0; i < 57; ++i) {
            GameData.looping[i] = true;
        }
    }
}
