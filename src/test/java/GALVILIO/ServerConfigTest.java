/*
 * Tests ServerConfig.loadSettings against a settings record that the test writes into a fresh
 * in-memory record store. Before each test, the emulator bridge gets a proxy whose
 * getRecordStoreManager returns a new MemoryRecordStoreManager, so RecordStore.openRecordStore
 * reaches the same empty stores in storeSettings and in loadSettings. A whole record is expected
 * to give status 0 and every field read from it. A record cut before the port is expected to give
 * status 1, keeping the fields read so far and leaving the rest at their defaults. With no record
 * at all, status 0 and all defaults are expected.
 */
package GALVILIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.FileManager;

/** loadSettings on a WNWSETTINGS record written in the layout that it reads, in a fresh memory record store. */
public class ServerConfigTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test starts from a
	 * ServerConfig with its default fields.
	 */
	private final ServerConfig config = new ServerConfig();

	/**
	 * A new manager is made for each test, so a record added in one test is never seen by the
	 * next. The proxy returns null for every other MicroEmulator method; a call to one that
	 * returns a primitive would throw NullPointerException.
	 */
	@Before
	public void emptyRecordStores() {
		MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
	}

	/**
	 * The single FileManager instance keeps its enabled flag, so switching it back on stops one
	 * test's state from carrying into later tests.
	 */
	@After
	public void fileStorageBackOn() {
		FileManager.getInstance().setEnabled(true);
	}

	/** The record up to the port, then, when whole, the rest up to baseUrl. */
	private static void storeSettings(boolean whole) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeUTF("a");
		out.writeUTF("b");
		out.writeUTF("c");
		out.writeBoolean(false);
		out.writeUTF("447700900123");
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeInt(42);
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeLong(0L);
		out.writeLong(0L);
		out.writeBoolean(false);
		if (whole) {
			out.writeInt(16001);
			out.writeInt(0);
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeUTF("d");
			out.writeLong(0L);
			out.writeLong(0L);
			out.writeLong(0L);
			out.writeBoolean(false);
			out.writeInt(0);
			out.writeUTF("http://127.0.0.1:1");
		}
		// The record store is opened with create set to true, so the first addRecord in a fresh
		// store makes the store's only record.
		RecordStore store = RecordStore.openRecordStore("WNWSETTINGS", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	/**
	 * serviceId is read by reflection because, unlike the other three fields, the test cannot read
	 * it directly.
	 */
	private void assertSettings(String callingLineId, int serviceId, int port, String baseUrl) throws Exception {
		Field field = ServerConfig.class.getDeclaredField("serviceId");
		field.setAccessible(true);
		assertEquals(callingLineId, config.callingLineId);
		assertEquals(serviceId, field.getInt(config));
		assertEquals(port, config.port);
		assertEquals(baseUrl, config.baseUrl);
	}

	@Test
	public void wholeRecordSetsEverySetting() throws Exception {
		storeSettings(true);
		assertEquals(0, config.loadSettings("WNWSETTINGS"));
		assertFalse(FileManager.getInstance().exists("bgnotification.json"));
		assertSettings("447700900123", 42, 16001, "http://127.0.0.1:1");
	}

	@Test
	public void recordCutBeforeThePortKeepsWhatWasRead() throws Exception {
		storeSettings(false);
		// The cut record ends right before the port int, so the callingLineId and serviceId
		// already read are expected to stay, while the port and baseUrl keep their defaults.
		assertEquals(1, config.loadSettings("WNWSETTINGS"));
		assertFalse(FileManager.getInstance().exists("bgnotification.json"));
		assertSettings("447700900123", 42, 9694, "http://notifications.example");
	}

	@Test
	public void noRecordKeepsTheDefaults() throws Exception {
		// No record was stored, so the defaults are expected: an empty callingLineId, serviceId -1
		// and port 9694.
		assertEquals(0, config.loadSettings("WNWSETTINGS"));
		assertSettings("", -1, 9694, "http://notifications.example");
	}

}
