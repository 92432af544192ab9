import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DataStore {

    // The record the next download replaces.
    static CacheRecord current;
    private static RecordStore store;

    static void prepare() throws RecordStoreException {
        store = RecordStore.openRecordStore("cache", true);
    }

    // Writes bytes as record current.id; empty records fill the ids before it.
    static void store(byte[] bytes) throws RecordStoreException {
        while (store.getNextRecordID() <= current.id) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(current.id, bytes, 0, bytes.length);
        store.closeRecordStore();
    }
}
