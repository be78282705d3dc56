/**
 * Represents one animated object on a horizontal track. init maps a kind code to an animation
 * group, which it stores in type. update is called each tick with a slot that chooses a per-slot
 * frame table, and it steps that group, its group 13 overlay and the position. draw renders the
 * current frame relative to the camera. Frame state lives in GameScreen tables indexed by group
 * and slot, so actors of one type in the same slot share a frame.
 */
public final class Actor {
    /**
     * World x; draw subtracts the camera x from it.
     */
    int posX = 0;

    /**
     * Push for groups 5 and 6, set by activate and spent by move.
     */
    byte timer;

    byte kind = 0;

    byte type = 0;

    boolean active = false;

    /**
     * Slide progress for groups 1 and 8; it grows by 10 per move up to 150, and init does not
     * reset it.
     */
    int counter;

    boolean consumed = false;

    boolean ridden = false;

    public Actor() {
        counter = 0;
    }

    /**
     * Kinds 2 and 3 share group 7. Kinds outside 0 to 10 keep the previous type.
     */
    public final void init(final int posX, final byte kind) {
        this.posX = posX;
        // The kind is stored before dispatch, so it changes even when type does not.
        switch ((this.kind = kind)) {
            case 0: {
                type = 2;
                return;
            }
            case 1: {
                type = 9;
                return;
            }
            case 2:
            case 3: {
                type = 7;
                return;
            }
            case 4: {
                type = 4;
                return;
            }
            case 5: {
                type = 5;
                return;
            }
            case 6: {
                type = 0;
                return;
            }
            case 7: {
                type = 3;
                return;
            }
            case 8: {
                type = 8;
                return;
            }
            case 9: {
                type = 6;
                return;
            }
            case 10: {
                type = 1;
                break;
            }
            default: {}
        }
    }

    public final void update(final int slot) {
        if (this.active) {
            // Groups 1 and 3 advance only while the slot's GameScreen flag for that group is
            // false. Slot 0 reads the player flags and slot 1 the rival flags; other slots never
            // advance these groups.
            if (this.type != 1 && this.type != 3) {
                GameData.advanceFrame(this.type, false, slot);
            }
            else if (this.type == 1) {
                if (slot == 0 && !GameScreen.playerNearType1 || slot == 1 && !GameScreen.rivalNearType1) {
                    GameData.advanceFrame(this.type, false, slot);
                }
            }
            else if (this.type == 3 && ((slot == 0 && !GameScreen.playerNearType3) || (slot == 1 && !GameScreen.rivalNearType3))) {
                GameData.advanceFrame(this.type, false, slot);
            }
            // Group 0 plays once per activation: at its last frame the actor goes inactive and the
            // slot's frame returns to 0.
            if (this.type == 0 && GameData.isLastFrame(this.type, slot)) {
                this.active = false;
                GameData.clearFlag(this.type, slot);
            }
            // Groups 5 and 6 carry a group 13 overlay that plays up to its last frame; activate
            // restarts it.
            if ((this.type == 6 || this.type == 5) && !GameData.isLastFrame(13, slot)) {
                GameData.advanceFrame(13, false, slot);
            }
            this.move();
        }
    }

    public final void draw(final SpriteSheet spriteSheet, final int cameraX, int y, final int slot) {
        int yShift = 0;
        // Group 2 is drawn 5 pixels higher than the given y.
        if (this.type == 2) {
            yShift = 5;
        }
        if (this.type == 0 || this.type == 6 || this.type == 5 || this.type == 9) {
            // A consumed actor is still drawn unless its group is 9. A ridden actor is never drawn.
            if (!this.consumed && !this.ridden) {
                GameData.drawShapeFrame(spriteSheet, this.type, this.posX - cameraX, y - yShift, 0, slot);
            }
            else if (this.type != 9 && !this.ridden) {
                GameData.drawShapeFrame(spriteSheet, this.type, this.posX - cameraX, y - yShift, 0, slot);
            }
        }
        else {
            if (!this.consumed && !this.ridden) {
                GameData.drawShapeFrame(spriteSheet, this.type, this.posX - cameraX, y - yShift, 0, slot);
            }
            else if (this.type != 9 && !this.ridden) {
                GameData.drawShapeFrame(spriteSheet, this.type, this.posX - cameraX, y - yShift, 0, slot);
            }
        }
        if ((this.type == 6 || this.type == 5) && this.active && !GameData.isLastFrame(13, slot)) {
            GameData.drawShapeFrame(spriteSheet, 13, this.posX - cameraX, y - yShift, 0, slot);
        }
    }

    /**
     * Clearing group 13 restarts the overlay on each call. A first activation pushes 20; a repeat
     * call while active pushes 6.
     */
    public final void activate(final int slot) {
        GameData.clearFlag(13, slot);
        if (!this.active) {
            this.timer = 20;
            this.active = true;
        }
        else {
            this.timer = 6;
        }
    }

    public final void move() {
        switch (this.type) {
            case 1: {
                // Fifteen calls move 45 pixels before the counter reaches 150; group 8 below moves
                // 150 pixels over the same 15 calls.
                if (this.counter < 150) {
                    this.posX -= 3;
                    this.counter += 10;
                    break;
                }
                break;
            }
            case 8: {
                if (this.counter < 150) {
                    this.posX -= 10;
                    this.counter += 10;
                    break;
                }
                break;
            }
            case 5:
            case 6: {
                // From 20 the steps are 18, 16, ... 2, then 0, which is 90 pixels in all; from 6
                // they are 4 and 2.
                if (this.timer > 0) {
                    this.timer -= 2;
                }
                this.posX += this.timer;
                break;
            }
        }
    }
}
