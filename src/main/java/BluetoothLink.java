/*
 * Carries typed messages over a Bluetooth L2CAP connection and hands each one to the
 * BluetoothManager. Each frame is a two-byte big-endian payload length, a one-byte type and then
 * the payload. send builds a frame in a fixed 150-byte buffer, and startReceiving starts a thread
 * that runs run's polling loop. Any failure in either direction reports status 2 to the manager.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.L2CAPConnection;

public final class BluetoothLink implements Runnable {
    private BluetoothManager listener;
    private L2CAPConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private byte[] sendBuffer = new byte[150];
    private byte[] recvBuffer = new byte[150];


    protected BluetoothLink(L2CAPConnection conn, BluetoothManager listener) {
        this.connection = conn;
        this.listener = listener;
    }

    /**
     * Reports whether the Bluetooth API class can be loaded at run time.
     */
    public static final boolean isBluetoothAvailable() {
        try {
            Class.forName("javax.bluetooth.UUID");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    public final void run() {
        try {
            // Polls instead of blocking, sleeping 5 ms whenever no packet is waiting, and loops
            // until an exception ends the thread.
            while (true) {
                if (connection.ready()) {
                    int received = connection.receive(this.recvBuffer);
                    if (received < 3) continue;

                    int length = ((recvBuffer[0] & 0xFF) << 8) + (recvBuffer[1] & 0xFF);
                    // Frames shorter than the header, or whose declared length exceeds the bytes
                    // received, are dropped. For example, seven bytes received with length 4 pass
                    // because 4 is not more than 7 - 3.
                    if (length > received - 3) continue;

                    byte[] message = new byte[length];
                    System.arraycopy(this.recvBuffer, 3, message, 0, message.length);
                    this.listener.notifyListener(this.recvBuffer[2], message);
                } else Thread.sleep(5L);
            }
        } catch (Exception ex) {
            listener.stopWithStatus((byte) 2);
        }
    }

    protected final void send(byte type, byte[] message) {
        try {
            sendBuffer[0] = (byte) (message.length >> 8 & 0xFF);
            sendBuffer[1] = (byte) (message.length & 0xFF);
            sendBuffer[2] = type;

            System.arraycopy(message, 0, this.sendBuffer, 3, message.length);
            // The whole 150-byte buffer is sent whatever the payload size, so the receiver relies
            // on the length header. A payload over 147 bytes overflows the copy and ends up in the
            // status-2 path.
            this.connection.send(this.sendBuffer);

        } catch (Exception ex) {
            listener.stopWithStatus((byte) 2);
        }
    }
    protected final void startReceiving() {
        new Thread(this).start();

    }
    protected final void close() {
        try {
            if (connection != null) { connection.close(); connection = null; }
            if (input != null) { input.close(); input = null; }
            if (output != null) { output.close(); output = null; }

        } catch (Exception ex) {}
    }
}
