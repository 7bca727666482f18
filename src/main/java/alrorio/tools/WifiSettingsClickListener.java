package alrorio.tools;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * The Wi-Fi settings button: opens the system's Wi-Fi settings.
 */
public class WifiSettingsClickListener implements View.OnClickListener {
	private final XAPKDownloaderActivity activity;

	public WifiSettingsClickListener(XAPKDownloaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Started from an activity, so the intent needs no FLAG_ACTIVITY_NEW_TASK.
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
}
