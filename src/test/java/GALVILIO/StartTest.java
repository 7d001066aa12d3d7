/*
 * Runs the MIDlet through the ./start script as a child process, with PHONE_HOME pointing at a
 * fresh temporary folder, and drives it only through files. Pending events go into events/, one
 * JSON file each; SMS messages go into inbox/9694/, named by sender. The test then reads back the
 * debug log and bgnotification.json under the emulated root e/WNW4. Each test waits for the child
 * to exit with 0, then checks log lines and the stored JSON. One test waits for the SMS listener
 * to open before sending its message; the others leave the message waiting before start.
 */
package GALVILIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.JsonArray;
import unnamed.JsonObject;

/** The MIDlet as ./start runs it, in a child JVM, with its phone in a fresh folder. */
public class StartTest {
	@Rule
	public TemporaryFolder phone = new TemporaryFolder();

	private static final String E1 = "{\"id\":\"1\",\"body\":{\"text\":\"h\\u00e9llo\"}}";
	private static final String E2 = "{\"id\":\"2\",\"body\":null}";
	/**
	 * Extra variables for the child process; only the wrong-path test fills it, setting JAD.
	 */
	private final Map<String, String> environment = new HashMap<String, String>();

	/**
	 * PHONE_HOME is put after the copied variables so that environment can never override it.
	 * Output and errors go together into out.txt, so the child never blocks on a full pipe.
	 */
	private Process start() throws IOException {
		ProcessBuilder builder = new ProcessBuilder(new File("start").getAbsolutePath());
		builder.environment().putAll(environment);
		builder.environment().put("PHONE_HOME", phone.getRoot().getPath());
		return builder.redirectErrorStream(true).redirectOutput(phone.newFile("out.txt")).start();
	}

	private File phoneFile(String name) {
		return new File(phone.getRoot(), ".microemulator/filesystem/e/WNW4/" + name);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String log() throws IOException {
		File log = phoneFile("debugoutbg.txt");
		// Returns an empty string until the MIDlet has created its log, so polling can begin
		// before the first write.
		return log.exists() ? read(log) : "";
	}

	private void sms(String sender) throws IOException {
		// The folder name 9694 is the SMS port, the file name is the sender's number and "obs" is
		// the message text.
		write(new File(phone.getRoot(), "inbox/9694/" + sender), "obs");
	}

	private String ended(Process midlet) throws Exception {
		// The test waits at most 60 seconds for the child to end, and the child must exit with 0.
		assertTrue("the MIDlet did not end", midlet.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, midlet.exitValue());
		return log();
	}

	private void pending(String name, String event) throws IOException {
		write(new File(phone.getRoot(), "events/" + name), event);
	}

	/** Root c/ is made too, so that e/ stays the second root. */
	private void stored(String json) throws IOException {
		new File(phone.getRoot(), ".microemulator/filesystem/c").mkdirs();
		write(phoneFile("bgnotification.json"), json);
	}

	private String stored() throws IOException {
		return read(phoneFile("bgnotification.json"));
	}

	@Test
	public void startedByHandAnSmsStoresTheServersEvents() throws Exception {
		pending("1.json", E1);
		pending("2.json", E2);
		Process midlet = start();
		// Polls every 100 ms, up to 300 times (about 30 seconds), so the SMS is written only after
		// the listener is open.
		for (int i = 0; !log().contains("Opening SMS listener on sms://9694"); i++) {
			if (i == 300)
				fail("no SMS listener: " + log());
			Thread.sleep(100);
		}
		// No SMS was waiting at start, so a manual wake-up is expected here, unlike the next test.
		assertTrue(log().contains("Manual wake up!"));
		sms("447700900123");
		String log = ended(midlet);
		assertTrue(log, log.contains("Message pending"));
		assertTrue(log, log.contains("Got obs msg from sms://447700900123"));
		assertTrue(log, log.contains("Following redirs if present"));
		assertTrue(log, log.contains("At destination URL, pulling stream"));
		// The stored file is expected to be exactly the server's answer, with the two pending
		// events in file-name order.
		assertEquals("{\"resourceevents\":[" + E1 + "," + E2 + "]}", stored());
		// The server deletes each event file it delivered, so the events folder ends empty.
		assertEquals(0, new File(phone.getRoot(), "events").list().length);
	}

	@Test
	public void wokenByAWaitingSmsAppendsTheNewEventsWithABody() throws Exception {
		// The SMS is written before start, so the MIDlet is expected to wake up automatically and
		// listen on the port address with a leading colon.
		stored("{\"resourceevents\":[" + E1 + "," + E2 + "]}");
		pending("3.json", "{\"id\":\"3\",\"body\":\"new\"}");
		pending("4.json", "{\"id\":\"4\",\"body\":null}");
		sms("447700900999");
		String log = ended(start());
		assertTrue(log, log.contains("Auto wake up!"));
		assertTrue(log, log.contains("Opening SMS listener on sms://:9694"));
		assertTrue(log, log.contains("Got obs msg from sms://447700900999"));
		// Reading a message deletes its file, so an empty inbox shows the waiting SMS was
		// consumed.
		assertEquals(0, new File(phone.getRoot(), "inbox/9694").list().length);
		JsonArray events = new JsonObject(stored()).getArray("resourceevents");
		// Event 4 has a null body, so only event 3 is expected to join the two stored events,
		// giving 3.
		assertEquals(3, events.length());
		assertEquals("1", events.getObject(0).get("id"));
		assertEquals("2", events.getObject(1).get("id"));
		assertEquals("new", events.getObject(2).get("body"));
	}

	@Test
	public void aStoredFileWithNoEventsGetsTheNewOnes() throws Exception {
		stored("{\"status\":\"none\"}");
		pending("3.json", "{\"id\":\"3\",\"body\":\"new\"}");
		sms("447700900123");
		ended(start());
		// The missing resourceevents key is expected to be added after the existing status key,
		// keeping the stored key order.
		assertEquals("{\"status\":\"none\",\"resourceevents\":[{\"id\":\"3\",\"body\":\"new\"}]}", stored());
	}

	@Test
	public void anUnexpectedStatusLeavesTheStoredFileAndStillEnds() throws Exception {
		File jad = new File(phone.getRoot(), "wrong-path.jad");
		// The notification URL gets an extra path segment, which the notification server answers
		// with 404.
		write(jad, read(new File("stubs/GALVILIO.jad")).replace("TMO-NotURL: http://127.0.0.1:8694", "TMO-NotURL: http://127.0.0.1:8694/wrong"));
		environment.put("JAD", jad.getPath());
		stored("{\"resourceevents\":[" + E1 + "]}");
		pending("2.json", E1);
		sms("447700900123");
		String log = ended(start());
		assertTrue(log, log.contains("Failure getting observation notifications"));
		// After the failure, the stored file is expected to be unchanged and the MIDlet still
		// exits with 0.
		assertEquals("{\"resourceevents\":[" + E1 + "]}", stored());
	}
}
