/*
 * Reads HighScore records as a UTF name followed by a short score. Checks that opening the
 * high-score screen (scene 7) on the first start fills records 1 to 5 with the default table.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class HighScoreTest {
    /**
     * Record ids start at 1, and name and score are joined by one space, so record 1 reads as
     * "ALPHA 5000".
     */
    static String entry(int id) throws Exception {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(Storage.read("HighScore", id)));
        return input.readUTF() + " " + input.readShort();
    }

    @Test
    public void theFirstStartWritesTheDefaultTable() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.chooseMenuItem(1);
        GameHarness.framesUntilScene(7);
        GameHarness.frames(20);
        String[] defaults = {"ALPHA 5000", "BRAVO 4000", "DELTA 3500", "SIGMA 3000", "OMEGA 2500"};
        for (int i = 0; i < defaults.length; i++) {
            assertEquals(defaults[i], entry(i + 1));
        }
    }
}
