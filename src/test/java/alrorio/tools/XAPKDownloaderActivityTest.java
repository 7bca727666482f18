package alrorio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.i18n.LanguageTable;
import game.mythdefdf.Game;
import game.mythdefdf.R;
import game.mythdefdf.main;
import host.Host;

/** The expansion-file screen: the file's check, the download service's states and the pause button. */
@RunWith(RobolectricTestRunner.class)
public class XAPKDownloaderActivityTest {
	/**
	 * A file of exactly this length counts as present. The next test shows that a file one byte
	 * shorter starts a download.
	 */
	private static final long SIZE = 32434507L;

	private final Application app = RuntimeEnvironment.getApplication();
	private XAPKDownloaderService service;

	/**
	 * Only the length is set, with no content written. The name follows
	 * main.<version>.<package>.obb.
	 */
	private File expansion(int version, long size) throws IOException {
		File dir = new File(Helpers.getSaveFilePath(app));
		dir.mkdirs();
		File f = new File(dir, "main." + version + "." + app.getPackageName() + ".obb");
		try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
			file.setLength(size);
		}
		return f;
	}

	/** Starts the screen as the phone does, binding the download service it asks for. */
	private Host start() {
		// Binding resolves to this instance, so the screen and the test talk to the same service
		// object.
		service = Robolectric.buildService(XAPKDownloaderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, XAPKDownloaderService.class),
				new ComponentName(app, XAPKDownloaderService.class), service.onBind(null));
		return Host.start(XAPKDownloaderActivity.class, System.out);
	}

	/** The same, running the download service once the screen has started it. */
	private Host startWithService() {
		Host host = start();
		// Robolectric only records the start. The service has to be run by hand, and the host then
		// runs 0.2 s so its state reaches the screen.
		runStartedService();
		host.run(0.2);
		return host;
	}

	/** The next start of the download service (binding intents, which Robolectric lists too, are skipped). */
	private Intent nextServiceStart() {
		Intent next;
		// Skips intents without the pending-intent extra. Returns null once none are left.
		do {
			next = shadowOf(app).getNextStartedService();
		} while (next != null && !next.hasExtra(DownloaderService.EXTRA_PENDING_INTENT));
		return next;
	}

	private void runStartedService() {
		Intent start = nextServiceStart();
		assertEquals(XAPKDownloaderService.class.getName(), start.getComponent().getClassName());
		// Flags 0 and start id 1.
		service.onStartCommand(start, 0, 1);
	}

	private String text(Host host, int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	@Test
	public void fileOfRightSizeStartsGameAndDropsOldFiles() throws IOException {
		Game.activity = null; // no game running: the screen starts it
		File old = expansion(1, 1000);
		File current = expansion(2, SIZE);
		Host host = start();
		host.run(0.5);

		assertTrue(host.activity.isFinishing());
		assertEquals(main.class, host.nextStarted());
		// With the right file, the download service is never started.
		assertNull(nextServiceStart());
		assertTrue(current.exists());
		// The file of the older version is deleted, while the current one stays.
		assertFalse(old.exists());
	}

	@Test
	public void noFileOfRightSizeStartsDownloadAndShowsItsState() throws IOException {
		expansion(1, SIZE - 1);
		Host host = startWithService();

		assertFalse(host.activity.isFinishing());
		// The service's check fails in the test, so the screen shows the failed state.
		assertEquals(app.getString(R.string.state_failed_fetching_url), text(host, R.id.statusText));
	}

	@Test
	public void pauseButtonResumesAndPauses() {
		Host host = startWithService();
		Button pause = host.activity.findViewById(R.id.pauseButton);
		// Text 428 shows while the download is stopped, and 427 while it runs.
		assertEquals(LanguageTable.getText(428), pause.getText().toString());

		// failed, so the button resumes: the service runs its check again
		pause.performClick();
		host.run(0.1);
		// Resuming starts the service again, which again must be run by hand.
		runStartedService();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String fetching = app.getString(R.string.state_fetching_url);
		// The new state arrives through posted messages. Allowing at most 10 tasks stops a state
		// that never comes from looping forever.
		for (int i = 0; i < 10 && !fetching.equals(text(host, R.id.statusText)); i++) {
			looper.runOneTask();
		}
		assertEquals(fetching, text(host, R.id.statusText));
		assertEquals(LanguageTable.getText(427), pause.getText().toString());

		pause.performClick();
		host.run(0.1);
		assertEquals(app.getString(R.string.state_paused_by_request), text(host, R.id.statusText));
		assertEquals(LanguageTable.getText(428), pause.getText().toString());
	}
}
