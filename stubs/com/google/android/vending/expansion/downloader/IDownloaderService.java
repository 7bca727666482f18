package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the service side interface of Google Play's expansion-file downloader library,
 * which no registry here serves: the requests a client sends to the download service.
 */
public interface IDownloaderService {
	/** Download flag: the download may run over a cellular connection. */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	/** Registers the client's messenger; the service then reports its current state to it. */
	void onClientUpdated(Messenger clientMessenger);
}
