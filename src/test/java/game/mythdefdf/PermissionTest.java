package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.i18n.EnglishTable;
import host.Host;

/**
 * A refused storage permission brings the game's own re-ask dialog; answering yes asks the
 * system again, and a second refusal does not bring the dialog back (reaskpermissions.mem).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionTest {
	/**
	 * Both storage permissions, answered together under the game's request code 200.
	 */
	private static final String[] STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	private static final int[] REFUSED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

	@Test
	public void refusalShowsTheReAskDialogOnce() {
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		// Dialogs shown so far are counted so only new ones are measured.
		int before = ShadowDialog.getShownDialogs().size();

		// the system answers the game's request with a refusal
		host.activity.onRequestPermissionsResult(200, STORAGE, REFUSED);
		// A second of game time for the result to reach the re-ask dialog.
		host.run(1.0);
		assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The device language is English, so the message is English text 671.
		assertEquals(EnglishTable.TEXTS[670 + 1], shadowOf(dialog).getMessage());

		// yes: the game asks the system again
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(1.0);
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(200, request.requestCode);

		// refused again: no dialog this time
		host.activity.onRequestPermissionsResult(200, STORAGE, REFUSED);
		host.run(1.0);
		assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
		// This file is what keeps the second refusal from bringing the dialog back.
		assertTrue(host.activity.getFileStreamPath("reaskpermissions.mem").exists());
		Game.running = false;
		host.run(0.2);
	}
}
