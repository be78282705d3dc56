/**
 * A runner whose behaviour is a set of boolean state flags. setAction clears them with
 * resetStates and raises one, and update runs only the branch of the first raised flag in its
 * if-else chain.
 */
public final class Runner {

    public int animFrame = 30;

    public byte runSprite;
    public byte jumpSprite;
    public byte rideSprite;
    public byte mountSprite;
    public byte chargeSprite;
    public byte rageSprite;
    public byte slideSprite;
    public byte duckSprite;
    public byte crashSprite;
    public byte fallSprite;
    public byte stumbleSprite;
    public byte throwSprite;
    public byte winSprite;
    public byte loseSprite;
    public byte restSprite;
    public byte climbSprite;
    public byte descendSprite;


    public boolean standing = true;
    public boolean sliding = false;
    public boolean jumping = false;
    public boolean ducking = false;
    public boolean stunned = false;
    public boolean falling = false;
    public boolean mounting = false;
    public boolean riding = false;
    public boolean stumbling = false;
    public boolean throwing = false;
    public boolean charging = false;
    public boolean enraged = false;
    public boolean attackQueued = false;
    public boolean descending = false;
    public boolean climbing = false;

    public byte chargeCount = 0;
    public byte rageCount = 0;


    public int standHeight = 0;
    public int overlap = 0;

    public int[] projectileX = {0, 0, 0};
    public int[] projectileY = {0, 0, 0};

    public int item = 25;
    public int[] projectileTypes = {0, 0, 0};
    public boolean itemRolling = false;
    public int itemRollTick = 21;
    public int lungeRange = 25;
    public int retreatStep = 15;
    public int attackStartX = 0;
    public int posX = 0;
    public int posY = 0;
    public int jumpHeight = 0;
    public int speed = 1;
    public int guardSpeed = 7;
    public int advanceSpeed = 15;
    public int animDelay = 3;
    public int animTimer = 0;
    public int maxSpeed = 12;
    public int screenWidth = 120;
    public int attackPhase = 0;
    public int blinkTimer = 0;
    public byte syncedStandHeight = 0;
    public boolean hasWon = true;
    public boolean recovering = false;

    public int knockX;
    public int knockY;
    public int knockTimer = 10;
    public int knockFrame = 0;


    public Runner(byte character, int startX, int startY) {
        posX = startX;
        posY = startY;
        loadFrames(character);
    }


    /**
     * Unknown character values leave every frame id at 0 and animFrame at its initial 30.
     */
    public final void loadFrames(int character) {
        switch (character) {
            case 0:
                runSprite = 30;
                jumpSprite = 27;
                rideSprite = 32;
                mountSprite = 31;
                chargeSprite = 25;
                rageSprite = 39;
                slideSprite = 33;
                duckSprite = 34;
                crashSprite = 26;
                fallSprite = 23;
                stumbleSprite = 29;
                throwSprite = 35;
                winSprite = 36;
                loseSprite = 28;
                restSprite = 24;
                climbSprite = 37;
                descendSprite = 38;
                animFrame = restSprite;
                break;
            case 1:
                runSprite = 48;
                jumpSprite = 46;
                rideSprite = 50;
                mountSprite = 49;
                chargeSprite = 43;
                rageSprite = 56;
                slideSprite = 51;
                duckSprite = 52;
                crashSprite = 45;
                fallSprite = 40;
                stumbleSprite = 44;
                throwSprite = 54;
                winSprite = 55;
                loseSprite = 47;
                restSprite = 42;
                climbSprite = 41;
                descendSprite = 53;
                animFrame = restSprite;
                break;
        }

    }


    /**
     * Checking slot 0 is enough because findFreeSlot fills the first empty slot and
     * removeProjectile shifts entries forward, so occupied slots stay packed at the front.
     */
    public final boolean hasProjectiles() {
        if (projectileTypes[0] != 0) return true;
        else return false;
    }


