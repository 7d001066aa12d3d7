package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds one open record store. open answers a status instead of throwing, and a record that cannot
 * be read comes back empty, so a reader sees it as too short.
 */
public final class RecordStoreHelper {

	/**
	 * Returns 0 when the store is open, and 1 when it could not be opened.
	 */
	public final int open(String name, boolean create, int authmode, boolean writable) {
		try {
			store = RecordStore.openRecordStore(name, create, authmode, writable);
			return 0;
		} catch (Exception exception) {
			return 1;
		}
	}

	public final int getRecordCount() {
		try {
			return store.getNumRecords();
		} catch (RecordStoreException recordstoreexception) {
			return 0;
		}
	}

	public final byte[] getRecord(int id) {
		try {
			byte record[] = store.getRecord(id);
			if (record != null)
				return record;
		} catch (RecordStoreException recordstoreexception) {
		}
		return new byte[0];
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException recordstoreexception) {
		}
	}

	private RecordStore store = null;
}
