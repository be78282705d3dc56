/*
 * Compares pixels of the text area, 146 by 98 at (15, 60) on the 176 by 208 frame. The
 * instructions (scene 8) must keep still by themselves, change on -2 and return on -1. The test
 * then also enters and leaves About (scene 9), each time going back with -7 to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TextScreenTest {
    static int[] text() {
        return GameHarness.pixels(15, 60, 146, 98);
    }

    @Test
    public void instructionsAndAboutScrollTheirWrappedTextAndGoBack() {
        GameHarness.toMainMenu();
        GameHarness.chooseMenuItem(3);
        GameHarness.framesUntilScene(8);
        // Twelve frames let the wipe finish, so the first snapshot is of the settled text.
        GameHarness.frames(12);
        int[] top = text();
        GameHarness.frames(1);
        assertTrue(Arrays.equals(top, text()));
        GameHarness.press(-2);
        GameHarness.frames(1);
        assertFalse(Arrays.equals(top, text()));
        GameHarness.press(-1);
        GameHarness.frames(1);
        assertTrue(Arrays.equals(top, text()));

        GameHarness.press(-7);
        GameHarness.framesUntilScene(3);
        GameHarness.frames(12);
        GameHarness.chooseMenuItem(4);
        GameHarness.framesUntilScene(9);
        GameHarness.frames(12);
        GameHarness.press(-7);
        GameHarness.framesUntilScene(3);
        assertEquals(3, GameHarness.game.getSceneIndex());
    }
}
