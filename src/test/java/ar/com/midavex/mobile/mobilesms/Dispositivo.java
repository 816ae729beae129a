/*
 * Drives the whole app for a set time against a live server named by system properties, printing
 * what happens instead of asserting it. It prepares the phone host, opens the main screen, and
 * builds the service from the intent that screen started. It then walks the user through the
 * configuration screen and back to the main screen. A polling loop drains the main looper, prints
 * only the log text added since the last pass, and lets the radio report each pending SMS as sent.
 * At the end it prints the day's SD-card log file and tears down the service and the screen.
 */
package ar.com.midavex.mobile.mobilesms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import ar.com.midavex.mobile.mobilesms.util.FuncionesBd;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/* The start: runs the app on the Robolectric host as a phone and its user would, against the
 * gateway server (stubs/ServidorSms.java). Run only when named (README):
 *   mvn -B test -Dtest=Dispositivo -Dip=127.0.0.1 -Dpuerto=7100 [-Dsegundos=150] [-Dimei=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Dispositivo {

	@Test
	public void ejecutar() throws Exception {
		// Run length in seconds, 150 by default; a non-numeric value throws NumberFormatException
		// before anything starts.
		long segundos = Long.parseLong(System.getProperty("segundos", "150"));
		Telefono.preparar(System.getProperty("imei", "356938035643809"));

		// El launcher abre la pantalla principal, que pide el servicio
		ActivityController<SmsActivity> principal = Robolectric.buildActivity(SmsActivity.class).setup();
		// Robolectric does not run the service by itself, so the intent the screen asked for is
		// taken and used to build it; only create() is called on it.
		Intent pedidoServicio = shadowOf(principal.get()).getNextStartedService();
		ServiceController<ServicesSms> servicio = Robolectric.buildService(ServicesSms.class, pedidoServicio).create();

		// El usuario abre la configuracion, escribe la ip y el puerto y guarda
		Telefono.boton(principal.get()).performClick();
		Intent pedidoConfiguracion = shadowOf(principal.get()).getNextStartedActivity();
		// The main screen goes to the background while the configuration screen is in front, as on
		// a device.
		principal.pause().stop();
		ActivityController<ConfiguracionActivity> configuracion =
				Robolectric.buildActivity(ConfiguracionActivity.class, pedidoConfiguracion).setup();
		// With no -Dip or -Dpuerto the fields are empty, validation fails and shows a toast, and
		// nothing is saved; the next lines print that toast.
		Telefono.guardar(configuracion.get(), System.getProperty("ip", ""), System.getProperty("puerto", ""));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		FuncionesBd funciones_bd = new FuncionesBd();
		// Reads the values back from the database, so the output shows what was really stored, not
		// what was typed.
		System.out.println("Configuracion: ip " + funciones_bd.obtener_dato(principal.get(), "configuraciones", "ip")
				+ ", puerto " + funciones_bd.obtener_dato(principal.get(), "configuraciones", "puerto"));
		configuracion.pause().stop().destroy();
		principal.restart().resume(); // restart llama a onRestart y a onStart

		TextView logs = (TextView) principal.get().findViewById(R.id.textViewLogs);
		String ultimaLinea = "";
		long fin = System.currentTimeMillis() + segundos * 1000;
		while (System.currentTimeMillis() < fin) {
			shadowOf(Looper.getMainLooper()).idle();
			String texto = logs.getText().toString();
			// Finds where the last printed line sits in the current text. The result is -1 before
			// anything is printed or when that line is gone, for example after the screen trims
			// its log, and then the whole text is printed again.
			int desde = ultimaLinea.isEmpty() ? -1 : texto.lastIndexOf(ultimaLinea);
			String nuevo = desde < 0 ? texto : texto.substring(desde + ultimaLinea.length());
			if (!nuevo.isEmpty()) {
				System.out.print(nuevo);
				// Keeps the last full line; searching for '\n' from length-2 skips the trailing
				// newline, so "a\nb\n" gives "b\n", and with no earlier newline the whole text is
				// kept.
				ultimaLinea = texto.substring(texto.lastIndexOf('\n', texto.length() - 2) + 1);
			}
			// The radio clears the pending SMS once it reports it, so each SMS is printed once.
			ShadowSmsManager.TextMultipartParams sms = Telefono.radio();
			if (sms != null) {
				System.out.println("Radio: SMS al " + sms.getDestinationAddress() + " " + sms.getParts() + ", enviado");
			}
			Thread.sleep(250);
		}

		// The path is built from today's date; the file exists only if something was logged today.
		File log = Telefono.logDeHoy();
		System.out.println("Log de la tarjeta SD " + log + ":");
		if (log.exists()) {
			System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
		}
		servicio.destroy();
		principal.pause().stop().destroy();
	}
}
