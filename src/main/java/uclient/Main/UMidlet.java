/*
 * Application entry point that builds the shared client state in its constructor and then hands
 * the screen to a GameCanvas. The constructor loads up to 25 UI strings from a bundled resource
 * and reads descriptor properties. It then restores or creates a client id, probes vendor system
 * properties for a device identifier and packs these into clientInfo before creating the canvas.
 * Most fields are public statics filled in by the constructor, so they hold null or their initial
 * values until the MIDlet exists. The lifecycle methods show and start the canvas once and stop it
 * on destroy; the static helpers cover resource reading, line splitting, boxing and feature
 * probes.
 */
package uclient.Main;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;


public class UMidlet extends MIDlet {
	
	public static Display display;
	public static UMidlet instance;

	public static String[] messages = null;
	public static String uid = null;
	public static String partner = "0";
	public static String platform = null;
	public static byte[] protocolVersion = { 0, 0, 11 };
	public static String imei = null;
	public static String clientType = "2";
	public static String[] clientInfo = null;
	public static String installId = null;
	public static String projectId = null;
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;

	private GameCanvas canvas;
	private boolean started;

	/**
	 * Shared instances handed out by toBoolean, so boxing a flag allocates nothing.
	 */
	public static final Boolean TRUE = new Boolean( true );
	public static final Boolean FALSE = new Boolean( false );

	public UMidlet() {
		instance = this;
		display = Display.getDisplay( this );
		
		// Always exactly 25 entries: slots past the resource's line count get "" so indexing never
		// yields null, and lines beyond 25 are ignored.
		messages = new String[ 25 ];
        Vector allStrings = readLines( readResource( "/text/lang.txt" ) );
        for ( int i=0; i<messages.length; ++i ) {
        	if ( i < allStrings.size() ) {
        		messages[ i ] = ( String )allStrings.elementAt( i );
        	} else {
        		messages[ i ] = "";
        	}
        }

		// partner keeps "0" when the descriptor has no partnerID.
		if ( getAppProperty( "partnerID" ) != null ) {
			partner = getAppProperty( "partnerID" );
		}
		installId = getAppProperty( "installID" );
		projectId = getAppProperty( "projectID" );
        // platform is set to "" when the property is absent, so it is never null after
        // construction.
        platform = System.getProperty( "microedition.platform" );
        if ( platform == null ) {
        	platform = "";
        }

        // When loadParam(-1) returns nothing or an empty string, a new id of the form
        // 0.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_RANDOM is built from the current time and a random
        // int, then stored with saveParam under the same key. Calendar.MONTH is zero-based, so
        // January appears as 0.
        uid = unnamed.Display.getInstance().loadParam( -1 );
        if ( uid == null || uid.length() == 0 ) {
			String sid = "";
			Random rnd = new Random();
			Date now = new Date();
			Calendar cl = Calendar.getInstance();
			cl.setTime( now );
			sid += "0.";
			sid += Integer.toString( cl.get( Calendar.YEAR ) );
			sid += "_";
			sid += Integer.toString( cl.get( Calendar.MONTH ) );
			sid += "_";
			sid += Integer.toString( cl.get( Calendar.DAY_OF_MONTH ) );
			sid += "_";
			sid += Integer.toString( cl.get( Calendar.HOUR_OF_DAY ) );
			sid += "_";
			sid += Integer.toString( cl.get( Calendar.MINUTE ) );
			sid += "_";
			sid += Integer.toString( cl.get( Calendar.SECOND ) );
			sid += "_";
			sid += Math.abs( rnd.nextInt() );
			uid = sid;
			unnamed.Display.getInstance().saveParam( -1, uid );
        }

		// Each property name is tried as written and then in lower case, and the loop stops at the
		// first non-empty value; if none answers, imei can end as null or "", which is why
		// clientInfo maps null to "".
		String[] prop = new String[] {
			"com.siemens.IME" + "I",
			"com.samsung.imei",
			"com.sonyericsson.imei",
			"IMEI",
			"com.motorola.IMEI",
			"com.nokia.mid.imei",
			"phone.imei",
			"com.nokia.IMEI",
			"com.nokia.mid.imei"
		};
		for ( int i=0; i<prop.length; ++i ) {
			imei = System.getProperty( prop[ i ] );
			if ( imei == null || imei.length() == 0 ) {
				imei = System.getProperty( prop[ i ].toLowerCase() );
			}
			if ( imei != null && imei.length() > 0 ) {
				break;
			}
		}
		
		clientInfo = new String[] { uid, imei == null ? "" : imei, clientType };

		// The server address comes from the descriptor's server property, with a built-in
		// host:port fallback.
		String server = getAppProperty( "server" );
		canvas = new GameCanvas( server != null ? server : "game-server.example:4041" );
	}