    public final void update(int mode, int side, boolean pointerActive) {

        if (recovering) {
            blinkTimer++;
            if (blinkTimer > 20) recovering = false;
        }

        if (knockTimer < 10) {
            knockTimer++;
            knockX -= 15;
            if (knockY > 0) {
                knockY -= 15;
            }
        }

        // Speed builds up, and free movement applies, only when no action state is active and the
        // recover or fall frames are not showing.
        if (!ducking && !stunned && !sliding && !jumping && !mounting & !riding && !stumbling && animFrame != winSprite && animFrame != loseSprite) {
            animTimer++;

            // Speed rises one step every animDelay + 1 ticks (every 4 ticks by default), up to
            // maxSpeed.
            if (animTimer > animDelay) {
                animTimer = 0;
                if (speed < maxSpeed) {
                    speed++;

                    // The idle frame duration drops from 2 to 1 once speed is within 6 of the cap.
                    // With maxSpeed 12 that covers speeds 7 to 12, so the animation speeds up with
                    // the runner.
                    GameData.setFrameDuration(runSprite, 2);
                    if (maxSpeed - speed < 6) GameData.setFrameDuration(runSprite, 1);


                }
            }


            // Movement applies only in mode 0 with the pointer active. Charging and enraged use
            // fixed steps of 20 and 25 instead of speed.
            if (mode == 0 && pointerActive) {

                if (charging) {
                    posX += 20;

                } else if (enraged) {
                    posX += 25;

                } else {
                    posX += speed;
                }
            }
        }


        if (hasProjectiles()) {
            for (byte i = 0; i < projectileTypes.length; i++) {
                // Slot i animates on channel i + 2 + 3 * side, so side 0 uses channels 2 to 4 and
                // side 1 uses 5 to 7. Slot animations stop on their last frame instead of looping.
                if (!GameData.isLastFrame(projectileTypes[i], i + 2 + 3 * side) && projectileTypes[i] != 0) GameData.advanceFrame(projectileTypes[i], false, i + 2 + 3 * side);
            }
        }



        if (sliding) {
            if (speed < advanceSpeed) { // If not going at full speed...

                // Below advanceSpeed the attack still moves at advanceSpeed, so an attack never
                // moves less than 15 per tick.
                if (mode == 0 && pointerActive) posX += advanceSpeed;

            } else if (mode == 0 && pointerActive) posX += speed;

            GameData.advanceFrame(animFrame, false, side);


            if (GameData.isLastFrame(animFrame, side)) setAction(0, 0, side);



        } else if (jumping) {
            if (speed < guardSpeed) { // If not going at full speed...
                if (mode == 0 && pointerActive) posX += guardSpeed;
            } else if (mode == 0 && pointerActive) posX += speed;


            // Phase 0 plays normally. Phase 1 loops by rewinding index 6 to 4 until the runner is
            // more than screenWidth / 2 (60 by default) past attackStartX. Phase 2 holds the frame
            // while jumpHeight drains by 40 per tick.
            if (attackPhase == 0) {
                GameData.advanceFrame(animFrame, false, side);
            } else if (attackPhase == 1) {
                GameData.advanceFrame(animFrame, false, side);
                if (GameScreen.hitFrames[animFrame][side] == 6) GameScreen.hitFrames[animFrame][side] = 4;
                if (posX - attackStartX > screenWidth / 2) attackPhase = 0;
            } else if (attackPhase == 2) {
                if (jumpHeight == 0) GameData.advanceFrame(animFrame, false, side);
                else jumpHeight -= 40;
                if (jumpHeight < 0) jumpHeight = 0;
            }

            // Reaching frame index 1 switches to the looping phase.
            if (GameScreen.hitFrames[animFrame][side] == 1) attackPhase = 1;


            // At the end, leftover jumpHeight (a height set in setAction 2) jumps back to index 6
            // and drains in phase 2. Only at zero does the runner go to state 5.
            if (GameData.isLastFrame(animFrame, side)) {
                if (jumpHeight != 0) {
                    GameScreen.hitFrames[animFrame][side] = 6;
                    attackPhase = 2;
                } else {
                    setAction(5, 0, side);
                }
            }
        } else if (ducking) {
            GameData.advanceFrame(animFrame, false, side);
            // Speed decays by 4 per tick and is clamped at 0, e.g. 12, 8, 4, 0.
            if (speed > 0) speed -= 4;
            if (speed < 0) speed = 0;
            if (mode == 0 && pointerActive) posX += speed;
            if (GameData.isLastFrame(animFrame, side)) setAction(0, 0, side);



        } else if (stunned) {
            if (jumpHeight > 0) jumpHeight -= 10;
            GameData.advanceFrame(animFrame, false, side);
            speed = 1;
            if (animFrame != crashSprite) {
                if (mode == 0 && pointerActive) posX += 3;
            }

            // The crash animation repeats from index 2 while jumpHeight is positive, spending 20 per
            // pass. When jumpHeight runs out the runner blinks for 20 ticks and stands.
            if (GameData.isLastFrame(animFrame, side) && animFrame == crashSprite) {
                if (jumpHeight > 0) {
                    GameScreen.hitFrames[animFrame][side] = 2;
                    jumpHeight -= 20;
                } else {
                    recovering = true;
                    blinkTimer = 0;

                    setAction(0, 0, side);
                }
            }


        } else if (falling) {

            // jumpHeight toggles between 0 and 1 every tick. Because draw subtracts jumpHeight from Y,
            // the sprite bobs by one pixel.
            if (jumpHeight == 0) jumpHeight = 1;
            else jumpHeight = 0;

            // Shape 13 is the overlay that draw adds while falling, so it is advanced in step with
            // the main frame.
            GameData.advanceFrame(13, false, side);
            GameData.advanceFrame(animFrame, false, side);
            if (GameData.isLastFrame(animFrame, side)) setAction(0, 0, side);
        } else if (stumbling) {
            if (mode == 0 && pointerActive) posX += lungeRange;
            // After index 4 the lunge step shrinks by 5 per tick. From the 20 set in setAction 8
            // it goes 20, 15, 10, 5 and stops at 0.
            if (GameScreen.hitFrames[animFrame][side] > 4 && lungeRange > 0) lungeRange -= 5;
            GameData.advanceFrame(animFrame, false, side);


            if (GameData.isLastFrame(animFrame, side)) setAction(5, 0, side);

        } else if (riding) {
            // Riding and mounting never end here. They end only through another setAction,
            // such as 8 or 2.
            if (mode == 0 && pointerActive) posX += retreatStep;

            GameData.advanceFrame(animFrame, false, side);


        } else if (mounting) {
            if (mode == 0 && pointerActive) posX -= retreatStep;
            GameData.advanceFrame(animFrame, false, side);
        } else if (standing) {
            GameData.advanceFrame(animFrame, false, side);
        } else if (throwing) {
            GameData.advanceFrame(animFrame, false, side);
            if (GameData.isLastFrame(animFrame, side)) setAction(0, 0, side);
        } else if (charging) {
            GameData.advanceFrame(animFrame, false, side);


            if (GameData.isLastFrame(animFrame, side)) {
                // The charge animation plays five times (chargeCount 0 to 4). item is cleared
                // after setAction(0), which leaves it untouched.
                if (chargeCount == 4) {
                    setAction(0, 0, side);
                    item = 0;
                } else chargeCount++;
            }
        } else if (enraged) {
            // Plays up to index 7 and holds there counting rageCount. After more than 20 held
            // ticks it resumes, and when it finishes the runner stands with item 0.
            if (GameScreen.hitFrames[animFrame][side] < 7) GameData.advanceFrame(animFrame, false, side);
            else rageCount++;

            if (rageCount > 20) {
                GameData.advanceFrame(animFrame, false, side);

                if (GameData.isLastFrame(animFrame, side)) {
                    setAction(0, 0, side);
                    item = 0;
                }
            }
        } else if (attackQueued) {
            // A queued attack's frame plays once and holds on its last frame.
            if (!GameData.isLastFrame(animFrame, side)) {
                GameData.advanceFrame(animFrame, false, side);


            }
        } else if (climbing) {
            GameData.advanceFrame(animFrame, false, side);

            if (GameData.isLastFrame(animFrame, side)) setAction(6, 0, side);

            // Dash movement ignores mode and pointerActive, unlike the other states.
            posX += lungeRange;

        } else if (descending) {
            GameData.advanceFrame(animFrame, false, side);
            if (GameData.isLastFrame(animFrame, side)) {
                setAction(7, 0, side);
            }

            // Descending moves 2 * speed + lungeRange per tick, then ends in mounting
            // (state 7).
            posX -= speed * 2;
            posX -= lungeRange;


        }


        // Fires the queued attack under the same conditions setAction 12 and 13 check. Direction
        // picks the recover (12) or fall (13) frame.
        if (attackQueued && (GameData.isFlagClear(animFrame, side) || standing || sliding) && animFrame != winSprite && animFrame != loseSprite && GameScreen.finishPauseTick > 1) {
            int pad = 0;
            if (hasWon) {
                setAction(12, 0, side);
            } else {
                setAction(13, 0, side);
            }
        }
    }


