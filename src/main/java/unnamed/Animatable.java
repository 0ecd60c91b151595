package unnamed;

/**
 * This is the minimal set of a widget
 * that contains animation.
 *
 *
 */
public interface Animatable {

	/**
	 * This will perform a single execution
	 * of the widget as far as the implementation
	 * is concerned. The visual part will be done
	 * via the paint() method.
	 *
	 * @return The state of the widget:<br><br>
	 * 			0 if the widget is still in a normal
	 * 			state.<br>
	 * 			1 if a new frame has been set.<br>
	 * 			2 if the maximum no. of frames have
	 * 			been reached.<br>
	 * 			3 if the pause frame has been reached.
	 */
	public abstract int update();


	/**
	 * This will start the animation.
	 */
	public abstract void reset();
}
