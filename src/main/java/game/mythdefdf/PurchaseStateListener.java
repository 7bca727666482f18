/*
 * Handles purchase callbacks by updating Game's static fields. Each handler continues only while
 * the activity exists and is not finishing. It dismisses and clears the progress dialog, then
 * posts an outcome code to the activity's message handler. It reports a result code to Game.world
 * and shows a BillingUtils dialog or error. When offline, every handler reports 70 with dialog
 * kind 10, regardless of the outcome received.
 */
package game.mythdefdf;

import game.engine.BillingUtils;
import alrorio.tools.PurchaseCallback;

public class PurchaseStateListener implements PurchaseCallback {

	@Override
	public void onError(int response) {
		// A missing or finishing activity makes the callback a no-op, so nothing else runs.
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				// Nulling the field prevents a repeated dismiss from a later callback.
				Game.progressDialog = null;
			}
			Game.activity.messageHandler.sendEmptyMessage(70);
			if (!BillingUtils.isOnline(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			} else {
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}
		}
	}

	@Override
	public void onPurchased(int response) {
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				Game.progressDialog = null;
			}
			Game.activity.messageHandler.sendEmptyMessage(66);
			// The purchase is recorded before connectivity is checked, so it is kept either way.
			BillingUtils.recordResult((byte)66);
			
			if (!BillingUtils.isOnline(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (Game.gameView != null && BillingUtils.isConnected()){
					// When connected with a game view, the only effect is a time offset of 60. The
					// world result and the error dialog are skipped.
					Game.world.setTimeOffset(60F);
				}else{
					Game.world.onPurchaseResult(66);

					// Response 5553 selects error kind 3. Any other response, for example 42,
					// selects kind 2.
					if (response == 5553) {
						BillingUtils.showError(StringTable.lookup(1), 3, response);
					}else {
						BillingUtils.showError(StringTable.lookup(1), 2, response);
					}
				}
			}
		}

	}

	@Override
	public void onRefunded(int response) {
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				Game.progressDialog = null;
			}
			Game.activity.messageHandler.sendEmptyMessage(69);
			BillingUtils.recordResult((byte)69);

			if (!BillingUtils.isOnline(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (Game.gameView != null && BillingUtils.isConnected()){
					Game.world.setTimeOffset(60F);
				}else{
					// When the view or the connection is absent, the refund is reported as 69 and
					// dialog kind 1 is shown.
					Game.world.onPurchaseResult(69);
					BillingUtils.showDialog(StringTable.lookup(1), 1);
				}
			}
		}
	}

	@Override
	public void onUnavailable(int response) {
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				Game.progressDialog = null;
			}
			Game.activity.messageHandler.sendEmptyMessage(65);
			if (!BillingUtils.isOnline(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
				// The unavailable outcome is recorded only offline, after the dialog is shown.
				BillingUtils.recordResult((byte)65);
			}else{
				Game.world.onPurchaseResult(65);
				BillingUtils.showDialog(StringTable.lookup(1), 0);
			}
		}
	}
}
