package alrorio.tools;

import android.os.AsyncTask;

/**
 * Verifies the expansion file away from the main thread: one of the right size must be in the
 * save path. When it is, the activity exits with status 0 (which also deletes the other
 * expansion files); when not, the download screen stays.
 */
public class VerifyTask extends AsyncTask<Object, Void, Boolean> {
	private final XAPKDownloaderActivity activity;

	public VerifyTask(XAPKDownloaderActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// Runs off the main thread because finding the file touches storage.
		return XAPKDownloaderActivity.findExpansionFile(activity) != null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The activity may have been destroyed while the check ran. In that case nothing is done.
		if (activity.destroyed) {
			return;
		}
		if (result) {
			activity.exitWithStatus(0);
		}
	}
}
