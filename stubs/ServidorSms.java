/* Stand-in for the SMS gateway server, which is not part of this project: a plain server to try
 * the app against. It listens on 127.0.0.1 and the given port and speaks the app's wire format,
 * Grizzly's StringFilter without a terminator: each message is a 4-byte big-endian length, then the
 * UTF-8 text. It prints each message that a phone sends, answers each ping_sms with PONG, and sends
 * each line typed on its standard input, as one message, to the connected phones.
 *
 * Run: java stubs/ServidorSms.java 7100
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServidorSms {

	private static final List<DataOutputStream> telefonos = new CopyOnWriteArrayList<DataOutputStream>();

	public static void main(String[] args) throws IOException {
		ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Escuchando en 127.0.0.1:" + servidor.getLocalPort());

		Thread aceptar = new Thread(() -> {
			while (true) {
				try {
					Socket telefono = servidor.accept();
					new Thread(() -> atender(telefono)).start();
				} catch (IOException e) {
					System.out.println("Error al aceptar: " + e);
				}
			}
		});
		aceptar.setDaemon(true);
		aceptar.start();

		BufferedReader consola = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String linea;
		while ((linea = consola.readLine()) != null) {
			for (DataOutputStream salida : telefonos) {
				try {
					escribir(salida, linea);
				} catch (IOException e) {
					telefonos.remove(salida);
				}
			}
			System.out.println("Enviado a " + telefonos.size() + " telefono(s): " + linea);
		}
	}

	private static void atender(Socket telefono) {
		String quien = telefono.getRemoteSocketAddress().toString();
		System.out.println("Conectado " + quien);
		try (Socket s = telefono) {
			DataInputStream entrada = new DataInputStream(s.getInputStream());
			DataOutputStream salida = new DataOutputStream(s.getOutputStream());
			telefonos.add(salida);
			try {
				while (true) {
					byte[] texto = new byte[entrada.readInt()];
					entrada.readFully(texto);
					String mensaje = new String(texto, StandardCharsets.UTF_8);
					System.out.println(quien + " -> " + mensaje.trim());
					if (mensaje.contains("\"ping_sms\"")) {
						escribir(salida, "PONG");
					}
				}
			} finally {
				telefonos.remove(salida);
			}
		} catch (IOException e) {
			System.out.println("Desconectado " + quien + " (" + e + ")");
		}
	}

	private static void escribir(DataOutputStream salida, String mensaje) throws IOException {
		byte[] texto = mensaje.getBytes(StandardCharsets.UTF_8);
		synchronized (salida) {
			salida.writeInt(texto.length);
			salida.write(texto);
			salida.flush();
		}
	}
}
