package unnamed;

public interface MessageHandler {

	/**
	 * Receives a message.
	 *
	 * @param source the source of the message.
	 * @param message the message text.
	 * @param extra an additional argument.
	 */
	public void onMessage(int source, String message, Object extra);
}
