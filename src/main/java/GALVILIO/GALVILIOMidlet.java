/*
 * On start, reads configuration, storage-directory and vendor-specific device properties into
 * static fields and logs each one. It then sets a file root under the graphics directory, creates
 * a gallery folder, and redirects the log to a file. Next it loads settings from a record store,
 * lets descriptor properties override the base URL, and opens an SMS listener. When a message
 * arrives, it is received and a NotificationThread runs fetchNotificationObservations, which posts
 * to the events path, follows 303 redirects and merges the returned resource events into a stored
 * JSON file. The app then destroys itself. The static log and the ServerConfig singleton are
 * shared by all of these steps.
 */
package GALVILIO;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import unnamed.FileManager;
import unnamed.JsonArray;
import unnamed.JsonObject;

public class GALVILIOMidlet extends MIDlet implements MessageListener {
	/**
	 * The one SMS connection that carries this listener. openMessageListener replaces it and
	 * destroyApp detaches and closes it.
	 */
	private MessageConnection messageConnection = null;

	/**
	 * Starts as the console. startApp swaps it for a PrintStream over a file, and destroyApp
	 * compares it with System.out to decide whether there is a file log to close.
	 */
	private static PrintStream log = System.out;
	private static OutputStream logStream = null;

	/**
	 * These static fields are filled by startApp from system properties and keep their values for
	 * the life of the process; platform stays null until startApp runs.
	 */
	private static String platform = null;
	private static String configuration = "";
	private static String imei = "";
	private static String imsi = "";
	private static String subscriberNumber = "";

	private static String flipOpen = "";

	private static String mcc = "";
	private static String mnc = "";
	private static String cmcc = "";
	private static String cmnc = "";
	private static String networkStatus = "";

	/**
	 * Each directory field holds whatever the property returns, which is null when the device does
	 * not define that property.
	 */
	private static String photosDir = "";
	private static String videosDir = "";
	private static String graphicsDir = "";
	private static String tonesDir = "";
	private static String musicDir = "";
	private static String recordingsDir = "";
	private static String privateDir = "";

	/**
	 * Closes the file log only when one was opened, then detaches and closes the SMS connection.
	 * It is reached after a fetch through NotificationThread and from openMessageListener when
	 * opening a connection fails. Errors and IOExceptions are caught so that notifyDestroyed is
	 * still reached.
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (log != System.out) {
			try {
				log.flush();
				logStream.flush();
				logStream.close();
				log.close();
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
		try {
			log.println((new StringBuffer("GALVILIOMidlet: ")).append("releaseMessageListeners").append(" - closing all SMS message listeners").toString());
			if (messageConnection != null) {
				// The listener is cleared before close so that no callback arrives on a connection
				// being shut.
				messageConnection.setMessageListener(null);
				messageConnection.close();
			}
		} catch (Error error) {
			error.printStackTrace();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			log.println((new StringBuffer("GALVILIOMidlet: ")).append("releaseMessageListeners").append(" - Exception!").toString());
		}
		notifyDestroyed();
	}

	/**
	 * Does nothing, so the SMS connection and its listener stay open while the app is paused.
	 */
	protected void pauseApp() {
	}

