/*
 * Turns purchase callbacks into updates on the game's shared static state. Each handler first
 * checks that Game.activity still exists and is not finishing. It then drops the progress dialog,
 * posts an outcome code to the activity's handler and reports a result to Game.world. It ends with
 * a BillingUtils dialog or error. Whenever the device is offline, the world receives 70 and dialog
 * kind 10, whichever outcome arrived.
 */
package game.mythdefdf;

import game.engine.BillingUtils;
import alrorio.tools.PurchaseCallback;

public class PurchaseFlowListener implements PurchaseCallback {

	@Override
	public void onError(int response) {
		// The guard drops late callbacks, so a closed activity's handler and dialogs are never
		// used.
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				// The field is set to null so a following callback sees no dialog left to dismiss.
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
			// The purchase is recorded ahead of the online check, so offline purchases are stored
			// too.
			BillingUtils.recordResult((byte)66);
			
			if (!BillingUtils.isOnline(Game.activity)) {
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (Game.gameView != null && BillingUtils.isConnected()){
					// A connected session with a game view gets only a time offset of 60, with no
					// dialog shown.
					Game.world.setTimeOffset(60F);
				}else{
					Game.world.onPurchaseResult(66);

					// Response 5553 shows error kind 3. Every other response, such as 1, shows
					// kind 2.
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
					// When the view or the connection is missing, the refund is reported as 69
					// with dialog kind 1.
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
				// This outcome is recorded only when the device is offline.
				BillingUtils.recordResult((byte)65);
			}else{
				Game.world.onPurchaseResult(65);
				BillingUtils.showDialog(StringTable.lookup(1), 0);
			}
		}
	}

}
