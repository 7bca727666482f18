package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Stand-in for the client marshaller of Google Play's expansion-file downloader library, which no
 * registry here serves: starts the download service when a download (or its licence check) is
 * needed, and gives a client the stub that binds to the service and receives its states.
 */
public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final String PARAM_NEW_STATE = "newState";
	public static final String PARAM_MESSENGER = DownloaderService.EXTRA_MESSAGE_HANDLER;

	public static final int NO_DOWNLOAD_REQUIRED = DownloaderService.NO_DOWNLOAD_REQUIRED;
	public static final int LVL_CHECK_REQUIRED = DownloaderService.LVL_CHECK_REQUIRED;
	public static final int DOWNLOAD_REQUIRED = DownloaderService.DOWNLOAD_REQUIRED;

	/** Receives the service's messages for a client and binds to the service. */
	private static class Stub implements IStub {
		private final IDownloaderClient mItf;
		private final Class<?> mDownloaderServiceClass;
		private boolean mBound;

		private final Messenger mMessenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only state changes pass here: the library also hands progress messages to
				// onDownloadProgress, which this stub never calls.
				switch (msg.what) {
					case MSG_ONDOWNLOADSTATE_CHANGED:
						mItf.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
						break;
				}
			}
		});

		private final ServiceConnection mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mItf.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		};

		Stub(IDownloaderClient itf, Class<?> downloaderService) {
			mItf = itf;
			mDownloaderServiceClass = downloaderService;
		}

		@Override
		public Messenger getMessenger() {
			return mMessenger;
		}

		@Override
		public void connect(Context c) {
			Intent bindIntent = new Intent(c, mDownloaderServiceClass);
			bindIntent.putExtra(PARAM_MESSENGER, mMessenger);
			c.bindService(bindIntent, mConnection, Context.BIND_DEBUG_UNBIND);
			// Set even when bindService returns false, unlike the library, which sets it only when
			// binding succeeds.
			mBound = true;
		}

		@Override
		public void disconnect(Context c) {
			if (mBound) {
				c.unbindService(mConnection);
				mBound = false;
			}
		}
	}

	/** The stub of a client: connect() in onStart, disconnect() in onStop. */
	public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
		return new Stub(itf, downloaderService);
	}

	/**
	 * Starts the download service when the expansion files must still be fetched; the pending
	 * intent is what the service's notifications open. Returns NO_DOWNLOAD_REQUIRED,
	 * LVL_CHECK_REQUIRED or DOWNLOAD_REQUIRED.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}

	/** The same, from the intent of the service's alarm (it carries the pending intent). */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}
}
