/*
 * Checks the main screen and the configuration screen through the same steps a user takes. Logs
 * reach the main screen as broadcasts with the MIDAVEX action and a "logs" extra. Each send is
 * followed by draining the main looper, so the receiver runs before the text is read. The
 * configuration screen is always opened from the intent that the main screen's button started, and
 * saved values are read back through FuncionesBd to see what the database holds.
 */
package ar.com.midavex.mobile.mobilesms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import ar.com.midavex.mobile.mobilesms.util.FuncionesBd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/* La pantalla principal y la de configuracion, como las abre el usuario */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

	/**
	 * Used only to read back values stored in the configuraciones table.
	 */
	private FuncionesBd funciones_bd = new FuncionesBd();

	@Test
	public void pantallaPrincipalMuestraVersionYLogs() {
		ActivityController<SmsActivity> controller = Robolectric.buildActivity(SmsActivity.class).setup();
		SmsActivity activity = controller.get();

		assertEquals("v 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
		// On creation the main screen asks for ServicesSms and holds a wake lock.
		assertEquals(ServicesSms.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(wakeLock);
		assertTrue(wakeLock.isHeld());

		// The logs sent after resuming must still show up, so the receiver has to be working again
		// after onResume.
		controller.pause().resume(); // otra ventana encima un momento
		enviarLog(activity, "primera linea");
		enviarLog(activity, "segunda linea");

		String logs = ((TextView) activity.findViewById(R.id.textViewLogs)).getText().toString();
		// Each line gets a dd/MM/yyyy HH:mm:ss date and " - " in front, 22 characters in all.
		String fecha = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d - ";
		assertTrue(logs, logs.matches(fecha + "primera linea\n" + fecha + "segunda linea\n"));
		// Once the screen has been open, time_ult_pong holds only digits.
		assertTrue(funciones_bd.obtener_dato(activity, "configuraciones", "time_ult_pong").matches("\\d+"));
	}

	@Test
	public void logsLargosSeRecortan() {
		SmsActivity activity = Robolectric.buildActivity(SmsActivity.class).setup().get();
		TextView texto = (TextView) activity.findViewById(R.id.textViewLogs);
		String largo = new String(new char[600]).replace('\0', 'x');
		texto.setText(largo);

		enviarLog(activity, "nueva");

		String logs = texto.getText().toString();
		assertTrue(logs.startsWith(largo.substring(200)));
		assertTrue(logs.endsWith(" - nueva\n"));
		// Worked numbers: the text starts with 600 characters, the screen keeps the last 400
		// (indexes 200 to 599), then adds the 22-character prefix and "nueva\n" (6), for 428.
		assertEquals(400 + 22 + 6, logs.length());
	}

	@Test
	public void configuracionGuardaIpYPuerto() {
		SmsActivity principal = Robolectric.buildActivity(SmsActivity.class).setup().get();
		ConfiguracionActivity config = abrirConfiguracion(principal);

		assertEquals("ip a conectarse", texto(config, R.id.txtIp));
		// Defaults from the database: the placeholder ip text and port 7100.
		assertEquals("7100", texto(config, R.id.txtPuerto));

		Telefono.guardar(config, "127.0.0.1", "7200");

		// A valid save closes the screen.
		assertTrue(config.isFinishing());
		assertEquals("127.0.0.1", funciones_bd.obtener_dato(config, "configuraciones", "ip"));
		assertEquals("7200", funciones_bd.obtener_dato(config, "configuraciones", "puerto"));
	}

	@Test
	public void configuracionInvalidaMuestraAvisoYNoGuarda() {
		SmsActivity principal = Robolectric.buildActivity(SmsActivity.class).setup().get();
		String aviso = principal.getString(R.string.validar_configuracion);

		ConfiguracionActivity config = abrirConfiguracion(principal);
		// An empty ip is rejected with the validation toast and the screen stays open.
		Telefono.guardar(config, "", "7200");
		assertEquals(aviso, ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());

		// Clears the last toast, so the next check cannot pass on the toast from the empty ip.
		ShadowToast.reset();
		// A port with a letter is rejected the same way, and the stored defaults stay as they
		// were.
		Telefono.guardar(config, "127.0.0.1", "71a0");
		assertEquals(aviso, ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());

		assertEquals("ip a conectarse", funciones_bd.obtener_dato(config, "configuraciones", "ip"));
		assertEquals("7100", funciones_bd.obtener_dato(config, "configuraciones", "puerto"));
	}

	private void enviarLog(SmsActivity activity, String log) {
		activity.sendBroadcast(new Intent(SmsActivity.MIDAVEX).putExtra("logs", log));
		// Broadcast delivery is queued on the main looper; idle runs the receiver now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* Toca el boton de la pantalla principal y abre la activity que pidio */
	private ConfiguracionActivity abrirConfiguracion(SmsActivity principal) {
		// performClick returns true only when a click listener ran.
		assertTrue(Telefono.boton(principal).performClick());
		Intent pedido = shadowOf(principal).getNextStartedActivity();
		ActivityController<ConfiguracionActivity> controller = Robolectric.buildActivity(ConfiguracionActivity.class, pedido);
		return controller.setup().get();
	}

	private String texto(ConfiguracionActivity config, int id) {
		return ((TextView) config.findViewById(id)).getText().toString();
	}
}
