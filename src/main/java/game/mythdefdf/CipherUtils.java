/*
 * Holds the program's byte-level crypto and packing helpers: integer packing, array joining,
 * deflate and inflate, message digests, key and IV derivation, symmetric and hybrid asymmetric
 * encryption, signing, string encoding and key decoding. Algorithm and charset names live in
 * static fields that initConstants fills from StringTable, so it has to run before any method that
 * uses them. aesCrypt prefixes the plaintext with its digest before encrypting. rsaCrypt wraps
 * that output by moving the key, the IV and the first ciphertext block into a header encrypted
 * with the asymmetric key. Most failures are caught and come back as a null result rather than an
 * exception.
 */
package game.mythdefdf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import alrorio.tools.Base64Codec;
import alrorio.tools.Base64DecoderException;

public class CipherUtils {
	/**
	 * These fields are null until initConstants assigns them. The methods read them on every call
	 * and do not cache them.
	 */
	public static String primaryCharset;
	public static String secondaryCharset;
	public static String symmetricCipherName;
	public static String asymmetricCipherName;
	public static String symmetricKeyAlgorithm;
	public static String keyFactoryAlgorithm;
	public static String digestAlgorithm;
	public static String checksumAlgorithm;
	public static String signatureAlgorithm;

	/**
	 * Pairs a symmetric key with its IV; returned by the derivation and generation methods and
	 * unpacked by rsaCrypt.
	 */
	public static class KeyIvPair {
		public SecretKey key;
		public IvParameterSpec iv;

		public KeyIvPair(SecretKey k, IvParameterSpec i) {
			key = k;
			iv = i;
		}
	}

	/**
	 * Assembles four bytes, least significant first; masking each with 0xFF stops sign extension.
	 * Example: bytes 04 03 02 01 give 0x01020304.
	 */
	public static int readIntLittleEndian(byte[] data, int offset) {
		return (int)(data[offset + 0] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24 & 0xFFFFFFFFL);
	}

	/**
	 * Most significant byte first, so bytes 01 02 03 04 give 0x01020304; this is the inverse of
	 * writeInt.
	 */
	public static int readIntBigEndian(byte[] data, int offset) {
		return (int) ((data[offset + 0] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
				| (data[offset + 3] & 0xFF) & 0xFFFFFFFFL);
	}

	/**
	 * Writes value most significant byte first into data[offset..offset+3] and returns 4, the
	 * count of bytes written, so callers can advance an offset. Example: 0x01020304 writes 01 02
	 * 03 04.
	 */
	public static int writeInt(int value, byte[] data, int offset) {
		data[offset + 0] = (byte) ((value & 0xFF000000L) >> 24);
		data[offset + 1] = (byte) ((value & 0xFF0000L) >> 16);
		data[offset + 2] = (byte) ((value & 0xFF00L) >> 8);
		data[offset + 3] = (byte) (value & 0xFFL);
		int bytes = 4;
		return bytes;
	}

	/**
	 * Must run before any method below that names a charset or algorithm, since each one reads
	 * these fields at call time.
	 */
	public static void initConstants() {
		primaryCharset = StringTable.lookup(257);
		secondaryCharset = StringTable.lookup(17);
		symmetricCipherName = StringTable.lookup(19);
		asymmetricCipherName = StringTable.lookup(294);
		symmetricKeyAlgorithm = StringTable.lookup(21);
		keyFactoryAlgorithm = StringTable.lookup(295);
		digestAlgorithm = StringTable.lookup(45);
		checksumAlgorithm = StringTable.lookup(272);
		signatureAlgorithm = StringTable.lookup(296);
	}

	/**
	 * Joins the arrays in order into one new array sized to their summed lengths; an empty outer
	 * array yields a zero-length result.
	 */
	public static byte[] concat(byte[][] arrays) {
		int totalLength = 0;

		for (int i = 0; i < arrays.length; i++) {
			totalLength += arrays[i].length;
		}

		byte[] result = new byte[totalLength];

		// position is where the next array starts; lengths 3 and 5 copy to offsets 0 and 3, giving
		// 8 bytes.
		for (int position = 0, i = 0; i < arrays.length; i++) {
			System.arraycopy(arrays[i], 0, result, position, arrays[i].length);
			position += arrays[i].length;
		}

		return result;
	}

	public static byte[] deflate(byte[] input) {
		return deflate(input, 0, input.length);
	}

	/**
	 * Returns null when offset plus length runs past the buffer or compression throws; otherwise
	 * returns the complete compressed stream.
	 */
	public static byte[] deflate(byte[] buffer, int offset, int length) {
		if (offset + length > buffer.length) {
			return null;
		}

		byte[] compressed;
		try {
			Deflater deflater = new Deflater();
			deflater.setInput(buffer, offset, length);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(length);

			// finish has to come before the loop so deflate drains all input and finished()
			// becomes true; without it the loop would never end.
			deflater.finish();
			byte[] chunk = new byte[1024];

			while (!deflater.finished()) {
				int count = deflater.deflate(chunk);
				outputStream.write(chunk, 0, count);
			}

			outputStream.flush();
			outputStream.close();

			compressed = outputStream.toByteArray();

			// end releases the native memory the Deflater holds.
			deflater.end();
		} catch (Exception error) {
			compressed = null;
		}

		return compressed;
	}

	/**
	 * Inverse of deflate over buffer[offset..offset+length]; returns null for an out-of-range
	 * slice, corrupt or truncated data, or any other exception.
	 */
	public static byte[] inflate(byte[] buffer, int offset, int length) {
		if (offset + length > buffer.length) {
			return null;
		}

		byte[] decompressed;
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(buffer, offset, length);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(length);

			byte[] chunk = new byte[1024];

			while (!inflater.finished()) {
				int count = inflater.inflate(chunk);
				// A stream cut short leaves the inflater waiting for input it will never get.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException();
				}
				outputStream.write(chunk, 0, count);
			}

			outputStream.flush();
			outputStream.close();

			decompressed = outputStream.toByteArray();

			inflater.end();
		} catch (Exception error) {
			decompressed = null;
		}

