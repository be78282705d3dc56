import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once per JVM in MicroEmulator's headless mode, as Headless does it,
 * and drives the GameManager: keys go through its key methods and each frame is one paint, which
 * updates the scene and draws it.
 */
final class GameHarness {
    static MIDlet midlet;
    static GameManager game;
    private static Graphics graphics;

    static GameManager start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            for (int wait = 0; game == null && wait < 100; wait++) {
                game = (GameManager) Display.getDisplay(midlet).getCurrent();
                sleep(50);
            }
            graphics = Image.createImage(176, 208).getGraphics();
        }
        return game;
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

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }
}
