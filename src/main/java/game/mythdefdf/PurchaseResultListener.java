/*
 * Maps purchase callbacks onto the game's static state. All state is read from and written to
 * Game's static fields, so each handler runs only while the activity exists and is not finishing.
 * A handler closes and clears the progress dialog, posts an outcome code to the activity's message
 * handler and hands a result code to Game.world. It then shows a BillingUtils dialog or error.
 * Offline, each handler gives the world 70 and dialog kind 10.
 */
package game.mythdefdf;

import game.engine.BillingUtils;
import alrorio.tools.PurchaseCallback;

public class PurchaseResultListener implements PurchaseCallback {

	@Override
	public void onError(int response) {
		// Nothing happens for callbacks that arrive once the activity is gone or finishing.
		if (Game.activity != null && !Game.activity.isFinishing()) {
			if (Game.progressDialog != null) {
				Game.progressDialog.dismiss();
				// The reference is cleared so no later handler dismisses the same dialog again.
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
			// Recording happens before the branch, so both online and offline paths keep it.
			BillingUtils.recordResult((byte)66);
			
			if (!BillingUtils.isOnline(Game.activity)){
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (Game.gameView == null || !BillingUtils.isConnected()){
					// Reached when the game view is null or billing is not connected. Having both
					// present leads to the else branch, which only sets the time offset.
					Game.world.onPurchaseResult(66);

					// For example, response 5553 yields error kind 3, while 7 yields kind 2.
					if (response == 5553) {
						BillingUtils.showError(StringTable.lookup(1), 3, response);
					}else {
						BillingUtils.showError(StringTable.lookup(1), 2, response);
					}
				}else{
					Game.world.setTimeOffset(60F);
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

			if (!BillingUtils.isOnline(Game.activity)){
				Game.world.onPurchaseResult(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (Game.gameView == null || !BillingUtils.isConnected()){
					Game.world.onPurchaseResult(69);
					BillingUtils.showDialog(StringTable.lookup(1), 1);
				}else{
					// With both a view and a connection, the refund changes only the time offset.
					Game.world.setTimeOffset(60F);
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
				// The unavailable outcome is recorded only in this offline branch.
				BillingUtils.recordResult((byte)65);
			}else{
				Game.world.onPurchaseResult(65);
				BillingUtils.showDialog(StringTable.lookup(1), 0);
			}
		}
	}

}
