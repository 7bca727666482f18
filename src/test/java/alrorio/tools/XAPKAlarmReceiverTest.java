package alrorio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download service's alarm restarts the service with the screen's pending intent. */
@RunWith(RobolectricTestRunner.class)
public class XAPKAlarmReceiverTest {

	@Test
	public void alarmRestartsDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		// Recent Android versions need a mutability flag on a PendingIntent, so it is given here.
		PendingIntent screen = PendingIntent.getActivity(app, 0, new Intent(app, XAPKDownloaderActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		Intent alarm = new Intent(app, XAPKAlarmReceiver.class).putExtra(DownloaderService.EXTRA_PENDING_INTENT, screen);
		new XAPKAlarmReceiver().onReceive(app, alarm);

		// Robolectric records started services instead of running them, so the receiver's start
		// can be read back here.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(XAPKDownloaderService.class.getName(), started.getComponent().getClassName());
		// Same object, not an equal one: the receiver must pass on the extra it was given.
		assertSame(screen, started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
	}
}
