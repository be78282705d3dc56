/*
 * Runs every non-gameplay scene: the sound prompt, splash, loading, title, main menu, settings,
 * pause, high scores, instructions, about, name entry and mode select, chosen each call by
 * controller.getSceneIndex(). show resets the shared menu state and calls setupScene, which fills
 * items and title for the scene now current. update advances that scene's animation and then calls
 * updateTransition, which grows or shrinks slideOffset and calls finishTransition once the cover
 * passes 60 to pick the next scene. draw paints the scene and then the black cover sized by
 * slideOffset. keyPressed sends each key to that scene's handler, which either starts the cover by
 * setting inTransition or calls setScene directly.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A single instance serves all these scenes, so items, selectedIndex, selectorY and slideOffset
 * carry values from one scene to the next unless show or setupScene overwrites them.
 */
public final class MenuScreen implements Screen {
    private GameManager controller;
    /**
     * Frame counter: it counts up on the splash scene (the splash ends past 40) and cycles 0 to 9
     * on the title scene to blink the prompt.
     */
    private int timer;
    /**
     * Height driver for the black cover drawn by drawTransition: 61 or more hides the screen, 0 or
     * less shows it. updateTransition moves it by 6 per frame.
     */
    public int slideOffset;
    /**
     * True while the cover is closing toward finishTransition. False lets it open. Most key
     * handlers ignore input while it is true.
     */
    public boolean inTransition;
    /**
     * Labels for the current scene: menu entries, wrapped text lines, high score names, or the
     * single name-entry prompt, set by setupScene. Some handlers replace entries in place.
     */
    private String[] items;
    private String title;
    /**
     * Meaning depends on the scene: the selected menu row, the first visible line of a text
     * screen, or the letter slot (0 to 4) in name entry.
     */
    private int selectedIndex;
    /**
     * Selector position on the mode-select scene. The handlers use only (110, 91) for single
     * player and (50, 130) for versus, and test cursorY to tell them apart.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Sound index passed to SoundManager.play when menus open and after a name is saved. It is 0
     * unless changed through this public field.
     */
    public byte soundId;
    /**
     * Last pressed key code, or -9999 after a release. update uses it for auto-repeat on the
     * instructions and about scenes.
     */
    private int pendingKey;
    /**
     * Frames left before a held key repeats. keyPressed sets it to 5, so a held key fires again
     * every 5 updates.
     */
    private int holdTimer;
    /**
     * Layout box set by setupScene: width 176 and height 0, giving menuX 0 and menuY 104. Only
     * drawNameEntry reads it.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    /**
     * Number of text lines drawTextList shows. It is 0 after show and becomes 10 only when
     * drawInstructions or drawAbout runs.
     */
    private int visibleCount;
    /**
     * One index per name slot into the 27-character string "A" to "Z" plus a space. All start at
     * 0, so a new name reads "AAAAA".
     */
    private int[] nameLetters;
    /**
     * Images loaded so far on the loading scene, counting up to 210. Reaching 210 moves on to the
     * title.
     */
    int loadProgress;
    /**
     * Animated dots after "Loading". Each draw grows it by one, from one dot to six.
     */
    String loadingDots;
    /**
     * Vertical offset of the high score rows. It starts at 150 and slides to 0.
     */
    int scrollOffset;
    /**
     * Height in pixels of each logo slice drawn by drawWavingLogo. It is also the step between
     * slices.
     */
    int stripeHeight;
    /**
     * Horizontal shift of each logo slice, one entry per 2-pixel row. updateWave changes these.
     */
    int[] waveOffsets;
    /**
     * Eight angles 45 degrees apart covering one full turn, so the nudges a slice receives add up
     * to zero and it ends where it started.
     */
    int[] waveAngles;
    int waveAmplitude;
    /**
     * Shared counter: the wave frame on the splash scene, and the per-frame scroll step on the
     * high score scene, where setupScene resets it to 0.
     */
    int animFrame;
    /**
     * Ten horizontal bars. The first and last are fixed and full width. Bars 1 to 8 slide left by
     * stripeSpeed each frame, starting off the right edge at x 176.
     */
    int[] stripeY;
    int[] stripeX;
    int[] stripeSpeed;
    int[] stripeSizes;
    /**
     * Y of the selector shape: 85 or 115 in settings (rows 0 and 1), and 82, 103 or 124 in the
     * pause menu (rows 0 to 2, 21 apart).
     */
    int selectorY;
    // sin(0..90 degrees) scaled by 1024
    private static final int[] sineTable = {
         0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247,
         265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464,
         480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658,
         671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817,
         828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935,
         942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005,
         1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024
    };

    /**
     * Sets the starting animation tables and selector positions once. show leaves most of these
     * alone, so stripe, wave and loading state carry over between visits.
     */
    public MenuScreen(GameManager controller) {
        this.timer = 0;
        this.menuWidth = 0;
        this.menuHeight = 0;
        this.menuX = 0;
        this.menuY = 0;
        this.nameLetters = new int[5];
        this.loadProgress = 0;
        this.loadingDots = ".";
        this.scrollOffset = 2;
        this.stripeHeight = 2;
        this.waveOffsets = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.waveAngles = new int[] { 45, 90, 135, 180, 225, 270, 315, 360 };
        this.waveAmplitude = 6;
        this.animFrame = 0;
        this.stripeY = new int[] { 0, 4, 6, 8, 13, 23, 28, 31, 32, 35 };
        this.stripeX = new int[] { 176, 176, 176, 176, 176, 176, 176, 176, 176,
                176 };
        this.stripeSpeed = new int[] { 13, 14, 15, 16, 13, 13, 14, 15, 16, 13 };
        this.stripeSizes = new int[] { 3, 1, 1, 1, 1, 1, 1, 1, 1, 3 };
        this.selectorY = 82;
        this.inTransition = false;
        this.cursorX = 110;
        this.cursorY = 91;
        this.soundId = 0;
        this.controller = controller;
    }

    /**
     * Resets the selection, key-repeat and layout state, then lets setupScene fill the
     * scene-specific items. It must run after the controller has switched scenes, because
     * setupScene reads getSceneIndex.
     */
    public final void show() {
        this.timer = 0;
        this.items = null;
        this.title = "";
        this.selectedIndex = 0;
        this.pendingKey = 0;
        this.holdTimer = 9;
        this.menuWidth = 0;
        this.menuHeight = 0;
        this.menuX = 0;
        this.menuY = 0;
        this.visibleCount = 0;
        this.setupScene();
    }

