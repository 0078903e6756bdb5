/*
 * Reads and writes a single record, id 1, in the named record store, creating the store when it is
 * absent. Both methods catch every exception and print it, so read then returns null and write
 * gives up.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/** Keeps one record per record store. */
final class Storage {
    private Storage() {
    }

    /** The store's record, or null when there is none or it cannot be read. */
    static DataInputStream read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // An empty store yields null, so callers keep their defaults.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    static void write(String name, ByteArrayOutputStream bytes) {
        try {
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1 and later writes replace it, so each store holds one
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