	/**
	 * The order matters. Properties come first, because the file root is derived from graphicsDir.
	 * The log is redirected once the file root exists. Settings load before app properties, and
	 * the listener opens last with the port the settings supplied.
	 */
	protected void startApp() {
		configuration = System.getProperty("microedition.configuration");
		log.println(configuration);
		platform = System.getProperty("microedition.platform");
		log.println(platform);
		photosDir = System.getProperty("fileconn.dir.photos");
		log.println(photosDir);
		videosDir = System.getProperty("fileconn.dir.videos");
		log.println(videosDir);
		graphicsDir = System.getProperty("fileconn.dir.graphics");
		log.println(graphicsDir);
		tonesDir = System.getProperty("fileconn.dir.tones");
		log.println(tonesDir);
		musicDir = System.getProperty("fileconn.dir.music");
		log.println(musicDir);
		recordingsDir = System.getProperty("fileconn.dir.recordings");
		log.println(recordingsDir);
		privateDir = System.getProperty("fileconn.dir.private");
		log.println(privateDir);
		// Each vendor block reads its own property names. A platform string matching more than one
		// block runs each match in turn, so later blocks overwrite the fields of earlier ones.
		if (platform.indexOf("Sony") != -1) {
			imei = System.getProperty("com.sonyericsson.imei");
			log.println(imei);
			subscriberNumber = System.getProperty("com.sonyericsson.sim.subscribernumber");
			// A missing subscriber number is replaced by a fixed default string, so later code
			// never sees null here.
			if (subscriberNumber == null) {
				subscriberNumber = "012345678";
			}
			log.println(subscriberNumber);
			imsi = System.getProperty("com.sonyericsson.imsi");
			log.println(imsi);
			flipOpen = System.getProperty("com.sonyericsson.flipopen");
			log.println(flipOpen);
			// Missing network codes default to "0". Unlike the blocks below, an empty string is
			// kept as it is.
			mcc = System.getProperty("com.sonyericsson.net.mcc");
			if (mcc == null) {
				mcc = "0";
			}
			log.println(mcc);
			mnc = System.getProperty("com.sonyericsson.net.mnc");
			if (mnc == null) {
				mnc = "0";
			}
			log.println(mnc);
			cmcc = System.getProperty("com.sonyericsson.net.cmcc");
			if (cmcc == null) {
				cmcc = "0";
			}
			log.println(cmcc);
			cmnc = System.getProperty("com.sonyericsson.net.cmnc");
			if (cmnc == null) {
				cmnc = "0";
			}
			log.println(cmnc);
			networkStatus = System.getProperty("com.sonyericsson.net.status");
			log.println(networkStatus);
		}
		if (platform.indexOf("Nokia") != -1) {
			imei = System.getProperty("com.nokia.mid.imei");
			if (imei == null || imei.length() == 0) {
				imei = "0";
			}
			log.println((new StringBuffer("IMEI:")).append(imei).toString());
			subscriberNumber = System.getProperty("com.nokia.mid.imsi");
			if (subscriberNumber == null || subscriberNumber.length() == 0) {
				subscriberNumber = "0";
			}
			log.println((new StringBuffer("SUB:")).append(subscriberNumber).toString());
			imsi = System.getProperty("com.nokia.mid.imsi");
			if (imsi == null || imsi.length() == 0) {
				imsi = "0";
			}
			log.println((new StringBuffer("IMSI:")).append(imsi).toString());
			// The combined code is split by position: characters 0–2 become mcc and characters 3–4
			// become mnc. For example, "12345" gives mcc "123" and mnc "45". When the property is
			// empty, mnc keeps its earlier value and is defaulted just below.
			mcc = System.getProperty("com.nokia.mid.mnc");
			if (mcc != null && mcc.length() != 0) {
				mnc = mcc.substring(3, 5);
				mcc = mcc.substring(0, 3);
			} else {
				mcc = "0";
			}
			log.println((new StringBuffer("MCC:")).append(mcc).toString());
			if (mnc == null || mnc.length() == 0) {
				mnc = "0";
			}
			log.println((new StringBuffer("MNC:")).append(mnc).toString());
			// The same positional split turns the network ID into cmcc (first three characters)
			// and cmnc (next two).
			cmcc = System.getProperty("com.nokia.mid.networkID");
			if (cmcc != null && cmcc.length() != 0) {
				cmnc = cmcc.substring(3, 5);
				cmcc = cmcc.substring(0, 3);
			} else {
				cmcc = "0";
			}
			log.println((new StringBuffer("CCC:")).append(cmcc).toString());
			if (cmnc == null || cmnc.length() == 0) {
				cmnc = "0";
			}
			log.println((new StringBuffer(":")).append(cmnc).toString());
			networkStatus = System.getProperty("com.nokia.mid.networksignal");
			log.println((new StringBuffer("CNC:")).append(networkStatus).toString());
		}
		// Every lookup here is wrapped in a try, so a throwing lookup leaves the field's earlier
		// value, which the checks that follow then default. mcc and mnc are not read from a
		// property in this block; they keep any earlier value or take fixed defaults.
		if (platform.indexOf("LG") != -1 || platform.indexOf("j2me") != -1) {
			try {
				imei = System.getProperty("com.lge.imei");
			} catch (Exception _ex) {
			}
			if (imei == null || imei.length() == 0) {
				imei = "0";
			}
			log.println((new StringBuffer("IMEI:")).append(imei).toString());
			try {
				subscriberNumber = System.getProperty("com.lge.imsi");
			} catch (Exception _ex) {
			}
			if (subscriberNumber == null || subscriberNumber.length() == 0) {
				subscriberNumber = "0";
			}
			log.println((new StringBuffer("SUB:")).append(subscriberNumber).toString());
			try {
				imsi = System.getProperty("com.lge.imsi");
			} catch (Exception _ex) {
			}
			if (imsi == null || imsi.length() == 0) {
				imsi = "0";
			}
			log.println((new StringBuffer("IMSI:")).append(imsi).toString());
			if (mcc == null || mcc.length() == 0) {
				mcc = "235";
			}
			log.println((new StringBuffer("MCC:")).append(mcc).toString());
			if (mnc == null || mnc.length() == 0) {
				mnc = "30";
			}
			log.println((new StringBuffer("MNC:")).append(mnc).toString());
			try {
				cmcc = System.getProperty("com.lge.net.cmcc");
			} catch (Exception _ex) {
			}
			if (cmcc == null || cmcc.length() == 0) {
				cmcc = "235";
			}
			log.println((new StringBuffer("CCC:")).append(cmcc).toString());
			try {
				cmnc = System.getProperty("com.lge.net.cmnc");
			} catch (Exception _ex) {
			}
			if (cmnc == null || cmnc.length() == 0) {
				cmnc = "30";
			}
			log.println((new StringBuffer(":")).append(cmnc).toString());
			try {
				networkStatus = System.getProperty("com.lge.net.isonhomeplmn");
			} catch (Exception _ex) {
			}
			log.println((new StringBuffer("CNC:")).append(networkStatus).toString());
		}
		if (graphicsDir != null) {
			String graphicsFolder = graphicsDir.substring(0, graphicsDir.length() - 1);
			graphicsFolder = graphicsFolder.substring(graphicsFolder.lastIndexOf('/') + 1);
			graphicsFolder = (new StringBuffer(graphicsFolder)).append("/").toString();
			FileManager.getInstance().setRootDirectory((new StringBuffer(graphicsFolder)).append("WNW4").toString(), 1);
		} else {
			FileManager.getInstance().setRootDirectory("WNW4", 1);
		}
		// If the gallery folder cannot be created, the failure is logged and startup continues.
		try {
			FileManager.getInstance().createDirectory("gallery");
		} catch (IOException ioexception) {
			log.println((new StringBuffer("GALVILIOMidlet: ")).append("setupWNWFileSystem").append(" - Unable to create gallery dir!").toString());
			ioexception.printStackTrace();
		}
		// Once this succeeds, every later log line goes to debugoutbg.txt instead of the console.
		// If it fails, the log stays on System.out.
		try {
			logStream = FileManager.getInstance().openOutputStream("debugoutbg.txt");
			log = new PrintStream(logStream);
		} catch (Exception _ex) {
		}
		// The record store runs first so that, on platforms where loadAppProperties finds its URL
		// property, the descriptor value replaces the stored baseUrl.
		ServerConfig.getInstance().loadSettings("WNWSETTINGS");
		ServerConfig.getInstance().loadAppProperties(this);
		openMessageListener(ServerConfig.getInstance().port);
		log.println((new StringBuffer("Heap Total: ")).append(Runtime.getRuntime().totalMemory()).toString());
		log.println((new StringBuffer("Heap Free: ")).append(Runtime.getRuntime().freeMemory()).toString());
	}

