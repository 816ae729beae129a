/*
 * Sends BOOT_COMPLETED to the app and checks that its boot receiver starts ServicesSms. It also
 * checks that the receiver schedules an elapsed-realtime alarm whose PendingIntent starts
 * ServicesSms again.
 */
package ar.com.midavex.mobile.mobilesms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiverBootTest {

	@Test
	public void alIniciarAndroidArrancaElServicioYProgramaLaAlarma() {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast is queued on the main looper; idle delivers it to the receiver.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ServicesSms.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarma.getType());
		// 3600000 ms is one hour on the elapsed-realtime clock.
		assertEquals(3600000, alarma.getTriggerAtMs());
		// The alarm's PendingIntent wraps an intent aimed at ServicesSms, so the alarm restarts
		// the service and not a screen.
		assertEquals(ServicesSms.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
	}
}
