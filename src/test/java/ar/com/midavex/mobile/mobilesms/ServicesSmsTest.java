/*
 * Tests the service's socket link by acting as its server on a free local port. Each test first
 * saves that port through the configuration screen, creates the service, accepts its one
 * connection, and expects the ping_sms greeting with the IMEI. Messages both ways are framed as a
 * 4-byte length and then UTF-8 text. An order sent to the phone must lead to an SMS on SmsManager,
 * a confirmation back over the socket, and log broadcasts, which are gathered from the broadcasts
 * the application sent.
 */
package ar.com.midavex.mobile.mobilesms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import ar.com.midavex.mobile.mobilesms.util.Singleton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

/* El enlace con el servidor: la prueba hace de servidor, con el formato de StringFilter
 * (largo de 4 bytes y el texto en UTF-8)
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesSmsTest {

	private ServerSocket servidor;
	private Socket telefono;
	private DataInputStream entrada;
	private DataOutputStream salida;
	private ServiceController<ServicesSms> servicio;

	@Before
	public void conectar() throws Exception {
		Telefono.preparar("356938035643809");
		// Port 0 picks a free port, and the backlog is 1 because only the service connects. The 20
		// s timeout makes accept fail instead of hanging if the service never connects.
		servidor = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		servidor.setSoTimeout(20000);
		// Saved before the service is created, so the service connects to this server.
		Telefono.guardar(Robolectric.buildActivity(ConfiguracionActivity.class).setup().get(),
				"127.0.0.1", String.valueOf(servidor.getLocalPort()));

		servicio = Robolectric.buildService(ServicesSms.class).create();
		telefono = servidor.accept();
		telefono.setSoTimeout(20000);
		entrada = new DataInputStream(telefono.getInputStream());
		salida = new DataOutputStream(telefono.getOutputStream());
		// The first message ends in \r\n, and the IMEI matches the one set by preparar.
		assertEquals("{\"ping_sms\":{\"imei\":\"356938035643809\"}}\r\n", leer());
	}

	@After
	public void cerrar() throws Exception {
		servicio.destroy();
		// id_sms lives in the shared Singleton; setting it back to 0 keeps a later test from
		// starting with the value this one left.
		Singleton.getInstance().id_sms = 0;
		servidor.close();
	}

	@Test
	public void ordenDeSmsSeEnviaYSeConfirma() throws Exception {
		String orden = "{\"enviar_msj\":{\"telefono\":\"1155550000\",\"hash\":\"h1\",\"mensaje\":\"Hola\",\"id_sms\":7}}";
		escribir(orden);

		ShadowSmsManager.TextMultipartParams sms = esperarSms();
		assertEquals("1155550000", sms.getDestinationAddress());
		assertEquals("Hola", String.join("", sms.getParts()));
		// The confirmation carries the id_sms from the order, here 7.
		assertEquals("{\"marcar_sms_como_enviado\":{\"id_sms\":7}}\r\n", leer());
		assertTrue(logs().contains("ServicesSms handle connect null"));
		assertTrue(logs().contains("ServicesSms handle read " + orden));

		// The "Se envio" log appears only after the radio reports the SMS as sent.
		Telefono.radio();
		assertTrue(logs().contains("Se envio el sms al telefono 1155550000"));

		escribir(orden.replace("1155550000", "1155550001"));
		esperarSms();
		Telefono.radio();
		assertTrue(logs().contains("Se envio el sms al telefono 1155550001"));
		// The first number's sent log is still there just once after a second SMS, so one sent
		// report never produces two logs.
		assertEquals(1, logs().stream().filter(log -> log.equals("Se envio el sms al telefono 1155550000")).count());

		// After destroy, messages already on the way, such as a ping, are read until the stream
		// ends with EOFException, which shows the service closed its socket. If it stays open,
		// readInt fails after the 20 s timeout.
		servicio.destroy();
		try {
			while (true) {
				leer(); // un PING que ya estaba en camino
			}
		} catch (EOFException cerrado) {
			// el servidor ve la conexion cerrada
		}
	}

	@Test
	public void ordenSinMensajeEnviaElHashYLoQueNoEsJsonNada() throws Exception {
		// Text that is not JSON is logged as read but sends no SMS.
		escribir("esto no es json");
		escribir("{\"enviar_msj\":{\"telefono\":\"1155550001\",\"hash\":\"abc\",\"mensaje\":\"\",\"id_sms\":8}}");

		ShadowSmsManager.TextMultipartParams sms = esperarSms();
		// With an empty mensaje the SMS text is the telefono, "####" and the hash.
		assertEquals("1155550001####abc", String.join("", sms.getParts()));
		long envios = logs().stream().filter(log -> log.startsWith("Se va a enviar un SMS")).count();
		assertEquals(1, envios);
		assertTrue(logs().contains("ServicesSms handle read esto no es json"));
	}

	private void escribir(String mensaje) throws Exception {
		byte[] texto = mensaje.getBytes(StandardCharsets.UTF_8);
		// writeInt writes the length as 4 big-endian bytes.
		salida.writeInt(texto.length);
		salida.write(texto);
		salida.flush();
	}

	private String leer() throws Exception {
		// Reads the 4-byte length, then blocks until exactly that many bytes have arrived.
		byte[] texto = new byte[entrada.readInt()];
		entrada.readFully(texto);
		return new String(texto, StandardCharsets.UTF_8);
	}

	private ShadowSmsManager.TextMultipartParams esperarSms() throws InterruptedException {
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		// Polls every 50 ms up to 200 times, about 10 s, and returns null if no SMS was sent by
		// then.
		for (int i = 0; i < 200 && smsManager.getLastSentMultipartTextMessageParams() == null; i++) {
			Thread.sleep(50);
		}
		return smsManager.getLastSentMultipartTextMessageParams();
	}

	/* Los logs que la app mando a la pantalla */
	private List<String> logs() {
		// Drains the main looper first, so any log broadcast posted to it has been sent.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> logs = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (SmsActivity.MIDAVEX.equals(intent.getAction())) {
				logs.add(intent.getStringExtra("logs"));
			}
		}
		return logs;
	}
}
