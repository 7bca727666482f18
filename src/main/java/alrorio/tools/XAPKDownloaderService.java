package alrorio.tools;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the expansion file (Google Play's downloader library runs it);
 * started by XAPKDownloaderActivity and, from its alarm, by XAPKAlarmReceiver.
 */
public class XAPKDownloaderService extends DownloaderService {
}
