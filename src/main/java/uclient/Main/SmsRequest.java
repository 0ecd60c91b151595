/*
 * Sends one text message to a number through the wireless messaging API, on the calling thread or
 * as a Runnable. It records each step and any exception text in a log, and sets sent on success
 * and done when finished.
 */
package uclient.Main;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsRequest implements Runnable {

	public boolean done = false;
	public boolean sent = false;
	public boolean pending = false;

	/** The dialog texts shown after the send: on success, on failure. */
	public final String sentMessage;
	public final String failedMessage;

	private final String number;
	private final String message;
	/**
	 * Step markers and exception texts from the latest run, read through getError.
	 */
	private String log;

	public SmsRequest( String sentMessage, String number, String failedMessage, String message ) {
		this.sentMessage = sentMessage;
		this.number = number;
		this.failedMessage = failedMessage;
		this.message = message;
	}	

	/**
	 * Blocks the caller until the attempt ends.
	 */
	public final boolean send() {
		run();
		return sent;
	}

	public final void run() {
		this.sent = false;

		MessageConnection smsConn = null;
		String smsUrl = "sms://" + number;
		TextMessage msg = null;
        boolean isSendException = false;
		this.log = "";

		// The condition tests j before decrementing it, so the body runs once and repeats only
		// when j is set back to 1.
		for ( int j=1; j--!=0; ) {
			log += "1. ";
			j = 0;

			if ( isSendException ) {
				// The retry sends to the same number with ":0" added to the URL.
				smsUrl += ":0";
				log += "2. ";
			}

			boolean opened = true;
			try {
				smsConn = ( MessageConnection )Connector.open( smsUrl );
			} catch ( Exception e ) {
				log += "3:" + e + ". ";
				opened = false;
			}
			if ( opened ) {

				log += "4. ";
				boolean ok = false;
				try {
					msg = ( TextMessage )smsConn.newMessage( MessageConnection.TEXT_MESSAGE );
					msg.setPayloadText( message );
					smsConn.send( msg );
					ok = true;
				}
				catch ( NumberFormatException e ) {
					log += "5:" + e + ". ";
                    if ( !isSendException ) {
                        isSendException = true;
                        // isSendException is set only once, so a NumberFormatException causes at
                        // most one retry.
                        j = 1;
                    }
				}
				catch ( Exception e ) {
					log += "6:" + e + ". ";
				}
				if ( ok ) {
					sent = true;
					log += "7. ";
				}

				if ( smsConn != null ) {
					try {
						smsConn.close();
					} catch ( Exception e ) {
						log += "8:" + e + ". ";
					}
				}
			}
		}

		// Set after success and failure alike; sent tells them apart.
		this.done = true;
	}

	public final String getAddress() {
		return number;
	}

	public final String getBody() {
		return message;
	}

	public final String getError() {
		return log;
	}

}
