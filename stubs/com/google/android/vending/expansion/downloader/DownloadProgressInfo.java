package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the download progress record of Google Play's expansion-file downloader library,
 * which no registry here serves: bytes done and in all, time left (ms) and speed (bytes/ms).
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}
