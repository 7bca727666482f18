package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import app.i18n.LanguageTable;
import game.engine.BillingUtils;
import game.server.GameServer;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * With the server stopped and the phone offline, a code sent from the code dialog gets no answer
 * and the offline dialog asks to exit or try later. (With a network the game waits and retries.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerOfflineTest {

	@After
	public void stop() {
		Game.running = false;
	}

	@Test
	public void noAnswerWhileOfflineShowsTheOfflineDialog() throws Exception {
		GameServer server = GameServer.start(0);
		// Starting and then stopping the server gives a port that nothing listens on any more.
		server.stop();
		System.setProperty(BillingUtils.SERVER_PROPERTY, "127.0.0.1:" + server.port());
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the phone reports being offline. With a network, the game
		// would wait and retry instead of showing the offline dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		Game.workerThread.promptAndRetry(false);
		host.run(0.2);
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.profilename_edit)).setText("abcdefghjkmnpq23");
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This polls for up to 3 s until the code dialog is replaced. If it never is, the cast
		// below picks up the code dialog and the asserts fail.
		for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == entry; i++) {
			host.run(0.1);
		}
		AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shown = shadowOf(offline);
		assertEquals(LanguageTable.getText(343), shown.getMessage().toString());
		assertEquals(LanguageTable.getText(339), offline.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(LanguageTable.getText(340), offline.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// "Later" lets the game go on
		offline.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.run(0.3);
		assertFalse(host.activity.isFinishing());
	}
}
