/*
 * Routes each purchase outcome reported through PurchaseCallback to the game's static state. Every
 * callback closes the shared progress dialog, posts an outcome code to the activity's message
 * handler, passes a result code to Game.world and asks BillingUtils to show a dialog or error.
 * Offline, every callback reports 70 to the world and shows dialog kind 10, whatever outcome
 * arrived.
 */
package game.mythdefdf;

import game.engine.BillingUtils;
import alrorio.tools.PurchaseCallback;

public class PurchaseErrorListener implements PurchaseCallback {

	@Override
	public void onError(int response) {
		// Callbacks that arrive after the activity is gone or closing do nothing, so no Game field
		// is touched.
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				// Clearing the field after dismissing it stops a later callback from dismissing
				// the same dialog twice.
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
			// The purchase is recorded before the connectivity check, so it is stored on both
			// branches.
			BillingUtils.recordResult((byte)66);

			if (!BillingUtils.isOnline(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (Game.gameView != null && BillingUtils.isConnected()){
					// With a live game view and a billing connection, only the time offset is set,
					// and no world result or dialog follows.
					Game.world.setTimeOffset(60F);
				}else{
					Game.world.onPurchaseResult(66);

					// A response of 5553 picks error kind 3; any other value, for example 0, picks
					// kind 2. The response is passed along in both cases.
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
				// Unlike purchase and refund, this outcome is recorded only on the offline branch,
				// after the dialog.
				BillingUtils.recordResult((byte)65);
			}else{
				Game.world.onPurchaseResult(65);
				BillingUtils.showDialog(StringTable.lookup(1), 0);
			}
		}
	}

}
