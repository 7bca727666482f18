package game.mythdefdf;

import game.engine.BillingUtils;
import alrorio.tools.PurchaseCallback;

/**
 * Each callback runs only while the activity is alive and not finishing, so a result that arrives
 * after the screen closes changes no state and shows no dialog.
 */
public class PurchaseResultListener implements PurchaseCallback {

	@Override
	public void onError(int response) {
		if (AppState.activity != null && !AppState.activity.isFinishing()) {
			// Dismissing and clearing the shared progress dialog first keeps a later callback from
			// dismissing it twice.
			if (AppState.progressDialog != null) {
				AppState.progressDialog.dismiss();
				AppState.progressDialog = null;
			}	
			AppState.activity.handler.sendEmptyMessage(70);
			// Both branches do the same thing, so an error always ends in status 70 and dialog
			// kind 10 regardless of connectivity.
			if (!BillingUtils.isOnline(AppState.activity)) {
				AppState.world.setPurchaseStatus(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			} else {
				AppState.world.setPurchaseStatus(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}
		}
	}

	@Override
	public void onPurchased(int response) {
		if (AppState.activity != null && !AppState.activity.isFinishing()) {
			if (AppState.progressDialog != null) {
				AppState.progressDialog.dismiss();
				AppState.progressDialog = null;
			}
			AppState.activity.handler.sendEmptyMessage(66);
			// The purchase is recorded before the online check, so it is stored even when the
			// device is offline and status falls back to 70.
			BillingUtils.recordResult((byte)66);
			
			if (!BillingUtils.isOnline(AppState.activity)){
				AppState.world.setPurchaseStatus(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (AppState.gameView == null || !BillingUtils.isConnected()){
					AppState.world.setPurchaseStatus(66);

					// Response 5553 selects error dialog kind 3; every other response code gets
					// kind 2.
					if (response == 5553) {
						BillingUtils.showError(StringTable.lookup(1), 3, response);
					}else {
						BillingUtils.showError(StringTable.lookup(1), 2, response);
					}
				}else{
					AppState.world.setProgress(60F);
				}
			}
		}

	}

	@Override
	public void onRefunded(int response) {
		if (AppState.activity != null && !AppState.activity.isFinishing()) {
			if (AppState.progressDialog != null) {
				AppState.progressDialog.dismiss();
				AppState.progressDialog = null;
			}
			AppState.activity.handler.sendEmptyMessage(69);
			BillingUtils.recordResult((byte)69);

			if (!BillingUtils.isOnline(AppState.activity)){
				AppState.world.setPurchaseStatus(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
			}else{
				//online
				if (AppState.gameView == null || !BillingUtils.isConnected()){
					AppState.world.setPurchaseStatus(69);
					BillingUtils.showDialog(StringTable.lookup(1), 1);
				}else{
					AppState.world.setProgress(60F);
				}
			}
		}
	}

	@Override
	public void onUnavailable(int response) {
		if (AppState.activity != null && !AppState.activity.isFinishing()) {
			if (AppState.progressDialog != null) {
				AppState.progressDialog.dismiss();
				AppState.progressDialog = null;
			}	
			AppState.activity.handler.sendEmptyMessage(65);
			if (!BillingUtils.isOnline(AppState.activity)) {
				AppState.world.setPurchaseStatus(70);
				BillingUtils.showDialog(StringTable.lookup(1), 10);
				// Unlike purchase and refund, an unavailable result is recorded only in the
				// offline branch.
				BillingUtils.recordResult((byte)65);
			}else{
				AppState.world.setPurchaseStatus(65);
				BillingUtils.showDialog(StringTable.lookup(1), 0);
			}
		}
	}

}
