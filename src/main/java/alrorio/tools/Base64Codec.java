package alrorio.tools;

import android.util.Base64;

/**
 * Standard Base64 (RFC 2045 alphabet, padded, no line breaks), as the receipt and key code uses it.
 */
public class Base64Codec {

	public static String encode(byte[] source) {
		return toText(source, 0, source.length);
	}

	/** Encodes length bytes of source from offset. */
	public static String toText(byte[] source, int offset, int length) {
		// NO_WRAP keeps the output on one line, without a break every 76 characters.
		return Base64.encodeToString(source, offset, length, Base64.NO_WRAP);
	}

	/** Decodes Base64 text; characters outside the alphabet are skipped, a broken final group fails. */
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			// Bad input comes out as IllegalArgumentException and is rethrown as the checked type.
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
