/*
 * Coordinates a Bluetooth L2CAP session, either as a host that accepts a fixed number of peers or
 * as a client that finds one host offering a given service UUID. Both start calls succeed only
 * while the shared state is 0. The host does its blocking accepts on a separate thread through
 * run. The client is driven by discovery callbacks: inquiry collects devices, then services are
 * searched on one device at a time until a record is found and a connection is opened. Each open
 * connection is wrapped in a BluetoothLink, and outcomes are reported to the GameScreen through
 * onEvent codes.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothManager implements Runnable, DiscoveryListener {
    /**
     * 0 when idle, 1 while hosting, 2 while acting as client; the start methods do nothing unless
     * it is 0, and stopWithStatus sets it back to 0.
     */
    private byte state;
    private Vector devices;
    private ServiceRecord serviceRecord;
    /**
     * Index of the next device in devices to search; it is advanced after each search, so devices
     * are tried in discovery order.
     */
    private int discoveredCount;
    /**
     * Kept across sessions: run opens a notifier only when this is null, so later hosting reuses
     * the first one.
     */
    private L2CAPConnectionNotifier notifier;
    private BluetoothLink[] connections;
    private String uuid;
    private GameScreen listener;
    private static BluetoothManager instance;

    private BluetoothManager() {
        this.discoveredCount = 0;
    }

    private void startInquiry() {
        this.discoveredCount = 0;
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            DiscoveryAgent agent = localDevice.getDiscoveryAgent();
            // If the inquiry cannot start, the method returns without sending any event.
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch (Exception e) {
            return;
        }
    }

    private void searchServices(int index) {
        RemoteDevice remoteDevice = (RemoteDevice) this.devices.elementAt(index);
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            DiscoveryAgent agent = localDevice.getDiscoveryAgent();
            // The service UUID string is parsed as a full 128-bit UUID (false selects the long
            // form), and no extra attributes are requested.
            agent.searchServices(null, new UUID[]{new UUID(this.uuid, false)}, remoteDevice, this);
        }
        catch (Exception e) {
            // Passing the error straight into the completion callback moves the client on to the
            // next device, or reports event 1 when none remain.
            this.serviceSearchCompleted(0, SERVICE_SEARCH_ERROR);
        }
    }

    public final boolean startServer(int numConnections, String uuid, GameScreen listener) {
        if (this.state == 0) {
            if (!this.isBluetoothAvailable()) {
                listener.onEvent(5, null);
                return false;
            }
            this.state = 1;
            this.listener = listener;
            this.uuid = uuid;
            this.connections = new BluetoothLink[numConnections];
            // Accepting blocks, so it runs on its own thread and this call returns at once.
            new Thread(this).start();
            return true;
        }
        return false;
    }

    public final boolean startClient(String uuid, GameScreen listener) {
        if (this.state == 0) {
            if (!this.isBluetoothAvailable()) {
                listener.onEvent(5, null);
                return false;
            }
            this.state = 2;
            this.listener = listener;
            this.uuid = uuid;
            this.connections = new BluetoothLink[1];
            // A fresh list is needed each time, because discoveredCount indexes into it from zero.
            this.devices = new Vector();
            this.startInquiry();
            return true;
        }
        return false;
    }

    private boolean isBluetoothAvailable() {
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localDevice.getBluetoothAddress();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes each open link and then tells the listener the given status; while already idle it
     * does nothing, so repeated stops report only once.
     */
    protected final void stopWithStatus(byte status) {
        if (this.state != 0) {
            this.state = 0;
            for (int i = 0; i < this.connections.length; ++i) {
                if (this.connections != null && this.connections[i] != null) {
                    this.connections[i].close();
                }
            }
            this.listener.onEvent(status, null);
        }
    }

    public final void stop() {
        this.stopWithStatus((byte) 2);
    }

    public static final BluetoothManager getInstance() {
        if (BluetoothManager.instance == null) {
            BluetoothManager.instance = new BluetoothManager();
        }
        return BluetoothManager.instance;
    }

    public final void run() {
        try {
            if (this.notifier == null) {
                // Both sides append the same TransmitMTU parameter, and security is switched off
                // to match the client's NOAUTHENTICATE_NOENCRYPT URL.
                String url = "btl2cap://localhost:" + this.uuid + ";name=BTManager;authorize=false;authenticate=false;encrypt=false;TransmitMTU=150";
                this.notifier = (L2CAPConnectionNotifier) Connector.open(url);
            }
            // Accepts peers one after another and waits until every slot is filled; any failure
            // ends the session through the catch blocks below.
            for (int i = 0; i < this.connections.length; ++i) {
                L2CAPConnection connection = this.notifier.acceptAndOpen();
                this.connections[i] = new BluetoothLink(connection, this);
                this.connections[i].startReceiving();
            }
            for (int j = 0; j < this.connections.length; ++j) {
                if (this.connections[j] != null) {
                    // Each peer is told its 1-based slot: with three peers they receive 1, 2 and
                    // 3, while the host reports itself below with a single zero byte.
                    this.connections[j].send((byte) 3, new byte[]{(byte) (j + 1)});
                }
            }
            this.notifyListener((byte) 3, new byte[1]);
        }
        catch (SecurityException e) {
            this.stopWithStatus((byte) 5);
        }
        catch (Exception e2) {
            this.stopWithStatus((byte) 2);
        }
    }

    protected final synchronized void notifyListener(byte eventType, byte[] data) {
        this.listener.onEvent(eventType, data);
    }

    /**
     * Sends the event to every connected link and then delivers it locally, so the sender's own
     * screen handles the same event.
     */
    public final synchronized void broadcast(byte event, byte[] data) {
        for (int i = 0; i < this.connections.length; ++i) {
            if (this.connections[i] != null) {
                this.connections[i].send(event, data);
            }
        }
        this.notifyListener(event, data);
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        this.devices.addElement(remoteDevice);
    }

    public final void inquiryCompleted(int discType) {
        // Service search starts only once inquiry has ended, so the two never overlap; if no
        // devices were found, event 1 is reported.
        if (this.devices.size() > this.discoveredCount) {
            this.searchServices(this.discoveredCount++);
        } else {
            this.listener.onEvent(1, null);
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        if (servRecord.length > 0) {
            this.serviceRecord = servRecord[0];
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        L2CAPConnection connection = null;
        // A record saved by servicesDiscovered means a host was found, so connect and stop
        // searching; otherwise try the next device.
        if (this.serviceRecord != null) {
            try {
                connection = (L2CAPConnection) Connector.open(this.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false) + ";TransmitMTU=150");
                this.connections[0] = new BluetoothLink(connection, this);
                // The listener gets event 0 before receiving starts, so it is ready before any
                // incoming data.
                this.listener.onEvent(0, null);
                this.connections[0].startReceiving();
            }
            catch (SecurityException e) {
                this.stopWithStatus((byte) 5);
            }
            catch (IOException e2) {
                this.stopWithStatus((byte) 1);
            }
            catch (Exception e3) {
                this.stopWithStatus((byte) 2);
            }
        } else if (this.devices.size() > this.discoveredCount) {
            this.searchServices(this.discoveredCount++);
        } else {
            this.listener.onEvent(1, null);
        }
    }
}
