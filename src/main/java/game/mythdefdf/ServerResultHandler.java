/*
 * Turns billing results into UI and world updates. Each callback does nothing once the activity is
 * gone or finishing; otherwise it closes any progress dialog and posts a code to the activity's
 * message handler: 70 for error, 66 for purchased, 69 for refunded and 65 for unavailable. When
 * billing is not available, the world receives 70 and message style 10 instead of the callback's
 * own code.
 */
package game.mythdefdf;

import game.engine.BillingUtils;
import alrorio.tools.PurchaseCallback;

public class ServerResultHandler implements PurchaseCallback {
	@Override
	public void onError(int code) {
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				// The field is cleared after dismissal so that a later callback does not dismiss
				// the same dialog again.
				Game.progressDialog.dismiss();
				Game.progressDialog = null;
			}

			Game.activity.messageHandler.sendEmptyMessage(70);
			if (!BillingUtils.isAvailable(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showMessage(StringTable.lookup(1), 10);
			} else {
				Game.world.onPurchaseResult(70);
				BillingUtils.showMessage(StringTable.lookup(1), 10);
			}
		}

	}

	@Override
	public void onPurchased(int code) {
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				Game.progressDialog = null;
			}

			Game.activity.messageHandler.sendEmptyMessage(66);
			BillingUtils.reportState((byte) 66);
			// The 66 report happens before the availability check, so it is sent even when the
			// world then receives 70.
			if (!BillingUtils.isAvailable(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showMessage(StringTable.lookup(1), 10);
			} else if (Game.gameView == null || !BillingUtils.isReady()) {
				Game.world.onPurchaseResult(66);
				if (code == 5553) {
					BillingUtils.showDialog(StringTable.lookup(1), 3, code);
				} else {
					BillingUtils.showDialog(StringTable.lookup(1), 2, code);
				}
			} else {
				// When the view and billing are ready, no result code goes to the world; it only
				// gets a time offset of 60.
				Game.world.setTimeOffset(60.0F);
			}
		}

	}

	@Override
	public void onRefunded(int code) {
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				Game.progressDialog = null;
			}

			Game.activity.messageHandler.sendEmptyMessage(69);
			BillingUtils.reportState((byte) 69);
			if (!BillingUtils.isAvailable(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showMessage(StringTable.lookup(1), 10);
			} else if (Game.gameView != null && BillingUtils.isReady()) {
				Game.world.setTimeOffset(60.0F);
			} else {
				Game.world.onPurchaseResult(69);
				BillingUtils.showMessage(StringTable.lookup(1), 1);
			}
		}

	}

	@Override
	public void onUnavailable(int code) {
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				Game.progressDialog = null;
			}

			Game.activity.messageHandler.sendEmptyMessage(65);
			if (!BillingUtils.isAvailable(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showMessage(StringTable.lookup(1), 10);
				// Here the state report happens only in the not-available branch, unlike in the
				// purchase and refund paths.
				BillingUtils.reportState((byte) 65);
			} else {
				Game.world.onPurchaseResult(65);
				BillingUtils.showMessage(StringTable.lookup(1), 0);
			}
		}

	}
}