		return decompressed;
	}

	/**
	 * Hashes with checksumAlgorithm and returns null when the range runs past the end; digestRange
	 * uses digestAlgorithm and does no range check.
	 */
	public static byte[] digestCheckedRange(byte[] buffer, int offset, int length) {
		if (length > buffer.length - offset) {
			return null;
		}

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(checksumAlgorithm);
		} catch (NoSuchAlgorithmException error) {
		}

		digest.update(buffer, offset, length);
		return digest.digest();
	}

	public static byte[] digestRange(byte[] buffer, int offset, int length) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(digestAlgorithm);
		} catch (NoSuchAlgorithmException error) {
		}

		digest.update(buffer, offset, length);
		return digest.digest();
	}

	public static byte[] digest(byte[] input) {
		return digestRange(input, 0, input.length);
	}

	public static byte[] digestChecked(byte[] input) {
		return digestCheckedRange(input, 0, input.length);
	}

	/**
	 * Feeds each int as four big-endian bytes through writeInt, so the result matches digesting
	 * those bytes concatenated; {1} feeds 00 00 00 01. Returns null when the range exceeds the
	 * array.
	 */
	public static byte[] digestIntRange(int[] values, int offset, int length) {
		if (length > values.length - offset) {
			return null;
		}

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(checksumAlgorithm);
		} catch (NoSuchAlgorithmException error) {
		}

		// One 4-byte scratch buffer is reused, since update consumes it before the next write.
		byte[] chunk = new byte[4];

		for (int i = offset; i < offset + length; i++) {
			writeInt(values[i], chunk, 0);
			digest.update(chunk, 0, 4);
		}

		return digest.digest();
	}

	public static byte[] digestInts(int[] values) {
		return digestIntRange(values, 0, values.length);
	}

	public static byte[] encodeKey(SecretKey key) {
		return key.getEncoded();
	}

	public static byte[] encodeIv(IvParameterSpec iv) {
		return iv.getIV();
	}

	/**
	 * Key is digest(digest(salt || part3 || part4) || part1) via hashWithSalt, with saltBase64
	 * decoded first. The IV comes from digest(part1 || part4). createSecretKey returns null unless
	 * that digest is exactly 16 bytes.
	 */
	public static KeyIvPair deriveKeyIvFromParts(String part1, String saltBase64, String part3, String part4) {
		byte[] input1 = encodeStringPrimary(part1);
		byte[] input2 = encodeStringPrimary(part3);
		byte[] input3 = encodeStringPrimary(part4);

		byte[] salt = null;
		try {
			salt = Base64Codec.decode(saltBase64);
		} catch (Base64DecoderException error) {
		}

		byte[] combined = concat(new byte[][] { salt, input2, input3 });
		byte[] digested = hashWithSalt(combined, input1, digestAlgorithm);
		byte[] finalDigest = digest(concat(new byte[][] { input1, input3 }));

		// A digest shorter than 16 bytes leaves the low-index IV positions zero.
		byte[] ivBytes = new byte[16];

		// The IV is the digest's first 16 bytes in reverse order.
		for (int i = 0; i < Math.min(16, finalDigest.length); i++) {
			ivBytes[16 - 1 - i] = finalDigest[i];
		}

		SecretKey key = createSecretKey(digested);
		IvParameterSpec iv = createIvSpec(ivBytes);

		return new KeyIvPair(key, iv);
	}

	/**
	 * Key is digest(digest(salt) || password), since hashWithSalt hashes its first argument and
	 * appends the second; the IV comes from digest(password).
	 */
	public static KeyIvPair deriveKeyIv(String password, String saltBase64) {
		byte[] input1 = encodeStringPrimary(password);

		byte[] salt = null;
		try {
			salt = Base64Codec.decode(saltBase64);
		} catch (Base64DecoderException error) {
		}

		byte[] digested = hashWithSalt(salt, input1, digestAlgorithm);
		byte[] finalDigest = digest(input1);

		byte[] ivBytes = new byte[16];

		// The IV is the digest's first 16 bytes in reverse order.
		for (int i = 0; i < Math.min(16, finalDigest.length); i++) {
			ivBytes[16 - 1 - i] = finalDigest[i];
		}

		SecretKey key = createSecretKey(digested);
		IvParameterSpec iv = createIvSpec(ivBytes);

		return new KeyIvPair(key, iv);
	}

	/**
	 * Computes digest(digest(data) || salt) with the named algorithm; digest() resets the
	 * MessageDigest, so one instance serves both rounds.
	 */
	public static byte[] hashWithSalt(byte[] data, byte[] salt, String algorithm) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException error) {
		}

		byte[] dataHash = digest.digest(data);

		byte[] combined = new byte[dataHash.length + salt.length];

		System.arraycopy(dataHash, 0, combined, 0, dataHash.length);
		System.arraycopy(salt, 0, combined, dataHash.length, salt.length);

		return digest.digest(combined);
	}

	/**
	 * Base64 of the checksum digest, one output character per Base64 character. Example: a
	 * non-alphanumeric at index 10 becomes 'a' (100 % 25 = 0), and one at index 3 becomes 'j' (9 %
	 * 25 = 9).
	 */
	public static String hashToIdentifier(String input) {
		byte[] data = encodeStringPrimary(input);

		String base64 = Base64Codec.encode(digestChecked(data));

		String result = "";

		// Letters and digits are lowercased; any other character is replaced by a letter derived from its position.
		for (int i = 0; i < base64.length(); i++) {
			if (Character.isDigit(base64.charAt(i)) || Character.isLetter(base64.charAt(i))) {
				result += Character.toLowerCase(base64.charAt(i));
			} else {
				result += (char) (i * i % 25 + 97);
			}
		}

		return result;
	}

	/**
	 * Signs the primary-charset bytes of message and returns the Base64 signature, or null when
	 * any step throws.
	 */
	public static String signString(String message, PrivateKey privateKey) {
		byte[] signature = null;

		try {
			Signature sig = Signature.getInstance(signatureAlgorithm);
			sig.initSign(privateKey);

			byte[] messageBytes = encodeStringPrimary(message);
			sig.update(messageBytes);

			signature = sig.sign();
		} catch (Exception error) {
		}

		if (signature != null) {
			return Base64Codec.encode(signature);
		} else {
			return null;
		}
	}

	// Hybrid scheme: the payload is encrypted with a fresh symmetric key, and the key, IV and first
	// ciphertext block are encrypted with the asymmetric key into a 128-byte header.
	private static byte[] rsaCrypt(byte[] input, Key key, boolean isEncrypt) {
		byte[] result = null;

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(asymmetricCipherName);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException error) {
		}

		try {
			if (isEncrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
		} catch (InvalidKeyException error) {
		}

		// The first 16 ciphertext bytes travel inside the header, so the output length is header
		// length plus ciphertext length minus 16.
		if (isEncrypt) {
			KeyIvPair keyIv = generateKeyAndIv();

			byte[] encrypted = encryptAes(input, keyIv.key, keyIv.iv);

			byte[] firstBlock = new byte[16];
			System.arraycopy(encrypted, 0, firstBlock, 0, 16);

			byte[] encryptedFirstBlock = null;
			try {
				// Header plaintext is key bytes, then IV bytes, then the first block; with the
				// 128-bit key from generateKeyAndIv that is 48 bytes.
				encryptedFirstBlock = cipher.doFinal(
						concat(new byte[][] { encodeKey(keyIv.key), encodeIv(keyIv.iv), firstBlock }));
			} catch (IllegalBlockSizeException | BadPaddingException error) {
			}

			if (encryptedFirstBlock != null) {
				try {
					byte[] combined = new byte[encryptedFirstBlock.length + encrypted.length - 16];

					System.arraycopy(encryptedFirstBlock, 0, combined, 0, encryptedFirstBlock.length);
					System.arraycopy(encrypted, 16, combined, 0 + encryptedFirstBlock.length, encrypted.length - 16);

					result = combined;
				} catch (Exception error) {
				}
			}
		} else if (128 <= input.length) {
			byte[] firstBlock = new byte[128];
			System.arraycopy(input, 0, firstBlock, 0, 128);

			byte[] decrypted = null;
			try {
				decrypted = cipher.doFinal(firstBlock);
			} catch (IllegalBlockSizeException | BadPaddingException error) {
			}

			if (decrypted != null) {
				try {
					// Rebuilds the original ciphertext from the first block at header offset 32
					// plus everything after the header. Example: 200 input bytes give 16 + 72 = 88
					// bytes.
					byte[] remaining = new byte[input.length - 128 + 16];

					System.arraycopy(decrypted, 16 * 2, remaining, 0, 16);
					System.arraycopy(input, 128, remaining, 16, remaining.length - 16);

					// Header layout as written by the encrypt path: key at 0..15, IV at 16..31,
					// first block at 32..47.
					SecretKey key16 = createSecretKeyRange(decrypted, 0, 16);
					IvParameterSpec iv16 = createIvSpec(decrypted, 16, 16);

					result = decryptAes(remaining, key16, iv16);
				} catch (Exception error) {
				}
			}
		}

		return result;
	}

	// The plaintext is prefixed with its digest, which is verified and stripped on decryption.
	private static byte[] aesCrypt(byte[] input, SecretKey key, IvParameterSpec iv, boolean isEncrypt) {
		byte[] result = null;

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(symmetricCipherName);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException error) {
		}

		try {
			if (isEncrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
			}
		} catch (InvalidKeyException | InvalidAlgorithmParameterException error) {
		}

		try {
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance(digestAlgorithm);
			} catch (NoSuchAlgorithmException error) {
			}

			if (isEncrypt) {
				// Plaintext becomes digest(input) || input before encryption.
				byte[] dataHash = digest.digest(input);

				byte[] combined = concat(new byte[][] { dataHash, input });

				result = cipher.doFinal(combined);
			} else {
				byte[] decrypted = cipher.doFinal(input);

				if (decrypted != null) {
					// The first 16 decrypted bytes are taken as the stored digest and the rest is
					// rehashed. A mismatch leaves result null, so a wrong key or altered data
					// returns null.
					digest.update(decrypted, 16, decrypted.length - 16);

					byte[] digested = digest.digest();
					byte[] storedHash = new byte[16];

					System.arraycopy(decrypted, 0, storedHash, 0, 16);

					if (Arrays.equals(digested, storedHash)) {
						result = new byte[decrypted.length - 16];

						System.arraycopy(decrypted, 16, result, 0, result.length);
					}
				} else {
					result = null;
				}
			}
		} catch (IllegalBlockSizeException | BadPaddingException error) {
		}

		return result;
	}

	/**
	 * Builds a key from keyBytes[offset..offset+15] only when length is exactly 16 and that range
	 * fits; otherwise returns null.
	 */
	public static SecretKey createSecretKeyRange(byte[] keyBytes, int offset, int length) {
		return (keyBytes == null || keyBytes.length - offset < length || length != 16) ? null
				: new SecretKeySpec(keyBytes, offset, length, symmetricKeyAlgorithm);
	}

	/**
	 * Accepts only 16-byte input, so a derived key is null unless its digest is 16 bytes.
	 */
	public static SecretKey createSecretKey(byte[] data) {
		if (data.length == 16) {
			return new SecretKeySpec(data, symmetricKeyAlgorithm);
		} else {
			return null;
		}
	}

	/**
	 * Same 16-byte rule as createSecretKeyRange, applied to an IV.
	 */
	public static IvParameterSpec createIvSpec(byte[] data, int offset, int length) {
		return (data == null || data.length - offset < length || length != 16) ? null
				: new IvParameterSpec(data, offset, length);
	}

	public static IvParameterSpec createIvSpec(byte[] data) {
		if (data.length == 16) {
			return new IvParameterSpec(data);
		} else {
			return null;
		}
	}

	/**
	 * Each call returns a fresh 128-bit key and 16 random IV bytes from SecureRandom; rsaCrypt
	 * uses one pair per message.
	 */
	public static KeyIvPair generateKeyAndIv() {
		KeyGenerator keyGen = null;
		try {
			keyGen = KeyGenerator.getInstance(symmetricKeyAlgorithm);
			keyGen.init(128);
		} catch (NoSuchAlgorithmException error) {
		}

		SecretKey key = keyGen.generateKey();

		SecureRandom rng = new SecureRandom();

		byte[] ivBytes = new byte[16];
		rng.nextBytes(ivBytes);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		return new KeyIvPair(key, iv);
	}

	/**
	 * Reverses the layout made by encryptWithPublicKey and opens the 128-byte header in decrypt
	 * mode with the given key.
	 */
	public static byte[] decryptWithPublicKey(byte[] input, PublicKey publicKey) {
		return rsaCrypt(input, publicKey, false);
	}

	public static byte[] encryptWithPublicKey(byte[] input, PublicKey publicKey) {
		return rsaCrypt(input, publicKey, true);
	}

	public static byte[] encryptAes(byte[] input, SecretKey key, IvParameterSpec iv) {
		return aesCrypt(input, key, iv, true);
	}

	public static byte[] decryptAes(byte[] input, SecretKey key, IvParameterSpec iv) {
		return aesCrypt(input, key, iv, false);
	}

	// Reads a 16-byte header into output and returns the rest of the stream.
	public static byte[] readPayload(InputStream inputStream, byte[] output) {
		if (inputStream == null) {
			return null;
		} else if (output.length != 16) {
			return null;
		}

		byte[] input2 = new byte[16];
		int index = 0;

		// Reads byte by byte. End of stream or a read error before 16 bytes resets index, so the
		// method returns null and output stays untouched.
		for (int i = 0; i < 16; i++) {
			try {
				int value = inputStream.read();
				if (value != -1) {
					input2[index++] = (byte) value;
				} else {
					index = 0;
					break;
				}
			} catch (Exception error) {
				index = 0;
				break;
			}
		}

		if (index != 16) {
			return null;
		}

		System.arraycopy(input2, 0, output, 0, 16);

		// The body buffer grows by 64 bytes each time it fills; 130 body bytes end in a 192-byte
		// buffer trimmed to 130.
		byte[] input = new byte[64];
		index = 0;

		try {
			int value;
			while ((value = inputStream.read()) != -1) {
				if (index >= input.length) {
					byte[] input3 = new byte[input.length + 64];
					System.arraycopy(input, 0, input3, 0, input.length);
					input = input3;
				}

				input[index++] = (byte) value;
			}
		} catch (Exception error) {
		}

		// A read error partway through the body keeps the bytes read so far.
		byte[] result = new byte[index];
		System.arraycopy(input, 0, result, 0, index);

		return result;
	}

	/**
	 * Decodes the whole array with the secondary charset, not the primary one.
	 */
	public static String decodeString(byte[] input) {
		return input == null ? null : decodeStringSecondary(input, 0, input.length);
	}

	/**
	 * Null input gives null; an unsupported charset or a bad range is swallowed and gives an empty
	 * string.
	 */
	public static String decodeStringPrimary(byte[] input, int offset, int length) {
		if (input == null) {
			return null;
		}

		String result = "";

		try {
			result = new String(input, offset, length, primaryCharset);
		} catch (Exception error) {
		}

		return result;
	}

	public static String decodeStringSecondary(byte[] input, int offset, int length) {
		if (input == null) {
			return null;
		}

		String result = "";

		try {
			result = new String(input, offset, length, secondaryCharset);
		} catch (Exception error) {
		}

		return result;
	}

	/**
	 * Returns null for null input or when encoding throws.
	 */
	public static byte[] encodeStringPrimary(String input) {
		byte[] result = null;

		if (input == null) {
			return null;
		}

		try {
			result = input.getBytes(primaryCharset);
		} catch (Exception error) {
		}

		return result;
	}

	public static byte[] encodeStringSecondary(String input) {
		byte[] result = null;

		if (input == null) {
			return null;
		}

		try {
			result = input.getBytes(secondaryCharset);
		} catch (Exception error) {
		}

		return result;
	}

	/**
	 * Parses X.509-encoded public key bytes; returns null on an unknown algorithm or a malformed
	 * key.
	 */
	public static PublicKey decodePublicKey(byte[] keyBytes) {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);

		PublicKey publicKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(keyFactoryAlgorithm);

			publicKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException error) {
		}

		return publicKey;
	}

	/**
	 * Parses PKCS#8-encoded private key bytes; returns null on an unknown algorithm or a malformed
	 * key.
	 */
	public static PrivateKey decodePrivateKey(byte[] keyBytes) {
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);

		PrivateKey privateKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(keyFactoryAlgorithm);

			privateKey = keyFactory.generatePrivate(keySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException error) {
		}

		return privateKey;
	}
}
