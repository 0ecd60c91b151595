/*
 * Maps script method names to actions on one StatusScreen and on the calling DataSource: reading,
 * adding and changing items, showing dialogs, playing sounds, vibrating and recording drawing
 * operations. Every argument goes through context.resolve, so scripts may pass expressions, and
 * the casts assume Integer, Item or printable results. Unmatched names throw
 * IllegalArgumentException, and most branches return null.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

/**
 * Exposes the components of a {@link StatusScreen} to scripts as methods,
 * e.g. compo.doTact(); compo.getChild( index );
 */
public final class ComponentBridge implements MethodInvoker {

	/** the screen whose components are exposed */
	private StatusScreen screen;

	public ComponentBridge(StatusScreen screen) {
		this.screen = screen;
	}

	public final Object invoke(DataSource context, String name, Expression[] args)
	{
		if( "doTact".equals(name)) {
			// Refreshes the static StatusScreen.current, which need not be the screen held here.
			StatusScreen.current.refresh();
			return null;
		}
		if( "getChild".equals( name ) ) {
			Integer index = (Integer)context.resolve( args[ 0 ] );
			// A missing item is reported as NullValue.INSTANCE instead of null.
			Item item = screen.getItem(index.intValue(), true);
			if(item != null){
				return item;
			}
			return NullValue.INSTANCE;
		}
		if( "addString".equals( name ) ) {
			String text = context.resolve( args[ 0 ] ).toString();

			// Each added string or component gets its own ComponentGroup row, appended after the
			// existing items.
			ComponentGroup child = new ComponentGroup( (byte) 0, true );
			child.add( new TextLink( null, theme(), text, 0, Item.ALIGN_DEFAULT ) );
			screen.getItems().addElement(child);
			return null;
		}

		if( "createImage".equals( name ) ) {
			Integer rating = (Integer)context.resolve( args[ 0 ] );
			String image = context.resolve( args[ 1 ] ).toString();
			String caption = context.resolve( args[ 2 ] ).toString();
			// The ImageBox is only returned, not placed; a script adds it with addComponent, e.g.
			// compo.addComponent(compo.createImage(1, id, text)).
			ImageBox imageBox = new ImageBox( null, theme(), image, caption, 0, 0, 23, 23, 23, 23 );
			imageBox.setIndex(rating);
			return imageBox;
		}

		if( "addComponent".equals( name ) ) {
			Item item = (Item) context.resolve( args[ 0 ] );
			ComponentGroup row = new ComponentGroup( (byte) 0, true );
			row.add( item );
			// attachTo links the item to this screen before its row is added.
			item.attachTo(screen);
			screen.getItems().addElement(row);
			return null;
		}

		if( "changeImage".equals( name ) ) {
			Integer index = (Integer)context.resolve( args[ 0 ] );
			String image = context.resolve( args[ 1 ] ).toString();
			Item item = screen.getItem(index.intValue(), true);
			if(item instanceof  ImageBox){
				ImageBox imageBox = (ImageBox) item;
				imageBox.setImageId(image);
			}
			return null;
		}

		if( "setFocus".equals( name ) ) {
			Integer index = (Integer)context.resolve( args[ 0 ] );
			screen.focusItemAt(index);
			return null;
		}

		if( "setGroupVisible".equals( name ) ) {
			// The boolean passed is true only when the second argument equals UMidlet.ON.
			screen.toggleKeyBinding((Integer)context.resolve( args[ 0 ] ), UMidlet.ON.equals(context.resolve( args[ 1 ] )));
			return null;
		}

		if( "alert".equals( name ) ) {
			// With one argument, 0 is passed as the second show parameter.
			if( args.length == 1 ) {
				Item.dialogs.show(context.resolve( args[ 0 ] ).toString(), 0, null, null);
			} else {
				Item.dialogs.show(context.resolve( args[ 0 ] ).toString(), ((Integer)context.resolve( args[ 1 ] )).intValue(), null, null);
			}
			return null;
		}
		if( "confirm".equals( name ) ) {
			Vector actions  = new Vector();
			// The two buttons carry the second and third arguments in captions prefixed with
			// confirm:, and the first argument becomes the dialog text.
			BorderedPanel yesBox = new BorderedPanel(screen.getTheme(), "\u0414\u0430", 0, 100);
			yesBox.setCaption("confirm:" + context.resolve( args[ 1 ] ).toString());
			BorderedPanel noBox = new BorderedPanel(screen.getTheme(), "\u041d\u0435\u0442", 0, 100);
			noBox.setCaption("confirm:" + context.resolve( args[ 2 ] ).toString());
			actions.addElement( yesBox );
			actions.addElement( noBox );
			Item.dialogs.show(context.resolve( args[ 0 ] ).toString(), 0, actions, null );
			return null;
		}
		if( "playSound".equals( name ) ) {
			RecordStore.getInstance().playSound(context.resolve( args[ 0 ] ).toString());
			return null;
		}

		if( "vibrate".equals( name ) ) {
			UMidlet.display.vibrate((Integer)context.resolve( args[ 0 ] ));
			return null;
		}

		if( "cleanGraphic".equals( name ) ) {
			// Dropping the list makes DataSource.paint draw nothing until the next drawing call.
			context.clearDrawOps();
			return null;
		}

		if( "drawLine".equals( name ) ) {
			// Drawing calls only record a DrawOp, with codes 1 to 6 for line, color, rect, filled
			// rect, arc and filled arc; the arguments are resolved at call time.
			context.addDrawOp(new DrawOp((byte) 1, evaluateArgs(context, args)));
			return null;
		}

		if( "setColor".equals( name ) ) {
			context.addDrawOp(new DrawOp((byte) 2, evaluateArgs(context, args)));
			return null;
		}

		if( "drawRect".equals( name ) ) {
			context.addDrawOp(new DrawOp((byte) 3, evaluateArgs(context, args)));
			return null;
		}

		if( "fillRect".equals( name ) ) {
			context.addDrawOp(new DrawOp((byte) 4, evaluateArgs(context, args)));
			return null;
		}

		if( "drawArc".equals( name ) ) {
			context.addDrawOp(new DrawOp((byte) 5, evaluateArgs(context, args)));
			return null;
		}

		if( "fillArc".equals( name ) ) {
			context.addDrawOp(new DrawOp((byte) 6, evaluateArgs(context, args)));
			return null;
		}


		throw new IllegalArgumentException();
	}

	/**
	 * Resolves every argument in order into an array of the same length.
	 */
	private static Object[] evaluateArgs(DataSource context, Expression[] args) {
		Object[] values = new Object[args.length];
		for( int i = 0; i < args.length; i++ ) {
			values[ i ] = context.resolve( args[ i ] );
		}
		return values;
	}

	private Theme theme() {
		// Falls back to Theme.DEFAULT when the screen has no theme.
		return  screen.getTheme() != null ? screen.getTheme() : Theme.DEFAULT;
	}
}
