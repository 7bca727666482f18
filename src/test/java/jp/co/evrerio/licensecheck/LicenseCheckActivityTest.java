package jp.co.evrerio.licensecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** The launcher: the au Market licence is refused (stand-in), so the game never starts. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckActivityTest {

	@Test
	public void refusedLicenceShowsFailureDialogAndNoGame() {
		Host host = Host.start(LicenseCheckActivity.class, System.out);
		host.run(0.2);

		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(0) instanceof ProgressDialog);
		assertFalse(shown.get(0).isShowing());
		AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failure.isShowing());
		assertEquals("ライセンス認証", shadowOf(failure).getTitle().toString());
		assertTrue(shadowOf(failure).getMessage().toString().startsWith("ライセンス認証に失敗しました。"));
		assertNull(host.nextStarted());
	}
}
