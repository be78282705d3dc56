import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * A second device beside the game's on BlueCove's emulated stack, whose device server runs in this
 * JVM on a free loopback port. The game's threads use the game's device; the peer's calls run on
 * threads of the peer's device and speak BluetoothLink's packets (length, type, payload).
 */
final class BluetoothPeer {
    static final String SERVICE = "1F2F3F4F5F6F7F8F9FA0B0C0D0E0F010";
    private static Object peerStack;
    private L2CAPConnection connection;

    /** Runs before the game first uses Bluetooth. */
    static void setUp() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(socket.getLocalPort()));
        socket.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        onPeer(() -> {
            BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
            LocalDevice.getLocalDevice();
            peerStack = BlueCoveImpl.getThreadBluetoothStackID();
            return null;
        });
        LocalDevice.getLocalDevice();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    private static <T> T onPeer(Callable<T> call) throws Exception {
        Object[] result = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                if (peerStack != null) {
                    BlueCoveImpl.setThreadBluetoothStackID(peerStack);
                }
                result[0] = call.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        thread.start();
        thread.join(40000);
        if (thread.isAlive() || result[1] != null) {
            throw new AssertionError("peer call failed", (Throwable) result[1]);
        }
        return (T) result[0];
    }

    /** The peer joins the game's HOST: it finds the game's service and connects. */
    static BluetoothPeer join() throws Exception {
        BluetoothPeer peer = new BluetoothPeer();
        peer.connection = onPeer(() -> (L2CAPConnection) Connector.open(LocalDevice.getLocalDevice()
                .getDiscoveryAgent().selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)));
        return peer;
    }

    /** The peer offers the service for the game's JOIN; accept waits for the game. */
    static L2CAPConnectionNotifier host() throws Exception {
        return onPeer(() -> (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + SERVICE + ";name=BTManager;TransmitMTU=150"));
    }

    static BluetoothPeer accept(L2CAPConnectionNotifier notifier) throws Exception {
        BluetoothPeer peer = new BluetoothPeer();
        peer.connection = onPeer(() -> notifier.acceptAndOpen());
        return peer;
    }

    void send(int type, byte... payload) throws Exception {
        byte[] packet = new byte[150];
        packet[1] = (byte) payload.length;
        packet[2] = (byte) type;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        onPeer(() -> {
            connection.send(packet);
            return null;
        });
    }

    /** The next packet as {type, payload...}. */
    byte[] receive() throws Exception {
        byte[] packet = onPeer(() -> {
            byte[] buffer = new byte[672];
            connection.receive(buffer);
            return buffer;
        });
        byte[] message = new byte[packet[1] + 1];
        System.arraycopy(packet, 2, message, 0, message.length);
        return message;
    }
}
