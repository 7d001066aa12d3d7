/*
 * Runs one notification fetch off the messaging callback thread, then destroys the MIDlet whether
 * or not the fetch succeeded; exceptions and errors are only printed.
 */
package GALVILIO;

import javax.microedition.midlet.MIDletStateChangeException;

final class NotificationThread extends Thread {

	NotificationThread(GALVILIOMidlet bgwnwmidlet) {
		midlet = bgwnwmidlet;
	}

	public final void run() {
		try {
			GALVILIOMidlet.fetchNotificationObservations();
		} catch (Exception exception) {
			exception.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		try {
			midlet.destroyApp(true);
		} catch (MIDletStateChangeException midletstatechangeexception) {
			midletstatechangeexception.printStackTrace();
		}
	}

	private GALVILIOMidlet midlet;
}
