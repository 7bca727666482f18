package alrorio.tools;

import android.view.View;

/**
 * The pause button: asks the download service to pause, or to continue when paused; the service's
 * new state then updates the button.
 */
public class PauseClickListener implements View.OnClickListener {
	private final XAPKDownloaderActivity activity;

	public PauseClickListener(XAPKDownloaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// paused is not flipped here. It changes only when the service reports its new state.
		if (activity.paused) {
			activity.remoteService.requestContinueDownload();
		} else {
			activity.remoteService.requestPauseDownload();
		}
	}
}
