/*
 * Wraps the MIDP record store API so that each call opens a store, does one operation and closes
 * it again, and also loads classpath resources fully into memory. The int helpers turn four bytes
 * into an int with the first byte most significant, and back through GameScreen.writeInt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record stores and resources. Record ids start at 1. No method throws: a failed read gives null
 * and a failed write is dropped.
 */
public final class Storage {

    public static final boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite owns no stores, so the null check ends the
        // loop at once and the method returns false.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static final void create(String name) {
        try {
            // Opening with the create flag makes the store when it is missing. It is closed
            // straight away because every open must be balanced by a close.
            RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final byte[] read(String name, int id) {
        try {
            // The false flag means a missing store is not created, so the open throws and the
            // method returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static final void append(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final void write(String name, int id, byte[] data) {
        try {
            // Like read, this never creates the store, so writing to a missing store or record id
            // does nothing.
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * The whole resource, read into memory so that a single read fills a buffer; null when the
     * resource is absent.
     */
    public static final DataInputStream openStream(String path) {
        try {
            InputStream in = Storage.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception ex) {
            return null;
        }
    }

    public static final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Masking with 0xff stops sign extension. For example, the bytes 0, 0, 1, 2 give 258, and
        // a byte of -1 counts as 255.
        return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
    }

    public static final byte[] intToBytes(int value) {
        return GameScreen.writeInt(value, new byte[4]);
    }
}
