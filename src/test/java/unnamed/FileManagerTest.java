/*
 * Tests FileManager on MicroEmulator's JSR-75 file system, registered once with its fsRoot at a
 * temporary folder holding the roots c and e; the tests expect root index 1 to resolve to e/. Both
 * tests share the FileManager singleton, so each one sets its own root directory, and the @After
 * method switches storage back on after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.cldc.file.FileSystem;

/** FileManager on the emulator's JSR-75 file system, with roots c/ and e/ in a fresh folder. */
public class FileManagerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File phone;

	@BeforeClass
	public static void fileSystem() throws IOException {
		phone = folder.getRoot();
		new File(phone, "c").mkdir();
		new File(phone, "e").mkdir();
		HashMap<String, String> settings = new HashMap<String, String>();
		// The trailing slash lets each root's name be joined directly onto fsRoot.
		settings.put("fsRoot", phone.getPath() + "/");
		new FileSystem().registerImplementation(settings);
	}

	@After
	public void switchOn() {
		FileManager.getInstance().setEnabled(true);
	}

	@Test
	public void makesFoldersAndWritesReadsAndReplacesFiles() throws Exception {
		FileManager files = FileManager.getInstance();
		files.setRootDirectory("Images/WNW4", 1);
		// The path "Images/WNW4/gallery/" is opened at each slash, as Images/, then Images/WNW4/,
		// then Images/WNW4/gallery/, making every missing level.
		files.createDirectory("gallery");
		assertTrue(new File(phone, "e/Images/WNW4/gallery").isDirectory());

		OutputStream log = files.openOutputStream("debugoutbg.txt");
		log.write("started".getBytes());
		log.close();
		assertEquals("started", new String(Files.readAllBytes(new File(phone, "e/Images/WNW4/debugoutbg.txt").toPath())));

		assertFalse(files.exists("bgnotification.json"));
		files.writeFile("bgnotification.json", "{\"resourceevents\":[{\"body\":\"a long first body\"}]}".getBytes("UTF-8"));
		// The second write is shorter than the first, so without truncating to 0 the old tail
		// would stay and readJson would fail on text after the object.
		files.writeFile("bgnotification.json", "{\"resourceevents\":[]}".getBytes("UTF-8"));
		assertTrue(files.exists("bgnotification.json"));
		assertEquals(0, files.readJson("bgnotification.json").getArray("resourceevents").length());
	}

	@Test
	public void switchedOffItAnswersNoFileAndRefusesTheRest() throws Exception {
		FileManager files = FileManager.getInstance();
		files.setRootDirectory("WNW4", 1);
		files.createDirectory("gallery");
		files.writeFile("kept.json", "{}".getBytes());
		files.setEnabled(false);
		// The file exists on disk, yet exists answers false once storage is switched off.
		assertFalse(files.exists("kept.json"));
		try {
			files.readJson("kept.json");
			fail("read while switched off");
		} catch (IOException expected) {
		}
		try {
			// Writing fails before any connection opens, so kept.json is left as it was.
			files.writeFile("kept.json", "{}".getBytes());
			fail("wrote while switched off");
		} catch (IOException expected) {
		}
	}
}
