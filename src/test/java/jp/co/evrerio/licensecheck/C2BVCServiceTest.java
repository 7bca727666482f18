package jp.co.evrerio.licensecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background re-check: the alarm starts the service, which is refused and re-arms the alarm. */
@RunWith(RobolectricTestRunner.class)
public class C2BVCServiceTest {

	@Test
	public void alarmRunsRefusedCheckAndRearms() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		C2Utils.setAlarmBackgroundCheck(app);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		alarms.fireAlarm(alarm);
		Intent fired = shadowOf(app).getNextStartedService();
		assertEquals(C2BVCService.class.getName(), fired.getComponent().getClassName());

		ServiceController<C2BVCService> service = Robolectric.buildService(C2BVCService.class, fired).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertNotNull(next);
		assertEquals(C2BVCService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		double days = (next.getTriggerAtMs() - System.currentTimeMillis()) / 86400000.0;
		assertTrue(days > 4.9 && days <= 10.1);
	}
}
