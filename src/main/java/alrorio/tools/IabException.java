package alrorio.tools;

/**
 * Exception thrown when something went wrong with in-app purchases. 
 */
@SuppressWarnings("serial")
public class IabException extends Exception {
	/**
	 * Always set by the constructors, since every one delegates to the two-argument one that
	 * assigns it.
	 */
	SessionResult mResult;

	/**
	 * Create an IabException with only purchase result.
	 * @param result The purchase result (specifies what happened).
	 */
	public IabException(SessionResult result) {
		// No cause.
		this(result, null);
	}

	/**
	 * Create an IabException with purchase information and a custom message.
	 * @param response Result of purchase.
	 * @param message Message information.
	 */
	public IabException(int response, String message) {
		// The response and message are wrapped in a new SessionResult, whose message becomes this
		// exception's message.
		this(new SessionResult(response, message));
	}

	/**
	 * Create an IabException with purchase result and the exception that was thrown.
	 * @param result The purchase result (specifies what happened).
	 * @param cause The Exception that was thrown.
	 */
	public IabException(SessionResult result, Exception cause) {
		// The exception message is taken from the result, so a null result fails here with a
		// NullPointerException.
		super(result.getMessage(), cause);
		mResult = result;
	}

	/**
	 * Create an IabException with purchase information along with the Exception
	 * that was thrown.
	 * @param response Result of purchase.
	 * @param message Message information.
	 * @param cause The Exception that was thrown.
	 */
	public IabException(int response, String message, Exception cause) {
		this(new SessionResult(response, message), cause);
	}

	/**
	 * Getter for the SessionResult that caused this exception. 
	 * @return SessionResult that caused this exception.
	 */
	public SessionResult getResult() { return mResult; }
}
