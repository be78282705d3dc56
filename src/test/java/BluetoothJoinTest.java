/*
 * Plays the joining side. A simulated peer opens an L2CAP service, the game is steered by key
 * presses to connect to it, and the peer sends three messages. The test then checks that role,
 * mode, connection, cursorY and stage match what those messages carried.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.L2CAPConnectionNotifier;

import org.junit.Test;

public class BluetoothJoinTest {
    @Test
    public void aJoiningGameConnectsToTheHostAndMirrorsItsCursor() throws Exception {
        BluetoothPeer.setUp();
        L2CAPConnectionNotifier service = BluetoothPeer.host();
        GameScreen client = GameHarness.chooseMode(true);
        GameHarness.press(-2);
        GameHarness.press(-5);
        BluetoothPeer host = BluetoothPeer.accept(service);
        host.send(3, (byte) 1);
        host.send(4, (byte) 1, (byte) 3);
        host.send(4, (byte) 24, (byte) 0, (byte) 0, (byte) 0, (byte) 145, (byte) 1);
        // Steps frames until cursorY reaches the 145 sent in the last message, giving up after 500
        // frames.
        for (int i = 0; i < 500 && client.cursorY != 145; i++) {
            GameHarness.frames(1);
            GameHarness.sleep(20);
        }
        assertEquals(1, GameScreen.role);
        assertEquals(3, GameScreen.mode);
        assertTrue(client.connected);
        assertEquals(145, client.cursorY);
        assertEquals(1, client.stage);
    }
}
