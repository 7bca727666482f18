package alrorio.tools;

import android.view.View;

import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * The "resume over cellular" button: allows the download over a cellular connection, continues
 * it and hides the question.
 */
public class ResumeClickListener implements View.OnClickListener {
	private final XAPKDownloaderActivity activity;

	public ResumeClickListener(XAPKDownloaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The cellular flag is set first, so the continued download may already use mobile data.
		activity.remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		activity.remoteService.requestContinueDownload();
		// Hidden at once, not on the next state change.
		activity.approveCellularView.setVisibility(View.GONE);
	}
}
