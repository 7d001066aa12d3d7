/*
 * Stand-in for the phone's SMS side (JSR-120) and its push registry, for MicroEmulator, whose own sms
 * connection does nothing and whose push registry lists nothing. Handed to the emulator with
 * "--impl SmsStandIn". Its inbox is the folder in system property sms.inbox, with a subfolder per SMS
 * port: a file there is a waiting message, its name the sender's number and its content the text.
 */
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsStandIn extends ConnectorAdapter implements ImplementationInitialization, PushRegistryDelegate {
	private static final String UNSUPPORTED = "not supported by the SMS stand-in";
	private final File inbox = new File(System.getProperty("sms.inbox", "inbox"));

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
		ImplFactory.register(PushRegistryDelegate.class, this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	/** "sms://:PORT": a server connection on the port's folder. */
	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		File folder = new File(inbox, name.substring(name.lastIndexOf(':') + 1));
		folder.mkdirs();
		return new Port(folder);
	}

	/** Every port folder, or only those holding a message. */
	public String[] listConnections(boolean available) {
		List<String> connections = new ArrayList<String>();
		File[] folders = inbox.listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders)
			if (!available || Port.waiting(folder).length > 0)
				connections.add("sms://:" + folder.getName());
		return connections.toArray(new String[0]);
	}

	/**
	 * Registering always throws IOException, whereas PushRegistry.registerConnection registers the
	 * connection for the MIDlet.
	 */
	public void registerConnection(String connection, String midlet, String filter) throws IOException {
		throw new IOException(UNSUPPORTED);
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}

	/**
	 * Always throws, whereas PushRegistry.registerAlarm schedules the MIDlet's launch and returns
	 * the previous alarm time.
	 */
	public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
		throw new ConnectionNotFoundException(UNSUPPORTED);
	}

	/** One port's folder. A thread of its own tells the listener of each message once. */
	static class Port implements MessageConnection, Runnable {
		private final File folder;
		private final Set<String> notified = new HashSet<String>();
		private volatile MessageListener listener;
		private volatile boolean closed;
		private Thread watcher;

		Port(File folder) {
			this.folder = folder;
		}

		/** The waiting messages, oldest first. */
		static File[] waiting(File folder) {
			File[] files = folder.listFiles(File::isFile);
			if (files == null)
				return new File[0];
			Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
			return files;
		}

		public synchronized void setMessageListener(MessageListener listener) throws IOException {
			this.listener = listener;
			if (listener != null && watcher == null) {
				watcher = new Thread(this, "SMS stand-in " + folder.getName());
				watcher.setDaemon(true);
				watcher.start();
			}
		}

		public void run() {
			while (!closed) {
				for (File file : waiting(folder)) {
					MessageListener current = listener;
					boolean fresh;
					synchronized (notified) {
						fresh = current != null && notified.add(file.getName());
					}
					if (fresh)
						current.notifyIncomingMessage(this);
				}
				pause();
			}
		}

		public Message receive() throws IOException {
			while (!closed) {
				File[] files = waiting(folder);
				if (files.length > 0) {
					String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
					Date time = new Date(files[0].lastModified());
					Files.delete(files[0].toPath());
					synchronized (notified) {
						notified.remove(files[0].getName());
					}
					return new Text("sms://" + files[0].getName(), text, time);
				}
				pause();
			}
			throw new InterruptedIOException("connection closed");
		}

		public void close() {
			closed = true;
			listener = null;
		}

		private static void pause() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public void send(Message message) throws IOException {
			throw new IOException(UNSUPPORTED);
		}

		/**
		 * Both newMessage methods always throw, whereas JSR-120 MessageConnection.newMessage
		 * returns a new message of the given type.
		 */
		public Message newMessage(String type) {
			throw new UnsupportedOperationException(UNSUPPORTED);
		}

		public Message newMessage(String type, String address) {
			throw new UnsupportedOperationException(UNSUPPORTED);
		}

		public int numberOfSegments(Message message) {
			throw new UnsupportedOperationException(UNSUPPORTED);
		}
	}

	static class Text implements TextMessage {
		private String address;
		private String text;
		private final Date time;

		Text(String address, String text, Date time) {
			this.address = address;
			this.text = text;
			this.time = time;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return time;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
