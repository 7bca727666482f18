package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import game.mythdefdf.R;

/**
 * Stand-in for the Helpers of Google Play's expansion-file downloader library, which no registry
 * here serves: the save path of expansion files and the texts shown for states and progress. The
 * library's state_* strings are the app's (res/values/strings.xml).
 */
public class Helpers {
	/** Where expansion files live, below the external storage root. */
	private static final String EXP_PATH = "/Android/obb/";

	/** The folder that holds the app's expansion files: external storage/Android/obb/package. */
	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory().toString() + EXP_PATH + c.getPackageName();
	}

	/** "12.34MB /56.78MB"; empty while the total is unknown. */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		if (overallTotal == 0) {
			return "";
		}
		return String.format("%.2f", (float) overallProgress / (1024 * 1024)) + "MB /"
				+ String.format("%.2f", (float) overallTotal / (1024 * 1024)) + "MB";
	}

	/** Kilobytes per second, from bytes per millisecond. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** The time left as HH:mm above an hour, else mm:ss. */
	public static String getTimeRemaining(long durationInMilliseconds) {
		SimpleDateFormat sdf;
		if (durationInMilliseconds > 1000 * 60 * 60) {
			sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else {
			sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
		}
		return sdf.format(new Date(durationInMilliseconds - TimeZone.getDefault().getRawOffset()));
	}

	/** The string resource that describes a download state (IDownloaderClient.STATE_*). */
	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
			case IDownloaderClient.STATE_IDLE:
				return R.string.state_idle;
			case IDownloaderClient.STATE_FETCHING_URL:
				return R.string.state_fetching_url;
			case IDownloaderClient.STATE_CONNECTING:
				return R.string.state_connecting;
			case IDownloaderClient.STATE_DOWNLOADING:
				return R.string.state_downloading;
			case IDownloaderClient.STATE_COMPLETED:
				return R.string.state_completed;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
				return R.string.state_paused_network_unavailable;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				return R.string.state_paused_by_request;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				return R.string.state_paused_wifi_disabled;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				return R.string.state_paused_wifi_unavailable;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
				return R.string.state_paused_wifi_disabled;
			case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
				return R.string.state_paused_wifi_unavailable;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				return R.string.state_paused_roaming;
			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
				return R.string.state_paused_network_setup_failure;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				return R.string.state_paused_sdcard_unavailable;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				return R.string.state_failed_unlicensed;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				return R.string.state_failed_fetching_url;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				return R.string.state_failed_sdcard_full;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				return R.string.state_failed_cancelled;
			case IDownloaderClient.STATE_FAILED:
				return R.string.state_failed;
			default:
				return R.string.state_unknown;
		}
	}
}
