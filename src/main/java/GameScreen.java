/*
 * Runs a two-runner side-scrolling race with these screens: stage and level select, an intro and a
 * credits text scroll, a countdown, the race itself and a result screen, chosen by the static mode
 * byte. The manager calls update and draw once per frame, and both dispatch on mode. Key handlers
 * only set one-shot flags or move menu cursors; the race tick then turns the flags into runner
 * actions in applyKeys. In single-player a random AI drives the rival. In Bluetooth versus play
 * the host (role 0) decides collisions, timer and finish and streams state packets, while the
 * client (role 1) sends its key actions and applies the packets in handleClientMessage. startLevel
 * must run before any race tick, because it creates the runners and the matching obstacle arrays
 * for both lanes.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Implements Screen. The manager drives it through show, pause, resume and release around
 * visibility changes, update and draw every frame, and keyPressed and keyReleased for input.
 * onEvent is the callback this object registers with BluetoothManager in connectBluetooth.
 */
public final class GameScreen implements Screen {
    /**
     * Scene controller used for lock values, scene switches, high-score checks and shutdown; the
     * numeric lock and scene ids passed to it are interpreted by the manager, not here.
     */
    private GameManager manager;
    /**
     * Set at the start of every race tick and cleared by sendState after a host state packet goes
     * out. While it is true, the host pulls the leading runner back by overtakeStep and sends a
     * state packet at the end of the tick. Message 30 from the client also sets it.
     */
    public boolean syncNeeded = true;
    /**
     * Track id handed to SoundManager.play: startLevel and the credits path use 1, and the finish
     * sequence switches to 2 after a win or 3 after a loss before the result screen starts.
     */
    public byte musicTrack = 1;
    /**
     * Rank code per level, indexed level - 1 for levels 1 to 9. checkFinish writes it on a
     * single-player win, and updateResult and paintResult read it for the completion bonus. The
     * starting value 29 matches none of the bonus codes, so a level never won adds nothing in the
     * final tally.
     */
    public byte[] levelRanks;
    /**
     * Lock flag per level at index stage * 3 + (level - 1); 0 means playable. In single-player it
     * is replaced by GameManager.loadStage() and saved back after each win, and in versus
     * initState zeroes every entry so all stages are open.
     */
    public byte[] levelLocks = {0, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Cleared at the start of each race tick and set by checkObstacles when an obstacle of type 1
     * or type 3 lies inside the lane window it scans; they are static so code outside this class
     * can read them for the current tick.
     */
    public static boolean playerNearType1 = false;
    public static boolean rivalNearType1 = false;
    public static boolean playerNearType3 = false;
    public static boolean rivalNearType3 = false;
    /**
     * When false, the host race tick skips checkObstacles entirely, so runners pass through
     * obstacles and nothing is activated or picked up.
     */
    public static boolean obstaclesEnabled = true;
    /**
     * Input flags. In a race they are one-shot: handleRaceKey sets them only if the runner's state
     * allows the move, and applyKeys consumes and clears them on the next tick. In stage select
     * left and right start a page slide, and in the intro and credits downPressed stays set while
     * the key is held.
     */
    public boolean upPressed = false;
    public boolean downPressed = false;
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean firePressed = false;
    /**
     * Readiness handshake. The race tick runs only while both are true in versus play, the
     * countdown waits for both, and the result screen reuses them as "play again" flags. In
     * single-player only hostReady is set, by sendReady at the end of the countdown.
     */
    public boolean hostReady = false;
    public boolean clientReady = false;
    /**
     * Multi-use frame counter: countdown frames (paintReady picks its image from 40 - counter),
     * the delay before the result screen after a finish, and the horizontal slide offset of the
     * stage-select page.
     */
    public int counter = 0;
    /**
     * Speed of the stage-select page slide; it grows by 10 per frame, so counter moves 0, 10, 30,
     * 60 and so on until the page flips.
     */
    public int slideSpeed = 0;
    /**
     * Continue countdown on the loss screen, shown as continueTimer / 10. Reaching -10 leaves to
     * the menu, and setMode reloads it to 100 whenever the result screen is left.
     */
    public int continueTimer = 100;
    /**
     * Sprite ids of the foreground and background scenery layers, chosen per stage in startLevel
     * and drawn by paintScenery.
     */
    public int frontSprite;
    public int backSprite;
    /**
     * Menu cursor y. The values 124, 145 and 166 select level 1, 2 or 3 of the current stage (or
     * stage 1 to 3 in versus), and 95 and 125 select HOST and JOIN in the Bluetooth menu. Start
     * and confirm code compares against these exact values.
     */
    public int cursorY;
    /**
     * Each scenery layer is drawn twice, at X1 and X2, each copy one layer width long.
     * updateCamera leapfrogs the copies so the layer repeats endlessly; the background pair is
     * compared against cameraX / 2 for parallax.
     */
    public int frontWidth;
    public int frontX1;
    public int frontX2;
    public int backWidth;
    public int backX1;
    public int backX2;
    /**
     * Ground tile sprite and the spacing in pixels at which paintScenery repeats it along the
     * track.
     */
    public int groundSprite;
    public int groundStep;
    /**
     * During a race, the y at which the background layer is drawn. In the intro and credits it is
     * the scroll position of the text, starting at 180 and decreasing.
     */
    public int scrollY = 0;
    /**
     * During a race, the world x of the finish line (trackLength + 30). In single-player stage
     * select it is instead the screen x of the runner card that runs across after a level is
     * chosen, starting at -30.
     */
    public int finishX = 0;
    /**
     * World x of the left screen edge; world positions are turned into screen positions by
     * subtracting it. followPlayer sets it each race tick.
     */
    public int cameraX = 0;
    /**
     * Baseline y of the two lanes, both 130. drawLanes draws the front lane at laneY2 + laneGap,
     * and lowered projectiles are placed at laneY1 - 10.
     */
    public short laneY1;
    public short laneY2;
    /**
     * Vertical distance between the back and front lane, also used in drawLanes to decide which
     * runner goes in front.
     */
    public static byte laneGap;
    /**
     * Set when a single-player level is confirmed. The card runner then moves right by 15 per
     * frame, jumps past x 132, and past x 176 the intro or the level starts. While it is set, the
     * cursor and stage keys are ignored.
     */
    public boolean cardLaunched = false;
    /**
     * World x of the last obstacle plus 1000; drives the distance readout, the mini map scale and
     * the finish position.
     */
    public int trackLength = 0;
    // 0 race, 1 countdown, 2 result, 3 stage select, 4 bluetooth menu, 5 intro, 6 credits
    public static byte mode = 4;
    // 0 host, 1 client
    public static byte role = 0;
    /**
     * True once host or join has been chosen. It is static so that the static sendPause can test
     * it; every send helper that checks it does nothing in single-player.
     */
    public static boolean versusMode = false;
    /**
     * Set when the result is decided, by checkFinish or timeUp. From then on the race tick skips
     * input, hits and obstacles, runs the end sequence, and the timer drains faster.
     */
    public boolean finished = false;
    /**
     * Remaining time in bar units. It starts at 102 (73 on a versus client after the countdown
     * message) and drops by one each time timerTick rolls over; below 0 before the finish both
     * runners lose.
     */
    public byte timeLeft;
    /**
     * timerTick counts down each race tick and reloads from timerReset; timeMax holds the full bar
     * for percentage and width maths. In stage select timerTick is reused as a 0 to 100 blink
     * counter.
     */
    public int timerTick;
    public int timerReset;
    public int timeMax;
    /**
     * Sprite id of the rank badge shown on the result screen, 17 to 22, chosen from the share of
     * time left.
     */
    public byte rankSprite = 0;
    public boolean rankShown = false;
    /**
     * Set after the last level's finish sends play to the credits. The result screen then walks
     * through levels 1 to 9 adding each rank bonus to the score.
     */
    public boolean gameCompleted = false;
    /**
     * stage is 0 to 2. In single-player level runs 1 to 9 across all stages, so a stage's levels
     * are stage * 3 + 1 to stage * 3 + 3; in versus startLevel sets it to 99.
     */
    public byte stage;
    public byte level;
    /**
     * Ticks since the last AI decision. updateRace calls updateOpponentAi once it exceeds 50 /
     * level; for example level 5 gives 50 / 5 = 10, so the AI acts on every 11th tick.
     */
    public byte aiTick;
    /**
     * Pixels the leader is pushed back per synced tick while running freely, keeping the two
     * runners close.
     */
    public byte overtakeStep;
    /**
     * Score value shown on the result screen; it counts up toward GameManager.score by 10 per
     * frame, and any key press jumps it to the total.
     */
    public int displayedScore;
    /**
     * finishFlash is on while both runners are within 100 pixels of the line; during it the race
     * advances only on every third frame. When a runner then crosses, finishPause freezes the race
     * until finishPauseTick passes 13.
     */
    public static boolean finishPause = false;
    public static int finishPauseTick = 0;
    public static boolean finishFlash = false;
    public int finishFlashTick = 0;
    /**
     * Sentinel action code meaning nothing is pending; the action fields are reset to it after
     * each send.
     */
    public byte noAction = 0;
    /**
     * Last action applied to each runner on the host, kept so it can be sent to the client.
     * playerAction also records the client's own key action before it is sent.
     */
    public byte playerAction = noAction;
    public byte rivalAction = noAction;
    /**
     * player is the local runner and rival the other one. On the host player is runner 0; on the
     * client the ids are swapped, so each device treats its own runner as player.
     */
    Runner player;
    Runner rival;
    /**
     * One obstacle array per lane, filled by setObstacles with identical positions and types so
     * each runner meets its own copies and consuming one lane's obstacle leaves the other lane
     * untouched.
     */
    Actor[] playerObstacles;
    Actor[] rivalObstacles;
    /**
     * Shared scratch rectangle returned by GameData.getPieceRect, read as x, y, width, height at
     * indexes 0 to 3. Every call replaces it, so each method copies what it needs into locals
     * before the next getPieceRect call.
     */
    int[] rect;
    /**
     * Index of the obstacle activated, consumed or ridden in each lane since the last state
     * packet. The value length + 1 means none and fails isIndex on the client; a second event in
     * one tick replaces the first.
     */
    public byte playerActivatedIndex;
    public byte rivalActivatedIndex;
    public byte playerConsumedIndex;
    public byte rivalConsumedIndex;
    public byte playerRiddenIndex;
    public byte rivalRiddenIndex;
    /**
     * Item code picked up since the last state packet, 0 when none; sendState clears it after
     * sending.
     */
    public byte playerItemPicked = 0;
    public byte rivalItemPicked = 0;
    /**
     * 1 when a runner's projectile was removed since the last state packet, so the client removes
     * its copy too.
     */
    public byte playerProjectileSpent = 0;
    public byte rivalProjectileSpent = 0;
    /**
     * Slot of the projectile that markBlockers lowered; projectileTypes.length means none. The
     * client moves the same slot to laneY1 - 10.
     */
    public byte playerBlockIndex = 0;
    public byte rivalBlockIndex = 0;
    /**
     * True while the Bluetooth link is considered up. A pause code from the peer (25 or 26) clears
     * it; then draw shows the disconnected notice and checkDisconnect leaves after 21 frames
     * outside the Bluetooth menu.
     */
    public boolean connected = false;
    /**
     * In stage select it is set after clearing a stage, so the page shows only level 1 and
     * confirming starts the level without the intro. In the Bluetooth menu it blocks a second host
     * or join choice.
     */
    boolean selectionLocked = false;
    /**
     * Frames counted by checkDisconnect while connected is false; past 20 the link is stopped and
     * play returns to the menu.
     */
    public byte disconnectTick = 0;
    /**
     * startLevel turns it on for stage 2, and updateStart turns it off when the countdown ends, so
     * the streaks show during that stage's countdown.
     */
    public boolean starsActive = false;
    /**
     * Positions of the diagonal streaks. updateStars and paintStars loop over starX.length, so
     * twelve streaks move, and starLength and starSpeed are read only at indexes 0 to 11.
     */
    public short[] starX = {145, 170, 130, 160, 155, 136, 178, 165, 148, 156, 178, 156};
    public short[] starY = {51, 84, 15, 61, 15, 6, 156, 165, 15, 23, 48, 94};
    public short[] starLength = {5, 10, 5, 10, 5, 15, 15, 15, 10, 5, 5, 10, 10, 5, 5};
    public short[] starSpeed = {10, 10, 5, 10, 15, 15, 15, 15, 10, 5, 5, 10, 10, 5, 20};
    /**
     * Collision frame table indexed [sprite id][side]. Column 0 is used for the player lane and
     * column 1 for the rival lane, and the value chooses which piece rectangle getPieceRect
     * returns; any sprite id used as the first index must be below 57.
     */
    public static int[][] hitFrames = new int[57][2];
    /**
     * Projectile collision frames: row 0 for projectile sprite 70 and row 1 for sprite 72, each
     * with six entries indexed side * 3 + projectile slot.
     */
    public static int[][] altFrames = new int[2][6];
    /**
     * Ten horizontal stripes drawn by paintBackground. Stripes 0 and 9 stay fixed at full width,
     * and stripes 1 to 8 slide left at their own speed and wrap around in updateStripes.
     */
    int[] stripeY = {0, 4, 6, 8, 13, 23, 28, 31, 32, 35};
    int[] stripeX = {176, 176, 176, 176, 176, 176, 176, 176, 176, 176};
    int[] stripeSpeed = {13, 14, 15, 16, 13, 13, 14, 15, 16, 13};
    int[] stripeHeight = {3, 1, 1, 1, 1, 1, 1, 1, 1, 3};
    /**
     * Client action packet: byte 0 is code 5, and byte 1 is overwritten with the action before
     * each send. The host reads only bytes 0 and 1.
     */
    public final byte[] actionMessage = {5, 2, 0, 1};
    /**
     * Reusable one-byte packet for ready, resume, finished and finish-effect codes.
     */
    byte[] codeMessage = {15};
    /**
     * Four-byte buffers that writeInt fills with big-endian ints for the state and cursor packets.
     */
    byte[] playerPosBytes = new byte[4];
    byte[] rivalPosBytes = new byte[4];
    /**
     * Three-byte packet [code, side, value], used for actions (32) and stand heights (33).
     */
    byte[] pairMessage = new byte[3];
    /**
     * 26-byte host state packet with code 27; sendState lays it out and handleClientMessage
     * rejects anything shorter.
     */
    byte[] stateMessage = new byte[26];
    /**
     * Fill colour of the finish flash; drawRaceView swaps it between 16777215 and 16711680 on
     * every frame the flash is on.
     */
    int flashColor = 16777215;
    /**
     * Last status from setConnectionStatus. updateConnection waits for 2 to leave the host menu,
     * and paintBluetoothMenu shows a refusal text for 7.
     */
    private byte connectionStatus;
    /**
     * Status line under the Bluetooth menu, wrapped to 140 pixels when drawn.
     */
    private String statusText = "";

    /**
     * Stores the manager and resets all game state through initState; the initial mode comes from
     * the static field, not from here.
     */
    public GameScreen(GameManager manager) {
        this.manager = manager;
        initState();
    }

    /**
     * Resets shared values, then branches. Single-player goes to stage select, loads the saved
     * locks and creates the card runner. Versus keeps the current mode, unlocks every level and
     * puts the cursor on HOST.
     */
    private void initState() {
        displayedScore = 0;
        laneY1 = 130;
        laneY2 = 130;
        level = 1;
        timeLeft = 102;
        continueTimer = 100;
        laneGap = 25;
        if (!versusMode) {
            // 29 is not one of the rank codes 20 to 24 or 34, so levels not yet won give no bonus
            // when updateResult tallies a completed game.
            levelRanks = new byte[]{29, 29, 29, 29, 29, 29, 29, 29, 29};
            role = 0;
            setMode((byte) 3);
            levelLocks = GameManager.loadStage();
            cursorY = 124;
            selectionLocked = false;
            gameCompleted = false;
            // This runner is only the animated card on the stage-select page, drawn at (finishX,
            // 160); startLevel replaces it with a racing runner.
            player = new Runner((byte) 0, 20, 160);
            finishX = -30;
            cardLaunched = false;
            return;
        }
        selectionLocked = false;
        // 95 is the HOST row of the Bluetooth menu.
        cursorY = 95;
        for (int i = 0; i < levelLocks.length; i++) {
            levelLocks[i] = 0;
        }
    }

    /**
     * Prepares a race. It picks scenery by stage, takes obstacle count and timer speed from the
     * level, and resets the timer, camera, scenery copies, finish state and event indexes. On the
     * host it then generates obstacles, sends their types and positions to a versus client, and
     * switches to the countdown. On the client it only creates runners; messages 3 and 4 then
     * supply the obstacle data.
     */
    private void startLevel(byte newStage, byte newLevel) {
        stage = newStage;
        level = newLevel;
        aiTick = 0;
        overtakeStep = 1;
        int obstacleCount = 0;
        // Clears the state packet so no action or index bytes from the previous race are carried
        // over.
        for (int i = 0; i < stateMessage.length; i++) {
            stateMessage[i] = 0;
        }
        // Per-stage scenery; a stage outside 0 to 2 leaves the previous race's sprites and widths
        // in place.
        switch (newStage) {
            case 0:
                frontSprite = 23;
                backSprite = 21;
                frontWidth = 1429;
                backWidth = GameData.stageBackWidths[newStage];
                groundSprite = 26;
                groundStep = GameData.stageGroundSteps[newStage];
                scrollY = -14;
                starsActive = false;
                musicTrack = 1;
                break;
            case 1:
                frontSprite = 25;
                backSprite = 22;
                frontWidth = 1429;
                backWidth = GameData.stageBackWidths[newStage];
                groundSprite = 27;
                groundStep = GameData.stageGroundSteps[newStage];
                scrollY = -3;
                starsActive = false;
                musicTrack = 1;
                break;
            case 2:
                frontSprite = 24;
                backSprite = 20;
                frontWidth = 1429;
                backWidth = GameData.stageBackWidths[newStage];
                groundSprite = 28;
                groundStep = GameData.stageGroundSteps[newStage];
                starsActive = true;
                scrollY = 0;
                musicTrack = 1;
                break;
            default:
                break;
        }
        // Versus sets level 99, which matches no case below, so the 30 obstacles and the timer
        // reload of 50 set here stay in force.
        if (versusMode) {
            timerTick = 50;
            obstacleCount = 30;
            level = 99;
        }
        // Obstacle count and timer reload per level. For example, level 6 gives 20 obstacles, and
        // with timerTick 15 the bar loses one unit every 16 ticks.
        switch (level) {
            case 1:
                obstacleCount = 10;
                timerTick = 10;
                break;
            case 2:
                obstacleCount = 10;
                timerTick = 10;
                break;
            case 3:
                obstacleCount = 15;
                timerTick = 15;
                break;
            case 4:
                obstacleCount = 15;
                timerTick = 15;
                break;
            case 5:
                obstacleCount = 15;
                timerTick = 10;
                break;
            case 6:
                obstacleCount = 20;
                timerTick = 15;
                break;
            case 7:
                obstacleCount = 20;
                timerTick = 15;
                break;
            case 8:
                obstacleCount = 20;
                timerTick = 15;
                break;
            case 9:
                obstacleCount = 25;
                timerTick = 15;
                break;
            default:
                break;
        }
        // Every level starts with 102 time units; only the tick rate differs.
        timeLeft = 102;
        timerReset = timerTick;
        timeMax = timeLeft;
        // The second copy of each layer starts exactly one width after the first, so the two
        // copies cover the screen seamlessly from the start.
        frontX1 = -10;
        frontX2 = frontX1 + frontWidth;
        backX1 = 0;
        backX2 = backX1 + backWidth;
        cameraX = 0;
        trackLength = 0;
        playerObstacles = new Actor[obstacleCount];
        rivalObstacles = new Actor[obstacleCount];
        // length + 1 is the "no event" value; it fails isIndex on the client, so nothing is
        // applied until a real index is stored.
        playerActivatedIndex = (byte) (playerObstacles.length + 1);
        rivalActivatedIndex = (byte) (rivalObstacles.length + 1);
        playerConsumedIndex = (byte) (playerObstacles.length + 1);
        rivalConsumedIndex = (byte) (rivalObstacles.length + 1);
        playerRiddenIndex = (byte) (playerObstacles.length + 1);
        rivalRiddenIndex = (byte) (rivalObstacles.length + 1);
        finished = false;
        finishFlash = finishPause = false;
        clientReady = false;
        hostReady = false;
        counter = 0;
        switch (role) {
            case 0:
                {
                    // Host side: the local player is runner 0 and the rival runner 1, both
                    // starting at x 20.
                    player = new Runner((byte) 0, 20, laneY1);
                    rival = new Runner((byte) 1, 20, laneY2);
                    setObstacles();
                    // Types packet: header byte 3, then one type byte per obstacle in array order,
                    // matching case 3 of handleClientMessage.
                    byte[] types = new byte[playerObstacles.length + 1];
                    types[0] = 3;
                    for (byte i = 0; i < playerObstacles.length; i++) {
                        types[i + 1] = playerObstacles[i].type;
                    }
                    if (versusMode) {
                        sendMessage((byte) 4, types);
                    }
                    // Positions packet: header byte 4, then four bytes per obstacle. For example,
                    // 30 obstacles give 1 + 120 = 121 bytes, and the client unpacks them with
                    // Storage.bytesToInt.
                    byte[] positions = new byte[playerObstacles.length * 4 + 1];
                    positions[0] = 4;
                    int offset = 1;
                    for (byte i = 0; i < playerObstacles.length; i++) {
                        byte[] bytes = Storage.intToBytes(playerObstacles[i].posX);
                        for (byte j = 0; j < bytes.length; j++) {
                            positions[offset + j] = bytes[j];
                        }
                        offset += 4;
                    }
                    if (versusMode) {
                        sendMessage((byte) 4, positions);
                    }
                    // Enters the countdown. The mode packet [1, 1] makes the client reset its
                    // timer and camera for the same countdown.
                    setMode((byte) 1);
                    byte[] modeMessage = {1, mode};
                    if (versusMode) {
                        sendMessage((byte) 4, modeMessage);
                        // Clears all pending events before the first state packet, so the client
                        // receives none from obstacle generation.
                        playerAction = noAction;
                        rivalAction = noAction;
                        playerActivatedIndex = (byte) (playerObstacles.length + 1);
                        rivalActivatedIndex = (byte) (rivalObstacles.length + 1);
                        playerConsumedIndex = (byte) (playerObstacles.length + 1);
                        rivalConsumedIndex = (byte) (rivalObstacles.length + 1);
                        playerProjectileSpent = 0;
                        rivalProjectileSpent = 0;
                        playerItemPicked = 0;
                        rivalItemPicked = 0;
                        playerRiddenIndex = (byte) (playerObstacles.length + 1);
                        rivalRiddenIndex = (byte) (rivalObstacles.length + 1);
                        return;
                    }
                    break;
                }
            case 1:
                // Client side: runner ids are swapped so its own runner is runner 1, matching the
                // host's rival.
                player = new Runner((byte) 1, 20, laneY1);
                rival = new Runner((byte) 0, 20, laneY2);
                break;
            default:
                break;
        }
    }

    /**
     * The old mode is checked first: leaving the result screen reloads the continue countdown, so
     * the next loss starts again from 100.
     */
    private void setMode(byte newMode) {
        if (mode == 2) {
            continueTimer = 100;
        }
        mode = newMode;
    }

    /**
     * Generates the course for both lanes at once. Each slot gets a random type and a random
     * spacing, and some types pull in fixed follow-up obstacles at set offsets. Positions grow
     * from slot to slot, which the early break in markBlockers and the scan window in
     * checkObstacles rely on. It ends by setting trackLength and the finish from the last
     * obstacle.
     */
    private void setObstacles() {
        int typeRange = 0;
        byte previousType = 0;
        // Bound passed to BaseCanvas.randomInt for the obstacle type; later stages, and versus
        // play, pass a larger bound and so allow more types.
        switch (stage) {
            case 0:
                typeRange = 5;
                break;
            case 1:
                typeRange = 8;
                break;
            case 2:
                typeRange = 11;
                break;
            default:
                break;
        }
        if (versusMode) {
            typeRange = 11;
        }
        for (int i = 0; i < playerObstacles.length; i++) {
            playerObstacles[i] = new Actor();
            rivalObstacles[i] = new Actor();
            byte type = (byte) BaseCanvas.randomInt(typeRange);
            // Spacing multiplier from 1 upward. The first obstacle sits at 200 + gap * 100 and
            // each later one at the previous x + gap * 150; for example, gaps 2 then 3 give 400
            // and 850.
            int gap = BaseCanvas.randomInt(4) + 1;
            // Right after a type 8 obstacle, types 10, 4, 1 and 2 get the widest spacing of 5 *
            // 150 = 750.
            if (previousType == 8 && (type == 10 || type == 4 || type == 1 || type == 2)) {
                gap = 5;
            }
            int pos;
            if (i == 0) {
                pos = 200 + gap * 100;
            } else {
                pos = playerObstacles[i - 1].posX + gap * 150;
            }
            // Type 8 is pushed 100 further, so it also starts further from whatever follows.
            if (type == 8) {
                pos += 100;
            }
            playerObstacles[i].init(pos, type);
            rivalObstacles[i].init(pos, type);
            previousType = type;
            // Follow-ups are added only while at least one more slot is free. Each one uses an
            // extra slot by advancing i itself, so the outer loop resumes after the chain.
            if (i < playerObstacles.length - 1) {
                switch (type) {
                    case 5:
                        {
                            // After type 5, one roll in two adds a type 6 at +155. Then a roll of
                            // 0 or 1 may add a type 4 or a type 2 at +255 if a slot is still free.
                            byte follow = (byte) BaseCanvas.randomInt(2);
                            if (follow == 0) {
                                i++;
                                playerObstacles[i] = new Actor();
                                rivalObstacles[i] = new Actor();
                                playerObstacles[i].init(pos + 155, (byte) 6);
                                rivalObstacles[i].init(pos + 155, (byte) 6);
                                previousType = 6;
                                byte extra = (byte) BaseCanvas.randomInt(3);
                                if (i < playerObstacles.length - 1 && extra == 0) {
                                    i++;
                                    playerObstacles[i] = new Actor();
                                    rivalObstacles[i] = new Actor();
                                    playerObstacles[i].init(pos + 255, (byte) 4);
                                    rivalObstacles[i].init(pos + 255, (byte) 4);
                                    previousType = 4;
                                    break;
                                }
                                if (i < playerObstacles.length - 1 && extra == 1) {
                                    i++;
                                    playerObstacles[i] = new Actor();
                                    rivalObstacles[i] = new Actor();
                                    playerObstacles[i].init(pos + 255, (byte) 2);
                                    rivalObstacles[i].init(pos + 255, (byte) 2);
                                    previousType = 2;
                                }
                            }
                            break;
                        }
                    case 6:
                        {
                            // After type 6, a roll of 0 to 3 adds type 9, 5, 4 (only 80 ahead) or
                            // 3 respectively; other rolls add nothing. Chained entries skip the
                            // type 8 shift and spacing rules.
                            byte follow = (byte) BaseCanvas.randomInt(5);
                            if (follow == 0) {
                                i++;
                                playerObstacles[i] = new Actor();
                                rivalObstacles[i] = new Actor();
                                playerObstacles[i].init(pos + 120, (byte) 9);
                                rivalObstacles[i].init(pos + 120, (byte) 9);
                                previousType = 9;
                                break;
                            }
                            if (follow == 1) {
                                i++;
                                playerObstacles[i] = new Actor();
                                rivalObstacles[i] = new Actor();
                                playerObstacles[i].init(pos + 120, (byte) 5);
                                rivalObstacles[i].init(pos + 120, (byte) 5);
                                previousType = 5;
                                break;
                            }
                            if (follow == 2) {
                                i++;
                                playerObstacles[i] = new Actor();
                                rivalObstacles[i] = new Actor();
                                playerObstacles[i].init(pos + 80, (byte) 4);
                                rivalObstacles[i].init(pos + 80, (byte) 4);
                                previousType = 4;
                                break;
                            }
                            if (follow == 3) {
                                i++;
                                playerObstacles[i] = new Actor();
                                rivalObstacles[i] = new Actor();
                                playerObstacles[i].init(pos + 120, (byte) 3);
                                rivalObstacles[i].init(pos + 120, (byte) 3);
                                previousType = 3;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // For example, a last obstacle at 5000 gives trackLength 6000 and the finish line at 6030.
        trackLength = playerObstacles[playerObstacles.length - 1].posX + 1000;
        finishX = trackLength + 30;
    }

    /**
     * Box test between a runner and one projectile slot, in screen coordinates. side is the
     * target's lane; the projectile's frame table is read with the opposite side because the shot
     * belongs to the other runner. index is the projectile slot, and yAdjust shifts the projectile
     * box down. A stunned or recovering target is not hit.
     */
    private boolean isHitting(Runner target, int projectile, int projX, int projY, int yAdjust, byte side, byte index) {
        rect = GameData.getPieceRect(target.animFrame, hitFrames[target.animFrame][side]);
        int targetLeft = target.posX - GameData.groupOffsetX[target.animFrame] - cameraX + rect[0];
        int targetRight = target.posX - GameData.groupOffsetX[target.animFrame] - cameraX + rect[0] + rect[2];
        int targetTop;
        int targetBottom;
        if (side == 0) {
            // The player-lane target box is shifted down 20, matching the yAdjust of 20 that
            // checkProjectileHits passes for the projectile in that case, so both boxes stay in
            // the same frame.
            targetTop = target.posY - target.jumpHeight + 20 - GameData.groupOffsetY[target.animFrame] + rect[1];
            targetBottom = target.posY - target.jumpHeight + 20 - GameData.groupOffsetY[target.animFrame] + rect[1] + rect[3];
        } else {
            targetTop = target.posY - target.jumpHeight - GameData.groupOffsetY[target.animFrame] + rect[1];
            targetBottom = target.posY - target.jumpHeight - GameData.groupOffsetY[target.animFrame] + rect[1] + rect[3];
        }
        if (side == 0) {
            side = 1;
        } else if (side == 1) {
            side = 0;
        }
        // Projectile sprite 72 uses the second frame row; sprite 70 and any other sprite use the
        // first.
        int table = 0;
        if (projectile == 70) {
            table = 0;
        } else if (projectile == 72) {
            table = 1;
        }
        rect = GameData.getPieceRect(projectile, altFrames[table][side * 3 + index]);
        int projLeft = projX - GameData.groupOffsetX[projectile] - cameraX + rect[0];
        int projRight = projX - GameData.groupOffsetX[projectile] - cameraX + rect[0] + rect[2];
        int projTop = projY + yAdjust - GameData.groupOffsetY[projectile] + rect[1];
        int projBottom = projY + yAdjust - GameData.groupOffsetY[projectile] + rect[1] + rect[3];
        // Inclusive overlap on both axes, so boxes that only touch at an edge already count as a
        // hit.
        if (targetRight >= projLeft && projRight >= targetLeft && targetBottom >= projTop && projBottom >= targetTop
                && !target.stunned && !target.recovering && !target.stunned) {
            return true;
        }
        return false;
    }

    /**
     * Box test between a runner and an obstacle drawn at laneY. It ignores obstacles already
     * ridden and consumed ones (unless the runner is riding) and reports no contact while the
     * runner is falling.
     */
    private boolean isContact(Runner runner, Actor obstacle, int laneY, byte side) {
        rect = GameData.getPieceRect(runner.animFrame, hitFrames[runner.animFrame][side]);
        int runnerLeft = runner.posX - GameData.groupOffsetX[runner.animFrame] - cameraX + rect[0];
        int runnerRight = runner.posX - GameData.groupOffsetX[runner.animFrame] - cameraX + rect[0] + rect[2];
        int runnerTop = runner.posY - runner.jumpHeight - GameData.groupOffsetY[runner.animFrame] + rect[1];
        int runnerBottom = runner.posY - runner.jumpHeight - GameData.groupOffsetY[runner.animFrame] + rect[1] + rect[3];
        rect = GameData.getPieceRect(obstacle.type, hitFrames[obstacle.type][side]);
        int obstacleLeft = obstacle.posX - GameData.groupOffsetX[obstacle.type] - cameraX + rect[0];
        int obstacleRight = obstacle.posX - GameData.groupOffsetX[obstacle.type] - cameraX + rect[0] + rect[2];
        int obstacleTop = laneY - GameData.groupOffsetY[obstacle.type] + rect[1];
        int obstacleBottom = laneY - GameData.groupOffsetY[obstacle.type] + rect[1] + rect[3];
        boolean obstacleHidden = obstacle.consumed;
        if (runner.riding) {
            obstacleHidden = false;
        }
        if (runnerRight >= obstacleLeft && obstacleRight >= runnerLeft && runnerBottom >= obstacleTop
                && obstacleBottom >= runnerTop && !obstacleHidden && !obstacle.ridden && !runner.falling) {
            return true;
        }
        return false;
    }

    /**
     * When the manager's lock is 2, clears it and restarts the race music if a race is running; in
     * versus it also re-announces readiness so the peer can continue.
     */
    public final void show() {
        switch (manager.getLock()) {
            case 2:
                manager.setLock((byte) 0);
                if (mode == 0) {
                    SoundManager.play(musicTrack, false);
                }
                if (versusMode && mode == 0) {
                    sendReady(role);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends this side's pause code (25 host, 26 client) unless the lock is 1. The peer reacts by
     * clearing connected, which starts its disconnect countdown.
     */
    public final void release() {
        if (versusMode && manager.getLock() != 1) {
            sendPause(role);
        }
    }

    /**
     * Outside the Bluetooth menu, sends the resume code, which makes the peer clear this side's
     * ready flag so its race tick stops. It then silences sound and hands over to manager scene 6
     * with lock 1.
     */
    public final void pause() {
        if (mode != 4) {
            sendResume(role);
            SoundManager.stopAll();
            manager.setLock((byte) 1);
            manager.setScene((byte) 6);
        }
    }

    public final void resume() {
        if (mode == 0) {
            SoundManager.play(musicTrack, false);
        }
    }

    /**
     * Per-frame dispatch on mode. During the finish pause the race freezes for 14 frames; during
     * the finish flash updateRace runs only when finishFlashTick is a multiple of 3, for example
     * on ticks 3, 6 and 9. Menu-like modes also animate the stripes, and versus play checks the
     * link after every mode.
     */
    public final void update() {
        switch (mode) {
            case 0:
                if (finishPause) {
                    finishPauseTick++;
                    if (finishPauseTick > 13) {
                        finishPause = false;
                    }
                    break;
                }
                if (finishFlash) {
                    finishFlashTick++;
                    if (finishFlashTick % 3 == 0) {
                        updateRace();
                    }
                    break;
                }
                updateRace();
                break;
            case 1:
                updateStart();
                break;
            case 2:
                updateResult();
                updateStripes();
                break;
            case 3:
                updateStageSelect();
                updateStripes();
                break;
            case 4:
                updateConnection();
                updateStripes();
                break;
            case 5:
                updateIntro();
                updateStripes();
                break;
            case 6:
                updateCredits();
                updateStripes();
                break;
            default:
                break;
        }
        if (versusMode) {
            checkDisconnect();
        }
    }

    /**
     * Moves stripes 1 to 8 left by their speed. A stripe that passes x -192 jumps back to 176 with
     * a new speed of 10 plus a random amount, so the bands stay uneven.
     */
    public final void updateStripes() {
        for (int i = 1; i < stripeY.length - 1; i++) {
            stripeX[i] -= stripeSpeed[i];
            if (stripeX[i] < -192) {
                stripeX[i] = 176;
                stripeSpeed[i] = GameManager.randomInt(10) + 10;
            }
        }
    }

    /**
     * Animates the cursor sprite, runs the page slide, blinks the arrows and, in single-player,
     * moves the card runner after a level is chosen. When the card leaves the screen it opens the
     * intro or starts the level the cursor points at.
     */
    private void updateStageSelect() {
        GameData.advanceFrame(16, false, 0);
        // Left slide trace: counter goes 0, 10, 30, 60, 100, 150, 210 as slideSpeed grows. Past
        // 150 the stage changes and counter jumps to -150, so the new page enters from the far
        // side; it then goes -150, -140, -120, -90, -50, and at -50 it snaps to 0 and the slide
        // stops.
        if (leftPressed) {
            counter += slideSpeed;
            slideSpeed += 10;
            if (counter > 150) {
                stage--;
                counter = -150;
                slideSpeed = 0;
                // A page change always puts the cursor back on level 1.
                cursorY = 124;
            }
            if (counter < 0 && counter > -80) {
                counter = 0;
                leftPressed = false;
            }
        } else if (rightPressed) {
            counter -= slideSpeed;
            slideSpeed += 10;
            if (counter < -150) {
                stage++;
                counter = 150;
                slideSpeed = 0;
                cursorY = 124;
            }
            if (counter > 0 && counter < 80) {
                counter = 0;
                rightPressed = false;
            }
        }
        // Blink counter from 0 to 100 in steps of 5; paintStage draws the stage arrows only when
        // it is a multiple of 20.
        timerTick += 5;
        if (timerTick > 100) {
            timerTick = 0;
        }
        if (!versusMode) {
            GameData.advanceFrame(player.animFrame, false, 0);
            if (cardLaunched) {
                finishX += 15;
                // Near the right side the card runner jumps once; the jumping check keeps
                // setAction from restarting the jump every frame.
                if (finishX > 132 && !player.jumping) {
                    player.setAction(2, 0, 0);
                }
                if (finishX > 176) {
                    // A stage entered by clearing the previous one (selectionLocked) starts its
                    // level at once; otherwise the intro text runs first from scrollY 180.
                    if (!selectionLocked && !versusMode) {
                        scrollY = 180;
                        setMode((byte) 5);
                    } else {
                        if (cursorY == 124) {
                            startLevel(stage, (byte) (1 + stage * 3));
                            return;
                        }
                        if (cursorY == 145) {
                            startLevel(stage, (byte) (2 + stage * 3));
                            return;
                        }
                        if (cursorY == 166) {
                            startLevel(stage, (byte) (3 + stage * 3));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * One race tick. It runs only when both sides are ready, or in single-player. The host moves
     * both runners and the camera, then either plays the race (checkFinish, catch-up, input, hits,
     * obstacles, timer) or, once finished, waits for the end animation before moving to credits or
     * results. The client moves its runners locally and sends its keys, and the host's state
     * packets correct it.
     */
    private void updateRace() {
        if (clientReady && hostReady || !versusMode) {
            syncNeeded = true;
            playerNearType1 = false;
            rivalNearType1 = false;
            playerNearType3 = false;
            rivalNearType3 = false;
            // The AI acts only in single-player before the finish; the interval shrinks as the
            // level rises.
            if (!versusMode && !finished) {
                aiTick++;
                if (aiTick > 50 / level) {
                    aiTick = 0;
                    updateOpponentAi();
                }
            }
            switch (role) {
                case 0:
                    player.update(0, 0, true);
                    rival.update(0, 1, true);
                    // updateCamera runs before followPlayer here, so the scenery copies are laid
                    // out against the previous tick's cameraX.
                    updateCamera();
                    followPlayer();
                    if (!finished) {
                        // checkFinish returns true while the race goes on and false on the tick
                        // the result is decided, so input, hits and obstacles are skipped from
                        // that tick on.
                        if (checkFinish()) {
                            // Catch-up: the leader, while running freely at speed above 2, is
                            // pushed back overtakeStep pixels per tick. With the rival ahead by 10
                            // and overtakeStep 1 the gap shrinks by one each tick.
                            if (syncNeeded) {
                                if (player.posX > rival.posX && !player.ducking && !player.falling && !player.falling
                                        && !player.stumbling && !player.climbing && !player.descending && player.speed > 2) {
                                    player.posX -= overtakeStep;
                                } else if (rival.posX > player.posX && !rival.ducking && !rival.falling && !rival.falling
                                        && !rival.stumbling && !rival.climbing && !rival.descending && rival.speed > 2) {
                                    rival.posX -= overtakeStep;
                                }
                            }
                            applyKeys();
                            checkProjectileHits();
                            if (obstaclesEnabled) {
                                checkObstacles();
                            }
                            tickTimer();
                        }
                    } else if (GameData.isLastFrame(player.animFrame, 0)) {
                        if (!versusMode && player.hasWon) {
                            if (timeLeft > 0 && player.hasWon) {
                                // Drains the leftover time bar after a single-player win.
                                // timerTick -= 50 forces tickTimer to roll over, and after the
                                // finish each rollover removes 5 units, so 40 units empty in 8
                                // ticks. The score for this time was already added in checkFinish.
                                timerTick -= 50;
                                tickTimer();
                            } else {
                                counter++;
                                if (counter > 5) {
                                    // level % 3 == 0 with stage above 1 is level 9, the last
                                    // level. Credits start and level goes to 0 so updateResult's
                                    // tally begins with level 1.
                                    if (level % 3 == 0 && stage > 1) {
                                        musicTrack = 1;
                                        setMode((byte) 6);
                                        SoundManager.play(musicTrack, true);
                                        scrollY = 180;
                                        gameCompleted = true;
                                        rankShown = false;
                                        level = 0;
                                    } else {
                                        rankShown = false;
                                        clientReady = false;
                                        hostReady = false;
                                        if (player.hasWon) {
                                            musicTrack = 2;
                                        } else {
                                            musicTrack = 3;
                                        }
                                        setMode((byte) 2);
                                        SoundManager.play(musicTrack, false);
                                        if (versusMode) {
                                            sendMessage((byte) 4, new byte[]{1, mode});
                                            sendResume(role);
                                        }
                                    }
                                }
                            }
                        } else {
                            // A single-player loss, or any versus finish, waits 11 ticks before
                            // the result screen. In versus the mode packet and the resume code
                            // make the client switch too and clear its copy of hostReady.
                            counter++;
                            if (counter > 10) {
                                clientReady = false;
                                hostReady = false;
                                if (player.hasWon) {
                                    musicTrack = 2;
                                } else {
                                    musicTrack = 3;
                                }
                                setMode((byte) 2);
                                SoundManager.play(musicTrack, false);
                                if (versusMode) {
                                    sendMessage((byte) 4, new byte[]{1, mode});
                                    sendResume(role);
                                }
                            }
                        }
                    }
                    // The host streams a state packet each tick while syncNeeded holds, which at
                    // this point means every race tick.
                    if (versusMode && syncNeeded) {
                        sendState(role);
                    }
                    break;
                case 1:
                    // The client animates both runners and checks obstacles locally for heights
                    // and activation, but every contact outcome is guarded by role == 0, so
                    // results come only from the host's packets.
                    player.update(0, 0, true);
                    rival.update(0, 1, true);
                    applyKeys();
                    checkObstacles();
                    if (finished) {
                        if (player.hasWon) {
                            if (musicTrack != 2) {
                                musicTrack = 2;
                            }
                        } else if (musicTrack != 3) {
                            musicTrack = 3;
                        }
                    }
                    sendState(role);
                    followPlayer();
                    updateCamera();
                    break;
                default:
                    break;
            }
            // Streaks are drawn over the race only while the stage's countdown left them on.
            if (starsActive) {
                updateStars();
            }
        }
    }

    /**
     * Result screen logic per frame. Single-player: a loss counts down the continue timer and
     * leaves at -10; a win counts the score up and then plays the rank badge. A completed game
     * tallies each level's bonus in turn. Versus: the host moves both sides back to stage select
     * once both are ready, and a loser who lets the timer run out ends the link.
     */
    private void updateResult() {
        if (!versusMode) {
            if (!gameCompleted) {
                // The loss countdown runs 110 frames, from 100 down to -10, and the display shows
                // 10 down to 0 and then GAME OVER.
                if (continueTimer > -10 && !player.hasWon) {
                    continueTimer--;
                } else if (player.hasWon) {
                    if (displayedScore < GameManager.score) {
                        displayedScore += 10;
                    } else {
                        rankShown = true;
                        displayedScore = GameManager.score;
                    }
                } else {
                    manager.setLock((byte) 0);
                    returnToMenu();
                    if (versusMode) {
                        BluetoothManager.getInstance().stop();
                    }
                }
                // The badge animation advances until its last frame and then stays there.
                if (rankShown && !GameData.isLastFrame(rankSprite, 0)) {
                    GameData.advanceFrame(rankSprite, false, 0);
                    return;
                }
            } else {
                // Tally loop: whenever the shown score has caught up, the next level's rank bonus
                // is added, which starts the count-up again. For example, at level 0 the step
                // moves to level 1, and if levelRanks[0] is 20 the score gains 400 with badge 17.
                // After level 9 the shown score is pinned to the total.
                if (displayedScore < GameManager.score) {
                    displayedScore += 10;
                } else {
                    if (level < 9) {
                        level++;
                        // rank codes 34, 20..24 give the bonus for the cleared level
                        if (levelRanks[level - 1] == 34) {
                            GameManager.score += 500;
                            rankSprite = 22;
                            GameData.clearFlag(22, 0);
                        } else if (levelRanks[level - 1] == 20) {
                            GameManager.score += 400;
                            rankSprite = 17;
                            GameData.clearFlag(17, 0);
                        } else if (levelRanks[level - 1] == 21) {
                            GameManager.score += 300;
                            rankSprite = 18;
                            GameData.clearFlag(18, 0);
                        } else if (levelRanks[level - 1] == 22) {
                            GameManager.score += 200;
                            rankSprite = 19;
                            GameData.clearFlag(19, 0);
                        } else if (levelRanks[level - 1] == 23) {
                            GameManager.score += 100;
                            rankSprite = 20;
                            GameData.clearFlag(20, 0);
                        } else if (levelRanks[level - 1] == 24) {
                            GameManager.score += 50;
                            rankSprite = 21;
                            GameData.clearFlag(21, 0);
                        }
                    } else {
                        displayedScore = GameManager.score;
                    }
                    rankShown = true;
                }
                if (rankShown && !GameData.isLastFrame(rankSprite, 0)) {
                    GameData.advanceFrame(rankSprite, false, 0);
                    return;
                }
            }
        } else {
            switch (role) {
                case 0:
                    // When both sides pressed select on the result screen, the host switches both
                    // to stage select.
                    if (clientReady && hostReady && versusMode) {
                        setMode((byte) 3);
                        if (versusMode) {
                            sendMessage((byte) 4, new byte[]{1, mode});
                        }
                    }
                    // The continue countdown stops while this side is marked ready.
                    if (continueTimer > -10 && !player.hasWon && !hostReady) {
                        continueTimer--;
                    }
                    // A loser whose countdown ran out tells the peer, closes the link and returns
                    // to the menu.
                    if (!player.hasWon && continueTimer <= -10) {
                        sendPause(role);
                        BluetoothManager.getInstance().stop();
                        manager.setLock((byte) 0);
                        returnToMenu();
                        return;
                    }
                    break;
                case 1:
                    if (continueTimer > -10 && !player.hasWon && !clientReady) {
                        continueTimer--;
                    }
                    if (!player.hasWon && continueTimer <= -10) {
                        sendPause(role);
                        BluetoothManager.getInstance().stop();
                        manager.setLock((byte) 0);
                        returnToMenu();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scrolls the intro text up one pixel per frame, four while down is held. Once scrollY reaches
     * -240, the level matching the cursor starts; from 180 that is 420 frames without a key.
     */
    private void updateIntro() {
        if (downPressed) {
            scrollY -= 3;
        }
        if (scrollY > -240) {
            scrollY--;
            return;
        }
        if (cursorY == 124) {
            startLevel(stage, (byte) (1 + stage * 3));
            return;
        }
        if (cursorY == 145) {
            startLevel(stage, (byte) (2 + stage * 3));
            return;
        }
        if (cursorY == 166) {
            startLevel(stage, (byte) (3 + stage * 3));
        }
    }

    /**
     * Scrolls the credits to -420, then opens the result screen, where gameCompleted starts the
     * bonus tally.
     */
    private void updateCredits() {
        if (downPressed) {
            scrollY -= 3;
        }
        if (scrollY > -420) {
            scrollY--;
            return;
        }
        setMode((byte) 2);
    }

    /**
     * Countdown. After 40 frames the host marks itself ready. Single-player starts the race at
     * once; versus waits until the client is ready too and then sends mode 0. The client marks
     * itself ready after 40 frames and repeats its ready code every frame until the host switches
     * mode.
     */
    private void updateStart() {
        switch (role) {
            case 0:
                counter++;
                if (counter > 40) {
                    // sendReady runs on every frame past 40, so the host's ready code keeps going
                    // out while it waits for the client.
                    sendReady(role);
                    if (versusMode) {
                        if (hostReady && clientReady) {
                            starsActive = false;
                            player.setAction(0, 0, 0);
                            rival.setAction(0, 0, 1);
                            SoundManager.play(musicTrack, false);
                            counter = 0;
                            setMode((byte) 0);
                            sendMessage((byte) 4, new byte[]{1, mode});
                        }
                        break;
                    }
                    starsActive = false;
                    SoundManager.play(musicTrack, false);
                    player.setAction(0, 0, 0);
                    rival.setAction(0, 0, 1);
                    counter = 0;
                    setMode((byte) 0);
                }
                break;
            case 1:
                counter++;
                if (counter > 40) {
                    starsActive = false;
                    clientReady = true;
                    sendReady(role);
                }
                break;
            default:
                break;
        }
        if (starsActive) {
            updateStars();
        }
    }

    /**
     * In versus, outside the Bluetooth menu, counts frames without a connection; past 20 it stops
     * the link and leaves.
     */
    private void checkDisconnect() {
        if (mode != 4 && !connected) {
            disconnectTick++;
            if (disconnectTick > 20) {
                BluetoothManager.getInstance().stop();
                returnToMenu();
            }
        }
    }

    /**
     * Moves each streak down-left by its speed on both axes. A streak that leaves the 176 by 208
     * screen is respawned at a random point above or right of the screen, with a new speed and
     * length that are multiples of 5.
     */
    private void updateStars() {
        for (int i = 0; i < starX.length; i++) {
            starX[i] -= starSpeed[i];
            starY[i] += starSpeed[i];
            if (starX[i] < 0 || starY[i] > 208) {
                starX[i] = (short) (BaseCanvas.randomInt(176) + 100);
                starY[i] = (short) (BaseCanvas.randomInt(208) - 100);
                starSpeed[i] = (short) ((BaseCanvas.randomInt(3) + 1) * 5);
                starLength[i] = (short) ((BaseCanvas.randomInt(3) + 1) * 5);
            }
        }
    }

    /**
     * Counts down timerTick and, when it goes below 0, reloads it and takes one unit off timeLeft.
     * For example, a reload of 10 costs one unit every 11 ticks. Before the finish, running out
     * calls timeUp; after it, each rollover removes 4 more units, and the result is clamped at 0.
     */
    private void tickTimer() {
        timerTick--;
        if (timerTick < 0) {
            timerTick = timerReset;
            timeLeft--;
            if (finished) {
                timeLeft -= 4;
                if (timeLeft < 0) {
                    timeLeft = 0;
                    return;
                }
            } else if (timeLeft < 0) {
                timeUp();
            }
        }
    }

    /**
     * Time out: both runners get action 13, the same action checkFinish gives the loser, so
     * neither wins; finished starts the end sequence.
     */
    private void timeUp() {
        player.setAction(13, 0, 0);
        playerAction = 13;
        rival.setAction(13, 0, 1);
        rivalAction = 13;
        counter = 0;
        finished = true;
    }

    /**
     * Draws the stripe bands 8 pixels lower than their stored y: the first and last span the full
     * width, and stripes 1 to 8 start 8 pixels left of their moving x.
     */
    public final void paintBackground(SpriteSheet rc) {
        rc.setColor(0);
        rc.fillRect(0, stripeY[0] + 8, 176, stripeHeight[0]);
        for (int i = 1; i < stripeY.length - 1; i++) {
            rc.fillRect(stripeX[i] - 8, stripeY[i] + 8, 176, stripeHeight[i]);
        }
        rc.fillRect(0, stripeY[stripeHeight.length - 1] + 8, 176, stripeHeight[stripeHeight.length - 1]);
    }

    /**
     * Intro page: framed panels, a scenery strip, the stripes and a header graphic, then the story
     * text wrapped at 130 pixels and scrolled by scrollY. Only lines whose y falls between 44 and
     * 170 are drawn, so text appears only inside the panel.
     */
    private void paintIntro(SpriteSheet rc) {
        rc.setColorRgb(0, 0, 0);
        rc.fillRect(0, 0, 176, 208);
        rc.setColor(7717456);
        rc.fillRect(15, 8, 146, 38);
        rc.setColor(15269631);
        rc.fillRect(15, 54, 146, 146);
        rc.drawImageOffset(2, 15, 72, 146, 146, -30, 0);
        rc.resetClip();
        paintBackground(rc);
        GameData.drawParts(rc, 31, 56, 14);
        rc.resetClip();
        String[] lines = GameManager.textFont.wrapText("How do you get a runaway success in the morning in New York City? \n\nYou have been late for FOUR days this week!\nMr. Last Minute, where will you be in the next minute? \n\nWhat you have to do is to rush regardless of any hurdles and hit all sleepless strangers to reach the workplace in time or you will be fired! RUSH!\n\nCompete against your colleague with Bluetooth Multiplayer if he shared similar experience with you!\n"
                .toCharArray(), 130);
        for (int i = 0; i < lines.length; i++) {
            // Each line is lineHeight + 2 below the previous one, measured from scrollY.
            if (scrollY + i * (GameManager.textFont.getLineHeight() + 2) > 44
                    && scrollY + i * (GameManager.textFont.getLineHeight() + 2) < 170) {
                GameManager.textFont.drawString(rc, 18, scrollY + i * (GameManager.textFont.getLineHeight() + 2), lines[i]);
            }
        }
        drawSoftKeys(rc, "SKIP", null);
    }

    /**
     * Credits page, laid out like the intro. Line y is computed from scrollY with the same
     * spacing, tested against -16 to 170 and drawn 60 lower, so the visible band on screen is y 44
     * to 230.
     */
    private void paintCredits(SpriteSheet rc) {
        rc.setColorRgb(0, 0, 0);
        rc.fillRect(0, 0, 176, 208);
        rc.setColor(7717456);
        rc.fillRect(15, 8, 146, 38);
        rc.setColor(15269631);
        rc.fillRect(15, 54, 146, 146);
        rc.drawImageOffset(2, 15, 72, 146, 146, -30, 0);
        rc.resetClip();
        paintBackground(rc);
        GameData.drawParts(rc, 38, 50, 14);
        rc.resetClip();
        String[] lines = GameManager.textFont.wrapText("The minutes glided past. \n\nEverybody is sitting properly at the office. \n\nYour boss said, \nMr. Last Minute! It's nice that you are on time today. \nWe will have a marathon gala next week. \nThe dream delegate will be YOU! \nGood Luck! \n\nThanks for playing!\n\n\nPublisher & Developer: Brightplay Studio \n\nGame Development:\nAlan Reed, \nMina Park,\nTheo,\nNico Vance\n\nGraphic Design: \nLewis Hart, \nJo , \nPia Stone\n\nMusic: \nEli\n\nScript:\nTara Blythe\n\nThank you for playing. \nBrightplay Studio ( c ) 2006."
                .toCharArray(), 130);
        for (int i = 0; i < lines.length; i++) {
            if (scrollY + i * (GameManager.textFont.getLineHeight() + 2) > -16
                    && scrollY + i * (GameManager.textFont.getLineHeight() + 2) < 170) {
                GameManager.textFont.drawString(rc, 18, scrollY + i * (GameManager.textFont.getLineHeight() + 2) + 60, lines[i]);
            }
        }
    }

    /**
     * Each streak is a 45-degree line from its point down-left by its length.
     */
    public final void paintStars(SpriteSheet rc) {
        rc.setColorRgb(255, 255, 255);
        for (int i = 0; i < starX.length; i++) {
            rc.drawLine(starX[i], starY[i], starX[i] - starLength[i], starY[i] + starLength[i]);
        }
    }

    /**
     * Overlay drawn while versus play has lost its link, both lines centred on the 176-pixel
     * width.
     */
    public final void paintDisconnected(SpriteSheet rc) {
        GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth("DISCONNECTED")) / 2, 50, "DISCONNECTED");
        GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth("PRESS ANY KEY")) / 2, 85, "PRESS ANY KEY");
    }

    /**
     * Packet [33, side, height]. The client applies side 0 to its rival, because the host's player
     * is the client's rival.
     */
    private void sendStandHeight(byte side, byte height) {
        pairMessage[0] = 33;
        pairMessage[1] = side;
        pairMessage[2] = height;
        sendMessage((byte) 4, pairMessage);
    }

    /**
     * Packet [32, side, action]. The client mirrors sides the same way, and the end actions 12 and
     * 13 also stop its finish pause.
     */
    private void sendAction(byte side, byte action) {
        pairMessage[0] = 32;
        pairMessage[1] = side;
        pairMessage[2] = action;
        sendMessage((byte) 4, pairMessage);
    }

    /**
     * Marks this side ready and, in versus, tells the peer: code 23 from the host, 19 from the
     * client. In single-player only the flag is set.
     */
    private void sendReady(byte currentRole) {
        switch (currentRole) {
            case 0:
                hostReady = true;
                codeMessage[0] = 23;
                if (versusMode) {
                    sendMessage((byte) 4, codeMessage);
                    return;
                }
                break;
            case 1:
                clientReady = true;
                codeMessage[0] = 19;
                if (versusMode) {
                    sendMessage((byte) 4, codeMessage);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a one-byte code through the shared codeMessage buffer.
     */
    private void sendCode(byte code) {
        codeMessage[0] = code;
        sendMessage((byte) 4, codeMessage);
    }

    /**
     * Code 22 from the host and 21 from the client make the peer clear the sender's ready flag,
     * which halts the peer's race tick until the sender is ready again.
     */
    private void sendResume(byte currentRole) {
        switch (currentRole) {
            case 0:
                codeMessage[0] = 22;
                if (versusMode) {
                    sendMessage((byte) 4, codeMessage);
                    return;
                }
                break;
            case 1:
                codeMessage[0] = 21;
                if (versusMode) {
                    sendMessage((byte) 4, codeMessage);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static so any code can announce leaving without an instance. Code 25 from the host and 26
     * from the client clear connected on the peer.
     */
    public static final void sendPause(byte currentRole) {
        byte[] message = new byte[1];
        switch (currentRole) {
            case 0:
                message[0] = 25;
                if (versusMode) {
                    sendMessage((byte) 4, message);
                    return;
                }
                break;
            case 1:
                message[0] = 26;
                if (versusMode) {
                    sendMessage((byte) 4, message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides the race end. Each runner's front is the left edge of its collision piece, in world
     * coordinates. While both fronts are at or behind the line, or the race is already finished,
     * it returns true and may start the finish flash. On the first tick a front passes the line,
     * it sets the finish effect, win and loss actions, single-player score and rank, then sets
     * finished and returns false.
     */
    private boolean checkFinish() {
        rect = GameData.getPieceRect(player.animFrame, hitFrames[player.animFrame][0]);
        int playerFront = player.posX - GameData.groupOffsetX[player.animFrame] + rect[0];
        rect = GameData.getPieceRect(rival.animFrame, hitFrames[rival.animFrame][1]);
        int rivalFront = rival.posX - GameData.groupOffsetX[rival.animFrame] + rect[0];
        if (playerFront <= finishX && rivalFront <= finishX || finished) {
            // When both runners are within 100 of the line the slow-motion flash starts; this
            // repeats on each flashing tick, which keeps finishFlashTick restarting from 0.
            if (playerFront + 100 > finishX && rivalFront + 100 > finishX && !finished) {
                finishFlash = true;
                finishFlashTick = 0;
                if (versusMode) {
                    sendCode((byte) 28);
                }
            }
            return true;
        }
        // Crossing during the flash switches to the 14-frame freeze; crossing without it only sets
        // finishPauseTick. In versus the client gets matching codes 29 or 31.
        if (finishFlash) {
            finishPause = true;
            finishFlash = false;
            finishPauseTick = 0;
            if (versusMode) {
                sendCode((byte) 29);
            }
        } else {
            finishPauseTick = 2;
            if (versusMode) {
                sendCode((byte) 31);
            }
        }
        // The winner is the runner with the larger posX, not the one whose front crossed; on a tie
        // the rival wins.
        if (player.posX > rival.posX) {
            player.setAction(12, 0, 0);
            playerAction = 12;
            rival.setAction(13, 0, 1);
            rivalAction = 13;
            if (!versusMode) {
                // Single-player score and rank come from the share of time left. For example,
                // timeLeft 55 of 102 adds 550 points, and 5500 / 102 = 53 percent falls in the
                // above-50 band: badge 17, rank code 20.
                GameManager.score += timeLeft * 10;
                if (timeLeft * 100 / timeMax > 60) {
                    rankSprite = 22;
                    GameData.clearFlag(22, 0);
                    levelRanks[level - 1] = 34;
                } else if (timeLeft * 100 / timeMax > 50) {
                    rankSprite = 17;
                    GameData.clearFlag(17, 0);
                    levelRanks[level - 1] = 20;
                } else if (timeLeft * 100 / timeMax > 40) {
                    rankSprite = 18;
                    GameData.clearFlag(18, 0);
                    levelRanks[level - 1] = 21;
                } else if (timeLeft * 100 / timeMax > 30) {
                    rankSprite = 19;
                    GameData.clearFlag(19, 0);
                    levelRanks[level - 1] = 22;
                } else if (timeLeft * 100 / timeMax > 20) {
                    rankSprite = 20;
                    GameData.clearFlag(20, 0);
                    levelRanks[level - 1] = 23;
                } else {
                    rankSprite = 21;
                    GameData.clearFlag(21, 0);
                    levelRanks[level - 1] = 24;
                }
            }
        } else {
            player.setAction(13, 0, 0);
            playerAction = 13;
            rival.setAction(12, 0, 1);
            rivalAction = 12;
        }
        // Versus: both end actions go to the client, then the pending actions are cleared so
        // applyKeys and sendState do not resend them.
        if (versusMode) {
            sendAction((byte) 1, rivalAction);
            sendAction((byte) 0, playerAction);
            playerAction = noAction;
            rivalAction = noAction;
        }
        counter = 0;
        finished = true;
        return false;
    }

    /**
     * Random rival choices for one AI decision. While the rival shows its run frame it jumps
     * (action 2) with chance level * 20 percent, so level 2 gives 40 and level 5 or higher always
     * jumps. Holding an item, it uses it with chance level * 10 percent: action 11 for item 25, 14
     * for item 39, otherwise a throw.
     */
    private void updateOpponentAi() {
        if (rival.animFrame == rival.runSprite) {
            int chance = level * 20;
            if (BaseCanvas.randomInt(100) < chance) {
                startRivalAction(2);
            }
        }
        if (rival.item != 0) {
            int chance = level * 100;
            if (BaseCanvas.randomInt(1000) < chance) {
                if (rival.item == 25) {
                    startRivalAction(11);
                    return;
                }
                if (rival.item == 39) {
                    startRivalAction(14);
                    return;
                }
                startRivalAction(10);
            }
        }
    }

    /**
     * Rival reaction to one obstacle or projectile ahead. If the object lies in (front, front +
     * range], where range depends on the type, the rival has a level * 10 percent chance of the
     * right move: action 1 for type 4, action 2 for most other types. Otherwise it takes a random
     * different action, and 0 means doing nothing. Types above 11, such as projectile sprite ids,
     * match no case and cause no reaction.
     */
    private void reactToObstacle(int type, int obstacleX) {
        // The rival's front is its x plus its current speed, so the window moves with how far it
        // will travel this tick.
        int rivalFront = rival.posX + rival.speed;
        int action = 0;
        boolean react = false;
        switch (type) {
            case 0:
                if (rivalFront + 70 >= obstacleX && obstacleX > rivalFront) {
                    react = false;
                }
                break;
            case 1:
                if (rivalFront + 50 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 2:
                if (rivalFront + 50 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 3:
                if (rivalFront + 50 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 4:
                if (rivalFront + 50 >= obstacleX && obstacleX > rivalFront) {
                    action = 1;
                    react = true;
                }
                break;
            case 5:
                if (rivalFront + 70 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 6:
                if (rivalFront + 50 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 7:
                if (rivalFront + 100 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 8:
                if (rivalFront + 110 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 9:
                if (rivalFront + 30 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 10:
                if (rivalFront + 10 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            case 11:
                if (rivalFront + 15 >= obstacleX && obstacleX > rivalFront) {
                    action = 2;
                    react = true;
                }
                break;
            default:
                break;
        }
        if (react) {
            int chance = level * 100;
            if (BaseCanvas.randomInt(1000) < chance) {
                startRivalAction(action);
                return;
            }
            // otherwise pick a different, wrong reaction
            int other = action;
            // Re-rolls until the choice differs from the right one; roll 3 gives action 3 only
            // below level 3 and otherwise leaves the choice unchanged, forcing another roll.
            while (other == action) {
                int roll = BaseCanvas.randomInt(4);
                if (roll == 0) {
                    other = 0;
                } else if (roll == 1) {
                    other = 2;
                } else if (roll == 2) {
                    other = 1;
                } else if (roll == 3 && level < 3) {
                    other = 3;
                }
            }
            startRivalAction(other);
        }
    }

    /**
     * Applies an AI or queued rival action only if the rival's current state allows it, with
     * guards close to those handleRaceKey uses for the player's keys. A throw also checks which of
     * the rival's shots pass through blockers. Action 0 and any unlisted code do nothing.
     */
    private void startRivalAction(int action) {
        switch (action) {
            case 1:
                if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding && !rival.mounting
                        && !rival.stumbling && !rival.stunned && !rival.stunned && !rival.climbing && !rival.descending) {
                    rival.setAction(1, 0, 1);
                    return;
                }
                break;
            case 2:
                if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.stunned
                        && !rival.stunned && !rival.stumbling) {
                    rival.setAction(2, 0, 1);
                    return;
                }
                break;
            case 3:
                if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding && !rival.mounting
                        && !rival.stumbling && !rival.stunned && !rival.stunned) {
                    rival.setAction(3, 0, 1);
                    return;
                }
                break;
            case 10:
                if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding && !rival.mounting
                        && !rival.stumbling && !rival.throwing && rival.item != 0 && !rival.climbing && !rival.descending) {
                    rival.setAction(10, 0, 1);
                    markBlockers(2);
                    return;
                }
                break;
            case 11:
                if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding && !rival.mounting
                        && !rival.stumbling && !rival.throwing && rival.item != 0 && !rival.stunned && !rival.stunned
                        && !rival.stunned && !rival.climbing && !rival.descending) {
                    rival.setAction(11, 0, 1);
                    return;
                }
                break;
            case 14:
                if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding && !rival.mounting
                        && !rival.stumbling && !rival.throwing && rival.item != 0 && !rival.stunned && !rival.stunned
                        && !rival.stunned && !rival.climbing && !rival.descending) {
                    rival.setAction(14, 0, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks each projectile slot of both runners. On the host a shot that overlaps the opposing
     * runner staggers it (action 4), tells a versus client, and removes the shot. A shot more than
     * 200 pixels behind both runners is also removed. In single-player the player's shots are also
     * passed to the AI so the rival may dodge. Slot type 0 means empty.
     */
    private void checkProjectileHits() {
        if (player.hasProjectiles()) {
            for (byte i = 0; i < player.projectileTypes.length; i++) {
                int type = player.projectileTypes[i];
                int projX = player.projectileX[i];
                int projY = player.projectileY[i];
                // The box is read before isHitting replaces rect, so the AI sees the shot's left
                // edge in world coordinates.
                rect = GameData.getPieceRect(type, hitFrames[type][0]);
                if (!versusMode && type != 0) {
                    reactToObstacle(type, projX - GameData.groupOffsetX[type] + rect[0]);
                }
                if (isHitting(rival, type, projX, projY, 0, (byte) 1, i) && role == 0 && type != 0) {
                    rival.setAction(4, 0, 1);
                    rivalAction = 4;
                    if (versusMode) {
                        sendAction((byte) 1, rivalAction);
                    }
                    playerProjectileSpent = 1;
                    player.removeProjectile();
                }
                if (projX + 200 < player.posX && projX + 200 < rival.posX && type != 0) {
                    playerProjectileSpent = 1;
                    player.removeProjectile();
                }
            }
        }
        if (rival.hasProjectiles()) {
            for (byte i = 0; i < rival.projectileTypes.length; i++) {
                int type = rival.projectileTypes[i];
                int projX = rival.projectileX[i];
                int projY = rival.projectileY[i];
                // Shots aimed at the player use side 0 and a yAdjust of 20, matching the lower
                // player lane in isHitting.
                if (isHitting(player, type, projX, projY, 20, (byte) 0, i) && role == 0 && type != 0) {
                    player.setAction(4, 0, 0);
                    playerAction = 4;
                    if (versusMode) {
                        sendAction((byte) 0, playerAction);
                    }
                    rivalProjectileSpent = 1;
                    rival.removeProjectile();
                }
                if (projX + 200 < player.posX && projX + 200 < rival.posX && type != 0) {
                    rivalProjectileSpent = 1;
                    rival.removeProjectile();
                }
            }
        }
    }

    /**
     * Turns the one-shot key flags into actions. The host applies them to its runner at once; the
     * client only sends [5, action] for the host to validate. Fire picks the action from the held
     * item: item 25 gives 11, item 39 gives 14, anything else a throw. Afterwards the host applies
     * any queued client action to the rival and echoes both actions to the client.
     */
    private void applyKeys() {
        if (upPressed) {
            switch (role) {
                case 0:
                    player.setAction(2, 0, 0);
                    playerAction = 2;
                    break;
                case 1:
                    playerAction = 2;
                    actionMessage[1] = playerAction;
                    sendMessage((byte) 4, actionMessage);
                    break;
                default:
                    break;
            }
            upPressed = false;
        }
        if (downPressed) {
            switch (role) {
                case 0:
                    player.setAction(1, 0, 0);
                    playerAction = 1;
                    break;
                case 1:
                    playerAction = 1;
                    actionMessage[1] = 1;
                    sendMessage((byte) 4, actionMessage);
                    break;
                default:
                    break;
            }
            downPressed = false;
        }
        if (leftPressed) {
            switch (role) {
                case 0:
                    player.setAction(3, 0, 0);
                    playerAction = 3;
                    break;
                case 1:
                    playerAction = 3;
                    actionMessage[1] = 3;
                    sendMessage((byte) 4, actionMessage);
                    break;
                default:
                    break;
            }
            leftPressed = false;
        }
        if (firePressed) {
            switch (role) {
                case 0:
                    if (player.item == 25) {
                        player.setAction(11, 0, 0);
                        playerAction = 11;
                        break;
                    }
                    if (player.item == 39) {
                        player.setAction(14, 0, 0);
                        playerAction = 14;
                        break;
                    }
                    player.setAction(10, 0, 0);
                    playerAction = 10;
                    markBlockers(1);
                    break;
                case 1:
                    if (player.item == 25) {
                        playerAction = 11;
                        actionMessage[1] = 11;
                    } else if (player.item == 39) {
                        playerAction = 14;
                        actionMessage[1] = 14;
                    } else {
                        playerAction = 10;
                        actionMessage[1] = 10;
                    }
                    sendMessage((byte) 4, actionMessage);
                    break;
                default:
                    break;
            }
            firePressed = false;
        }
        // rivalAction here was queued by message 5 from the client and checked in
        // handleHostMessage; it is applied one tick after it arrives.
        if (versusMode && role == 0) {
            if (rivalAction != noAction) {
                rival.setAction(rivalAction, 0, 1);
                if (rivalAction == 10) {
                    markBlockers(2);
                }
                sendAction((byte) 1, rivalAction);
            }
            if (playerAction != noAction) {
                sendAction((byte) 0, playerAction);
            }
            playerAction = noAction;
            rivalAction = noAction;
        }
    }

    /**
     * After a throw, finds shots of that runner that lie inside a type 2 or type 7 obstacle on its
     * own lane and lowers them to laneY1 - 10. The last such slot is stored as the block index for
     * the state packet, with projectileTypes.length meaning none. Side 1 is the player and side 2
     * the rival.
     */
    private void markBlockers(int side) {
        Runner who = this.player;
        Actor[] which = this.playerObstacles;
        switch (side) {
            case 1:
                who = this.player;
                which = this.playerObstacles;
                break;
            case 2:
                who = rival;
                which = rivalObstacles;
                break;
            default:
                break;
        }
        byte blocked = (byte) who.projectileTypes.length;
        for (byte shot = 0; shot < who.projectileTypes.length; shot++) {
            int type;
            if ((type = who.projectileTypes[shot]) != 0) {
                int projX = who.projectileX[shot];
                // The shot's final animation frame gives its box, so the test uses the shot's full
                // size.
                rect = GameData.getPieceRect(type, GameData.getLastFrameIndex(type));
                int shotLeft = projX - GameData.groupOffsetX[type] + rect[0];
                int shotRight = projX - GameData.groupOffsetX[type] + rect[0] + rect[2];
                for (int index = 0; index < which.length; index++) {
                    // projectiles passing through types 2 and 7 are drawn lower
                    if ((which[index].type == 2 || which[index].type == 7) && which[index].posX - 100 < shotLeft
                            && which[index].posX + 100 > shotLeft) {
                        rect = GameData.getPieceRect(which[index].type, hitFrames[which[index].type][side - 1]);
                        int obstacleLeft = which[index].posX - GameData.groupOffsetX[which[index].type] + rect[0];
                        int obstacleRight = which[index].posX - GameData.groupOffsetX[which[index].type] + rect[0] + rect[2];
                        // The shot counts as blocked only if it lies strictly inside the
                        // obstacle's collision box horizontally.
                        if (shotLeft > obstacleLeft && shotRight < obstacleRight) {
                            who.projectileY[shot] = laneY1 - 10;
                            blocked = shot;
                        }
                    }
                    // Obstacles are stored in increasing x, so the scan can stop once one lies
                    // more than 200 past the shot.
                    if (which[index].posX > projX + 200) {
                        break;
                    }
                }
            }
        }
        if (side == 1) {
            playerBlockIndex = blocked;
            return;
        }
        rivalBlockIndex = blocked;
    }

    /**
     * Per-tick obstacle pass for each lane. It activates obstacles coming up, raises the near-type
     * flags, and for obstacles close to the runner works out contact. Landing on or touching from
     * above sets stand height, rides, item pickups and overlap; hitting the front staggers the
     * runner. Only the host applies contact outcomes. In versus both stand heights are sent at the
     * end.
     */
    private void checkObstacles() {
        // Stand height and overlap start at 0 each tick and stay 0 unless an obstacle under the
        // runner sets them; the synced heights are reset only where they are computed, on the host
        // or in single-player.
        player.standHeight = 0;
        player.overlap = 0;
        rival.standHeight = 0;
        rival.overlap = 0;
        if (role == 0 || !versusMode) {
            player.syncedStandHeight = 0;
            rival.syncedStandHeight = 0;
        }
        // Scans obstacles up to 276 pixels ahead of the player's x; the array's increasing order
        // lets the loop stop at the first one beyond.
        for (int i = 0; i < playerObstacles.length && player.posX + 176 + 100 > playerObstacles[i].posX; i++) {
            // Idle obstacles start their animation as they come into range, except types 0, 5 and
            // 6, which are activated only on contact.
            if (!playerObstacles[i].active && playerObstacles[i].type != 0 && playerObstacles[i].type != 5
                    && playerObstacles[i].type != 6) {
                playerObstacles[i].activate(0);
                playerActivatedIndex = (byte) i;
            }
            playerObstacles[i].update(0);
            if (playerObstacles[i].type == 1) {
                playerNearType1 = true;
            } else if (playerObstacles[i].type == 3) {
                playerNearType3 = true;
            }
            // Only obstacles within 150 pixels on either side get the box checks.
            if (playerObstacles[i].posX - player.posX < 150 && playerObstacles[i].posX - player.posX > -150) {
                rect = GameData.getPieceRect(player.animFrame, hitFrames[player.animFrame][0]);
                int playerRight = player.posX - GameData.groupOffsetX[player.animFrame] - cameraX + rect[0] + rect[2];
                int playerLeft = player.posX - GameData.groupOffsetX[player.animFrame] - cameraX + rect[0];
                rect = GameData.getPieceRect(playerObstacles[i].type, hitFrames[playerObstacles[i].type][0]);
                int obstacleLeft = playerObstacles[i].posX - GameData.groupOffsetX[playerObstacles[i].type] - cameraX + rect[0];
                int obstacleRight = playerObstacles[i].posX - GameData.groupOffsetX[playerObstacles[i].type] - cameraX + rect[0] + rect[2];
                if (isContact(player, playerObstacles[i], laneY1, (byte) 0) && role == 0) {
                    // Per-type tweak of the obstacle's left edge before deciding top or front
                    // contact: type 2 is entered 15 earlier, type 7 5 earlier, and type 4 5 later.
                    if (playerObstacles[i].type == 2) {
                        obstacleLeft -= 15;
                    } else if (playerObstacles[i].type == 7) {
                        obstacleLeft -= 5;
                    } else if (playerObstacles[i].type == 4) {
                        obstacleLeft += 5;
                    }
                    // Contact counts as "on top" when the runner's left edge is past the
                    // obstacle's adjusted left edge. Types 9 and 0 and a stunned or recovering
                    // runner also take this branch, so they never cause a front-on stagger here.
                    if (!player.riding && (playerLeft >= obstacleLeft || playerObstacles[i].type == 9
                            || playerObstacles[i].type == 0 || player.stunned || player.stunned || player.recovering)) {
                        // overlap is the distance from the runner's reference x (posX - 18) to the
                        // nearest obstacle edge: positive before the left edge, negative measured
                        // to the right edge once past it.
                        if (player.posX - 18 - cameraX < obstacleLeft) {
                            player.overlap = obstacleLeft - (player.posX - 18 - cameraX);
                        } else {
                            player.overlap = obstacleRight - (player.posX - 18 - cameraX);
                            player.overlap *= -1;
                        }
                        switch (playerObstacles[i].type) {
                            case 0:
                                if (!player.stunned && !player.stunned && !player.recovering) {
                                    player.setAction(8, 0, 0);
                                    playerAction = 8;
                                    playerObstacles[i].activate(0);
                                    playerActivatedIndex = (byte) i;
                                    playerConsumedIndex = (byte) i;
                                    if (versusMode) {
                                        sendAction((byte) 0, playerAction);
                                    }
                                }
                                break;
                            case 2:
                                player.standHeight = 37;
                                player.syncedStandHeight = 37;
                                break;
                            case 5:
                                if (!player.stunned && !player.stunned && !player.recovering && !player.climbing
                                        && !player.descending && !player.riding && !player.mounting) {
                                    player.setAction(6, 0, 0);
                                    playerAction = 6;
                                    playerObstacles[i].ridden = true;
                                    playerRiddenIndex = (byte) i;
                                    if (versusMode) {
                                        sendAction((byte) 0, playerAction);
                                    }
                                }
                                break;
                            case 6:
                                if (!player.stunned && !player.stunned && !player.recovering && !player.climbing
                                        && !player.descending && !player.riding && !player.mounting) {
                                    player.setAction(7, 0, 0);
                                    playerAction = 7;
                                    playerObstacles[i].ridden = true;
                                    playerRiddenIndex = (byte) i;
                                    if (versusMode) {
                                        sendAction((byte) 0, playerAction);
                                    }
                                }
                                break;
                            case 7:
                                player.standHeight = 12;
                                player.syncedStandHeight = 12;
                                break;
                            // Type 8 has a stepped top: height 36 for the first 32 pixels, 45 from
                            // 33 to 89, then 36 again; the distance is the runner's offset from
                            // the obstacle.
                            case 8:
                                player.syncedStandHeight = 36;
                                player.standHeight = 36;
                                if (player.posX - GameData.groupOffsetX[player.animFrame] - cameraX
                                        - (playerObstacles[i].posX - GameData.groupOffsetX[playerObstacles[i].type] - cameraX) > 32) {
                                    player.syncedStandHeight = 45;
                                    player.standHeight = 45;
                                }
                                if (player.posX - GameData.groupOffsetX[player.animFrame] - cameraX
                                        - (playerObstacles[i].posX - GameData.groupOffsetX[playerObstacles[i].type] - cameraX) > 89) {
                                    player.syncedStandHeight = 36;
                                    player.standHeight = 36;
                                }
                                break;
                            // Item box, only with empty hands. A leading or tied runner gets a
                            // weak item 80 percent of the time; a trailing one gets a strong item
                            // 90 percent of the time. Stage 0 in single-player gives only item 10
                            // as the weak item, and stages 0 and 1 give only item 25 as the strong
                            // one.
                            case 9:
                                if (player.item == 0) {
                                    // the leading runner gets the weaker items more often
                                    int chance = 80;
                                    if (player.posX < rival.posX) {
                                        chance = 10;
                                    }
                                    int roll;
                                    if ((roll = BaseCanvas.randomInt(100)) < chance) {
                                        if (stage < 1 && !versusMode) {
                                            player.item = 10;
                                        } else {
                                            int pick;
                                            if ((pick = BaseCanvas.randomInt(2)) == 0) {
                                                player.item = 10;
                                            } else if (pick == 1) {
                                                player.item = 11;
                                            }
                                        }
                                    } else if (stage < 2 && !versusMode) {
                                        player.item = 25;
                                    } else {
                                        int pick;
                                        if ((pick = BaseCanvas.randomInt(2)) == 0) {
                                            player.item = 39;
                                        } else {
                                            player.item = 25;
                                        }
                                    }
                                    // Recording the pick starts the roll animation in
                                    // paintPlayerStatus and tells the client through the state
                                    // packet.
                                    playerItemPicked = (byte) player.item;
                                    player.itemRolling = true;
                                    player.itemRollTick = 0;
                                    playerObstacles[i].consumed = true;
                                    playerConsumedIndex = (byte) i;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        player.setAction(4, playerObstacles[i].type, 0);
                        playerAction = 4;
                        if (versusMode) {
                            sendAction((byte) 0, playerAction);
                        }
                        if (playerObstacles[i].type != 5 && playerObstacles[i].type != 6) {
                            playerObstacles[i].consumed = true;
                            playerConsumedIndex = (byte) i;
                        } else {
                            playerObstacles[i].activate(0);
                            playerActivatedIndex = (byte) i;
                        }
                    }
                } else if (playerRight > obstacleLeft && playerLeft < obstacleRight) {
                    if (player.posX - 18 - cameraX < obstacleLeft) {
                        player.overlap = obstacleLeft - (player.posX - 18 - cameraX);
                    } else {
                        player.overlap = obstacleRight - (player.posX - 18 - cameraX);
                        player.overlap *= -1;
                    }
                    switch (playerObstacles[i].type) {
                        case 2:
                            player.standHeight = 37;
                            break;
                        case 7:
                            player.standHeight = 12;
                            break;
                        case 8:
                            player.standHeight = 36;
                            if (player.posX - GameData.groupOffsetX[player.animFrame] - cameraX
                                    - (playerObstacles[i].posX - GameData.groupOffsetX[playerObstacles[i].type] - cameraX) > 32) {
                                player.standHeight = 45;
                            }
                            if (player.posX - GameData.groupOffsetX[player.animFrame] - cameraX
                                    - (playerObstacles[i].posX - GameData.groupOffsetX[playerObstacles[i].type] - cameraX) > 89) {
                                player.standHeight = 36;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Rival lane pass, mirroring the player lane with side 1 frames and laneY2. Obstacles more
        // than 50 behind the rival are skipped, and in single-player each unconsumed obstacle
        // ahead is offered to the AI first.
        for (int i = 0; i < rivalObstacles.length && rival.posX + 176 + 100 > rivalObstacles[i].posX; i++) {
            if (!versusMode && rivalObstacles[i].posX + 50 > rival.posX && !rivalObstacles[i].consumed) {
                reactToObstacle(rivalObstacles[i].type, rivalObstacles[i].posX);
            }
            if (!rivalObstacles[i].active && rivalObstacles[i].type != 0 && rivalObstacles[i].type != 5
                    && rivalObstacles[i].type != 6) {
                rivalObstacles[i].activate(1);
                rivalActivatedIndex = (byte) i;
            }
            rivalObstacles[i].update(1);
            if (rivalObstacles[i].type == 1) {
                rivalNearType1 = true;
            } else if (rivalObstacles[i].type == 3) {
                rivalNearType3 = true;
            }
            if (rivalObstacles[i].posX - rival.posX < 150 && rivalObstacles[i].posX - rival.posX > -50) {
                rect = GameData.getPieceRect(rival.animFrame, hitFrames[rival.animFrame][1]);
                int rivalRight = rival.posX - GameData.groupOffsetX[rival.animFrame] - cameraX + rect[0] + rect[2];
                int rivalLeft = rival.posX - GameData.groupOffsetX[rival.animFrame] - cameraX + rect[0];
                rect = GameData.getPieceRect(rivalObstacles[i].type, hitFrames[rivalObstacles[i].type][1]);
                int obstacleLeft = rivalObstacles[i].posX - GameData.groupOffsetX[rivalObstacles[i].type] - cameraX + rect[0];
                int obstacleRight = rivalObstacles[i].posX - GameData.groupOffsetX[rivalObstacles[i].type] - cameraX + rect[0] + rect[2];
                if (isContact(rival, rivalObstacles[i], laneY2, (byte) 1) && role == 0) {
                    if (rivalObstacles[i].type == 2) {
                        obstacleLeft -= 15;
                    } else if (rivalObstacles[i].type == 7) {
                        obstacleLeft -= 5;
                    } else if (rivalObstacles[i].type == 4) {
                        obstacleLeft += 5;
                    }
                    if (!rival.riding && (rivalLeft >= obstacleLeft || rivalObstacles[i].type == 9
                            || playerObstacles[i].type == 0 || rival.stunned || rival.stunned || rival.recovering)) {
                        if (rival.posX - 18 - cameraX < obstacleLeft) {
                            rival.overlap = obstacleLeft - (rival.posX - 18 - cameraX);
                        } else {
                            rival.overlap = obstacleRight - (rival.posX - 18 - cameraX);
                            rival.overlap *= -1;
                        }
                        switch (rivalObstacles[i].type) {
                            case 0:
                                if (!rival.stunned && !rival.stunned && !rival.recovering) {
                                    rival.setAction(8, 0, 1);
                                    rivalAction = 8;
                                    rivalObstacles[i].activate(1);
                                    rivalActivatedIndex = (byte) i;
                                    rivalConsumedIndex = (byte) i;
                                    if (versusMode) {
                                        sendAction((byte) 1, rivalAction);
                                    }
                                }
                                break;
                            case 2:
                                rival.standHeight = 37;
                                rival.syncedStandHeight = 37;
                                break;
                            case 5:
                                if (!rival.stunned && !rival.stunned && !rival.recovering && !rival.climbing
                                        && !rival.descending && !rival.riding && !rival.mounting) {
                                    rival.setAction(6, 0, 1);
                                    rivalAction = 6;
                                    rivalObstacles[i].ridden = true;
                                    rivalRiddenIndex = (byte) i;
                                    if (versusMode) {
                                        sendAction((byte) 1, rivalAction);
                                    }
                                }
                                break;
                            case 6:
                                if (!rival.stunned && !rival.stunned && !rival.recovering && !rival.climbing
                                        && !rival.descending && !rival.riding && !rival.mounting) {
                                    rival.setAction(7, 0, 1);
                                    rivalAction = 7;
                                    rivalObstacles[i].ridden = true;
                                    rivalRiddenIndex = (byte) i;
                                    if (versusMode) {
                                        sendAction((byte) 1, rivalAction);
                                    }
                                }
                                break;
                            case 7:
                                rival.standHeight = 12;
                                rival.syncedStandHeight = 12;
                                break;
                            case 8:
                                rival.standHeight = 36;
                                rival.syncedStandHeight = 36;
                                if (rival.posX - GameData.groupOffsetX[rival.animFrame] - cameraX
                                        - (rivalObstacles[i].posX - GameData.groupOffsetX[rivalObstacles[i].type] - cameraX) > 32) {
                                    rival.standHeight = 45;
                                    rival.syncedStandHeight = 45;
                                }
                                if (rival.posX - GameData.groupOffsetX[rival.animFrame] - cameraX
                                        - (rivalObstacles[i].posX - GameData.groupOffsetX[rivalObstacles[i].type] - cameraX) > 89) {
                                    rival.standHeight = 36;
                                    rival.syncedStandHeight = 36;
                                }
                                break;
                            case 9:
                                // Same item odds as the player's pickup, with the lead test
                                // reversed.
                                if (rival.item == 0) {
                                    int chance = 80;
                                    if (rival.posX < player.posX) {
                                        chance = 10;
                                    }
                                    int roll;
                                    if ((roll = BaseCanvas.randomInt(100)) < chance) {
                                        if (stage < 1 && !versusMode) {
                                            rival.item = 10;
                                        } else {
                                            int pick;
                                            if ((pick = BaseCanvas.randomInt(2)) == 0) {
                                                rival.item = 10;
                                            } else if (pick == 1) {
                                                rival.item = 11;
                                            }
                                        }
                                    } else {
                                        int pick = BaseCanvas.randomInt(2);
                                        if (stage < 2 && !versusMode) {
                                            rival.item = 25;
                                        } else if (pick == 0) {
                                            rival.item = 39;
                                        } else {
                                            rival.item = 25;
                                        }
                                    }
                                    rivalItemPicked = (byte) rival.item;
                                    rival.itemRolling = true;
                                    rival.itemRollTick = 0;
                                    rivalObstacles[i].consumed = true;
                                    rivalConsumedIndex = (byte) i;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        rival.setAction(4, rivalObstacles[i].type, 1);
                        rivalAction = 4;
                        if (versusMode) {
                            sendAction((byte) 1, rivalAction);
                        }
                        if (rivalObstacles[i].type != 5 && rivalObstacles[i].type != 6) {
                            rivalObstacles[i].consumed = true;
                            rivalConsumedIndex = (byte) i;
                        } else {
                            rivalObstacles[i].activate(1);
                            rivalActivatedIndex = (byte) i;
                        }
                    }
                } else if (rivalRight > obstacleLeft && rivalLeft < obstacleRight) {
                    if (rival.posX - 18 - cameraX < obstacleLeft) {
                        rival.overlap = obstacleLeft - (rival.posX - 18 - cameraX);
                    } else {
                        rival.overlap = obstacleRight - (rival.posX - 18 - cameraX);
                        rival.overlap *= -1;
                    }
                    switch (playerObstacles[i].type) {
                        case 2:
                            rival.standHeight = 37;
                            break;
                        case 7:
                            rival.standHeight = 12;
                            break;
                        case 8:
                            rival.standHeight = 36;
                            if (rival.posX - GameData.groupOffsetX[rival.animFrame] - cameraX
                                    - (rivalObstacles[i].posX - GameData.groupOffsetX[rivalObstacles[i].type] - cameraX) > 32) {
                                rival.standHeight = 45;
                            }
                            if (rival.posX - GameData.groupOffsetX[rival.animFrame] - cameraX
                                    - (rivalObstacles[i].posX - GameData.groupOffsetX[rivalObstacles[i].type] - cameraX) > 89) {
                                rival.standHeight = 36;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Sends both synced stand heights every time this pass runs in versus play.
        if (versusMode) {
            sendStandHeight((byte) 0, player.syncedStandHeight);
            sendStandHeight((byte) 1, rival.syncedStandHeight);
        }
    }

    /**
     * Builds and sends the host's state packet, then clears every per-tick event field so each
     * event goes out once. Bytes 1 to 4 and 5 to 8 hold both x positions big-endian. After them
     * come actions, stand heights, item picks, ridden indexes, timeLeft, spent flags, activated
     * and consumed indexes and block slots, player before rival in each pair. Only role 0 sends
     * anything.
     */
    private void sendState(byte currentRole) {
        switch (currentRole) {
            case 0:
                // After the finish, code 15 also goes out every tick, so a client that missed the
                // result packets still sees finished.
                if (finished) {
                    codeMessage[0] = 15;
                    sendMessage((byte) 4, codeMessage);
                }
                playerPosBytes = writeInt(player.posX, playerPosBytes);
                rivalPosBytes = writeInt(rival.posX, rivalPosBytes);
                // 27: positions plus everything that happened since the last update
                stateMessage[0] = 27;
                for (int i = 0; i < 4; i++) {
                    stateMessage[i + 1] = playerPosBytes[i];
                    stateMessage[i + 5] = rivalPosBytes[i];
                }
                stateMessage[9] = playerAction;
                stateMessage[10] = rivalAction;
                stateMessage[11] = player.syncedStandHeight;
                stateMessage[12] = rival.syncedStandHeight;
                stateMessage[13] = playerItemPicked;
                stateMessage[14] = rivalItemPicked;
                stateMessage[15] = playerRiddenIndex;
                stateMessage[16] = rivalRiddenIndex;
                stateMessage[17] = timeLeft;
                stateMessage[18] = playerProjectileSpent;
                stateMessage[19] = rivalProjectileSpent;
                stateMessage[20] = playerActivatedIndex;
                stateMessage[21] = rivalActivatedIndex;
                stateMessage[22] = playerConsumedIndex;
                stateMessage[23] = rivalConsumedIndex;
                stateMessage[24] = playerBlockIndex;
                stateMessage[25] = rivalBlockIndex;
                sendMessage((byte) 4, stateMessage);
                syncNeeded = false;
                playerAction = noAction;
                rivalAction = noAction;
                playerActivatedIndex = (byte) (playerObstacles.length + 1);
                rivalActivatedIndex = (byte) (rivalObstacles.length + 1);
                playerConsumedIndex = (byte) (playerObstacles.length + 1);
                rivalConsumedIndex = (byte) (rivalObstacles.length + 1);
                playerProjectileSpent = 0;
                rivalProjectileSpent = 0;
                playerItemPicked = 0;
                rivalItemPicked = 0;
                playerRiddenIndex = (byte) (playerObstacles.length + 1);
                rivalRiddenIndex = (byte) (rivalObstacles.length + 1);
                // Block slots reset to the array length, which the client's isIndex check rejects.
                playerBlockIndex = (byte) player.projectileTypes.length;
                rivalBlockIndex = (byte) rival.projectileTypes.length;
                break;
            default:
                break;
        }
    }

    /**
     * Animates the cursor sprite in the Bluetooth menu. On the host, once the link reports ready
     * (status 2), it marks versus play connected, moves to stage select on stage row 1 and sends
     * mode 3, which also tells the client to take role 1.
     */
    private void updateConnection() {
        GameData.advanceFrame(16, false, 0);
        switch (role) {
            case 0:
                if (connectionStatus == 2) {
                    connected = true;
                    versusMode = true;
                    setMode((byte) 3);
                    if (versusMode) {
                        sendMessage((byte) 4, new byte[]{1, mode});
                    }
                    cursorY = 124;
                    selectionLocked = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the two copies of each scenery layer under the camera. When the camera passes the end
     * of one copy, that copy jumps to just after the other; when it moves back before the leftmost
     * copy, the other copy jumps in front. For example, with width 1429, frontX1 = -10 and frontX2
     * = 1419, and once cameraX passes 1419 frontX1 becomes 1419 + 1429 = 2848. The background
     * copies use cameraX / 2.
     */
    private void updateCamera() {
        if (cameraX > frontX1 + frontWidth) {
            frontX1 = frontX2 + frontWidth;
        }
        if (cameraX > frontX2 + frontWidth) {
            frontX2 = frontX1 + frontWidth;
        }
        if (cameraX / 2 > backX1 + backWidth) {
            backX1 = backX2 + backWidth;
        }
        if (cameraX / 2 > backX2 + backWidth) {
            backX2 = backX1 + backWidth;
        }
        if (frontX2 < frontX1) {
            if (cameraX < frontX2) {
                frontX1 = frontX2 - frontWidth;
            }
        } else if (cameraX < frontX1) {
            frontX2 = frontX1 - frontWidth;
        }
        if (backX2 < backX1) {
            if (cameraX / 2 < backX2) {
                backX1 = backX2 - backWidth;
                return;
            }
        } else if (cameraX / 2 < backX1) {
            backX2 = backX1 - backWidth;
        }
    }

    /**
     * Keeps the player 28 pixels right of the left edge, and the camera does not move before the
     * track start.
     */
    private void followPlayer() {
        cameraX = player.posX - 56 + 28;
        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    /**
     * Mode 3 and 4 pages go to manager scene 12; any other mode goes to scene 3.
     */
    private void returnToMenu() {
        if (mode != 3 && mode != 4) {
            manager.setScene((byte) 3);
            return;
        }
        manager.setScene((byte) 12);
    }

    /**
     * Draws the page for the current mode; race and countdown share one view. In versus the
     * disconnected notice is drawn on top of every page except the Bluetooth menu.
     */
    public final void draw(SpriteSheet rc) {
        switch (mode) {
            case 0:
            case 1:
                drawRaceView(rc);
                break;
            case 2:
                paintResult(rc);
                break;
            case 3:
                paintStage(rc);
                break;
            case 4:
                paintBluetoothMenu(rc);
                break;
            case 5:
                paintIntro(rc);
                break;
            case 6:
                paintCredits(rc);
                break;
            default:
                break;
        }
        if (mode != 4 && versusMode && !connected) {
            paintDisconnected(rc);
        }
    }

    /**
     * Stage-select page. In single-player it shows the stage title and its unlocked levels,
     * shifted by counter during a slide, with blinking arrows toward neighbouring stages that can
     * be entered, and then the card runner at finishX. In versus it shows three stage rows. The
     * cursor sprite and a centred label 30 above it follow cursorY.
     */
    private void paintStage(SpriteSheet rc) {
        rc.setColorRgb(0, 0, 0);
        rc.fillRect(0, 0, 176, 208);
        rc.setColor(16752432);
        rc.fillRect(15, 8, 146, 38);
        rc.setColor(14809599);
        rc.fillRect(15, 54, 146, 150);
        rc.drawImageOffset(2, 15, 54 + (150 - GameData.frameHeights[2]), 146, GameData.frameHeights[2], 146 - GameData.frameWidths[2], 0);
        rc.setColor(0);
        rc.fillRect(0, 156, 176, 8);
        rc.resetClip();
        paintBackground(rc);
        GameData.drawParts(rc, 29, 27, 15);
        String label;
        if (!versusMode) {
            GameManager.textFont.drawString(rc, 59 + counter, 59, "STAGE " + (stage + 1));
            // stage * 3 is the first level of the shown stage, and levels 2 and 3 are hidden while
            // the stage must start at level 1.
            if (levelLocks[stage * 3] == 0) {
                GameManager.textFont.drawString(rc, 59 + counter, 101, "LEVEL 1");
            }
            if (!selectionLocked) {
                if (levelLocks[stage * 3 + 1] == 0) {
                    GameManager.textFont.drawString(rc, 59 + counter, 123, "LEVEL 2");
                }
                if (levelLocks[stage * 3 + 2] == 0) {
                    GameManager.textFont.drawString(rc, 59 + counter, 144, "LEVEL 3");
                }
            }
            label = "LEVEL  1";
            if (cursorY == 145) {
                label = "LEVEL  2";
            } else if (cursorY == 166) {
                label = "LEVEL  3";
            }
            if (stage > 0 && timerTick % 20 == 0 && !selectionLocked) {
                rc.drawImage(50, 48 + counter, 58);
            }
            // stage * 3 + 3 is the first level of the next stage; its lock decides whether the
            // right arrow appears.
            if (stage < 2 && levelLocks[stage * 3 + 3] == 0 && timerTick % 20 == 0 && !selectionLocked) {
                rc.drawImageFlipped(50, 109 + counter, 58, 1);
            }
        } else {
            counter = 0;
            GameManager.textFont.drawString(rc, (176 - GameManager.textFont.stringWidth("BLUETOOTH VS MODE")) / 2, 59, "BLUETOOTH VS MODE");
            GameManager.textFont.drawString(rc, 59, 101, "STAGE 1");
            GameManager.textFont.drawString(rc, 59, 123, "STAGE 2");
            GameManager.textFont.drawString(rc, 59, 144, "STAGE 3");
            label = "STAGE 1";
            if (cursorY == 145) {
                label = "STAGE 2";
            } else if (cursorY == 166) {
                label = "STAGE 3";
            }
        }
        GameData.drawShapeFrame(rc, 16, 28 + GameData.groupOffsetX[16] + counter, cursorY, 0, 0);
        GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth(label)) / 2 + counter, cursorY - 30, label);
        // With the selection locked, the BACK soft key is left out because back is ignored then.
        if (selectionLocked && !versusMode) {
            drawSoftKeys(rc, "CONFIRM", null);
        } else {
            drawSoftKeys(rc, "CONFIRM", "BACK");
        }
        if (!versusMode) {
            GameData.drawShapeFrame(rc, player.animFrame, finishX, 160, 0, 0);
        }
    }

    /**
     * Result page. A win shows the header, the level, the rank badge and the counting score in
     * single-player, or NEXT and BACK in versus. A loss shows the fired banner and the continue
     * countdown until this side is ready. In versus a waiting notice replaces it once this side
     * has pressed select.
     */
    private void paintResult(SpriteSheet rc) {
        rc.setColorRgb(0, 0, 0);
        rc.fillRect(0, 0, 176, 208);
        rc.setColor(7560555);
        rc.fillRect(15, 8, 146, 38);
        rc.setColor(16448255);
        rc.fillRect(15, 54, 146, 102);
        paintBackground(rc);
        rc.resetClip();
        if (player.hasWon) {
            rc.drawImage(87, (146 - GameData.frameWidths[87]) / 2 + 15, 15);
            rc.drawImageOffset(58, 15, 54, 146, 102, 0, 0);
            rc.drawImageOffset(2, 15, 164, 146, 40, 0, -76);
            rc.resetClip();
            GameData.drawParts(rc, 7, 56, 34);
            if (!versusMode) {
                drawSoftKeys(rc, "NEXT", null);
                GameManager.menuFont.drawString(rc, 38, 86, "LEVEL");
                GameManager.menuFont.drawString(rc, 38, 106, "CLASS");
                GameManager.menuFont.drawString(rc, 38, 125, "SCORE");
                // score digits are drawn right to left
                int digitX = 133;
                String scoreText = String.valueOf(displayedScore);
                for (int i = scoreText.length() - 1; i > -1; i--) {
                    GameManager.menuFont.drawString(rc, digitX, 125, "" + scoreText.charAt(i));
                    digitX -= 9;
                }
                if (!gameCompleted) {
                    // Stage-level label from the current level. For example, level 5 in stage
                    // index 1 gives "2-2".
                    String levelText = (stage + 1) + "-" + (level - stage * 3);
                    GameManager.menuFont.drawString(rc, 76, 86, levelText);
                    if (rankShown) {
                        GameData.drawShapeFrame(rc, rankSprite, 110, 99, 0, 0);
                    }
                } else {
                    // During the tally the label comes from level alone: level 5 gives (4 / 3 + 1)
                    // = 2 and 5 - 3 = 2, so "2-2".
                    String levelText = ((level - 1) / 3 + 1) + "-" + (level - (level - 1) / 3 * 3);
                    if (rankShown) {
                        GameManager.menuFont.drawString(rc, 76, 86, levelText);
                        // The bonus text shows only while the count-up for that level is still
                        // running.
                        if (displayedScore != GameManager.score) {
                            if (levelRanks[level - 1] == 34) {
                                GameManager.textFont.drawString(rc, 125, 110, "+500");
                            } else if (levelRanks[level - 1] == 20) {
                                GameManager.textFont.drawString(rc, 125, 110, "+400");
                            } else if (levelRanks[level - 1] == 21) {
                                GameManager.textFont.drawString(rc, 125, 110, "+300");
                            } else if (levelRanks[level - 1] == 22) {
                                GameManager.textFont.drawString(rc, 125, 110, "+200");
                            } else if (levelRanks[level - 1] == 23) {
                                GameManager.textFont.drawString(rc, 125, 110, "+100");
                            } else if (levelRanks[level - 1] == 24) {
                                GameManager.textFont.drawString(rc, 125, 110, "+50");
                            }
                        }
                        GameData.drawShapeFrame(rc, rankSprite, 110, 99, 0, 0);
                    }
                }
            } else {
                drawSoftKeys(rc, "NEXT", "BACK");
            }
        } else {
            // Shows the whole seconds left; for example continueTimer 57 shows 5.
            String continueText = "CONTINUE?  " + continueTimer / 10;
            if (continueTimer < 0) {
                continueText = "GAME OVER";
            }
            GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth("YOU'RE  FIRED!")) / 2, 15, "YOU'RE  FIRED!");
            rc.drawImageOffset(58, 15, 54, 146, 102, 0, 0);
            rc.drawImageOffset(2, 15, 164, 146, 40, 0, -76);
            rc.resetClip();
            GameData.drawParts(rc, 6, 30, 41);
            if ((role == 0 && !hostReady || role == 1 && !clientReady) && !player.hasWon) {
                GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth(continueText)) / 2, 94, continueText);
            }
            drawSoftKeys(rc, "AGAIN", "BACK");
        }
        if ((role == 0 && hostReady || role == 1 && clientReady) && versusMode) {
            GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth("Waiting for an Opponent ")) / 2, 94, "Waiting for an Opponent ");
        }
    }

    /**
     * Finish banner in world x, hidden during the flash, plus a 7-pixel post at finishX + 11 that
     * is drawn even then.
     */
    private void paintFinishLine(SpriteSheet rc) {
        if (!finishFlash) {
            rc.drawImage(14, finishX - cameraX, 64);
        }
        rc.setColor(16777215);
        rc.fillRect(finishX + 11 - cameraX, 118, 7, 50);
    }

    /**
     * Race and countdown view. Normally it draws scenery; during the finish flash it fills the
     * screen with flashColor, which flips each frame. Then it draws the finish line and the lanes.
     * Both devices put runner 0, the host's runner, in the front lane: the host passes laneGap
     * first, the client second. HUD, map and status are left out while flashing, and the ready
     * countdown or a waiting notice is drawn until this side is ready.
     */
    private void drawRaceView(SpriteSheet rc) {
        if (!finishFlash) {
            paintScenery(rc);
        } else {
            if (flashColor == 16777215) {
                flashColor = 16711680;
            } else {
                flashColor = 16777215;
            }
            rc.setColor(flashColor);
            rc.fillRect(0, 0, 176, 208);
        }
        paintFinishLine(rc);
        switch (role) {
            case 0:
                drawLanes(rc, laneGap, (byte) 0);
                break;
            case 1:
                drawLanes(rc, (byte) 0, laneGap);
                break;
            default:
                break;
        }
        if (!finishFlash) {
            rc.resetClip();
            paintPlayerStatus(rc);
            drawTrackMap(rc, player, rival);
            paintHud(rc);
        }
        if (!versusMode) {
            if (!hostReady) {
                paintReady(rc);
            }
        } else {
            switch (role) {
                case 0:
                    if (!hostReady && !finished) {
                        paintReady(rc);
                        break;
                    }
                    if (hostReady && !clientReady && connected) {
                        GameManager.menuFont.drawString(rc, 20, 100, "WAITING CLIENT");
                    }
                    break;
                case 1:
                    if (!clientReady && !finished) {
                        paintReady(rc);
                        break;
                    }
                    if (clientReady && !hostReady && connected) {
                        GameManager.menuFont.drawString(rc, 20, 100, "WAITING SERVER");
                    }
                    break;
                default:
                    break;
            }
        }
        if (starsActive) {
            paintStars(rc);
        }
    }

    /**
     * Countdown image by frame: READY for counter 0 to 9, images 52, 53 and 54 for 10 to 19, 20 to
     * 29 and 30 to 34, then image 86. For example, counter 25 gives 40 - 25 = 15, which selects
     * image 53.
     */
    private void paintReady(SpriteSheet rc) {
        if (40 - counter > 30) {
            GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth("READY")) / 2, 55, "READY");
            return;
        }
        if (40 - counter > 20) {
            rc.drawImage(52, (176 - GameData.frameWidths[52]) / 2, 55);
            return;
        }
        if (40 - counter > 10) {
            rc.drawImage(53, (176 - GameData.frameWidths[53]) / 2, 55);
            return;
        }
        if (40 - counter > 5) {
            rc.drawImage(54, (176 - GameData.frameWidths[54]) / 2, 55);
            return;
        }
        rc.drawImage(86, (176 - GameData.frameWidths[86]) / 2, 50);
    }

    /**
     * Paints both lanes back to front: back obstacles, the front runner's shots, the back runner,
     * front obstacles, the back runner's shots, the front runner, and last up to three type 4
     * overlays. Drawing image 64 after the front runner puts it on top of that runner. Obstacles
     * are drawn only from 100 pixels left of the screen to 100 pixels past its right edge.
     */
    private void drawLanes(SpriteSheet rc, byte firstOffset, byte secondOffset) {
        // up to three type-4 obstacles of the front lane get a footprint drawn on top
        int footprint1 = this.playerObstacles.length;
        int footprint2 = this.playerObstacles.length;
        int footprint3 = this.playerObstacles.length;
        Actor[] backObstacles;
        Runner backRunner;
        int backLane;
        Actor[] frontObstacles;
        Runner frontRunner;
        int frontLane;
        // A larger first offset puts the rival's lane behind and the player's in front; otherwise
        // the roles swap.
        if (firstOffset > secondOffset) {
            backObstacles = this.rivalObstacles;
            backRunner = this.rival;
            backLane = 1;
            frontObstacles = this.playerObstacles;
            frontRunner = this.player;
            frontLane = 0;
        } else {
            backObstacles = this.playerObstacles;
            backRunner = this.player;
            backLane = 0;
            frontObstacles = this.rivalObstacles;
            frontRunner = this.rival;
            frontLane = 1;
        }
        for (int i = 0; i < backObstacles.length; i++) {
            if (cameraX + 176 + 100 > backObstacles[i].posX && backObstacles[i].posX + 100 > cameraX) {
                // In the back lane types 4 and 2 are drawn at the front lane's lower y.
                if (backObstacles[i].type != 4 && backObstacles[i].type != 2) {
                    backObstacles[i].draw(rc, cameraX, laneY1, backLane);
                } else {
                    backObstacles[i].draw(rc, cameraX, laneY1 + laneGap, backLane);
                }
            }
        }
        if (frontRunner.hasProjectiles()) {
            for (byte i = 0; i < frontRunner.projectileTypes.length; i++) {
                int projX = frontRunner.projectileX[i];
                if (cameraX + 176 > projX && projX + 170 > cameraX) {
                    frontRunner.drawProjectiles(rc, (short) (laneY1 + laneGap), frontLane, cameraX);
                }
            }
        }
        if (backRunner.posX > cameraX && cameraX + 176 + 100 > backRunner.posX) {
            backRunner.draw(rc, laneY1, backLane, cameraX);
        }
        for (int i = 0; i < frontObstacles.length; i++) {
            if (cameraX + 176 + 100 > frontObstacles[i].posX && frontObstacles[i].posX + 100 > cameraX) {
                // In the front lane type 2 is not drawn and type 4 is only remembered for the
                // overlay; the array length marks an unused overlay slot.
                if (frontObstacles[i].type != 4) {
                    if (frontObstacles[i].type != 2) {
                        frontObstacles[i].draw(rc, cameraX, laneY2 + laneGap, frontLane);
                    }
                } else if (footprint1 == this.playerObstacles.length) {
                    footprint1 = i;
                } else if (footprint2 == this.playerObstacles.length) {
                    footprint2 = i;
                } else {
                    footprint3 = i;
                }
            }
        }
        if (backRunner.hasProjectiles()) {
            for (byte i = 0; i < backRunner.projectileTypes.length; i++) {
                int projX = backRunner.projectileX[i];
                if (cameraX + 176 > projX && projX + 170 > cameraX) {
                    backRunner.drawProjectiles(rc, laneY1, backLane, cameraX);
                }
            }
        }
        if (frontRunner.posX + 40 > cameraX && cameraX + 176 + 100 > frontRunner.posX) {
            frontRunner.draw(rc, (short) (laneY2 + laneGap), frontLane, cameraX);
        }
        if (footprint1 != this.playerObstacles.length) {
            rc.resetClip();
            rc.drawImage(64, frontObstacles[footprint1].posX - GameData.groupOffsetX[4] - cameraX, laneY2 + laneGap - GameData.groupOffsetY[4]);
        }
        if (footprint2 != this.playerObstacles.length) {
            rc.drawImage(64, frontObstacles[footprint2].posX - GameData.groupOffsetX[4] - cameraX, laneY2 + laneGap - GameData.groupOffsetY[4]);
        }
        if (footprint3 != this.playerObstacles.length) {
            rc.drawImage(64, frontObstacles[footprint3].posX - GameData.groupOffsetX[4] - cameraX, laneY2 + laneGap - GameData.groupOffsetY[4]);
        }
    }

    /**
     * Race HUD: markers every 300 world pixels up to the finish, the distance left, the
     * stage-level label in single-player, and a win or lose banner once the end animation shows.
     */
    private void paintHud(SpriteSheet rc) {
        rc.resetClip();
        for (int markerX = 0; markerX < finishX; markerX += 300) {
            if (cameraX + 176 - 10 > markerX) {
                rc.drawImage(6, markerX - cameraX, 40);
            }
        }
        // Distance is (trackLength - player x) / 10 + 5, shown as 0 after the finish or when
        // negative. For example, 6000 - 1200 gives 480 + 5 = 485m.
        int distance = (trackLength - player.posX) / 10;
        distance += 5;
        if (distance < 0 || finished) {
            distance = 0;
        }
        String text = distance + "m";
        GameManager.digitFont.drawString(rc, 20, 14, text);
        if (!versusMode) {
            GameManager.digitFont.drawString(rc, 140, 14, (stage + 1) + "-" + (level - stage * 3));
        }
        if (player.animFrame == player.winSprite && finished) {
            GameData.drawParts(rc, 39, 34, 55);
            return;
        }
        if (player.animFrame == player.loseSprite && finished) {
            GameData.drawParts(rc, 19, 38, 55);
        }
    }

    /**
     * Bluetooth menu page: panels, the HOST and JOIN rows at y 65 and 105, the wrapped status text
     * from y 130, and the cursor with a label 30 above it; cursorY 125 means JOIN.
     */
    private void paintBluetoothMenu(SpriteSheet rc) {
        rc.setColorRgb(0, 0, 0);
        rc.fillRect(0, 0, 176, 208);
        rc.setColor(6019819);
        rc.fillRect(15, 8, 146, 38);
        rc.setColor(15269631);
        rc.fillRect(15, 54, 146, 146);
        rc.drawImageOffset(2, 15, 72, 146, 146, -30, 0);
        rc.resetClip();
        paintBackground(rc);
        GameData.drawParts(rc, 37, 18, 15);
        drawSoftKeys(rc, "SELECT", "BACK");
        if (connectionStatus == 7) {
            statusText = "Connection Unaccepted";
        }
        rc.setColorRgb(255, 0, 0);
        GameManager.textFont.drawString(rc, (176 - GameManager.textFont.stringWidth("HOST")) / 2, 65, "HOST");
        GameManager.textFont.drawString(rc, (176 - GameManager.textFont.stringWidth("JOIN")) / 2, 105, "JOIN");
        String[] lines = GameManager.textFont.wrapText(statusText.toCharArray(), 140);
        for (int i = 0; i < lines.length; i++) {
            GameManager.textFont.drawString(rc, 20, 130 + i * (GameManager.textFont.getLineHeight() + 3), " " + lines[i]);
        }
        GameData.drawShapeFrame(rc, 16, 85, cursorY, 0, 0);
        String label = "HOST";
        if (cursorY == 125) {
            label = "JOIN";
        }
        GameManager.menuFont.drawString(rc, (176 - GameManager.menuFont.stringWidth(label)) / 2, cursorY - 30, label);
    }

    /**
     * Mini map across the top between x 20 and 150. Within 1000 of the end it is pinned to the
     * track's final stretch; otherwise it follows the runner at 130 map pixels per 1000 world
     * pixels. Item boxes (type 9) use icon 49 and all other obstacles icon 84.
     */
    private void drawTrackMap(SpriteSheet rc, Runner runner, Runner opponent) {
        // scale and shift place world x trackLength - 1000 at map x 41 and trackLength at x 139.
        // For example, trackLength 6000 gives scale 588 and shift 490, so x 5000 maps to 490 - 490
        // + 41 = 41.
        int scale = 98 * trackLength / 1000;
        int shift = (trackLength - 1000) * scale / trackLength;
        rc.resetClip();
        rc.drawImage(125, 11, 0);
        rc.drawImageFlipped(125, 90, 0, 1);
        rc.resetClip();
        // close to the finish the whole track is shown, otherwise a window around the runner
        if (trackLength - runner.posX < 1000) {
            for (int i = 0; i < playerObstacles.length; i++) {
                if (playerObstacles[i].posX * scale / trackLength - shift + 41 > 20) {
                    if (playerObstacles[i].type == 9) {
                        rc.drawImage(49, playerObstacles[i].posX * scale / trackLength - shift + 41, 3);
                    } else {
                        rc.drawImage(84, playerObstacles[i].posX * scale / trackLength - shift + 41, 3);
                    }
                }
            }
            if (opponent.posX * scale / trackLength - shift + 41 > 20) {
                rc.drawImage(83, opponent.posX * scale / trackLength - shift + 41, 0);
            }
            rc.drawImage(82, runner.posX * scale / trackLength - shift + 41, 0);
            rc.drawImage(85, 141, 0);
            return;
        }
        // Relative mode: an obstacle d pixels ahead sits at d * 130 / 1000 + 52, so 500 ahead
        // gives 65 + 52 = 117. Opponent icons use + 41 and the runner stays fixed at 41.
        for (int i = 0; i < playerObstacles.length; i++) {
            if ((playerObstacles[i].posX - runner.posX) * 130 / 1000 + 11 + 41 > 20
                    && (playerObstacles[i].posX - runner.posX) * 130 / 1000 + 11 + 41 < 150) {
                if (playerObstacles[i].type == 9) {
                    rc.drawImage(49, (playerObstacles[i].posX - runner.posX) * 130 / 1000 + 11 + 41, 3);
                } else {
                    rc.drawImage(84, (playerObstacles[i].posX - runner.posX) * 130 / 1000 + 11 + 41, 3);
                }
            }
        }
        if ((opponent.posX - runner.posX) * 130 / 1000 + 41 > 20 && (opponent.posX - runner.posX) * 130 / 1000 + 41 < 150) {
            rc.drawImage(83, (opponent.posX - runner.posX) * 130 / 1000 + 41, 0);
        }
        rc.drawImage(82, 41, 0);
    }

    /**
     * Draws the soft-key panels at the bottom. The left label is centred in a 69-pixel panel from
     * x 5; a right "CONFIRM" gets a 69-pixel panel from x 102, any other right label a 58-pixel
     * panel from x 113. A null label leaves its side empty.
     */
    private void drawSoftKeys(SpriteSheet rc, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            GameData.drawParts(rc, 10, 5, 174);
            GameManager.textFont.drawString(rc, 5 + (69 - GameManager.textFont.stringWidth(leftLabel)) / 2, 182, leftLabel);
        }
        if (rightLabel != null) {
            if (!rightLabel.equals("CONFIRM")) {
                GameData.drawParts(rc, 40, 113, 174);
                GameManager.textFont.drawString(rc, 113 + (58 - GameManager.textFont.stringWidth(rightLabel)) / 2, 182, rightLabel);
                return;
            }
            GameData.drawParts(rc, 41, 102, 174);
            GameManager.textFont.drawString(rc, 102 + (69 - GameManager.textFont.stringWidth(rightLabel)) / 2, 182, rightLabel);
        }
    }

    /**
     * Bottom status bar: the held item's icon, the item roll animation, and the time bar with its
     * marker.
     */
    private void paintPlayerStatus(SpriteSheet rc) {
        GameData.drawParts(rc, 8, 0, 168);
        rc.resetClip();
        if (player.item != 0 && !player.itemRolling) {
            int icon;
            // Icon per item: 11 uses 72, 10 uses 70, 39 and 56 use 75, and every other non-zero
            // item uses 76.
            if (player.item == 11) {
                icon = 72;
            } else if (player.item == 10) {
                icon = 70;
            } else if (player.item != 39 && player.item != 56) {
                icon = 76;
            } else {
                icon = 75;
            }
            rc.drawImage(icon, 176 - GameData.frameWidths[icon], 208 - GameData.frameHeights[icon]);
        }
        // The roll animation advances here, at draw time, cycling icons by itemRollTick % 4 with
        // the same stage limits as the pickup odds, and ends after tick 20. handleRaceKey can skip
        // it by jumping the tick to 21.
        if (player.itemRolling) {
            player.itemRollTick++;
            if (player.itemRollTick < 21) {
                int icon;
                if (player.itemRollTick % 4 == 0) {
                    icon = 76;
                } else if (player.itemRollTick % 4 == 1) {
                    icon = 70;
                } else if (player.itemRollTick % 4 == 2) {
                    if (stage < 1 && !versusMode) {
                        icon = 76;
                    } else {
                        icon = 72;
                    }
                } else if (stage < 2 && !versusMode) {
                    icon = 70;
                } else {
                    icon = 75;
                }
                rc.drawImage(icon, 176 - GameData.frameWidths[icon], 208 - GameData.frameHeights[icon]);
            } else {
                player.itemRolling = false;
            }
        }
        rc.resetClip();
        // The bar image is clipped to timeLeft / timeMax of its width, so 51 of 102 shows half.
        rc.drawImageOffset(15, 42, 190, timeLeft * GameData.frameWidths[15] / timeMax, 15, 0, 0);
        // Marker segment: timeLeft / 7, capped at 13, drawn at segment * 7 + 42 together with the
        // segment before it. For example, timeLeft 50 gives segment 7, at x 91 and 84.
        int segment = timeLeft / 7;
        if (segment > 13) {
            segment = 13;
        }
        rc.resetClip();
        if (timeLeft != 0) {
            rc.drawImage(57, segment * 7 + 42, 190);
            if (segment > 0) {
                segment--;
                rc.drawImage(57, segment * 7 + 42, 190);
            }
        }
    }

    /**
     * Clears the screen, draws both background copies at half camera speed and both foreground
     * copies at full speed for parallax, then repeats the ground tile every groundStep pixels from
     * 0 to 500 past the track end.
     */
    private void paintScenery(SpriteSheet rc) {
        rc.setColorRgb(0, 0, 0);
        rc.fillRect(0, 0, 176, 208);
        GameData.drawParts(rc, backSprite, backX1 - cameraX / 2, scrollY);
        GameData.drawParts(rc, backSprite, backX2 - cameraX / 2, scrollY);
        GameData.drawParts(rc, frontSprite, frontX1 - cameraX, -25);
        GameData.drawParts(rc, frontSprite, frontX2 - cameraX, -25);
        for (int tileX = 0; tileX < trackLength + 500; tileX += groundStep) {
            GameData.drawParts(rc, groundSprite, tileX - cameraX, 114);
        }
        rc.resetClip();
    }

    /**
     * Routes a key press to the handler for the current mode.
     */
    public final void keyPressed(int key) {
        switch (mode) {
            case 0:
                handleRaceKey(key);
                return;
            case 1:
                handleCountdownKey(key);
                return;
            case 2:
                handleResultKey(key);
                return;
            case 3:
                handleStageKey(key);
                return;
            case 4:
                handleBluetoothKey(key);
                return;
            case 5:
                handleIntroKey(key);
                return;
            case 6:
                handleCreditsKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * During the countdown, -7 pauses to manager scene 6 with lock 1 and -6 leaves to the menu;
     * both first tell the peer to clear this side's ready flag.
     */
    private void handleCountdownKey(int key) {
        switch (key) {
            case -7:
                sendResume(role);
                manager.setLock((byte) 1);
                manager.setScene((byte) 6);
                break;
            case -6:
                sendResume(role);
                manager.setLock((byte) 1);
                returnToMenu();
                return;
            default:
                break;
        }
    }

    /**
     * In the credits, down (-2 or KEY_NUM8) speeds up the scroll until the key is released.
     */
    private void handleCreditsKey(int key) {
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                downPressed = true;
                break;
            default:
                break;
        }
    }

    /**
     * In the intro, -6 skips straight to the chosen level, and down speeds up the scroll while
     * held.
     */
    private void handleIntroKey(int key) {
        switch (key) {
            case -6:
                if (cursorY == 124) {
                    startLevel(stage, (byte) (1 + stage * 3));
                    return;
                }
                if (cursorY == 145) {
                    startLevel(stage, (byte) (2 + stage * 3));
                    return;
                }
                if (cursorY == 166) {
                    startLevel(stage, (byte) (3 + stage * 3));
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                downPressed = true;
                return;
            default:
                break;
        }
    }

    /**
     * Stage-select keys: back, confirm, page slides, cursor moves and quit. In versus the host's
     * cursor moves also change stage, and any cursor change is sent to the client as [24, cursor
     * as four bytes, stage]. The client's cursor keys are ignored, so its page follows the host.
     */
    private void handleStageKey(int key) {
        int previousCursorY = this.cursorY;
        switch (key) {
            case -7:
                // Versus back closes the link and leaves; single-player back leaves only while the
                // selection is not locked.
                if (versusMode) {
                    sendPause(role);
                    BluetoothManager.getInstance().stop();
                    returnToMenu();
                }
                if (!selectionLocked) {
                    returnToMenu();
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // In versus only the host starts a stage, directly and without the intro;
                // startLevel then sets level 99 for the race.
                if (role == 0 && versusMode) {
                    if (!selectionLocked && !versusMode) {
                        scrollY = 180;
                        setMode((byte) 5);
                        break;
                    }
                    if (this.cursorY == 124) {
                        startLevel(stage, (byte) (1 + stage * 3));
                        break;
                    }
                    if (this.cursorY == 145) {
                        startLevel(stage, (byte) (2 + stage * 3));
                        break;
                    }
                    if (this.cursorY == 166) {
                        startLevel(stage, (byte) (3 + stage * 3));
                    }
                    break;
                }
                // Single-player confirm only launches the card run; updateStageSelect starts the
                // level when the card leaves the screen.
                if (!versusMode) {
                    cardLaunched = true;
                    player.setAction(0, 0, 0);
                    GameData.clearFlag(0, 1);
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                // A page slide needs the neighbouring stage's first level to be unlocked, and no
                // slide or card run may be in progress.
                if (stage < 2 && levelLocks[stage * 3 + 3] == 0 && !versusMode && !selectionLocked && !cardLaunched
                        && !leftPressed && !rightPressed) {
                    rightPressed = true;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (stage > 0 && levelLocks[stage * 3 - 3] == 0 && !versusMode && !selectionLocked && !cardLaunched
                        && !leftPressed && !rightPressed) {
                    leftPressed = true;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // The cursor moves down one row (21 pixels) only onto an unlocked level and not
                // past row 166; in versus the stage index moves with it.
                if (versusMode && role != 0 || this.cursorY >= 166) {
                    break;
                }
                if (this.cursorY == 124 && !selectionLocked && !cardLaunched) {
                    if (levelLocks[stage * 3 + 1] == 0) {
                        this.cursorY += 21;
                    }
                } else if (this.cursorY == 145 && levelLocks[stage * 3 + 2] == 0) {
                    this.cursorY += 21;
                }
                if (versusMode) {
                    stage++;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (versusMode && role != 0 || this.cursorY <= 124 || selectionLocked || cardLaunched) {
                    break;
                }
                this.cursorY -= 21;
                if (versusMode) {
                    stage--;
                }
                break;
            // KEY_NUM9 closes the link and asks the manager to stop.
            case Canvas.KEY_NUM9:
                sendPause(role);
                BluetoothManager.getInstance().stop();
                manager.stop();
                break;
            default:
                break;
        }
        if (versusMode && previousCursorY != this.cursorY) {
            playerPosBytes = writeInt(this.cursorY, playerPosBytes);
            byte[] message = new byte[6];
            message[0] = 24;
            for (int i = 0; i < 4; i++) {
                message[i + 1] = playerPosBytes[i];
            }
            message[5] = stage;
            sendMessage((byte) 4, message);
        }
    }

    /**
     * Result-screen keys. Back leaves (after offering high-score entry on a loss). Confirm readies
     * up in versus. In single-player confirm ends a completed game, advances after a win while
     * unlocking and saving the next level, or retries after a loss.
     */
    private void handleResultKey(int key) {
        // the first key press only finishes the score count-up
        if (displayedScore != GameManager.score) {
            displayedScore = GameManager.score;
            return;
        }
        // The remaining keys act only once the shown score equals the total.
        switch (key) {
            case -7:
                if (versusMode) {
                    sendPause(role);
                    BluetoothManager.getInstance().stop();
                    manager.setLock((byte) 0);
                    returnToMenu();
                    return;
                }
                // A loss ends the run: scene 10 when manager.isHighScore() agrees, otherwise the
                // menu.
                if (!player.hasWon) {
                    if (manager.isHighScore()) {
                        manager.setScene((byte) 10);
                        return;
                    }
                    manager.setLock((byte) 0);
                    returnToMenu();
                    return;
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (versusMode) {
                    if (role == 1) {
                        clientReady = true;
                        sendReady(role);
                        return;
                    }
                    hostReady = true;
                    sendReady(role);
                    return;
                }
                if (gameCompleted && level == 9 && displayedScore == GameManager.score) {
                    if (manager.isHighScore()) {
                        manager.setScene((byte) 10);
                        return;
                    }
                    returnToMenu();
                    return;
                }
                if (!gameCompleted) {
                    if (player.hasWon) {
                        // Clearing a stage's third level in stage 0 or 1 goes back to stage select
                        // on the next stage with the selection locked. The next level is unlocked
                        // at index level, which is level + 1 minus one; for example, clearing
                        // level 3 unlocks index 3, the first level of stage 2.
                        if (level % 3 == 0) {
                            if (stage < 2) {
                                player = new Runner((byte) 0, 20, 160);
                                finishX = -30;
                                cardLaunched = false;
                                setMode((byte) 3);
                                selectionLocked = true;
                                cursorY = 124;
                                stage++;
                                levelLocks = GameManager.loadStage();
                                levelLocks[level] = 0;
                                GameManager.saveStage(levelLocks);
                                return;
                            }
                            break;
                        }
                        // Otherwise the next level in the same stage starts, and its lock entry
                        // (index level - 1 after the increment) is cleared and saved.
                        startLevel(stage, ++level);
                        levelLocks = GameManager.loadStage();
                        levelLocks[level - 1] = 0;
                        GameManager.saveStage(levelLocks);
                        return;
                    }
                    // After a loss the same level restarts.
                    startLevel(stage, level);
                    return;
                }
                break;
            case Canvas.KEY_NUM9:
                sendPause(role);
                BluetoothManager.getInstance().stop();
                manager.stop();
                break;
            default:
                break;
        }
    }

    /**
     * Bluetooth menu keys: back closes the link and returns to single-player, confirm starts
     * hosting (cursor 95) or joining (cursor 125) once, and up and down move the cursor while
     * nothing has been chosen.
     */
    private void handleBluetoothKey(int key) {
        switch (key) {
            case -7:
                BluetoothManager.getInstance().stop();
                versusMode = false;
                returnToMenu();
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (!selectionLocked) {
                    selectionLocked = true;
                    if (cursorY == 95) {
                        role = 0;
                        connectBluetooth((byte) 1);
                        versusMode = true;
                        return;
                    }
                    if (cursorY == 125) {
                        role = 1;
                        connectBluetooth((byte) 2);
                        versusMode = true;
                        return;
                    }
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (!selectionLocked) {
                    cursorY = 125;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (!selectionLocked) {
                    cursorY = 95;
                    return;
                }
                break;
            case Canvas.KEY_NUM9:
                BluetoothManager.getInstance().stop();
                manager.stop();
                return;
            default:
                break;
        }
    }

    /**
     * Race keys while the result is open. The soft keys pause or leave, each first telling the
     * peer to clear this side's ready flag. Movement and fire set one-shot flags only when the
     * runner's current state allows the move. The first fire press during an item roll only ends
     * the roll, so the next press throws.
     */
    private void handleRaceKey(int key) {
        if (!finished) {
            switch (key) {
                case -7:
                    sendResume(role);
                    manager.setLock((byte) 1);
                    manager.setScene((byte) 6);
                    break;
                case -6:
                    sendResume(role);
                    manager.setLock((byte) 1);
                    returnToMenu();
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    if (player.itemRollTick < 21) {
                        player.itemRollTick = 21;
                        break;
                    }
                    if (!player.sliding && !player.jumping && !player.ducking && !player.falling && !player.riding
                            && !player.mounting && !player.stumbling && !player.throwing && player.item != 0
                            && !player.stunned && !player.stunned && !player.climbing && !player.descending) {
                        firePressed = true;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (!player.sliding && !player.jumping && !player.ducking && !player.falling && !player.riding
                            && !player.mounting && !player.stumbling && !player.stunned && !player.stunned
                            && !player.climbing && !player.descending) {
                        leftPressed = true;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (!player.sliding && !player.jumping && !player.ducking && !player.falling && !player.riding
                            && !player.climbing && !player.descending && !player.mounting && !player.stumbling
                            && !player.stunned && !player.stunned) {
                        downPressed = true;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (!player.sliding && !player.jumping && !player.ducking && !player.falling && !player.stunned
                            && !player.stunned && !player.stumbling) {
                        upPressed = true;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Any key after the finish empties the time bar, so the end-of-race drain is skipped.
        timeLeft = 0;
    }

    /**
     * Only the intro and credits track key releases, to end the faster scroll; races and menus act
     * on press alone.
     */
    public final void keyReleased(int key) {
        switch (mode) {
            case 0:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                clearKeyUpMode(key);
                return;
            case 6:
                clearKeyUp(key);
                break;
            default:
                break;
        }
    }

    private void clearKeyUp(int key) {
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                downPressed = false;
                break;
            default:
                break;
        }
    }

    private void clearKeyUpMode(int key) {
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                downPressed = false;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the link as server (role byte 1) or client (role byte 2) under a fixed service id
     * shared by both sides, registering this screen for callbacks. The status text moves to
     * waiting, connecting, disabled or turn-on-Bluetooth. Returns false when Bluetooth is
     * unavailable or the start fails, and true otherwise, including for any other role byte.
     */
    public final boolean connectBluetooth(byte connectionRole) {
        if (!BluetoothLink.isBluetoothAvailable()) {
            setConnectionStatus((byte) 6);
            return false;
        }
        if (connectionRole == 1) {
            if (!BluetoothManager.getInstance().startServer(1, "1F2F3F4F5F6F7F8F9FA0B0C0D0E0F010", this)) {
                setConnectionStatus((byte) 10);
                return false;
            }
            setConnectionStatus((byte) 8);
        } else if (connectionRole == 2) {
            if (!BluetoothManager.getInstance().startClient("1F2F3F4F5F6F7F8F9FA0B0C0D0E0F010", this)) {
                setConnectionStatus((byte) 10);
                return false;
            }
            setConnectionStatus((byte) 9);
        }
        return true;
    }

    /**
     * All packets go through BluetoothManager.broadcast; every call in this class passes channel
     * 4, and incoming packets arrive as event 4 in onEvent.
     */
    public static final void sendMessage(byte channel, byte[] data) {
        BluetoothManager.getInstance().broadcast(channel, data);
    }

    /**
     * Stores the status and sets the matching menu text. Status 3, a lost or refused session,
     * closes the link and returns to the menu; 7 gets its text at draw time in paintBluetoothMenu.
     */
    public final void setConnectionStatus(byte status) {
        this.connectionStatus = status;
        if (status == 2) {
            statusText = "Ready";
        }
        if (status == 8) {
            statusText = "Waiting for an opponent";
            return;
        }
        if (status == 5) {
            statusText = "Accepted";
            return;
        }
        if (status == 9) {
            statusText = "Connecting host...";
            return;
        }
        if (status == 6) {
            statusText = "Bluetooth Disabled";
            return;
        }
        if (status == 10) {
            statusText = "Please turn on Bluetooth.";
            return;
        }
        if (status == 3) {
            BluetoothManager.getInstance().stop();
            manager.setLock((byte) 0);
            returnToMenu();
        }
    }

    /**
     * Callback from BluetoothManager; event codes map onto status codes, and event 4 carries a
     * packet. It is synchronized, so callbacks on this screen run one at a time.
     */
    public final synchronized void onEvent(int event, byte[] data) {
        switch (event) {
            case 0:
                setConnectionStatus((byte) 5);
                return;
            case 1:
                setConnectionStatus((byte) 7);
                return;
            case 2:
                setConnectionStatus((byte) 3);
                return;
            case 3:
                setConnectionStatus((byte) 2);
                break;
            case 4:
                handleMessage(data);
                return;
            case 5:
                setConnectionStatus((byte) 6);
                return;
            default:
                break;
        }
    }

    /**
     * Packets are read by the receiving side's role, and byte 0 is the packet code.
     */
    private void handleMessage(byte[] message) {
        switch (role) {
            case 0:
                handleHostMessage(message);
                return;
            case 1:
                handleClientMessage(message);
                break;
            default:
                break;
        }
    }

    /**
     * Host packet handling. Code 5 queues a client action for the rival if the rival's state and
     * the race allow it; 19 and 21 set and clear the client's readiness, 26 marks the client gone,
     * and 30 asks for a state packet.
     */
    private void handleHostMessage(byte[] message) {
        switch (message[0]) {
            case 5:
                if (message[1] != noAction) {
                    boolean allowed = false;
                    switch (message[1]) {
                        case 1:
                            if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding
                                    && !rival.mounting && !rival.stumbling && !rival.stunned && !rival.stunned && !finished
                                    && !rival.climbing && !rival.descending) {
                                allowed = true;
                            }
                            break;
                        case 2:
                            if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.stunned
                                    && !rival.stunned && !rival.stumbling && !finished) {
                                allowed = true;
                            }
                            break;
                        case 3:
                            if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding
                                    && !rival.mounting && !rival.stumbling && !rival.stunned && !rival.stunned && !finished
                                    && !rival.climbing && !rival.descending) {
                                allowed = true;
                            }
                            break;
                        case 10:
                        case 11:
                        case 14:
                            if (!rival.sliding && !rival.jumping && !rival.ducking && !rival.falling && !rival.riding
                                    && !rival.mounting && !rival.stumbling && !rival.throwing && rival.item != 0
                                    && !rival.stunned && !rival.stunned && !finished && !rival.climbing
                                    && !rival.descending) {
                                allowed = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (allowed) {
                        rivalAction = message[1];
                        return;
                    }
                }
                break;
            case 19:
                clientReady = true;
                return;
            case 21:
                clientReady = false;
                return;
            case 26:
                connected = false;
                return;
            case 30:
                syncNeeded = true;
                break;
            default:
                break;
        }
    }

    /**
     * Client packet handling. It mirrors the host's mode changes, course data, readiness, cursor,
     * finish effects and actions, and eases the runners toward the host's positions. The host's
     * player is this side's rival, so every player/rival pair in host packets is applied the other
     * way round.
     */
    private void handleClientMessage(byte[] message) {
        switch (message[0]) {
            case 1:
                // Mode packet [1, mode]. The countdown resets the versus timing and camera, the
                // race starts both runners and the music, and results clear both ready flags and
                // send code 21 to the host. Mode 3 is the first packet a joining client gets, so
                // it switches on versus play with role 1.
                if (message[1] == 1) {
                    timerTick = 50;
                    level = 99;
                    timeLeft = 73;
                    timerReset = timerTick;
                    timeMax = timeLeft;
                    cameraX = 0;
                    frontX1 = -10;
                    frontX2 = frontX1 + frontWidth;
                    backX1 = 0;
                    backX2 = backX1 + backWidth;
                    counter = 0;
                    clientReady = false;
                    hostReady = false;
                } else if (message[1] == 0) {
                    cameraX = 0;
                    frontX1 = -10;
                    frontX2 = frontX1 + frontWidth;
                    backX1 = 0;
                    backX2 = backX1 + backWidth;
                    player.setAction(0, 0, 0);
                    rival.setAction(0, 0, 1);
                    SoundManager.play(musicTrack, false);
                    finished = false;
                } else if (message[1] == 2) {
                    clientReady = false;
                    hostReady = false;
                    sendResume(role);
                    SoundManager.play(musicTrack, false);
                } else if (message[1] == 3) {
                    versusMode = true;
                    role = 1;
                }
                connected = true;
                setMode(message[1]);
                return;
            case 3:
                // startLevel builds the runners and empty arrays sized for versus play, since
                // versusMode gives 30 slots; the loop then creates each obstacle with the host's
                // type, and positions arrive in packet 4.
                startLevel(stage, (byte) 1);
                for (byte i = 0; i < playerObstacles.length && i + 1 < message.length; i++) {
                    playerObstacles[i] = new Actor();
                    rivalObstacles[i] = new Actor();
                    playerObstacles[i].type = message[i + 1];
                    rivalObstacles[i].type = message[i + 1];
                }
                break;
            case 4:
                {
                    int index = 0;
                    // Reads four big-endian bytes per obstacle for as many as fit in both the
                    // packet and the array, then derives trackLength and the finish exactly as
                    // setObstacles does on the host.
                    for (byte i = 1; i + 3 < message.length && index < playerObstacles.length; i += 4) {
                        int pos = Storage.bytesToInt(message[i], message[i + 1], message[i + 2], message[i + 3]);
                        playerObstacles[index].posX = pos;
                        rivalObstacles[index].posX = pos;
                        index++;
                    }
                    trackLength = playerObstacles[playerObstacles.length - 1].posX + 1000;
                    finishX = trackLength + 30;
                    return;
                }
            case 15:
                counter = 0;
                finished = true;
                return;
            case 22:
                hostReady = false;
                return;
            case 23:
                hostReady = true;
                return;
            case 24:
                cursorY = Storage.bytesToInt(message[1], message[2], message[3], message[4]);
                stage = message[5];
                return;
            case 25:
                connected = false;
                return;
            case 27:
                {
                    // the host's runner is the rival here; move it smoothly towards the received positions
                    if (message.length < stateMessage.length) {
                        return;
                    }
                    int hostPosition = Storage.bytesToInt(message[1], message[2], message[3], message[4]);
                    int clientPosition = Storage.bytesToInt(message[5], message[6], message[7], message[8]);
                    // The rival moves half the gap toward the host's value, at most 5 pixels per
                    // packet, and snaps when the gap is under 2. For example, a gap of 7 moves 3
                    // and a gap of 30 moves 5.
                    if (hostPosition > rival.posX) {
                        int step;
                        if ((step = (hostPosition - rival.posX) / 2) > 5) {
                            step = 5;
                        }
                        if (step < 1) {
                            rival.posX = hostPosition;
                        } else {
                            rival.posX += step;
                        }
                    } else {
                        int step;
                        if ((step = (rival.posX - hostPosition) / 2) > 5) {
                            step = 5;
                        }
                        if (step < 1) {
                            rival.posX = hostPosition;
                        } else {
                            rival.posX -= step;
                        }
                    }
                    // The client's own runner also moves half the gap, but without the 5-pixel
                    // limit, so larger corrections settle faster.
                    if (clientPosition > player.posX) {
                        int step;
                        if ((step = (clientPosition - player.posX) / 2) < 1) {
                            player.posX = clientPosition;
                        } else {
                            player.posX += step;
                        }
                    } else {
                        int step;
                        if ((step = (player.posX - clientPosition) / 2) < 1) {
                            player.posX = clientPosition;
                        } else {
                            player.posX -= step;
                        }
                    }
                    // Byte 13 is the host player's pickup, which belongs to this side's rival; a
                    // non-zero value starts its roll animation.
                    if (message[13] != 0) {
                        rival.item = message[13];
                        rival.itemRolling = true;
                        rival.itemRollTick = 0;
                    }
                    if (message[14] != 0) {
                        player.item = message[14];
                        player.itemRolling = true;
                        player.itemRollTick = 0;
                    }
                    // Every received index is range-checked first; the host's none values (length
                    // + 1, or the projectile count) fail the check and are skipped.
                    if (isIndex(message[15], rivalObstacles.length)) {
                        rivalObstacles[message[15]].ridden = true;
                    }
                    if (isIndex(message[16], playerObstacles.length)) {
                        playerObstacles[message[16]].ridden = true;
                    }
                    // The time bar follows the host's value directly.
                    timeLeft = message[17];
                    if (message[18] != 0) {
                        rival.removeProjectile();
                    }
                    if (message[19] != 0) {
                        player.removeProjectile();
                    }
                    if (isIndex(message[20], rivalObstacles.length)) {
                        rivalObstacles[message[20]].activate(1);
                    }
                    if (isIndex(message[21], playerObstacles.length)) {
                        playerObstacles[message[21]].activate(0);
                    }
                    if (isIndex(message[22], rivalObstacles.length)) {
                        rivalObstacles[message[22]].consumed = true;
                    }
                    if (isIndex(message[23], playerObstacles.length)) {
                        playerObstacles[message[23]].consumed = true;
                    }
                    if (isIndex(message[24], rival.projectileTypes.length) && message[24] < rival.projectileY.length) {
                        rival.projectileY[message[24]] = laneY1 - 10;
                    }
                    if (isIndex(message[25], rival.projectileTypes.length) && message[25] < player.projectileY.length) {
                        player.projectileY[message[25]] = laneY1 - 10;
                    }
                    return;
                }
            case 28:
                finishFlash = true;
                finishFlashTick = 0;
                return;
            case 29:
                finishPause = true;
                finishFlash = false;
                finishPauseTick = 0;
                return;
            case 31:
                finishPauseTick = 2;
                return;
            case 32:
                // End actions 12 and 13 also set finishPauseTick, as checkFinish does on the host.
                if (message[2] == 13 || message[2] == 12) {
                    finishPauseTick = 2;
                }
                if (message[1] == 0) {
                    rival.setAction(message[2], 0, 1);
                    return;
                }
                player.setAction(message[2], 0, 0);
                return;
            case 33:
                if (message[1] == 0) {
                    rival.syncedStandHeight = message[2];
                    return;
                }
                player.syncedStandHeight = message[2];
                break;
            default:
                break;
        }
    }

    /**
     * Range check for indexes taken from packets, used before any array access with them.
     */
    private static boolean isIndex(int index, int length) {
        return index >= 0 && index < length;
    }

    /**
     * Writes value big-endian into the first four bytes of buffer and returns that same buffer.
     * For example, 1000 (0x3E8) becomes 0, 0, 3, -24, in the order that handleClientMessage passes
     * to Storage.bytesToInt.
     */
    public static final byte[] writeInt(int value, byte[] buffer) {
        buffer[0] = (byte) (value >> 24 & 0xff);
        buffer[1] = (byte) (value >> 16 & 0xff);
        buffer[2] = (byte) (value >> 8 & 0xff);
        buffer[3] = (byte) (value & 0xff);
        return buffer;
    }
}