    /**
     * Sets items, title, selectorY and the starting cover for the current scene, often depending
     * on GameManager.previousScene. Returning early leaves items as show left them (null), so
     * scenes 0, 1, 2, 11, 12 and 13 must not index items.
     */
    public final void setupScene() {
        this.menuWidth = 176;
        // With menuWidth 176 and menuHeight still 0 from show, this yields menuX 0 and menuY 104.
        this.menuX = (176 - this.menuWidth) / 2;
        this.menuY = (208 - this.menuHeight) / 2;
        switch (this.controller.getSceneIndex()) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // The title starts fully covered with inTransition false, so the cover opens over
                // about 11 frames: 61, 55, and so on down to -5.
                this.slideOffset = 61;
                this.inTransition = false;
                SoundManager.play(this.soundId, false);
                return;
            case 3:
                // Coming back from scene 11 or 2, the cover keeps its current value instead of
                // starting closed again.
                if (GameManager.previousScene != 11
                        && GameManager.previousScene != 2) {
                    this.slideOffset = 61;
                    this.inTransition = false;
                }
                // When getLock() is 1, "RESUME GAME" heads the list, so the main menu has six
                // entries instead of five.
                if (this.controller.getLock() == 1) {
                    SoundManager.play(this.soundId, false);
                    this.items = new String[] { "RESUME GAME", "NEW GAME",
                            "HIGH SCORE", "SETTINGS", "INSTRUCTIONS", "ABOUT" };
                } else {
                    // The sound is replayed only when arriving from a scene not listed here;
                    // returning from settings, high score, instructions, about, mode select or the
                    // title does not call play again.
                    if (GameManager.previousScene != 4
                            && GameManager.previousScene != 7
                            && GameManager.previousScene != 8
                            && GameManager.previousScene != 9
                            && GameManager.previousScene != 12
                            && GameManager.previousScene != 2) {
                        SoundManager.play(this.soundId, false);
                    }
                    this.items = new String[] { "NEW GAME", "HIGH SCORE",
                            "SETTINGS", "INSTRUCTIONS", "ABOUT" };
                }
                return;
            case 4:
            case 5:
                // Opening from the main menu starts covered so it slides open. From the pause menu
                // (scene 5 path) it starts uncovered.
                if (GameManager.previousScene == 3) {
                    this.slideOffset = 61;
                    this.inTransition = false;
                } else {
                    this.slideOffset = 0;
                    this.inTransition = false;
                }
                // 85 is the selector Y for row 0, matching selectedIndex 0 from show. settingsKey
                // moves between 85 and 115.
                this.selectorY = 85;
                (this.items = new String[2])[0] = "Sound";
                if (SoundManager.isSoundEnabled()) {
                    this.items[0] += " On";
                } else {
                    this.items[0] += " Off";
                }
                this.items[1] = "Vibration";
                if (SoundManager.isVibrationEnabled()) {
                    this.items[1] += " On";
                } else {
                    this.items[1] += " Off";
                }
                this.title = "SETTINGS";
                return;
            case 6:
                this.selectorY = 82;
                this.items = new String[] { "RESUME GAME", "SETTINGS",
                        "BACK TO TITLE" };
                this.title = "Paused";
                return;
            case 7:
                if (GameManager.previousScene == 3) {
                    this.slideOffset = 61;
                    this.inTransition = false;
                }
                // This stores a reference to the controller's array, not a copy. drawHighScores
                // reads entries 0 to 4 of it and of scoreValues.
                this.items = this.controller.scoreNames;
                this.title = "HIGH SCORE";
                // The rows start 150 pixels low and update raises them faster each frame once the
                // cover has opened.
                this.scrollOffset = 150;
                this.animFrame = 0;
                return;
            case 8:
                if (GameManager.previousScene == 3) {
                    this.slideOffset = 61;
                    this.inTransition = false;
                }
                // The text is broken into lines no wider than 138 pixels. textScreenKey scrolls
                // through them 10 at a time.
                this.items = GameManager.textFont.wrapText(
                        "Your goal is to get to work on time. Run as fast as you can and jump over any hurdles. \n\nYou need to compete against a sleepless stranger. \n\nGet tricks from the Question Mark(?) and apply it on the opponent to get an upper hand. \n\n\n2/ Up: Jump\n4/ Left: Stop\n8/ Down: Slide \n5/ Fire: Apply Tricks\nLeft Soft Key: Main Menu\nRight Soft Key: Pause"
                                .toCharArray(), 138);
                this.title = "INSTRUCTIONS";
                return;
            case 9:
                if (GameManager.previousScene == 3) {
                    this.slideOffset = 61;
                    this.inTransition = false;
                }
                final StringBuffer sb2;
                (sb2 = new StringBuffer()).append("Brightleaf\nMr. Last Minute");
                sb2.append("\nV.1.0.0\n");
                sb2.append("\nProgram by Brightleaf.\n(c) Brightleaf 2006. \nAll Rights Reserved.\nhttp://corp.brightleaf.example\n");
                // Wrapped to menuWidth - 15, which is 161 pixels with menuWidth set to 176 above.
                this.items = GameManager.textFont.wrapText(sb2.toString()
                        .toCharArray(), this.menuWidth - 15);
                this.title = "ABOUT";
                return;
            case 10:
                // The single label is drawn above the five letter slots by drawNameEntry.
                this.items = new String[] { "Enter Name: " };
                this.title = "Input Your Name";
                return;
            case 11:
                return;
            case 12:
                if (GameManager.previousScene == 3) {
                    this.slideOffset = 61;
                    this.inTransition = false;
                    return;
                }
                return;
            case 13:
                return;
        }
    }

    public final void release() {
        this.controller.getRenderer().releaseImages();
    }

    public final void pause() {
    }

    public final void resume() {
    }

    /**
     * Moves only bars 1 to 8, leaving the first and last fixed. A bar that has gone fully off the
     * left edge re-enters at the right.
     */
    public final void updateStripes() {
        for (int i = 1; i < this.stripeY.length - 1; ++i) {
            this.stripeX[i] -= this.stripeSpeed[i];
            // A bar drawn from x - 8 with width 176 is entirely off screen once x is below -192.
            // It restarts at 176 with a speed of 10 plus GameManager.randomInt(10).
            if (this.stripeX[i] < -192) {
                this.stripeX[i] = 176;
                this.stripeSpeed[i] = GameManager.randomInt(10) + 10;
            }
        }
    }

    /**
     * Called from update on every scene except 0 and 1. While inTransition is true the cover grows
     * 6 per frame until it passes 60. Otherwise it shrinks while positive.
     */
    public final void updateTransition() {
        // Resume skips the slide: jumping to 61 and then adding 6 gives 67, so finishTransition
        // runs on this same frame.
        if (this.controller.getSceneIndex() == 3 && this.items[this.selectedIndex]
                .equals("RESUME GAME") && this.inTransition)
            this.slideOffset = 61;
        // Example: from -5 with inTransition true, the values go 1, 7, …, 61, so the next scene
        // starts on the 11th frame.
        if (this.inTransition)
            this.slideOffset += 6;
        else if (this.slideOffset > 0)
            this.slideOffset -= 6;

        // the screen is fully covered: leave for the next scene
        if (this.slideOffset > 60)
            this.finishTransition();
    }

    /**
     * Chooses the next scene once the cover is full. For the main menu it dispatches on the
     * selected label text, so renaming a label in setupScene means changing the matching test
     * here.
     */
    private void finishTransition() {
        switch (this.controller.getSceneIndex()) {
            case 3: {
                final String s;
                // Lock value 2 together with scene 11 is what the resume paths here and in the
                // pause menu set.
                if ((s = this.items[this.selectedIndex]).equals("RESUME GAME")) {
                    this.controller.setLock((byte) 2);
                    this.controller.setScene((byte) 11);
                    return;
                }
                if (s.equals("NEW GAME")) {
                    // Starting a new game clears the score and opens the mode-select scene (12)
                    // instead of starting play directly.
                    GameManager.score = 0;
                    this.controller.setLock((byte) 0);
                    this.controller.setScene((byte) 12);

                    if (this.controller.getLock() == 1 || GameScreen.versusMode) {
                        GameScreen.sendPause(GameScreen.role);
                    }
                    return;
                }
                if (s.equals("CONTINUE?")) {
                    this.controller.setScene((byte) 11);
                    return;
                }
                if (s.equals("HIGH SCORE")) {
                    this.controller.setScene((byte) 7);
                    return;
                }
                if (s.equals("SETTINGS")) {
                    this.controller.setScene((byte) 4);
                    return;
                }
                if (s.equals("INSTRUCTIONS")) {
                    this.controller.setScene((byte) 8);
                    return;
                }
                if (s.equals("ABOUT")) {
                    this.controller.setScene((byte) 9);
                    return;
                }
                break;
            }
            case 4: {
                // Compares the real sound state with the label after settingsKey has applied the
                // labels, then returns to the main menu.
                final boolean soundOn = SoundManager.isSoundEnabled();
                if (!soundOn && this.items[0].endsWith(" On")) {
                    SoundManager.play(this.soundId, false);
                }
                this.controller.setScene((byte) 3);
                break;
            }
            case 5: {
                // Scene 5 is the settings screen reached from the pause menu, so closing it
                // returns to the pause menu (scene 6) instead of the main menu.
                this.controller.setScene((byte) 6);
                return;
            }
            case 6:
                break;
            case 7:
            case 8:
            case 9:
            case 12:
                // High score, instructions, about and mode select all return to the main menu when
                // their cover closes.
                this.controller.setScene((byte) 3);
                break;
            case 10:
                break;
            default:
                break;
        }
    }

    /**
     * Advances the per-scene animation first and then the shared cover, so a scene change made by
     * setScene here is seen by updateTransition in the same call.
     */
    public final void update() {
        switch (this.controller.getSceneIndex()) {
            case 1: {
                ++this.timer;
                this.updateWave();
                // The splash runs 41 frames of logo wave before moving to the loading scene (13).
                if (this.timer > 40) {
                    this.controller.setScene((byte) 13);
                    break;
                }
                break;
            }
            case 2: {
                ++this.timer;
                // Cycles 0 to 9. drawTitle shows the prompt while the value is 6 or less, so the
                // text is visible 7 frames out of 10.
                this.timer %= 10;
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.updateStripes();
                GameData.advanceFrame(16, false, 0);
                break;
            }
            case 7: {
                this.updateStripes();
                // The rows wait until the cover has opened. Each frame subtracts animFrame and
                // then adds 2 to it, so after k frames the offset is 150 - k(k-1): 18 after 12
                // frames, then -6, which drawHighScores clamps to 0.
                if (this.slideOffset <= 0) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset -= this.animFrame;
                    }
                    this.animFrame += 2;
                    break;
                }
                break;
            }
            case 8:
            case 9: {
                this.updateStripes();
                // key auto-repeat while held
                if (this.pendingKey != -9999 && this.holdTimer > 0) {
                    --this.holdTimer;
                    // keyPressed resets holdTimer to 5, so a held key in these scenes repeats
                    // every 5 updates until keyReleased sets pendingKey to -9999.
                    if (this.holdTimer == 0) {
                        this.keyPressed(this.pendingKey);
                    }
                }
                break;
            }
            case 10: {
                this.updateStripes();
                break;
            }
            case 12: {
                this.updateStripes();
                GameData.advanceFrame(16, false, 0);
                break;
            }
            case 13: {
                // Loading is finished, so the four sound players 0 to 3 are prepared before the
                // title scene starts.
                if (this.loadProgress == 210) {
                    byte b = 0;
                    while (b < 4) {
                        SoundManager.loadPlayer(b);
                        ++b;
                    }
                    this.controller.setScene((byte) 2);
                    break;
                }
                // load resources for at most 100 ms per frame
                final long currentTimeMillis = System.currentTimeMillis();
                // The 100 ms budget spreads the image loading over many frames, so drawLoading can
                // show progress between them.
                while (System.currentTimeMillis() - currentTimeMillis < 100L) {
                    // This caps progress at 210 so the completion test above matches exactly on
                    // the next update.
                    if (this.loadProgress + 1 >= 210) {
                        this.loadProgress = 210;
                        break;
                    }
                    this.controller.getRenderer().loadImage(this.loadProgress++);
                }
                break;
            }
        }
        // Scenes 0 and 1 are excluded because they never set up items or the cover, and scene 3
        // handling in updateTransition indexes items.
        if (this.controller.getSceneIndex() != 0
                && this.controller.getSceneIndex() != 1) {
            this.updateTransition();
        }
    }

    /**
     * Each logo slice i is nudged on frames i to i + 7, once per entry in waveAngles, so a ripple
     * runs down the logo one slice per frame. With amplitude 6, slice offsets go 4, 10, 14, 14,
     * 10, 4, 0, 0, because integer division truncates 6·724/1024 to 4 and the eight sines cancel.
     */
    private void updateWave() {
        for (int i = 0; i < this.waveOffsets.length; ++i) {
            // Slices outside the 8-frame window for the current animFrame are left unchanged.
            if (this.animFrame - i >= 0
                    && this.animFrame - i < this.waveAngles.length) {
                this.waveOffsets[i] += this.waveAmplitude
                        * this.sin(this.waveAngles[this.animFrame - i]) / 1024;
            }
        }
        ++this.animFrame;
    }

    /**
     * Paints the current scene and then always overlays the cover, so a closed cover hides
     * whatever the scene drew.
     */
    public final void draw(final SpriteSheet g) {
        switch (this.controller.getSceneIndex()) {
            case 0: {
                this.drawSoundPrompt(g);
                break;
            }
            case 1: {
                this.drawSplash(g);
                break;
            }
            case 2: {
                this.drawTitle(g);
                break;
            }
            case 3: {
                this.drawMainMenu(g);
                break;
            }
            case 4:
            case 5: {
                this.drawSettings(g);
                break;
            }
            case 6: {
                this.drawPauseMenu(g);
                break;
            }
            case 7: {
                this.drawHighScores(g);
                break;
            }
            case 8: {
                this.drawInstructions(g);
                break;
            }
            case 9: {
                this.drawAbout(g);
                break;
            }
            case 10: {
                this.drawNameEntry(g);
                break;
            }
            case 11:
                break;
            case 12: {
                this.drawModeSelect(g);
                break;
            }
            case 13: {
                this.drawLoading(g);
                break;
            }
        }
        // Runs even on scenes that do not animate the cover. Their slideOffset value decides how
        // much black remains.
        this.drawTransition(g);
    }

    /**
     * Bars are drawn 8 pixels lower than their stripeY values. The moving bars also start 8 pixels
     * left of stripeX, matching the -192 wrap in updateStripes.
     */
    public final void drawStripes(final SpriteSheet g) {
        g.setColor(0);
        g.fillRect(0, this.stripeY[0] + 8, 176, this.stripeSizes[0]);
        // Only indices 1 to 8 use stripeX. The first and last bars span the full width.
        for (int i = 1; i < this.stripeY.length - 1; ++i) {
            g.fillRect(this.stripeX[i] - 8, this.stripeY[i] + 8, 176,
                    this.stripeSizes[i]);
        }
        g.fillRect(0, this.stripeY[this.stripeSizes.length - 1] + 8, 176,
                this.stripeSizes[this.stripeSizes.length - 1]);
    }

    /**
     * Six bands start 34 pixels apart, each drawn slideOffset - 3j tall. At slideOffset 61 the
     * heights are 61, 58, …, 46, which fill the gaps. At 30, band 0 is 30 tall and band 5 is 15,
     * so lower bands open first and close last.
     */
    public final void drawTransition(final SpriteSheet g) {
        final int[] heights;
        (heights = new int[6])[0] = 0;
        // Produces 0, -3, -6, -9, -12, -15.
        for (int i = 1; i < heights.length; ++i)
            heights[i] = heights[i - 1] - 3;

        g.setColor(0);
        for (int j = 0; j < heights.length; ++j)
            g.fillRect(0, j * 34, 176, heights[j] + this.slideOffset);
    }

    /**
     * Shows a progress frame 100 pixels wide at x 35 and fills it percent pixels wide, with the
     * percentage right-aligned to x 135.
     */
    private void drawLoading(final SpriteSheet g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        g.setColorRgb(0, 0, 0);
        g.drawRect(35, (208 - GameManager.textFont.getLineHeight()) / 2 + 10,
                100, 10);
        int percent = 0;
        // loadProgress counts out of 210. Example: 105 gives 105·100/210 = 50.
        if ((percent = this.loadProgress * 100 / 210) > 100)
            percent = 100;

        final String s = (percent < 100) ? "Loading" : "Finished";
        GameManager.textFont.drawString(g, 35,
                (208 - GameManager.textFont.getLineHeight()) / 2,
                new StringBuffer().append(s).append(this.loadingDots)
                        .toString());
        // The number is placed so that number plus "%" ends at 135. The "%" is drawn separately at
        // its own right-aligned spot.
        final String value = String.valueOf(percent);
        GameManager.textFont.drawString(
                g,
                135 - GameManager.textFont.stringWidth(new StringBuffer()
                        .append(value).append("%").toString()),
                (208 - GameManager.textFont.getLineHeight()) / 2, value);
        GameManager.textFont.drawString(g,
                135 - GameManager.textFont.stringWidth("%"),
                (208 - GameManager.textFont.getLineHeight()) / 2, "%");
        g.fillRect(35, (208 - GameManager.textFont.getLineHeight()) / 2 + 10,
                percent, 10);
        // Grows by one dot per draw, and resets once it reaches seven characters, so one to six
        // dots show.
        this.loadingDots = this.loadingDots.concat(".");
        if (this.loadingDots.length() >= 7)
            this.loadingDots = ".";
    }

    /**
     * Key handling for these choices is in soundPromptKey.
     */
    private void drawSoundPrompt(final SpriteSheet g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        // Shift binds looser than minus, so this is (208 - lineHeight) / 2, centring the line
        // vertically.
        GameManager.textFont.drawAligned(g, 88,
                208 - GameManager.textFont.getLineHeight() >> 1,
                "Enable Sound?", (byte) 1);
        this.drawSoftKeys(g, "Yes", "No");
    }

    /**
     * Draws the waving logo on a white background for the splash scene, whose frames are counted
     * by update.
     */
    private void drawSplash(final SpriteSheet g) {
        g.setColorRgb(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        if (this.timer > 40) {
            this.controller.setScene((byte) 3);
        } else if (this.timer <= 10) {
            // The third argument steps from 100 down to 0 by 10 over the first ten frames (timer 0
            // to 10) and is not changed afterward.
            this.controller.getRenderer().decodeImage(0, 0, (10 - this.timer) * 100 / 10,
                    255, 255, 255);
        }
        this.drawWavingLogo(g);
    }

    /**
     * Draws frame 0 in slices stripeHeight tall. Slice r sits r·2 pixels below the centred top,
     * takes its source from offset -2r, and shifts left by waveOffsets[r].
     */
    private void drawWavingLogo(final SpriteSheet g) {
        // the logo is drawn in horizontal slices, each shifted by its wave offset
        for (int row = 0, i = 0; i > -GameData.frameHeights[0]; i -= this.stripeHeight, ++row) {
            g.drawImageOffset(0, (176 - GameData.frameWidths[0]) / 2
                    - this.waveOffsets[row],
                    (208 - GameData.frameHeights[0]) / 2 + row
                            * this.stripeHeight, GameData.frameWidths[0],
                    this.stripeHeight, 0, i);
        }
    }

    /**
     * The title image is image 59, the same backdrop the main menu uses.
     */
    private void drawTitle(final SpriteSheet g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(59, 0, 0);
        // timer cycles 0 to 9 in update, so this blinks the prompt.
        if (this.timer <= 6) {
            GameManager.menuFont.drawAligned(g, 88, 146, "PRESS ANY KEY",
                    (byte) 1);
        }
    }

    /**
     * The two choices are fixed text. The selector is drawn at cursorX and cursorY, which
     * modeSelectKey toggles between the single-player and versus positions.
     */
    private void drawModeSelect(final SpriteSheet g) {
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16752432);
        g.fillRect(15, 8, 146, 38);
        g.drawImageOffset(2, 15, 54, 146, 33, 0, -70);
        g.drawImageOffset(2, 15, 94, 146, 43, 0, -44);
        g.drawImage(89, 80, 94);
        g.resetClip();
        g.setColor(6394093);
        g.fillRect(15, 150, 86, 55);
        g.drawImageOffset(88, 15, 150, 86, 56, -10, 0);
        g.fillRect(109, 149, 52, 56);
        g.drawImageOffset(2, 109, 149, 52, 56, -120, -30);
        g.resetClip();
        this.drawStripes(g);
        GameData.drawParts(g, 29, 27, 15);
        // The same shape frame 16 serves as the selector on the settings and pause screens.
        GameData.drawShapeFrame(g, 16, this.cursorX, this.cursorY, 0, 0);
        GameManager.menuFont.drawString(g, 65, 63, "SINGLE PLAYER");
        GameManager.menuFont.drawString(g, 16, 94, "BLUETOOTH");
        GameManager.menuFont.drawString(g, 16, 112, " VS MODE");
        this.drawSoftKeys(g, "SELECT", "BACK");
    }

    /**
     * Shows only the selected entry at y 146. Arrow images 16 and 17 above and below indicate more
     * entries in that direction.
     */
    private void drawMainMenu(final SpriteSheet g) {
        g.drawImage(59, 0, 0);
        GameManager.menuFont.drawAligned(g, 88, 146,
                this.items[this.selectedIndex], (byte) 1);
        // No up arrow on the first entry and no down arrow on the last, which matches the limits
        // in mainMenuKey.
        if (this.selectedIndex != 0) {
            g.drawImage(16, (176 - GameData.frameWidths[16]) / 2,
                    146 - GameData.frameHeights[16] - 1);
        }
        if (this.selectedIndex != this.items.length - 1) {
            g.drawImage(17, (176 - GameData.frameWidths[17]) / 2, 168);
        }
        this.drawSoftKeys(g, "SELECT", "EXIT");
    }

    /**
     * Both options are drawn in textFont, and the row under the selector is drawn again in
     * menuFont 13 pixels higher.
     */
    private void drawSettings(final SpriteSheet g) {
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(6142699);
        g.fillRect(15, 8, 146, 38);
        g.setColor(14809599);
        g.fillRect(15, 54, 146, 150);
        g.drawImageOffset(2, 15, 54 + (150 - GameData.frameHeights[2]), 146,
                GameData.frameHeights[2], 146 - GameData.frameWidths[2], 0);
        g.setColor(0);
        g.fillRect(0, 156, 176, 8);
        g.resetClip();
        this.drawStripes(g);
        GameData.drawParts(g, 36, 37, 14);
        for (int i = 0; i < 2; ++i) {
            GameManager.textFont.drawString(
                    g,
                    (176 - GameManager.textFont
                            .stringWidth(this.items[i].toUpperCase())) / 2,
                    70 + i * 30, this.items[i].toUpperCase());
        }
        GameData.drawShapeFrame(g, 16, 85, this.selectorY, 0, 0);
        // selectorY 115 marks row 1. Any other value, including 85, highlights row 0.
        int highlighted = 0;
        if (this.selectorY == 115) {
            highlighted = 1;
        }
        GameManager.menuFont.drawString(g, (176 - GameManager.menuFont
                .stringWidth(this.items[highlighted].toUpperCase())) / 2, 57 + highlighted * 30,
                this.items[highlighted].toUpperCase());
        this.drawSoftKeys(g, "SELECT", "CONFIRM");
    }

    /**
     * Rows sit at y 59, 81 and 101. The highlighted label is drawn in menuFont 30 pixels above
     * selectorY, so selectorY 82, 103 and 124 put it at 52, 73 and 94.
     */
    private void drawPauseMenu(final SpriteSheet g) {
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16752432);
        g.fillRect(15, 8, 146, 38);
        g.setColor(14809599);
        g.fillRect(15, 54, 146, 150);
        g.drawImageOffset(2, 15, 54 + (150 - GameData.frameHeights[2]), 146,
                GameData.frameHeights[2], 146 - GameData.frameWidths[2], 0);
        g.setColor(0);
        g.fillRect(0, 156, 176, 8);
        g.resetClip();
        this.drawStripes(g);
        GameData.drawParts(g, 33, 50, 15);
        GameManager.textFont.drawString(g, (176 - GameManager.textFont
                .stringWidth(this.items[0].toUpperCase())) / 2, 59,
                this.items[0]);
        GameManager.textFont.drawString(g, (176 - GameManager.textFont
                .stringWidth(this.items[1].toUpperCase())) / 2, 81,
                this.items[1]);
        // The third plain label is skipped while it is selected.
        if (this.selectorY != 124) {
            GameManager.textFont.drawString(g, (176 - GameManager.textFont
                    .stringWidth(this.items[2].toUpperCase())) / 2, 101,
                    this.items[2]);
        }
        // The label to highlight is picked from selectorY rather than selectedIndex. pauseMenuKey
        // changes both together by 21 per step.
        String s = this.items[0];
        if (this.selectorY == 103) {
            s = this.items[1];
        } else if (this.selectorY == 124) {
            s = this.items[2];
        }
        GameData.drawShapeFrame(g, 16, 89, this.selectorY, 0, 0);
        GameManager.menuFont.drawString(
                g,
                (176 - GameManager.menuFont.stringWidth(s.toUpperCase())) / 2,
                this.selectorY - 30, s);
        this.drawSoftKeys(g, "SELECT", "BACK");
    }

    /**
     * Draws five name and score rows 21 pixels apart, from y 54 plus scrollOffset. It uses its own
     * bar offsets (4 down for the fixed bars, 14 left for the moving ones) instead of drawStripes.
     */
    private void drawHighScores(final SpriteSheet g) {
        final short[] scoreValues = this.controller.scoreValues;
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16579139);
        g.fillRect(15, 4, 146, 38);
        g.resetClip();
        g.setColor(0);
        g.fillRect(0, this.stripeY[0] + 4, 176, this.stripeSizes[0]);
        for (int i = 1; i < this.stripeY.length - 1; ++i) {
            g.fillRect(this.stripeX[i] - 14, this.stripeY[i] + 8, 176,
                    this.stripeSizes[i]);
        }
        g.fillRect(0, this.stripeY[this.stripeSizes.length - 1] + 4, 176,
                this.stripeSizes[this.stripeSizes.length - 1]);
        g.setColor(15269631);
        g.fillRect(15, 49, 146, 17);
        g.setColor(14809599);
        g.fillRect(15, 54, 146, 150);
        g.drawImageOffset(2, 15, 54 + (150 - GameData.frameHeights[2]), 146,
                GameData.frameHeights[2], 146 - GameData.frameWidths[2], 0);
        g.resetClip();
        // update can push the offset to a negative value on its last step, and this clamp is what
        // stops the rows at their final place.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        GameManager.textFont.drawString(g, 17,
                54 + this.scrollOffset, this.items[0]);
        GameManager.textFont.drawString(g, 17,
                75 + this.scrollOffset, this.items[1]);
        GameManager.textFont.drawString(g, 17,
                96 + this.scrollOffset, this.items[2]);
        GameManager.textFont.drawString(g, 17,
                117 + this.scrollOffset, this.items[3]);
        GameManager.textFont.drawString(g, 17,
                138 + this.scrollOffset, this.items[4]);
        // Each score is right-aligned so it ends at x 159 (161 minus 2), inside the 146-wide panel
        // that starts at 15.
        GameManager.textFont.drawString(g, 161
                - GameManager.textFont.stringWidth(String.valueOf(scoreValues[0]))
                - 2, 54 + this.scrollOffset,
                String.valueOf(scoreValues[0]));
        GameManager.textFont.drawString(g, 161
                - GameManager.textFont.stringWidth(String.valueOf(scoreValues[1]))
                - 2, 75 + this.scrollOffset,
                String.valueOf(scoreValues[1]));
        GameManager.textFont.drawString(g, 161
                - GameManager.textFont.stringWidth(String.valueOf(scoreValues[2]))
                - 2, 96 + this.scrollOffset,
                String.valueOf(scoreValues[2]));
        GameManager.textFont.drawString(g, 161
                - GameManager.textFont.stringWidth(String.valueOf(scoreValues[3]))
                - 2, 117 + this.scrollOffset,
                String.valueOf(scoreValues[3]));
        GameManager.textFont.drawString(g, 161
                - GameManager.textFont.stringWidth(String.valueOf(scoreValues[4]))
                - 2, 138 + this.scrollOffset,
                String.valueOf(scoreValues[4]));
        // Black separators between rows every 21 pixels. They are drawn over the text, so rows
        // still sliding in pass behind them.
        g.setColor(0);
        g.fillRect(0, 69, 176, 4);
        g.fillRect(0, 90, 176, 4);
        g.fillRect(0, 111, 176, 4);
        g.fillRect(0, 132, 176, 4);
        g.fillRect(0, 153, 176, 4);
        GameData.drawParts(g, 34, 31, 10);
        this.drawSoftKeys(g, null, "BACK");
    }

    /**
     * Sets visibleCount to 10 before listing, which textScreenKey's scroll limit relies on.
     */
    private void drawInstructions(final SpriteSheet g) {
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(7717456);
        g.fillRect(15, 8, 146, 38);
        g.setColor(15269631);
        g.fillRect(15, 54, 146, 146);
        g.drawImageOffset(2, 15, 72, 146, 146, -30, 0);
        g.resetClip();
        this.drawStripes(g);
        GameData.drawParts(g, 35, 20, 14);
        g.resetClip();
        // Set here rather than in setupScene, so the first paint must come before scrolling is
        // limited.
        this.visibleCount = 10;
        this.drawTextList(g, 15, 58, 146, 100);
        this.drawSoftKeys(g, null, "BACK");
    }

    /**
     * Same layout as the instructions screen, with a different header part and the about text in
     * items.
     */
    private void drawAbout(final SpriteSheet g) {
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(7717456);
        g.fillRect(15, 8, 146, 38);
        g.setColor(15269631);
        g.fillRect(15, 54, 146, 146);
        g.drawImageOffset(2, 15, 72, 146, 146, -30, 0);
        g.resetClip();
        this.drawStripes(g);
        GameData.drawParts(g, 32, 54, 14);
        this.visibleCount = 10;
        this.drawTextList(g, 15, 58, 146, 100);
        this.drawSoftKeys(g, null, "BACK");
    }

    /**
     * Shows the score and five letter slots centred around menuX + menuWidth/2, with up and down
     * arrows over the slot at selectedIndex.
     */
    private void drawNameEntry(final SpriteSheet g) {
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16579139);
        g.fillRect(15, 8, 146, 38);
        g.setColor(15269631);
        g.fillRect(15, 54, 146, 150);
        g.drawImageOffset(2, 15, 204 - GameData.frameHeights[2], 146,
                GameData.frameHeights[2], 146 - GameData.frameWidths[2], 0);
        g.resetClip();
        g.setColor(0);
        g.fillRect(15, 156, 146, 8);
        g.resetClip();
        this.drawStripes(g);
        GameData.drawParts(g, 34, 31, 15);
        g.resetClip();
        GameManager.textFont.drawString(g,
                15 + (146 - GameManager.textFont.stringWidth("SCORE")) / 2, 60,
                "SCORE");
        GameManager.textFont.drawString(g, 15 + (146 - GameManager.textFont
                .stringWidth(new StringBuffer().append(GameManager.score)
                        .append("").toString())) / 2, 80,
                new StringBuffer().append(GameManager.score).append("")
                        .toString());
        GameManager.textFont.drawString(g, 15 + (146 - GameManager.textFont
                .stringWidth(this.items[0].toUpperCase())) / 2, 100,
                this.items[0].toUpperCase());
        // With menuX 0 and menuWidth 176, slots start at 88 - 30 = 58, giving centres 58, 73, 88,
        // 103 and 118, each 15 apart.
        final int lettersX = this.menuX + (this.menuWidth >> 1) - 30;
        // arrows above and below the selected letter
        g.drawImage(16, lettersX + this.selectedIndex * 15 - 10, this.menuY
                + 2 + 1 * (GameManager.textFont.getLineHeight() + 1) + 2);
        for (int i = 0; i < 5; ++i) {
            // Each slot shows the character at its nameLetters index. Index 26 shows as a space.
            GameManager.textFont.drawAligned(g, lettersX + i * 15, this.menuY
                    + 4 + 2 * (GameManager.textFont.getLineHeight() + 1),
                    new StringBuffer()
                            .append("")
                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[i]))
                            .toString(), (byte) 1);
        }
        g.drawImage(17, lettersX + this.selectedIndex * 15 - 10, this.menuY
                + 4 + 3 * (GameManager.textFont.getLineHeight() + 1));
        this.drawSoftKeys(g, "CONFIRM", null);
        GameManager.textFont.drawString(g, 2, 2, this.title);
    }

    /**
     * Lists items from selectedIndex, at most visibleCount lines, spaced lineHeight + 2. Example:
     * 14 lines with 10 visible allows selectedIndex 0 to 4. Arrows appear only when the list is
     * longer than the window.
     */
    private void drawTextList(final SpriteSheet g, final int x, final int y, final int width,
            final int height) {
        for (int i = this.selectedIndex; i < this.selectedIndex
                + this.visibleCount
                && i < this.items.length; ++i) {
            GameManager.textFont.drawString(g, x + 4,
                    y + 4 + (i - this.selectedIndex)
                            * (GameManager.textFont.getLineHeight() + 2),
                    this.items[i]);
        }
        // The down arrow disappears when the last line is in view, the same limit textScreenKey
        // enforces.
        if (this.items.length > this.visibleCount) {
            if (this.selectedIndex != 0) {
                g.drawImage(16,
                        (176 - GameData.frameWidths[16]) / 2, y - 6);
            }
            if (this.selectedIndex != this.items.length
                    - this.visibleCount) {
                g.drawImage(17,
                        (176 - GameData.frameWidths[17]) / 2, y + height + 6);
            }
        }
    }

    /**
     * A null label skips that side. The left label is centred in a 69-pixel area from x 5.
     */
    private void drawSoftKeys(final SpriteSheet g, final String left, final String right) {
        if (left != null) {
            GameData.drawParts(g, 10, 5, 174);
            GameManager.textFont.drawString(g, 5 + (69 - GameManager.textFont.stringWidth(left)) / 2,
                    182, left);
        }
        if (right != null) {
            // "CONFIRM" uses a wider part (41) starting at x 102. Any other right label uses part
            // 40 at x 113 with a 58-pixel area.
            if (!right.equals("CONFIRM")) {
                GameData.drawParts(g, 40, 113, 174);
                GameManager.textFont.drawString(g, 113 + (58 - GameManager.textFont.stringWidth(right)) / 2,
                        182, right);
                return;
            }
            GameData.drawParts(g, 41, 102, 174);
            GameManager.textFont.drawString(g, 102 + (69 - GameManager.textFont.stringWidth(right)) / 2,
                    182, right);
        }
    }

    /**
     * The -9999 value stops the auto-repeat in update for scenes 8 and 9.
     */
    public final void keyReleased(final int key) {
        this.pendingKey = -9999;
    }

    /**
     * Records the key for auto-repeat and routes it by scene. Scene 2 treats any key as a request
     * for the main menu. Several scenes drop keys while their cover is closing.
     */
    public final void keyPressed(final int pendingKey) {
        this.pendingKey = pendingKey;
        // The repeat delay restarts on every press, including the repeats update triggers by
        // calling this method.
        this.holdTimer = 5;
        switch (this.controller.getSceneIndex()) {
            case 0: {
                this.soundPromptKey(pendingKey);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                this.controller.setScene((byte) 3);
                return;
            }
            case 3: {
                if (!this.inTransition) {
                    this.mainMenuKey(pendingKey);
                    break;
                }
                break;
            }
            case 4:
            case 5: {
                if (!this.inTransition) {
                    this.settingsKey(pendingKey);
                    break;
                }
                break;
            }
            case 6: {
                this.pauseMenuKey(pendingKey);
                break;
            }
            case 7:
            case 8:
            case 9: {
                if (!this.inTransition) {
                    this.textScreenKey(pendingKey);
                    break;
                }
                break;
            }
            case 10: {
                this.nameEntryKey(pendingKey);
                break;
            }
            case 12: {
                if (!this.inTransition) {
                    this.modeSelectKey(pendingKey);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Either answer goes on to the splash scene (1). Key -6 turns sound on and -7 turns it off.
     */
    private void soundPromptKey(final int key) {
        switch (key) {
            case -7: {
                SoundManager.setSoundEnabled(false);
                this.controller.setScene((byte) 1);
                break;
            }
            case -6: {
                SoundManager.setSoundEnabled(true);
                this.controller.setScene((byte) 1);
            }
        }
    }

    /**
     * Nested switches test the same key again, so after a case falls through only the branch
     * matching that key runs. For example, -7 starts the cover and then matches nothing below.
     */
    private void modeSelectKey(final int key) {
        switch (key) {
            case -7: {
                this.inTransition = true;
            }
            default: {
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        // cursorY identifies the choice. Versus sets mode 4 and versusMode true.
                        // Both choices use lock 0 and scene 11. stopAll runs even if neither
                        // position matched.
                        if (this.cursorY == 130) {
                            GameScreen.versusMode = true;
                            GameScreen.mode = 4;
                            this.controller.setLock((byte) 0);
                            this.controller.setScene((byte) 11);
                        } else if (this.cursorY == 91) {
                            GameScreen.versusMode = false;
                            this.controller.setLock((byte) 0);
                            this.controller.setScene((byte) 11);
                        }
                        SoundManager.stopAll();
                        return;
                    }
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (this.cursorY == 91 && !this.inTransition) {
                            this.cursorX = 50;
                            this.cursorY = 130;
                        }
                    }
                    default: {
                        switch (key) {
                            case -1:
                            case Canvas.KEY_NUM2: {
                                if (this.cursorY == 130 && !this.inTransition) {
                                    this.cursorX = 110;
                                    this.cursorY = 91;
                                }
                            }
                            default: {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Key -7 leaves through controller.stop. Select keys start the cover, and finishTransition
     * then acts on the highlighted label. Up and down are bounded by the item count.
     */
    private void mainMenuKey(final int key) {
        switch (key) {
            case -7: {
                // The GameScreen.sendPause call is made first when the game is locked at 1 or in
                // versus mode, before stopping.
                if (this.controller.getLock() == 1 || GameScreen.versusMode) {
                    GameScreen.sendPause(GameScreen.role);
                }
                this.controller.stop();
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // Falls into the default branch, but the nested switches test for other keys, so
                // only the cover starts.
                this.inTransition = true;
            }
            default: {
                switch (key) {
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (this.selectedIndex < this.items.length - 1) {
                            ++this.selectedIndex;
                        }
                    }
                    default: {
                        switch (key) {
                            case -1:
                            case Canvas.KEY_NUM2: {
                                if (this.selectedIndex > 0) {
                                    --this.selectedIndex;
                                }
                            }
                            default: {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Labels act as pending choices. Toggling sound also applies it at once. The vibration toggle
     * changes only its label, apart from a test vibration, until -7 applies both labels and starts
     * the cover.
     */
    private void settingsKey(final int key) {
        switch (key) {
            case -7: {
                final boolean soundOn;
                // Changes the sound state only when it differs from the label. This covers the
                // case where the label and the real state drifted apart.
                if (!(soundOn = SoundManager.isSoundEnabled())
                        && this.items[0].endsWith(" On")) {
                    SoundManager.setSoundEnabled(true);
                } else if (soundOn && this.items[0].endsWith(" Off")) {
                    SoundManager.setSoundEnabled(false);
                }
                final boolean vibrationOn;
                if (!(vibrationOn = SoundManager.isVibrationEnabled())
                        && this.items[1].endsWith(" On")) {
                    SoundManager.setVibrationEnabled(true);
                } else if (vibrationOn && this.items[1].endsWith(" Off")) {
                    SoundManager.setVibrationEnabled(false);
                }
                // When getLock() is 1 the cover is set to full, so finishTransition runs on the
                // next update with no slide.
                if (this.controller.getLock() == 1) {
                    this.slideOffset = 61;
                }
                this.inTransition = true;
                return;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // Turning sound on plays sound 0 as feedback. Turning it off stops all playback.
                if (this.selectedIndex == 0) {
                    if (this.items[0].endsWith(" Off")) {
                        this.items[0] = "Sound On";
                        SoundManager.setSoundEnabled(true);
                        SoundManager.play(0, false);
                    } else {
                        this.items[0] = "Sound Off";
                        SoundManager.setSoundEnabled(false);
                        SoundManager.stopAll();
                    }
                    break;
                }
                if (this.selectedIndex == 1) {
                    // Turning vibration on vibrates once as feedback. The setting itself is
                    // written only on exit.
                    if (this.items[1].endsWith(" Off")) {
                        this.items[1] = "Vibration On";
                        SoundManager.vibrate();
                        break;
                    }
                    this.items[1] = "Vibration Off";
                    break;
                }
                break;
            }
        }
        // This second switch handles movement for every key, after the first switch has handled
        // -6, -5, KEY_NUM5 and -7. selectorY is set to 115 or 85 so it always tracks rows 1 and 0.
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8: {
                if (this.selectedIndex < this.items.length - 1) {
                    this.selectorY = 115;
                    ++this.selectedIndex;
                }
            }
            default: {
                switch (key) {
                    case -1:
                    case Canvas.KEY_NUM2: {
                        if (this.selectedIndex > 0) {
                            this.selectorY = 85;
                            --this.selectedIndex;
                        }
                    }
                    default: {}
                }
            }
        }
    }

    /**
     * Key -7 resumes directly. Select acts on the highlighted label. Up and down move
     * selectedIndex and selectorY together in steps of 21 (82, 103, 124), which drawPauseMenu
     * relies on.
     */
    private void pauseMenuKey(final int pendingKey) {
        switch (pendingKey) {
            // The fall-through into default matches nothing for -7, so only the resume happens.
            case -7: {
                this.controller.setLock((byte) 2);
                this.controller.setScene((byte) 11);
            }
            default: {
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        final String s;
                        if ((s = this.items[this.selectedIndex]).equals("RESUME GAME")) {
                            this.controller.setLock((byte) 2);
                            this.controller.setScene((byte) 11);
                            return;
                        }
                        if (s.equals("SETTINGS")) {
                            // Settings opened from here is scene 5, which finishTransition returns
                            // to scene 6.
                            this.controller.setScene((byte) 5);
                            System.out.println("setting pause");
                            return;
                        }
                        if (s.equals("BACK TO TITLE")) {
                            // Lock 1 makes setupScene offer "RESUME GAME" on the main menu.
                            this.controller.setLock((byte) 1);
                            this.controller.setScene((byte) 3);
                            return;
                        }
                        break;
                    }
                }
            }
        }
        // Runs after the select handling, so it only has an effect for the up and down keys.
        switch (pendingKey) {
            case -2:
            case Canvas.KEY_NUM8: {
                if (this.selectedIndex < this.items.length - 1) {
                    ++this.selectedIndex;
                    this.selectorY += 21;
                }
            }
            default: {
                switch (pendingKey) {
                    case -1:
                    case Canvas.KEY_NUM2: {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            this.selectorY -= 21;
                        }
                    }
                    default: {}
                }
            }
        }
    }

    /**
     * selectedIndex is the first visible line and stops at items.length - visibleCount.
     * visibleCount is set to 10 only by drawInstructions and drawAbout, so this limit assumes a
     * paint has run since show.
     */
    private void textScreenKey(final int key) {
        switch (key) {
            case -7: {
                // The cover then closes, and finishTransition sends scenes 7, 8 and 9 back to the
                // main menu.
                this.inTransition = true;
            }
            default: {
                switch (key) {
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (this.selectedIndex < this.items.length
                                - this.visibleCount) {
                            ++this.selectedIndex;
                        }
                    }
                    default: {
                        switch (key) {
                            case -1:
                            case Canvas.KEY_NUM2: {
                                if (this.selectedIndex > 0) {
                                    --this.selectedIndex;
                                }
                            }
                            default: {}
                        }
                    }
                }
            }
        }
    }

    private void nameEntryKey(final int key) {
        switch (key) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // Builds the 5-character name from the letter indices. show does not reset
                // nameLetters, so the last name entered is offered again.
                String name = "";
                for (int i = 0; i < 5; ++i) {
                    name = new StringBuffer()
                            .append(name)
                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[i]))
                            .toString();
                }
                // The name is passed to the controller's high score list and the high score scene
                // opens. setupScene then reads the names again through scoreNames.
                this.controller.addHighScore(name);
                SoundManager.play(this.soundId, false);
                this.controller.setScene((byte) 7);
            }
            default: {
                switch (key) {
                    case -4:
                    case Canvas.KEY_NUM6: {
                        // Moves the slot cursor right, stopping at slot 4.
                        if (this.selectedIndex < this.nameLetters.length - 1) {
                            ++this.selectedIndex;
                        }
                    }
                    default: {
                        switch (key) {
                            case -3:
                            case Canvas.KEY_NUM4: {
                                if (this.selectedIndex > 0) {
                                    --this.selectedIndex;
                                }
                            }
                            default: {
                                switch (key) {
                                    case -2:
                                    case Canvas.KEY_NUM8: {
                                        // Cycles forward through the 27 characters. Example: 26
                                        // (space) + 1 = 27, and 27 % 27 = 0, giving "A".
                                        this.nameLetters[this.selectedIndex] = (this.nameLetters[this.selectedIndex] + 1)
                                                % "ABCDEFGHIJKLMNOPQRSTUVWXYZ "
                                                        .length();
                                    }
                                    default: {
                                        switch (key) {
                                            case -1:
                                            case Canvas.KEY_NUM2: {
                                                // Adding 26 before the modulo steps back one without
                                                // going negative. Example: 0 + 26 = 26, giving the
                                                // space.
                                                this.nameLetters[this.selectedIndex] = (this.nameLetters[this.selectedIndex]
                                                        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ "
                                                                .length() - 1)
                                                        % "ABCDEFGHIJKLMNOPQRSTUVWXYZ "
                                                                .length();
                                            }
                                            default: {}
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // sine of an angle in degrees, scaled by 1024
    public final int sin(int n) {
        // Brings n into 0 to 360. 360 itself is kept and handled by the last branch.
        while (n < 0) {
            n += 360;
        }
        while (n > 360) {
            n -= 360;
        }
        if (n >= 0 && n < 90) {
            return MenuScreen.sineTable[n];
        }
        // Uses the symmetry sin(n) = sin(180 - n). Example: 135 reads entry 45, and 90 reads entry
        // 90, the last one.
        if (n >= 90 && n < 180) {
            return MenuScreen.sineTable[180 - n];
        }
        if (n >= 180 && n < 270) {
            return -MenuScreen.sineTable[n - 180];
        }
        // Covers 270 to 360: 315 reads -entry 45, and 360 reads -entry 0, which is 0.
        return -MenuScreen.sineTable[360 - n];
    }
}
