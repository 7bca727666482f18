package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The relaunch after GL loss: the alarm's broadcast reaches OnAlarmReceiver, which starts main again. */
@RunWith(RobolectricTestRunner.class)
public class OnAlarmReceiverTest {

	@Test
	public void theAlarmBroadcastStartsMain() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
		// The broadcast is delivered on the main looper; idling it runs the receiver before the
		// checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(main.class.getName(), started.getComponent().getClassName());
		// A receiver has no task of its own, so the start needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
