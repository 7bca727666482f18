package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Stand-in for the download service base of Google Play's expansion-file downloader library,
 * which no registry here serves. Before it can download, the library runs a licence (LVL) check
 * with Google Play's licensing server, whose answer gives the files' addresses; no such server
 * can be reached here, so each run reports what the library reports then: fetching the address
 * (STATE_FETCHING_URL), then failed to fetch it (STATE_FAILED_FETCHING_URL). Requests from the
 * client (pause, continue) are answered as the library answers them.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
	private static final String LOG_TAG = "LVLDL";

	public static final String EXTRA_PENDING_INTENT = "EPI";
	public static final String EXTRA_MESSAGE_HANDLER = "EMH";

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IStub mServiceStub;
	private Messenger mClientMessenger;
	private PendingIntent mPendingIntent;
	private int mState = -1;
	private int mFlags;

	/**
	 * Starts the service when a download or its licence check is needed. The check is needed
	 * until one has passed for this version; none can pass here (no licensing server), so the
	 * service is always started for it.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent,
			Class<?> serviceClass) throws NameNotFoundException {
		Intent fileIntent = new Intent(context, serviceClass);
		fileIntent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
		context.startService(fileIntent);
		return LVL_CHECK_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		PendingIntent pendingIntent = (PendingIntent) notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceStub.getMessenger().getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		if (null != pendingIntent) {
			// Kept only for requestContinueDownload, unlike the library, which shows a status
			// notification that opens it; this stub posts no notification.
			mPendingIntent = pendingIntent;
		} else if (null == mPendingIntent) {
			Log.e(LOG_TAG, "Downloader started in bad state without notification intent.");
			return START_NOT_STICKY;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyState(IDownloaderClient.STATE_FETCHING_URL);
				// The licensing server's answer: it could not be reached (the LVL's RETRY), which
				// the library reports as failing to fetch the files' addresses.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	/** Records the state and reports it to the client, if one is registered. */
	private void notifyState(int state) {
		mState = state;
		if (null == mClientMessenger) {
			return;
		}
		Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
		Bundle params = new Bundle();
		params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
		m.setData(params);
		try {
			mClientMessenger.send(m);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** The download stops and reports it was paused by request (here nothing runs, so at once). */
	@Override
	public void requestPauseDownload() {
		notifyState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	/** Runs the service again with its notification intent. */
	@Override
	public void requestContinueDownload() {
		Intent fileIntent = new Intent(this, this.getClass());
		fileIntent.putExtra(EXTRA_PENDING_INTENT, mPendingIntent);
		this.startService(fileIntent);
	}

	/** Keeps the download flags (IDownloaderService.FLAGS_*) for the next download. */
	@Override
	public void setDownloadFlags(int flags) {
		// Kept in memory only and read nowhere, unlike the library, which writes the flags to its
		// download database.
		mFlags = flags;
	}

	/** Registers the client and reports the current state to it. */
	@Override
	public void onClientUpdated(Messenger clientMessenger) {
		mClientMessenger = clientMessenger;
		if (mState != -1) {
			notifyState(mState);
		}
	}
}
