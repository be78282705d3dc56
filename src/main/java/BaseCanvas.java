/*
 * Drives a scene-based game on a MIDP canvas. A thread started by start runs a fixed-rate loop
 * that repaints. paint first updates the current scene frameSkip+1 times, then draws it through a
 * shared SpriteSheet, offset so a 176x208 play area sits centered with filled borders. Key events,
 * pause and resume go to scenes[sceneIndex], which subclasses fill. hideNotify pauses; showNotify
 * sets resumePending, which the loop turns into resumeScene before its next repaint. The loop
 * exits after stop and then destroys the MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas
        extends Canvas
        implements Runnable {

    protected byte sceneIndex;
    protected Screen[] scenes;
    private SpriteSheet renderer;
    private static Random random;
    private int frameDelay = 100;
    private MIDlet midlet;
    protected boolean running;
    protected boolean paused;
    protected boolean resumePending;
    private boolean fullScreen = true;
    private int frameSkip;
    protected static final Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int offsetX;
    private int offsetY;
    private int borderColor;

    /**
     * The SoundManager is constructed here, but the canvas keeps no reference to it.
     */
    public BaseCanvas(MIDlet midlet, short spriteCacheSize, short soundCacheSize) {
        this.midlet = midlet;
        setFullScreenMode(true);
        renderer = new SpriteSheet(spriteCacheSize);
        new SoundManager(soundCacheSize, Display.getDisplay(midlet));
    }

    public final void start() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected final synchronized void pauseScene() {
        scenes[sceneIndex].pause();
    }

    protected final synchronized void resumeScene() {
        scenes[sceneIndex].resume();
    }

    /**
     * Synchronized on the canvas like the key handlers, so input never reaches a scene during its
     * update or draw.
     */
    protected final synchronized void paint(Graphics g) {
        for (int i = 0; i <= frameSkip; i++)
            updateScene();
        g.setFont(fontSmall);
        renderer.setGraphics(g);
        renderer.translate(offsetX, offsetY);
        scenes[sceneIndex].draw(renderer);
        // fill the borders around the centered 176x208 area
        if (offsetY > 0 || offsetX > 0) {
            renderer.translate(-offsetX, -offsetY);
            renderer.setClip(0, 0, getWidth(), getHeight());
            renderer.setColor(borderColor);
        }
        if (offsetY > 0) {
            renderer.fillRect(0, 0, getWidth(), offsetY);
            // The extra row covers the pixel left over when the spare height is odd. E.g. height
            // 321 gives offsetY 56 and a bottom band from 264 to 321.
            renderer.fillRect(0, 208 + offsetY, getWidth(), offsetY + 1);
        }
        if (offsetX > 0) {
            renderer.fillRect(0, offsetY, offsetX, 208);
            renderer.fillRect(offsetX + 176, offsetY, offsetX + 1, 208);
        }
    }

    protected final synchronized void keyReleased(int key) {
        scenes[sceneIndex].keyReleased(key);
    }

    protected final synchronized void keyPressed(int key) {
        scenes[sceneIndex].keyPressed(key);
    }

    protected final synchronized void updateScene() {
        scenes[sceneIndex].update();
    }

    public final void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public final void run() {
        while (! running) {
            // The delay scales with frameSkip because each paint runs frameSkip+1 updates. At 100
            // ms with no skipping, a frame that took 30 ms sleeps 70.
            int delayMs = frameDelay * (frameSkip + 1);
            long startTime = System.currentTimeMillis();
            long elapsed;
            if (! paused) {
                if (resumePending) {
                    resumeScene();
                    resumePending = false;
                }
                repaint();
                // serviceRepaints blocks until paint finishes, so the elapsed time includes the
                // update and the draw.
                serviceRepaints();
            }
            if ((elapsed = System.currentTimeMillis() - startTime) < delayMs) {
                try {
                    Thread.sleep(delayMs - elapsed);
                } catch (Exception e) {}
            }
        }
        midlet.notifyDestroyed();
    }

    public final SpriteSheet getRenderer() {
        return renderer;
    }

    public final int getSceneIndex() {
        return sceneIndex;
    }

    public static final int randomInt(int max) {
        if (random == null)
            random = new Random(System.currentTimeMillis());
        int result;
        // Draws from 0..max and rejects 0, so the result is 0..max-1; e.g. max 3 gives 0, 1 or 2.
        while ((result = Math.abs(random.nextInt()) % (max + 1)) == 0)
            ;
        return result - 1;
    }

    public final void stop() {
        running = true;
    }

    protected final void hideNotify() {
        paused = true;
        pauseScene();
    }

    protected final void showNotify() {
        if (paused) {
            paused = false;
            resumePending = true;
        } else
            layout(fullScreen, borderColor);
    }

    public final void layout(boolean fullScreen, int color) {
        this.fullScreen = fullScreen;
        if (this.fullScreen) {
            // Subtraction binds tighter than the shift, so this is half the spare space. E.g. a
            // 240x320 screen gives offsets 32 and 56.
            offsetX = getWidth() - 176 >> 1;
            offsetY = getHeight() - 208 >> 1;
            borderColor = color;
        } else
            offsetX = (offsetY = 0);
    }
}
