package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import app.i18n.LanguageTable;
import game.engine.BillingUtils;
import game.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The request and reply framing of ServerSyncThread over BillingUtils' transport, against the
 * game-server stand-in: a scrambled, checksummed code request is read by the server, and a reply
 * whose checksum does not match is taken as no answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFramingTest {
	private static final String CODE = "ABCDEFGHJKMNPQ23";
	private GameServer server;
	private ServerSyncThread sync;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port; the tests read it back with server.port().
		server = GameServer.start(0);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BillingUtils.init(activity);
		LanguageTable.setLanguage(0);
		sync = new ServerSyncThread();
		Game.workerThread = sync;
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so that a later test in the same JVM does not connect to this test's stopped
		// server.
		System.clearProperty(BillingUtils.SERVER_PROPERTY);
	}

	@Test
	public void codeRequestIsReadByTheServerAndItsAnswerShown() {
		System.setProperty(BillingUtils.SERVER_PROPERTY, "127.0.0.1:" + server.port());
		sync.submitRequest(CODE);
		assertEquals(91, sync.getSyncState());
		assertTrue(server.log.toString(), server.log.contains("code " + CODE + " from  -> 91/0"));
		// answer 91 with mode 0: the code was refused
		sync.handleState(false);
		assertEquals(LanguageTable.getText(350), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void replyWithABadChecksumCountsAsNoAnswer() throws IOException {
		System.setProperty(BillingUtils.SERVER_PROPERTY, "127.0.0.1:" + corruptingRelay(server.port()));
		sync.submitRequest(CODE);
		assertTrue(server.log.toString(), server.log.contains("code " + CODE + " from  -> 91/0"));
		// The server logged the request and answered it, so state 4 here comes from the reply
		// being rejected, not from a request that never arrived.
		assertEquals(4, sync.getSyncState());
	}

	@Test
	public void codeIsSentOnceWhileTheSyncLoopRuns() throws Exception {
		System.setProperty(BillingUtils.SERVER_PROPERTY, "127.0.0.1:" + server.port());
		Game.running = true;
		sync.start();
		// the server is slow to answer (its log is held), so the loop polls while the code is out
		final CountDownLatch held = new CountDownLatch(1);
		new Thread(new Runnable() {
			public void run() {
				synchronized (server.log) {
					held.countDown();
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
		held.await();
		sync.submitRequest(CODE);
		// This wait matches the 600 ms hold, so the loop has polled a number of times before the
		// log is counted.
		Thread.sleep(600);
		Game.running = false;
		// Exactly one entry is expected; a loop that sent the code again while waiting would leave
		// two.
		assertEquals(server.log.toString(), 1, Collections.frequency(server.log, "code " + CODE + " from  -> 91/0"));
		assertEquals(91, sync.getSyncState());
	}

	/** A one-shot relay to the server that changes a byte of the mode in its reply. */
	private static int corruptingRelay(final int port) throws IOException {
		// A backlog of 1 on loopback is enough, because the relay serves only the one connection
		// of a single request.
		final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				// The resources close the listening socket and both connections after one
				// exchange. An IOException ends the relay quietly, and the game then gets no
				// answer.
				try (ServerSocket r = relay; Socket game = r.accept(); Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
					DataInputStream fromGame = new DataInputStream(game.getInputStream());
					DataOutputStream toServer = new DataOutputStream(server.getOutputStream());
					// The leading byte and the length-prefixed request pass through unchanged, so
					// only the reply differs from a direct exchange.
					toServer.writeByte(fromGame.readUnsignedByte());
					byte[] request = new byte[fromGame.readInt()];
					fromGame.readFully(request);
					toServer.writeInt(request.length);
					toServer.write(request);
					DataInputStream fromServer = new DataInputStream(server.getInputStream());
					byte[] reply = new byte[fromServer.readInt()];
					fromServer.readFully(reply);
					// This flips the low bit of reply byte 4. The length prefix was read
					// separately and is left alone, so the frame still parses and only its
					// checksum fails.
					reply[4] ^= 0x01;
					DataOutputStream toGame = new DataOutputStream(game.getOutputStream());
					toGame.writeInt(reply.length);
					toGame.write(reply);
				} catch (IOException e) {
				}
			}
		}).start();
		return relay.getLocalPort();
	}
}
