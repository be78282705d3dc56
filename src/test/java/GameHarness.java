import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once per JVM in MicroEmulator's headless mode, as Headless does it,
 * and drives the GameManager: keys go through its key methods and each frame is one paint, which
 * updates the scene and draws it. The game's own loop is paused, so runs repeat on any machine.
 */
final class GameHarness {
    static MIDlet midlet;
    static GameManager game;
    private static Image screen;
    private static Graphics graphics;

    static GameManager start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            // a fixed seed for BaseCanvas.randomInt makes tracks and the rival's choices repeatable
            setStatic(BaseCanvas.class, "random", new Random(1));
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            screen = Image.createImage(176, 208);
            graphics = screen.getGraphics();
            waitForGame();
        }
        return game;
    }

    /**
     * A second start of the MIDlet, as after closing it on a phone: the class state that a new VM
     * would have is set back, then startApp builds the game again over the same record stores.
     */
    static GameManager restart() throws Exception {
        setStatic(GameMidlet.class, "started", Boolean.FALSE);
        setStatic(SoundManager.class, "soundEnabled", Boolean.TRUE);
        setStatic(SoundManager.class, "vibrationEnabled", Boolean.TRUE);
        ((GameMidlet) midlet).startApp();
        waitForGame();
        return game;
    }

    private static void setStatic(Class type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitForGame() {
        GameManager previous = game;
        for (int wait = 0; wait < 100 && (game == null || game == previous); wait++) {
            game = (GameManager) Display.getDisplay(midlet).getCurrent();
            sleep(50);
        }
        // the game's own loop stands still, so that only the test steps frames
        game.paused = true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.paint(graphics);
        }
    }

    /** The pixels of a part of the last frame drawn. */
    static int[] pixels(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }

    static void framesUntilScene(int scene) {
        for (int i = 0; i < 300 && game.getSceneIndex() != scene; i++) {
            frames(1);
        }
        assertEquals(scene, game.getSceneIndex());
    }

    static void framesUntilMode(int mode) {
        for (int i = 0; i < 600 && GameScreen.mode != mode; i++) {
            frames(1);
        }
        assertEquals(mode, GameScreen.mode);
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Answers the sound prompt with no, waits out splash and loading and leaves the title. */
    static GameManager toMainMenu() {
        start();
        press(-7);
        framesUntilScene(2);
        press(-5);
        framesUntilScene(3);
        frames(12);
        return game;
    }

    /** Moves down the main menu and confirms; the wipe then opens the item's scene. */
    static void chooseMenuItem(int index) {
        for (int i = 0; i < index; i++) {
            press(-2);
        }
        press(-5);
    }

    /**
     * NEW GAME (after RESUME GAME while a game is kept), then single player or Bluetooth VS: the
     * GameScreen that GameManager builds for it.
     */
    static GameScreen chooseMode(boolean bluetooth) {
        if (start().getSceneIndex() == 0) {
            toMainMenu();
        }
        if (game.getSceneIndex() == 3) {
            chooseMenuItem(game.getLock() == 1 ? 1 : 0);
            framesUntilScene(12);
            frames(12);
        }
        if (bluetooth) {
            press(-2);
        }
        press(-5);
        framesUntilScene(11);
        return (GameScreen) game.scenes[11];
    }

    /** Confirms the level under the cursor, skips the intro and waits out the countdown. */
    static GameScreen toRace() {
        GameScreen screen = chooseMode(false);
        press(-5);
        framesUntilMode(5);
        press(-6);
        framesUntilMode(0);
        return screen;
    }
}
