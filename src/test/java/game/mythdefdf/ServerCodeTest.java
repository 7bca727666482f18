package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The code dialog: a typed code goes to the server, and its answer comes back as a toast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerCodeTest {
	private GameServer server;

	@After
	public void stop() {
		Game.running = false;
		server.stop();
	}

	@Test
	public void enteredCodeReachesTheServerAndItsAnswerIsShown() throws Exception {
		server = GameServer.start(0);
		// Port 0 chose a free port; the game reaches the server through this property, set before
		// start.
		System.setProperty(BillingUtils.SERVER_PROPERTY, "127.0.0.1:" + server.port());
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		// Nothing in the game opens the dialog but the server's answer 91 with mode 1 (handleState).
		Game.workerThread.promptAndRetry(false);
		host.run(0.2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(LanguageTable.getText(344), ((android.widget.TextView) dialog.findViewById(R.id.profilename_view)).getText().toString());
		EditText field = dialog.findViewById(R.id.profilename_edit);
		// Typed in lower case; the server log shows it arrives upper-cased.
		field.setText("abcdefghjkmnpq23");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Up to 3 s (30 x 0.1) for the round trip to end in a toast.
		for (int i = 0; i < 30 && ShadowToast.getTextOfLatestToast() == null; i++) {
			host.run(0.1);
		}
		// The log line holds the code, the user name and the reply 91/0; the whole log is the
		// failure message.
		assertTrue(server.log.toString(), server.log.contains("code ABCDEFGHJKMNPQ23 from " + Game.userName + " -> 91/0"));
		// Text 350 is the toast shown for that reply.
		assertEquals(LanguageTable.getText(350), ShadowToast.getTextOfLatestToast());
	}
}
