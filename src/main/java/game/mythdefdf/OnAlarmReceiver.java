/*
 * Logs, then relaunches the main activity when the broadcast arrives. The added flags clear
 * activities above an existing instance and reuse that instance when it is already on top.
 */
package game.mythdefdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.FileHandles;

public class OnAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		FileHandles.logInfo("OnAlarmReceiver is restarting the app...");
		Intent restartIntent = new Intent(context, main.class);
		// NEW_TASK is needed because a receiver context has no task.
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(restartIntent);
	}
}
