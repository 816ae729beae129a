package ar.com.midavex.mobile.mobilesms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Binder;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/* Host: the part of a real phone that Robolectric does not give, for the tests and the start
 * (Dispositivo). A mounted SD card, the telephony "isms" service (a stand-in answering default
 * values, so that the framework itself divides the SMS text), the device id, and the radio that
 * reports an SMS as sent, and a SystemClock.sleep that sleeps. Also the user's taps on the app's
 * screens.
 */
public class Telefono {

	/* La tarjeta SD, una sola por corrida: SDCardGuardarLog toma su carpeta una sola vez */
	public static final Path SD = crearSD();

	private static Path crearSD() {
		try {
			// This runs once, when the class loads, so every test in the run shares one card.
			return Files.createTempDirectory("sdcard");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/* El equipo: tarjeta SD montada, servicio isms e IMEI */
	public static void preparar(String imei) {
		ShadowEnvironment.setExternalStorageDirectory(SD);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each ISms call gets a default answer. A primitive return other than boolean, int or long
		// gets null, which Proxy turns into a NullPointerException.
		ISms isms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, metodo, args) -> {
					Class<?> tipo = metodo.getReturnType();
					// asBinder needs a Binder for the service manager to register the proxy.
					if (metodo.getName().equals("asBinder")) {
						return new Binder();
					} else if (tipo == boolean.class) {
						return false;
					} else if (tipo == int.class) {
						return 0;
					} else if (tipo == long.class) {
						return 0L;
					}
					return null;
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, isms);
		// Clearing it means an SMS left over from an earlier test is not seen as new.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		Context contexto = RuntimeEnvironment.getApplication();
		// This id is the imei the service sends in ping_sms.
		shadowOf((TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/* La radio: toma el ultimo SMS que la app le dio a SmsManager y lo informa enviado */
	public static ShadowSmsManager.TextMultipartParams radio() throws PendingIntent.CanceledException {
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams sms = smsManager.getLastSentMultipartTextMessageParams();
		if (sms != null) {
			// Cleared first, so each SMS is reported once only.
			smsManager.clearLastSentMultipartTextMessageParams();
			// The app must pass at least one sent intent. Only the first is fired, even for a text
			// split into several parts.
			sms.getSentIntents().get(0).send(Activity.RESULT_OK);
		}
		return sms;
	}

	/* El archivo de log del dia en la tarjeta SD */
	public static File logDeHoy() {
		Calendar hoy = Calendar.getInstance();
		// Calendar months start at 0, hence the + 1. There is no zero padding: March, day 5, gives
		// ".../3/5.txt".
		return new File(Environment.getExternalStorageDirectory(), "Midavex/logs/" + hoy.get(Calendar.YEAR) + "/"
				+ (hoy.get(Calendar.MONTH) + 1) + "/" + hoy.get(Calendar.DAY_OF_MONTH) + ".txt");
	}

	/* El usuario escribe la ip y el puerto y toca guardar */
	public static void guardar(ConfiguracionActivity config, String ip, String puerto) {
		((TextView) config.findViewById(R.id.txtIp)).setText(ip);
		((TextView) config.findViewById(R.id.txtPuerto)).setText(puerto);
		boton(config).performClick();
	}

	/* El reloj del telefono: SystemClock.sleep duerme de verdad (Robolectric solo adelanta su reloj,
	 * y el hilo de comunicacion del servicio giraria sin pausa). Se aplica en robolectric.properties.
	 */
	@Implements(SystemClock.class)
	public static class Reloj extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, so a thread stopped while sleeping can still see
				// it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/* El unico boton de la pantalla */
	public static View boton(Activity activity) {
		// Only the direct children of the layout root are searched. With no Button this returns
		// null, and callers' performClick throws.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof Button) {
				return layout.getChildAt(i);
			}
		}
		return null;
	}
}
