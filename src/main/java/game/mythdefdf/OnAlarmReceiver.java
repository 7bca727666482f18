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
		// The flag values match Intent.FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP and
		// FLAG_ACTIVITY_NEW_TASK; NEW_TASK is needed because a receiver context has no task.
		restartIntent.addFlags(67108864);
		restartIntent.addFlags(536870912);
		restartIntent.addFlags(268435456);
		context.startActivity(restartIntent);
	}
}
