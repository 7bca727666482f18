package game.mythdefdf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import alrorio.tools.PurchaseCallback;
import game.store.StoreService;

/**
 * The store side of ReceiptManager: asks the store which products are owned, has the receipt
 * server sign them into files when they differ from those on disk, then refreshes the licence.
 * Results are reported with ReceiptManager.describeCode's codes; the store's answer to a purchase
 * also goes to the purchase result handler (its key code and dialog).
 */
public class LicenseChecker extends ReceiptManager {
	private StoreService store = null;
	private PurchaseCallback handler = new PurchaseResultListener();

	public LicenseChecker(String appId, String userId, String secret) {
		super(appId, userId, secret);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Results for other request codes are left to others.
		if (store == null || !store.isPurchaseResult(reqCode)) {
			return;
		}
		if (!store.isPurchaseCompleted(resultCode, data)) {
			// A cancel is reported as 107 and passed to onRefunded. Any other failure is 104.
			if (resultCode == Activity.RESULT_CANCELED) {
				reportEvent(107);
				handler.onRefunded(107);
			} else {
				reportEvent(104);
				handler.onError(104);
			}
			return;
		}
		// a completed purchase is fetched with the other owned products
		onSetup();
	}

	/** Queries the owned products; the receipt server is asked only when they differ from disk. */
	@Override
	public void onSetup() {
		// A local copy, so an onPause that clears the field does not affect this run on its
		// thread.
		StoreService store = this.store;
		if (store == null || !store.isSupported()) {
			reportEvent(2);
			return;
		}
		productIds = store.getProducts();
		String[][] receipts = store.queryReceipts();
		if (receipts == null) {
			reportEvent(3);
			return;
		}
		// When the owned products match the disk, the server is skipped and 6 is reported.
		if (!hasChanges(Arrays.asList(receipts[0]), loadCatalog(), listAvailableMaps())) {
			refreshState();
			reportEvent(6);
			return;
		}
		try {
			// The server failing to store the files reports 10, and any exception from the request
			// reports 9. Only success reaches -2.
			if (!storeResponseFiles(buildArrayRequest(receipts[0], receipts[1]))) {
				reportEvent(10);
				return;
			}
		} catch (Exception e) {
			reportEvent(9);
			return;
		}
		refreshState();
		reportEvent(-2);
	}

	/** Connects the store (main.onStart) and queries it off the UI thread. */
	@Override
	public void onReady() {
		if (store == null) {
			store = StoreService.connect(Game.activity);
		}
		// Every onReady starts a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				onSetup();
			}
		}).start();
	}

	@Override
	public void onClose() {
		// the store stays connected until onPause (main.onDestroy)
	}

	@Override
	public void onPause() {
		if (store != null) {
			store.release();
			store = null;
		}
	}

	@Override
	public boolean isSupported() {
		return store != null && store.isSupported();
	}

	@Override
	public boolean isPurchased(String productId) {
		return isRegistered(productId);
	}
}