    public final void draw(SpriteSheet painter, short floorY, int offsetBase, int offsetY) {
        // The trail draws three extra copies 1 to 3 pixels to the left. In every draw, jumpHeight
        // lifts the sprite above floorY.
        if (GameScreen.finishFlash) {
            GameData.drawShapeFrame(painter, animFrame, posX - 1 - offsetY, floorY - syncedStandHeight - jumpHeight, 0, offsetBase);
            GameData.drawShapeFrame(painter, animFrame, posX - 2 - offsetY, floorY - syncedStandHeight - jumpHeight, 0, offsetBase);
            GameData.drawShapeFrame(painter, animFrame, posX - 3 - offsetY, floorY - syncedStandHeight - jumpHeight, 0, offsetBase);
        }

        if (!recovering) {
            drawShadow(painter, floorY, offsetY);
            GameData.drawShapeFrame(painter, animFrame, posX - offsetY, floorY - syncedStandHeight - jumpHeight, 0, offsetBase);

        } else if (blinkTimer % 2 == 0) {
            drawShadow(painter, floorY, offsetY);
            GameData.drawShapeFrame(painter, animFrame, posX - offsetY, floorY - syncedStandHeight - jumpHeight, 0, offsetBase);
        }

        if (falling) GameData.drawShapeFrame(painter, 13, posX - offsetY, floorY - syncedStandHeight - jumpHeight, 0, offsetBase);

        // The knock effect shows on even ticks for its 10-tick life, on channel 0.
        if (knockTimer < 10 && knockTimer % 2 == 0) GameData.drawShapeFrame(painter, knockFrame, knockX - offsetY, floorY - knockY, 0, 0);

    }


