package alrorio.tools;

/**
 * The outcome of a purchase session: the store's response code and its message, which
 * {@link IabException} takes as its own message.
 */
public class SessionResult {
	/**
	 * Package-private with no getter, so only alrorio.tools classes read the response code.
	 */
	int mResponse;
	String mMessage;

	public SessionResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
