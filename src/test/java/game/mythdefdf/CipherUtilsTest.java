package game.mythdefdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** CipherUtils' compression helpers, on plain buffers. */
public class CipherUtilsTest {
	@Test(timeout = 5000)
	public void inflateReadsAWholeBufferAndRefusesOneCutShort() {
		byte[] text = "a compressed buffer read back whole, then cut short".getBytes();
		byte[] packed = CipherUtils.deflate(text);
		assertArrayEquals(text, CipherUtils.inflate(packed, 0, packed.length));
		// Half the packed bytes end the stream early; inflate gives null rather than a partial
		// buffer.
		assertNull(CipherUtils.inflate(packed, 0, packed.length / 2));
	}
}
