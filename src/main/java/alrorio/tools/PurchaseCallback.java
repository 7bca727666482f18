package alrorio.tools;

/**
 * Answers of the store to a purchase. Each handler posts its result code (70, 66, 69 or 65) to the
 * activity's message handler and shows the matching dialog.
 */
public interface PurchaseCallback {

	/** The purchase failed: result 70. */
	void onError(int response);

	/** The store answered with a purchase: result 66. */
	void onPurchased(int response);

	/** The purchase was refunded or cancelled: result 69. */
	void onRefunded(int response);

	/** The store could not be used: result 65. */
	void onUnavailable(int response);
}
