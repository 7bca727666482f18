package alrorio.tools;

/**
 * Thrown by {@link Base64Codec#decode(String)} when the text is not valid Base64.
 */
public class Base64DecoderException extends Exception {
	/**
	 * Fixed, since Exception is Serializable and this class adds no fields.
	 */
	private static final long serialVersionUID = 1L;

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String s) {
		super(s);
	}
}