	public void startApp() {
		// startApp can be called again after pauseApp, so the started flag keeps the canvas from
		// being shown and started twice.
		if ( !started ) {
			started = true;
			display.setCurrent( canvas );
			canvas.start();
		}
	}

	public void pauseApp() {}

	public void destroyApp( boolean unconditional ) {
		// Raises the canvas's stopped flag before releasing the display and telling the platform
		// the MIDlet is finished.
		canvas.stopped = true;
		display.setCurrent( null );
		notifyDestroyed();
	}

	/**
	 * Reads the whole resource as one readUTF string, a two-byte length followed by modified
	 * UTF-8, so the text is limited to 65535 encoded bytes; a missing resource or any read error
	 * yields "" instead of an exception.
	 */
	public final String readResource( String name ) {
        try {
            InputStream is = getClass().getResourceAsStream( name );
            if ( is == null ) {
                return "";
            }
            DataInputStream dis = new DataInputStream( is );

            String data = dis.readUTF();
			is.close();

			return data;
        } catch ( Exception e ) {
        }
		return "";
    }
	
    /**
     * Drops every '\r', then splits on '\n'; blank lines in between are kept, but a trailing
     * newline adds no empty last line. Example: "a\r\n\nb\n" becomes ["a", "", "b"], and "" gives
     * an empty Vector.
     */
    public static Vector readLines( String text ) {
        Vector lines = new Vector();

        StringBuffer buffer = new StringBuffer( text.length() );
        char c;

        for ( int i=0, end=text.length(); i<end; ++i ) {
            c = text.charAt( i );
            if ( c != '\r' ) {
                buffer.append( c );
            }
        }
        text = buffer.toString();

        int last = 0;
        for ( int i=0, end=text.length(); i<end; ++i ) {
            c = text.charAt( i );
            if ( c == '\n' ) {
                lines.addElement( text.substring( last, i ) );
                last = i + 1;
            }
        }

        if ( last < text.length() ) {
            lines.addElement( text.substring( last ) );
        }

        return lines;
    }

	public static final Boolean toBoolean( boolean value ) {
		return ( value ? TRUE : FALSE );
	}

	public static final Integer toInteger( int value ) {
		return new Integer( value );
	}

	public static void sleep( long millis ) {
		try {
			Thread.sleep( millis );
		} catch ( InterruptedException e ) {
		}
	}

	public static boolean isRgbSupported() {
		return display.isColor();
	}
    
	/**
	 * Probes whether an optional API class exists; Throwable is caught because a missing class can
	 * surface as an Error rather than an exception.
	 */
	public static boolean hasFileSystem() {
		try {
			Class.forName( "javax.microedition.io.file.FileSystemRegistry" );
			return true;
		} catch ( Throwable t ) {
			return false;
		}
	}
	
	/**
	 * Same class-presence probe, for the messaging API.
	 */
	public static boolean hasSms() {
		try {
			Class.forName( "javax.wireless.messaging.MessageConnection" );
			return true;
		} catch ( Throwable t ) {
			return false;
		}
	}
	
}
