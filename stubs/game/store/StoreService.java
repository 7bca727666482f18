package game.store;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the console store's billing service (the in-app purchase client LicenseChecker
 * talks to), which is not rebuilt here. It answers unpaid: nothing is owned and no purchase
 * completes. Only a test's own call to {@link #setOwned} changes what it reports.
 */
public class StoreService {
	/** Request code of the store's purchase activity. */
	public static final int REQUEST_PURCHASE = 7001;

	private static String[] ownedIds = new String[0];
	private static String[] ownedTokens = new String[0];

	private boolean connected;

	private StoreService() {
		connected = true;
	}

	public static StoreService connect(Context context) {
		return new StoreService();
	}

	public boolean isSupported() {
		return connected;
	}

	/** The store's product ids. */
	public String[] getProducts() {
		return new String[0];
	}

	/** The owned products: { product ids, purchase tokens }, or null when the query fails. */
	public String[][] queryReceipts() {
		if (!connected) {
			return null;
		}
		return new String[][] { ownedIds.clone(), ownedTokens.clone() };
	}

	/** Whether an activity result is the store's answer to a purchase. */
	public boolean isPurchaseResult(int requestCode) {
		return requestCode == REQUEST_PURCHASE;
	}

	/** Whether the purchase answered by this activity result completed. */
	public boolean isPurchaseCompleted(int resultCode, Intent data) {
		return false;
	}

	public void release() {
		connected = false;
	}

	/** For tests only: the products the store reports as owned. */
	public static void setOwned(String[] productIds, String[] purchaseTokens) {
		ownedIds = productIds;
		ownedTokens = purchaseTokens;
	}
}
