/*
 * Receives a broadcast and asks the downloader library to start XAPKDownloaderService if the
 * expansion download is still needed; a failed package lookup is only printed to the stack trace
 * and nothing else happens.
 */
package alrorio.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class XAPKAlarmReceiver extends BroadcastReceiver {

	// Restarts the expansion download service if the download is still required.
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller
					.startDownloadServiceIfRequired(context, intent, XAPKDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