    /**
     * overlap 0 draws the whole shadow image 47. A value between 0 and its width draws only
     * that many left pixels. Any other value is negated in place before drawing the right-hand
     * remainder.
     */
    public final void drawShadow(SpriteSheet painter, short floorY, int offsetY) {
        painter.resetClip();

        if (recovering) standHeight = 0;
        if (overlap == 0) {
            painter.drawImage(47, posX - 18 - offsetY, floorY - 1 - syncedStandHeight - standHeight);
        } else if (overlap < GameData.frameWidths[47] && overlap > 0) {
            painter.drawImageOffset(47, posX - 18 - offsetY, floorY - 1, overlap, GameData.frameHeights[47], 0, 0);
        } else {
            overlap *= -1;
            if (overlap < GameData.frameWidths[47]) {
                painter.drawImageOffset(47, posX - 18 - offsetY + overlap, floorY - 1, GameData.frameWidths[47] - overlap, GameData.frameHeights[47], -overlap, 0);
            }
        }
    }


    public final void drawProjectiles(SpriteSheet renderer, short floorY, int side, int offsetX) {
        for (byte i = 0; i < projectileTypes.length; i++) {
            // Slots are placed relative to the runner's height: projectileY + posY - floorY +
            // laneGap.
            if (projectileTypes[i] != 0) GameData.drawShapeFrame(renderer, projectileTypes[i], projectileX[i] - offsetX, projectileY[i] + (posY - floorY + GameScreen.laneGap), 0, i + 2 + 3 * side);
        }
    }


