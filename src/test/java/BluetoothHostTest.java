/*
 * Runs the game through the harness as a Bluetooth host with a simulated peer. A first pass picks
 * the mode and backs out to scene 12. A second pass hosts, lets the peer join and checks each
 * message the peer receives. A final message from the peer drops the connection, and the game
 * returns to scene 12.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BluetoothHostTest {
    @Test
    public void aHostAcceptsAPeerSendsTheStageSelectAndShowsItsQuit() throws Exception {
        BluetoothPeer.setUp();
        GameHarness.chooseMode(true);
        assertEquals(4, GameScreen.mode);
        GameHarness.press(-5);
        GameHarness.press(-7);
        assertEquals(12, GameHarness.game.getSceneIndex());

        GameScreen host = GameHarness.chooseMode(true);
        GameHarness.press(-5);
        BluetoothPeer client = BluetoothPeer.join();
        assertArrayEquals(new byte[] {3, 1}, client.receive());
        // The mode changes across frames, so the test steps one frame at a time, up to 500, until
        // mode reaches 3.
        for (int i = 0; i < 500 && GameScreen.mode != 3; i++) {
            GameHarness.frames(1);
            GameHarness.sleep(20);
        }
        assertArrayEquals(new byte[] {4, 1, 3}, client.receive());
        assertTrue(host.connected);

        client.send(4, (byte) 26);
        // The disconnect shows up without any frame step, so the test waits up to 100 times 50 ms
        // for connected to clear.
        for (int i = 0; i < 100 && host.connected; i++) {
            GameHarness.sleep(50);
        }
        assertFalse(host.connected);
        GameHarness.frames(25);
        assertEquals(12, GameHarness.game.getSceneIndex());
    }
}
