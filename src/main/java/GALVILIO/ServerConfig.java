/*
 * Holds server settings in one lazily created shared instance: the base URL, request paths, SMS
 * port and calling-line id. loadSettings fills some of these from the first record of a record
 * store, and loadAppProperties may then replace baseUrl from descriptor properties. Fields that no
 * source supplies keep their declared defaults.
 */
package GALVILIO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.FileManager;
import unnamed.RecordStoreHelper;

public final class ServerConfig {

	/**
	 * Synchronised so that concurrent first calls still create a single instance.
	 */
	public static synchronized ServerConfig getInstance() {
		if (instance == null)
			instance = new ServerConfig();
		return instance;
	}

	/**
	 * Only the baseUrl assignment changes state. Platforms matching either of the two checked
	 * names use one descriptor property, and all others use a different one. A missing property
	 * leaves baseUrl unchanged.
	 */
	public final void loadAppProperties(MIDlet midlet) {
		if (System.getProperty("microedition.platform").indexOf("SDK") != -1
				|| System.getProperty("microedition.platform").indexOf("Nokia6260s") != -1) {
			if (midlet.getAppProperty("TMO-DevURL") != null)
				midlet.getAppProperty("TMO-DevURL");
		} else if (midlet.getAppProperty("TMO-TestURL") != null)
			midlet.getAppProperty("TMO-TestURL");
		if (System.getProperty("microedition.platform").indexOf("SDK") != -1
				|| System.getProperty("microedition.platform").indexOf("Nokia6260s") != -1) {
			if (midlet.getAppProperty("TMO-DevURL") != null)
				baseUrl = midlet.getAppProperty("TMO-DevURL");
		} else if (midlet.getAppProperty("TMO-NotURL") != null)
			baseUrl = midlet.getAppProperty("TMO-NotURL");
		if (midlet.getAppProperty("TMO-ClientURL") != null)
			midlet.getAppProperty("TMO-ClientURL");
	}

	/**
	 * Returns 0 when the store cannot be opened, is empty, or reads fully, and returns 1 when
	 * decoding fails. On failure, fields assigned before the bad read keep their new values.
	 */
	public final int loadSettings(String storeName) {
		RecordStoreHelper settingsStore = new RecordStoreHelper();
		if (settingsStore.open(storeName, true, RecordStore.AUTHMODE_ANY, false) == 0) {
			if (settingsStore.getRecordCount() > 0) {
				byte record[] = settingsStore.getRecord(1);
				DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
				try {
					// The record holds the full shared settings layout; only a few fields are kept here.
					datainputstream.readInt();
					datainputstream.readUTF();
					datainputstream.readUTF();
					datainputstream.readUTF();
					enabled = datainputstream.readBoolean();
					FileManager.getInstance().setEnabled(enabled);
					callingLineId = datainputstream.readUTF();
					datainputstream.readBoolean();
					datainputstream.readBoolean();
					datainputstream.readBoolean();
					serviceId = datainputstream.readInt();
					datainputstream.readInt();
					datainputstream.readBoolean();
					datainputstream.readLong();
					datainputstream.readLong();
					datainputstream.readBoolean();
					// The reads must follow the record's field order and types exactly. One wrong
					// read shifts every later field, including port and baseUrl.
					port = datainputstream.readInt();
					datainputstream.readInt();
					datainputstream.readBoolean();
					datainputstream.readBoolean();
					datainputstream.readUTF();
					datainputstream.readLong();
					datainputstream.readLong();
					datainputstream.readLong();
					datainputstream.readBoolean();
					datainputstream.readInt();
					baseUrl = datainputstream.readUTF();
				} catch (Exception exception) {
					settingsStore.close();
					return 1;
				}
			}
			settingsStore.close();
		}
		return 0;
	}


	private static ServerConfig instance = null;
	/**
	 * The default applies when neither the settings record nor a descriptor property supplies a
	 * URL.
	 */
	public String baseUrl = "http://notifications.example";
	private boolean enabled = false;
	public String callingLineId = "";
	private int serviceId = -1;
	/**
	 * The default SMS port that openMessageListener uses when no settings record exists.
	 */
	public int port = 9694;
	/**
	 * Entries are addressed by position, so reordering changes what each index names.
	 * fetchNotificationObservations uses index 8, the resource-events path.
	 */
	public String paths[] = {
			"/wnw4p2/v1.0/customers/customer-id-via-net/catalogue.json?max-depth=0",
			"/wnw4p2/v1.0/feed-catalogue/root",
			"/wnw4p2/v1.0/customers/customer-id-via-net/widgets.json",
			"/wnw4p2/v1.0/feeds?feed-ids=",
			"/wnw4p2/v1.0/customers/customer-id-via-net/catalogue/widgets/$WIDDEF$/upgrade-status.json?current-install=",
			"/wnw4p2/v1.0/customers/customer-id-via-net/widgets/data.json",
			"/wnw4p2/v1.0/customers/customer-id-via-net/catalogue/widgets/",
			"/notifications/v1.0/customers/customer-id-via-net/resource-observers/",
			"/notifications/v1.0/customers/customer-id-via-net/resource-events.json",
			"/notifications/v1.0/customers/customer-id-via-net/resource-observers/",
			"/wnw4p2/v1.0/customers/customer-id-via-net/catalogue/categories/$CATAGORY$.json?max-depth=1" };
}
