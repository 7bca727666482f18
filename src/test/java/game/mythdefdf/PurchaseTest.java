package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import game.engine.BillingUtils;
import game.store.ReceiptServer;
import game.store.StoreService;
import host.Host;

/**
 * The unpaid paths from main's start, with the receipt-server stand-in on loopback: the restore finds
 * nothing owned, the shop shows the trial caps, the store's answers to a purchase end in the purchase
 * handler's key code and dialog, and products the store calls owned that the server can't confirm stay
 * unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
	/** Controls in menu.tree order (GameScreen). */
	private static final int SHOP = 2, BUY = 15;

	@Test
	public void unpaidFromStartToShopAndPurchase() throws Exception {
		ReceiptServer server = ReceiptServer.start(0);
		// Set before start, since the receipt manager takes its server address from it then.
		System.setProperty(ReceiptManager.SERVER_PROPERTY, server.url());
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);

		// the start reached the session, with the server address from the setting
		ReceiptManager receipts = ReceiptManager.getInstance();
		assertTrue(receipts instanceof LicenseChecker);
		assertTrue(receipts.hasSessionToken());
		assertEquals(server.url(), receipts.serverUrl);
		// the restore (onStart) asked the store, found nothing owned and never called the server
		assertNotNull(receipts.productIds);
		// Nothing owned, so no receipt reached the server and the game stays unpaid.
		assertEquals(0, server.requests());
		assertFalse(Game.isReady());

		// the shop offers only rows under the trial caps (1, 0, 0, 2, 0 on its first page)
		Game.saveManager.currentData().set(2, 1000000);
		float[] at = new float[2];
		GameScreen.instance.getAnchorPosition(SHOP, at);
		host.tap(at[0], at[1]);
		host.run(0.6);
		// Rows capped at 1 and 2 are offered; rows capped at 0 are hidden.
		boolean[] offered = {true, false, false, true, false};
		for (int i = 0; i < offered.length; i++) {
			assertEquals("row " + i, offered[i], GameScreen.instance.controls[BUY + i].visible);
		}

		// the store answers a purchase: cancelled, then failed
		main activity = (main) host.activity;
		// Each store result posts a handler message, 69 for cancelled and 70 for failed; running
		// the loop shows its dialog.
		activity.onActivityResult(StoreService.REQUEST_PURCHASE, Activity.RESULT_CANCELED, null);
		assertTrue(activity.messageHandler.hasMessages(69));
		host.run(0.2);
		assertEquals("The purchase was cancelled.", shownMessage());
		assertEquals(69, BillingUtils.resolveText("store_result"));
		activity.onActivityResult(StoreService.REQUEST_PURCHASE, Activity.RESULT_FIRST_USER, null);
		assertTrue(activity.messageHandler.hasMessages(70));
		host.run(0.2);
		assertEquals("No network connection.", shownMessage());

		// products the store calls owned are sent for signing; the exchange fails, nothing is owned
		StoreService.setOwned(new String[] {"item1"}, new String[] {"token1"});
		// onSetup runs the restore again with the owned list; the server can't confirm it, so
		// item1 stays unpurchased.
		receipts.onSetup();
		assertFalse(receipts.isPurchased("item1"));
		assertFalse(Game.isReady());

		Game.running = false;
		host.run(0.2);
		server.stop();
	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null" instead of failing before the compare.
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}
}