    /**
     * Requires at least one zero slot. With all three filled, the index runs past the array and
     * throws ArrayIndexOutOfBoundsException.
     */
    private byte findFreeSlot() {
        byte i = 0;
        while (projectileTypes[i] != 0) i++;
        return i;
    }


    /**
     * Shifts every slot one place forward, keeping their order, and clears the last one.
     */
    public final void removeProjectile() {
        for (byte i = 0; i < projectileTypes.length - 1; i++) {
            projectileTypes[i] = projectileTypes[i + 1];
            projectileX[i] = projectileX[i + 1];
            projectileY[i] = projectileY[i + 1];
        }

        projectileTypes[projectileTypes.length - 1] = 0;
        projectileX[projectileTypes.length - 1] = 0;
        projectileY[projectileTypes.length - 1] = 0;
    }


    /**
     * typeId2 is the animation side or channel. typeId is only passed on to the recursive call in
     * states 12 and 13.
     */
    public final void setAction(int newState, int typeId, int typeId2) {
        switch (newState) {

            case 0: {
                resetStates();
                // jumpHeight doubles as a vertical lift in draw, so it is zeroed when standing.
                jumpHeight = 0;
                standing = true;
                animFrame = runSprite; // Running


                GameData.clearFlag(animFrame, typeId2);
            }
            break;
            case 1: {
                attackStartX = posX;
                resetStates();
                sliding = true;
                animFrame = slideSprite;

                GameData.clearFlag(animFrame, typeId2);
            }

            break;
            case 15:
                resetStates();
                animFrame = restSprite;
            break;
            case 2: {


                // These reads must happen before resetStates clears the climb, descent and ride flags.
                // Leaving a ride or mount starts at height 18. Leaving a climb or descent starts at the
                // current frame piece's distance above the ground.
                if (!riding && !mounting) {
                    if (climbing || descending) {
                        int[] rect = GameData.getPieceRect(animFrame, GameScreen.hitFrames[animFrame][typeId2]);


                        // Calculate the Y distance from the frame top to the ground
                        jumpHeight = GameData.groupOffsetY[animFrame] - rect[1] - rect[3];
                    }
                } else jumpHeight = 18;

                // Spawns the knock effect at the current position. Riding and climbing use effect frame
                // 5, the others frame 6.
                if (animFrame == rideSprite || animFrame == mountSprite) {
                    knockX = posX;
                    knockY = 0;
                    knockTimer = 0;

                    if (animFrame == rideSprite) {
                        knockFrame = 5;
                    } else knockFrame = 6;
                } else if (climbing || descending) {
                    knockX = posX;
                    knockY = jumpHeight;
                    knockTimer = 0;

                    if (animFrame == climbSprite) {
                        knockFrame = 5;
                    } else knockFrame = 6;
                }


                resetStates();
                attackStartX = posX;
                jumping = true;
                attackPhase = 0;
                animFrame = jumpSprite;
                GameData.clearFlag(animFrame, typeId2);
            }
            break;
            case 3: {
                // No resetStates here, so other flags stay raised. Sliding or jumping still win
                // because update checks them before ducking.
                ducking = true;
                animFrame = duckSprite;
                GameData.clearFlag(animFrame, typeId2);
            }

            break;
            case 4: {
                resetStates();
                stunned = true;
                animFrame = crashSprite;
                GameData.clearFlag(animFrame, typeId2);
            }
            break;
            case 5: {
                resetStates();
                jumpHeight = 0;
                falling = true;
                animFrame = fallSprite;
                GameData.clearFlag(animFrame, typeId2);
                GameData.clearFlag(13, typeId2);
            }
            break;
            case 6: {
                resetStates();
                retreatStep = 15;
                jumpHeight = 0;
                riding = true;
                animFrame = rideSprite;
                GameData.clearFlag(animFrame, typeId2);
            }
            break;
            case 7: {
                resetStates();
                retreatStep = 15;
                jumpHeight = 0;
                mounting = true;

                animFrame = mountSprite;
                GameData.clearFlag(animFrame, typeId2);
            }
            break;
            case 8:
                // Repeated calls chain the move: mounting or descending becomes a descent, riding or
                // climbing becomes a climb. Each adds 10 to retreatStep, which states 6 and 7 reset
                // to 15.
                if (mounting || descending) {
                    resetStates();
                    descending = true;
                    lungeRange = 10;

                    retreatStep += 10;
                    animFrame = descendSprite;
                    GameData.clearFlag(animFrame, typeId2);
                } else if (riding || climbing) {
                    resetStates();
                    climbing = true;
                    lungeRange = 10;

                    retreatStep += 10;
                    animFrame = climbSprite;
                    GameData.clearFlag(animFrame, typeId2);
                } else {

                    animFrame = stumbleSprite;
                    resetStates();
                    stumbling = true;
                    lungeRange = 20;

                    GameData.clearFlag(animFrame, typeId2);
                }
                break;
            case 9: {
                resetStates();
                stunned = true;
                animFrame = crashSprite;
                GameData.clearFlag(animFrame, typeId2);
            }
            break;
            case 10:
                resetStates();
                throwing = true;
                // item is stored as the slot id at the current position and then cleared. Ids
                // 10 and 11 also restart that slot's frame counter.
                int slot = findFreeSlot();
                projectileTypes[slot] = item;
                item = 0;

                projectileX[slot] = posX;
                projectileY[slot] = posY;

                animFrame = throwSprite;
                GameData.clearFlag(animFrame, typeId2);

                if (projectileTypes[slot] == 10) {
                    GameScreen.altFrames[0][slot + 3 * typeId2] = 0;
                } else if (projectileTypes[slot] == 11) {
                    GameScreen.altFrames[0][slot + 3 * typeId2] = 0;
                }
            break;
            case 11:
                resetStates();
                charging = true;
                chargeCount = 0;

                animFrame = chargeSprite;
                GameData.clearFlag(animFrame, typeId2);
            break;
            case 12:
                // attackQueued is not cleared by resetStates. The attack stays pending until the
                // conditions below hold, or it is taken over by jumping when riding.
                attackQueued = true;
                hasWon = true;

                if (!riding && (GameData.isFlagClear(animFrame, typeId2) || standing || sliding) && GameScreen.finishPauseTick > 1) {
                    resetStates();
                    jumpHeight = 0;
                    animFrame = winSprite;
                    GameData.clearFlag(animFrame, typeId2);
                } else {
                    if (riding) setAction(2, typeId, typeId2);
                }
            break;
            case 13:
                attackQueued = true;
                hasWon = false;

                if (!riding && (GameData.isFlagClear(animFrame, typeId2) || standing || sliding) && GameScreen.finishPauseTick > 1) {
                    resetStates();
                    jumpHeight = 0;
                    animFrame = loseSprite;
                    GameData.clearFlag(animFrame, typeId2);
                } else {
                    if (riding) setAction(2, typeId, typeId2);
                }
            break;
            case 14:
                resetStates();
                rageCount = 0;
                enraged = true;

                animFrame = rageSprite;
                GameData.clearFlag(animFrame, typeId2);
            break;
        }
    }


    /**
     * attackQueued is deliberately absent, so a queued attack survives state changes.
     */
    public final void resetStates() {
        standing = false;
        sliding = false;
        jumping = false;
        ducking = false;
        stunned = false;
        falling = false;
        mounting = false;
        riding = false;
        stumbling = false;
        throwing = false;
        charging = false;
        enraged = false;
        descending = false;
        climbing = false;
    }
}
