package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The MIDlet's files over JSR-75: a name is a file in one folder on one of the phone's file system
 * roots. The stored settings can switch file storage off; then exists answers false and the other
 * calls throw IOException.
 */
public final class FileManager {

	public static synchronized FileManager getInstance() {
		if (instance == null)
			instance = new FileManager();
		return instance;
	}

	/**
	 * From now on a name is a file in folder dir on the root at place root of
	 * FileSystemRegistry.listRoots(). The root is looked up when a file is opened.
	 */
	public final void setRootDirectory(String dir, int root) {
		directory = dir;
		rootIndex = root;
	}

	public final void setEnabled(boolean flag) {
		enabled = flag;
	}

	/**
	 * Makes folder name in the root directory, and each folder of the root directory that is
	 * missing.
	 */
	public final void createDirectory(String name) throws IOException {
		String path = (new StringBuffer(directory)).append("/").append(name).append("/").toString();
		for (int i = path.indexOf('/'); i != -1; i = path.indexOf('/', i + 1)) {
			FileConnection fileConnection = openPath(path.substring(0, i + 1));
			try {
				if (!fileConnection.exists())
					fileConnection.mkdir();
			} finally {
				fileConnection.close();
			}
		}
	}

	public final boolean exists(String name) throws IOException {
		if (!enabled)
			return false;
		FileConnection fileConnection = open(name);
		try {
			return fileConnection.exists();
		} finally {
			fileConnection.close();
		}
	}

	/**
	 * Opens a new or emptied file for writing. The connection stays open with the stream.
	 */
	public final OutputStream openOutputStream(String name) throws IOException {
		return openEmptied(name).openOutputStream();
	}

	/**
	 * Replaces the file's content with the bytes.
	 */
	public final void writeFile(String name, byte bytes[]) throws IOException {
		FileConnection fileConnection = openEmptied(name);
		try {
			OutputStream outputStream = fileConnection.openOutputStream();
			outputStream.write(bytes);
			outputStream.close();
		} finally {
			fileConnection.close();
		}
	}

	/**
	 * Reads the file as UTF-8 JSON text.
	 */
	public final JsonObject readJson(String name) throws IOException {
		FileConnection fileConnection = open(name);
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(fileConnection.openInputStream(), "UTF-8");
			StringBuffer stringBuffer = new StringBuffer();
			for (int i; (i = inputStreamReader.read()) != -1;)
				stringBuffer.append((char) i);
			inputStreamReader.close();
			return new JsonObject(stringBuffer.toString());
		} finally {
			fileConnection.close();
		}
	}

	private FileConnection openEmptied(String name) throws IOException {
		FileConnection fileConnection = open(name);
		if (fileConnection.exists())
			fileConnection.truncate(0L);
		else
			fileConnection.create();
		return fileConnection;
	}

	private FileConnection open(String name) throws IOException {
		return openPath((new StringBuffer(directory)).append("/").append(name).toString());
	}

	/**
	 * Opens a path on the root, such as "WNW4/gallery/".
	 */
	private FileConnection openPath(String path) throws IOException {
		if (!enabled)
			throw new IOException("FileManager: file storage is switched off");
		Enumeration roots = FileSystemRegistry.listRoots();
		for (int i = 0; i < rootIndex && roots.hasMoreElements(); i++)
			roots.nextElement();
		if (!roots.hasMoreElements())
			throw new IOException((new StringBuffer("FileManager: no file system root ")).append(rootIndex).toString());
		return (FileConnection) Connector.open((new StringBuffer("file:///")).append(roots.nextElement()).append(path).toString());
	}

	private static FileManager instance = null;
	private String directory = "";
	private int rootIndex = 0;
	private boolean enabled = true;
}
