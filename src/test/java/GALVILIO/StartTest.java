package GALVILIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MIDlet as ./start runs it, in a child JVM, with its phone in a fresh folder. */
public class StartTest {
	@Rule
	public TemporaryFolder phone = new TemporaryFolder();

	private Process start() throws IOException {
		ProcessBuilder builder = new ProcessBuilder(new File("start").getAbsolutePath());
		builder.environment().put("PHONE_HOME", phone.getRoot().getPath());
		return builder.redirectErrorStream(true).redirectOutput(phone.newFile("out.txt")).start();
	}

	private File phoneFile(String name) {
		return new File(phone.getRoot(), ".microemulator/filesystem/e/WNW4/" + name);
	}

	private String log() throws IOException {
		File log = phoneFile("debugoutbg.txt");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	private void sms(String sender) throws IOException {
		File port = new File(phone.getRoot(), "inbox/9694");
		port.mkdirs();
		Files.write(new File(port, sender).toPath(), "obs".getBytes(StandardCharsets.UTF_8));
	}

	private String ended(Process midlet) throws Exception {
		assertTrue("the MIDlet did not end", midlet.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, midlet.exitValue());
		return log();
	}

	@Test
	public void startedByHandThenAnSmsStartsTheFetch() throws Exception {
		Process midlet = start();
		for (int i = 0; !log().contains("Opening SMS listener on sms://9694"); i++) {
			if (i == 300)
				fail("no SMS listener: " + log());
			Thread.sleep(100);
		}
		assertTrue(log().contains("Manual wake up!"));
		sms("447700900123");
		String log = ended(midlet);
		assertTrue(log, log.contains("Message pending"));
		assertTrue(log, log.contains("Got obs msg from sms://447700900123"));
		assertTrue(log, log.contains("Getting Connection to Obs Server"));
	}

	@Test
	public void wokenByAWaitingSms() throws Exception {
		sms("447700900999");
		String log = ended(start());
		assertTrue(log, log.contains("Auto wake up!"));
		assertTrue(log, log.contains("Opening SMS listener on sms://:9694"));
		assertTrue(log, log.contains("Got obs msg from sms://447700900999"));
		assertEquals(0, new File(phone.getRoot(), "inbox/9694").list().length);
	}
}
