/*
 * Holds one set of UI colors, optional nine-patch borders and layout values, plus a static
 * registry of themes keyed by integer id. DEFAULT is filled from the bundled /c.dat resource.
 * Themes made by register start from the field defaults, and the caller fills them in through the
 * public fields. lookup returns a registered theme or falls back to the given default, then to
 * DEFAULT.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class Theme2 {

	public static final Theme2 DEFAULT = new Theme2();
	/**
	 * Shared by all callers; register replaces any theme already stored under the same id.
	 */
	private static final Hashtable registry = new Hashtable();

	public int textStyle    = 0x0;
	public int backgroundColor = 0xffffac;
	public int focusColor   = 0xff0000;
	public int scrollTrackColor = 0xecac68;
	public int borderColor = 0x5a4539;
	public int highlightColor = 0xFFFFFF;
	public int accentColor= 0x0000ff;
	public int selectionColor= 0xf7d7b5;
	public int textColor  = 0xffffff;
	public int shadowColor   = 0x000000;
	public int buttonColor  = 0xb4b4b4;
	public int buttonTextColor = 0x0000ff;
	public int menuColor   = 0x492b09;
	public int menuTextColor  = 0x80531e;
	public int iconColor  = 0xb1895c;
	public int headerColor   = 0x515114;
	public int headerTextColor  = 0xb7b77a;
	public int linkColor    = 0xeaeaad;
	public int disabledColor = 0x848447;
	public int reserved = 0x000000;

	public NinePatchImage buttonBorder = null;
	public NinePatchImage buttonFocusBorder = null;
	public NinePatchImage groupBorder = null;
	public NinePatchImage boldFont = null;
	public NinePatchImage inputBorder = null;
	public NinePatchImage inputFocusBorder = null;

	public int dividerColor = 0xff0000;
	public int alignment = 0;

	public int padding = 100;

	/**
	 * Negative ids skip the registry and always take the fallback, as do ids with no registered
	 * theme.
	 */
	public static Theme2 lookup( int id, Theme2 defaultTheme ) {
		if ( id < 0 ) {
			return ( defaultTheme != null ? defaultTheme : DEFAULT );
		}
		Integer key = new Integer( id );
		Theme2 theme = ( Theme2 )registry.get( key );
		if ( theme == null ) {
			return ( defaultTheme != null ? defaultTheme : DEFAULT );
		}
		return theme;
	}

	public static Theme2 register( int id ) {
		Theme2 theme = new Theme2( ( byte )0 );
		Integer key = new Integer( id );
		registry.put( key, theme );
		return theme;
	}

	// Keeps the built-in defaults without reading /c.dat
	private Theme2( byte unused ) {
	}

	/**
	 * Field initializers have already set the defaults, so a missing or short /c.dat leaves every
	 * field not yet read at its default, while earlier fields keep the values read. The order is
	 * fixed: 20 ints, textStyle through disabledColor and then dividerColor, followed by two
	 * signed bytes, so alignment and padding range from -128 to 127; reserved is not read.
	 */
	private Theme2() {
		try {
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/c.dat" ) );

			textStyle    = in.readInt();
			backgroundColor = in.readInt();
			focusColor   = in.readInt();
			scrollTrackColor = in.readInt();
			borderColor = in.readInt();
			highlightColor = in.readInt();
			accentColor= in.readInt();
			selectionColor= in.readInt();
			textColor  = in.readInt();
			shadowColor   = in.readInt();
			buttonColor  = in.readInt();
			buttonTextColor = in.readInt();
			menuColor   = in.readInt();
			menuTextColor  = in.readInt();
			iconColor  = in.readInt();
			headerColor   = in.readInt();
			headerTextColor  = in.readInt();
			linkColor    = in.readInt();
			disabledColor = in.readInt();
			dividerColor = in.readInt();
			alignment = in.readByte();
			padding = in.readByte();
		} catch ( Exception e ) {
		}
	}

}
