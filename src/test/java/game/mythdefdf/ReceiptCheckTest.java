package game.mythdefdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.store.ReceiptServer;

/**
 * The checks ReceiptManager makes on what the receipt server sends back. The digest and cipher names
 * and the key pair are hidden values (placeholders here), so each check must reject: a reply is
 * dropped, or its decryption stops in CipherUtils, before anything is read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptCheckTest {
	private LicenseChecker receipts;

	@Before
	public void setUp() {
		// The cipher constants are loaded before any check uses them.
		CipherUtils.initConstants();
		// Built directly, with a session token set, so the checks run without starting the game.
		receipts = new LicenseChecker("app", "user", "c2VjcmV0");
		receipts.sessionToken = "session";
	}

	@Test
	public void replyWhoseDigestCantBeCheckedIsDropped() throws Exception {
		ReceiptServer server = ReceiptServer.start(0);
		byte[] body = {3, 1, 4, 1, 5};
		try {
			// The request goes through, but the reply fails its digest check, so null comes back.
			assertNull(ReceiptManager.sendRequest(body, 0, body.length, server.url(), "x"));
			// the server got the request and answered: the answer itself was dropped
			assertEquals(1, server.requests());
			assertArrayEquals(body, server.lastBody());
		} finally {
			server.stop();
		}
	}

	@Test
	public void replyThatCantBeDecryptedGivesNoEntries() {
		List<String> names = new ArrayList<String>();
		// An empty reply gives null outright; 160 bytes get as far as the decryption step.
		assertNull(receipts.decodePackedEntries(new byte[0], names));
		assertTrue(rejected(() -> receipts.decodePackedEntries(new byte[160], names)));
		assertTrue(rejected(() -> receipts.decodeResponse(new byte[160])));
		assertTrue(names.isEmpty());
	}

	@Test
	public void signedFileIsNotVerified() {
		String[] identifier = new String[1];
		// too short, then a whole file whose decryption and file-name hash need the hidden names
		assertNull(receipts.readEntryArray("name.s218", new byte[15], identifier, true));
		assertTrue(rejected(() -> receipts.readEntryArray("name.s218", new byte[64], identifier, true)));
		assertNull(identifier[0]);
		// With no session token the file is refused early, even at full length.
		receipts.sessionToken = null;
		assertNull(receipts.readEntryArray("name.s218", new byte[64], identifier, true));
	}

	private interface Check {
		Object run();
	}

	/** True when the check gives nothing: null, or it stops for want of a cipher (hidden names). */
	private static boolean rejected(Check check) {
		try {
			// A NullPointerException counts as a rejection: it is how a check stops when the
			// cipher is missing.
			return check.run() == null;
		} catch (NullPointerException e) {
			return true;
		}
	}
}