	/**
	 * Static, so NotificationThread can call it without the instance. Any failure inside the try
	 * is logged and not rethrown. Only closing the stream or connection in the catch can throw an
	 * IOException out to the caller.
	 */
	public static void fetchNotificationObservations() throws IOException {
		HttpConnection httpConnection = null;
		DataInputStream dataInputStream = null;
		try {
			httpConnection = (HttpConnection) Connector
					.open(new StringBuffer(ServerConfig
							.getInstance().baseUrl).append(
							ServerConfig.getInstance().paths[8]).toString());
			httpConnection.setRequestMethod("POST");
			httpConnection
					.setRequestProperty("User-Agent", (new StringBuffer(System
									.getProperty("microedition.platform")))
							.append(" WidgetClient/4.0").toString());
			// The calling-line header is sent only when the platform name contains "SDK", and its
			// value comes from the settings record.
			if (System.getProperty("microedition.platform").indexOf("SDK") != -1)
				httpConnection.setRequestProperty("x-up-calling-line-id",
						ServerConfig.getInstance().callingLineId);
			httpConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			log.println((new StringBuffer(
					"GALVILIOMidlet: ")).append(
					"getNotificationObservations").append(
					" - Getting Connection to Obs Server ").append(
					ServerConfig.getInstance().baseUrl).append(
					ServerConfig.getInstance().paths[8]).toString());
			// Opening the input stream sends the request. Only 303 and 200 are accepted, and any
			// other code throws into the catch below.
			dataInputStream = httpConnection.openDataInputStream();
			int responseCode = httpConnection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_SEE_OTHER && responseCode != HttpConnection.HTTP_OK) {
				dataInputStream.close();
				httpConnection.close();
				throw new Exception((new StringBuffer(
						"GALVILIOMidlet: ")).append(
						"getNotificationObservations").append(
						" - Unexpected response code ").append(
						responseCode).toString());
			}
			log.println((new StringBuffer(
					"GALVILIOMidlet: ")).append(
					"getNotificationObservations").append(
					" - Following redirs if present").toString());
			// While the current response is 303, the current connection is closed and the Location
			// header is opened with a GET. The loop ends at the first non-303 response, and that
			// response's code is not checked again.
			do {
				if (httpConnection.getResponseCode() != HttpConnection.HTTP_SEE_OTHER)
					break;
				String location = httpConnection.getHeaderField("location");
				dataInputStream.close();
				httpConnection.close();
				httpConnection = (HttpConnection) Connector.open(location);
				httpConnection.setRequestMethod("GET");
				httpConnection
						.setRequestProperty(
								"User-Agent",
								(new StringBuffer(System
												.getProperty("microedition.platform")))
										.append(" WidgetClient/4.0")
										.toString());
				if (System.getProperty("microedition.platform").indexOf("SDK") != -1)
					httpConnection.setRequestProperty("x-up-calling-line-id",
							ServerConfig.getInstance().callingLineId);
				httpConnection.setRequestProperty("Content-Type",
						"application/text");
				dataInputStream = httpConnection.openDataInputStream();
			} while (true);
			log.println((new StringBuffer(
					"GALVILIOMidlet: ")).append(
					"getNotificationObservations").append(
					" - At destination URL, pulling stream").toString());
			InputStreamReader inputStreamReader = new InputStreamReader(
					dataInputStream, "UTF-8");
			StringBuffer stringBuffer = new StringBuffer();
			// Reads one decoded character at a time until end of stream, so the whole body is held
			// in memory before it is parsed.
			do {
				int i;
				if ((i = inputStreamReader.read()) == -1)
					break;
				stringBuffer.append((char) i);
			} while (true);
			String response = stringBuffer.toString();
			inputStreamReader.close();
			dataInputStream.close();
			httpConnection.close();
			log.println((new StringBuffer(
					"GALVILIOMidlet: ")).append(
					"getNotificationObservations").append(
					" - ").append(response).toString());
			log.println((new StringBuffer(
					"GALVILIOMidlet: ")).append(
					"getNotificationObservations")
					.append(" - Complete, building JSON objects").toString());
			// If a stored file exists, new events are appended to its array and the merged object
			// is saved. Otherwise the raw response is stored as it arrived, as UTF-8.
			JsonObject stored = null;
			if (FileManager.getInstance().exists("bgnotification.json"))
				stored = FileManager.getInstance().readJson("bgnotification.json");
			// stored is null when the file is absent or readJson yields nothing; in that case the
			// response replaces the file unparsed.
			if (stored != null) {
				JsonObject received = new JsonObject(response);
				JsonArray storedEvents = stored.getArray("resourceevents");
				// A stored object with no events array gets an empty one to take the new events.
				if (storedEvents == null) {
					storedEvents = new JsonArray();
					stored.put("resourceevents", storedEvents);
				}
				JsonArray receivedEvents = received.getArray("resourceevents");
				if (receivedEvents != null)
					for (int j = 0; j < receivedEvents.length(); j++) {
						log.println((new StringBuffer(
								"GALVILIOMidlet: "))
								.append("getNotificationObservations").append(
										" - Processing observer ").append(
										j).toString());
						// Only events whose "body" is present and not JSON null are appended. For
						// example, if three events arrive and one lacks a body, two are added. The
						// else branch below keeps every event, because it stores the raw text.
						if (receivedEvents.getObject(j).opt("body", null) != null
								&& receivedEvents.getObject(j).get("body") != JsonObject.NULL)
							storedEvents.add(receivedEvents.get(j));
					}

				// The merged object is serialised and written back under the same file name.
				FileManager.getInstance().writeFile("bgnotification.json", stored.toBytes());
			} else {
				FileManager.getInstance().writeFile("bgnotification.json", response.getBytes("UTF-8"));
			}
		} catch (Exception exception) {
			log.println((new StringBuffer(
					"GALVILIOMidlet: ")).append(
					"getNotificationObservations").append(
					" - Failure getting observation notifications")
					.toString());
			exception.printStackTrace();
			if (dataInputStream != null)
				dataInputStream.close();
			if (httpConnection != null)
				httpConnection.close();
		}
	}

	/**
	 * A non-empty list from listConnections(true) means connections with pending input, which is
	 * treated as a push launch. Otherwise the app opens its own listener on the given port.
	 */
	private void openMessageListener(int appMailMessagePort) {
		try {
			log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Checking for inbound connections").toString());
			String connections[] = PushRegistry.listConnections(true);
			if (connections.length != 0) {
				log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Auto wake up!").toString());
				// Each open closes and replaces messageConnection. Because the loop runs from the last
				// entry to the first, the first entry's connection is the one kept and later closed.
				for (int k = connections.length - 1; k >= 0; k--) {
					try {
						log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Opening SMS listener on ").append(connections[k]).toString());
						if (messageConnection != null) {
							messageConnection.setMessageListener(null);
							messageConnection.close();
						}
						messageConnection = (MessageConnection) Connector.open(connections[k]);
						log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Setting listener").toString());
						messageConnection.setMessageListener(this);
					} catch (SecurityException _ex) {
						continue;
					} catch (IOException ioexception) {
						log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Exception!").toString());
						ioexception.printStackTrace();
						try {
							destroyApp(true);
							return;
						} catch (MIDletStateChangeException _ex) {
							continue;
						}
					}
				}

			} else {
				PushRegistry.listConnections(false);
				log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Manual wake up!").toString());
				try {
					log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Opening SMS listener on sms://").append(appMailMessagePort).toString());
					messageConnection = (MessageConnection) Connector.open((new StringBuffer("sms://:")).append(appMailMessagePort).toString());
					messageConnection.setMessageListener(this);
				} catch (SecurityException _ex) {
				} catch (IOException ioexception1) {
					log.println((new StringBuffer("GALVILIOMidlet: ")).append("initMessageListener").append(" - Exception!").toString());
					ioexception1.printStackTrace();
					try {
						destroyApp(true);
						return;
					} catch (MIDletStateChangeException _ex) {
						return;
					}
				}
			}
		} catch (Error error) {
			error.printStackTrace();
		}
	}

	/**
	 * Called by the messaging system on its own thread. It receives one message and logs only its
	 * address. If receiving fails, it returns without starting a fetch; otherwise the network work
	 * runs on a new thread so this callback returns at once.
	 */
	public void notifyIncomingMessage(MessageConnection input) {
		log.println((new StringBuffer("GALVILIOMidlet: ")).append("notifyIncomingMessage").append(" - Message pending").toString());
		try {
			Message message = input.receive();
			log.println((new StringBuffer("GALVILIOMidlet: ")).append("notifyIncomingMessage").append(" - Got obs msg from ").append(message.getAddress()).toString());
		} catch (Error error) {
			error.printStackTrace();
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
		new NotificationThread(this).start();
	}
}
