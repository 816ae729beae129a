package ar.com.midavex.mobile.mobilesms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import ar.com.midavex.mobile.mobilesms.conexion.ClientFilter;
import ar.com.midavex.mobile.mobilesms.util.FuncionesBd;
import ar.com.midavex.mobile.mobilesms.util.Singleton;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.utils.StringFilter;
import org.json.JSONException;
import org.json.JSONObject;

/* Clase servicio que mantiene la conexion con el servidor */

public class ServicesSms extends Service {

	private static final String TAG = ServicesSms.class.getSimpleName(); //Nombre de la clase para los LOGs

	private Connection connection = null;
	private TCPNIOTransport transport;

	private Thread comunicacion;
	/**
	 * Loop flag for the comunicacion and hilo_ping threads; onDestroy clears it so each loop ends
	 * after its current sleep. Volatile, as onDestroy writes it on another thread than the loops.
	 */
	private volatile boolean hilo = false;
	
	private Singleton singleton = Singleton.getInstance();
	private FuncionesBd funciones_bd = new FuncionesBd();
	/**
	 * ConexionImpl reads the outer connection and transport, so stop closes whatever is current at
	 * that moment.
	 */
	private ClientFilter.Conexion conexion = new ConexionImpl();
	
	@Override
	public void onCreate() {
		super.onCreate();
		hilo = true;
		check();//Ejecuto la funcion check que inicia los hilos de conexion
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//Seteo los valores que me permiten cortar la conexion con el servidor
		hilo = false;
		comunicacion = null;
		conexion.stop();//Detengo la conexion al hacer el onDestroy 
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/* Hilo que revisa constantemente si hay que confirmar al servidor
	 * el envio de un SMS
	 */
	private void check(){
		comunicacion = new Thread(){
			public void run(){
				super.run();

				// Looper.prepare runs only when a looper already exists on this new thread, and
				// Looper.loop below likewise.
				if (Looper.myLooper() != null) {
					Looper.prepare();
				}

				while(hilo){
					Log.d(TAG,"En el hilo del service");
					
					if (isConnectingToInternet(getApplicationContext())) { //Si hay red

						Log.d(TAG,"singleton.id_sms = " + singleton.id_sms);

						//Si hay id del sms a confirmar envio
						if (singleton.id_sms != 0){

							// One read of connection, as hilo_ping can close and null it at any moment.
							Connection conectada = connection;
							if (conectada != null && conectada.isOpen()) { //Si estoy conectado

								Log.d(TAG,"Tengo que confirmar que se envio el SMS");

								// Checks once more that the link is still open just before the write.
								if (conectada.isOpen()) { //Si estoy conectado
									//Confirmo al servidor que se envio el SMS
									JSONObject enviar = new JSONObject();
									JSONObject json = new JSONObject();

									try {
										json.put("id_sms", singleton.id_sms);
										enviar.put("marcar_sms_como_enviado", json);
										// Cleared only after the JSON is built, so a JSON failure
										// keeps the id for the next pass; the write is not retried
										// if it fails.
										singleton.id_sms = 0;
									} catch (final JSONException e) {
										Log.e(TAG, "Error al generar el JSON en la conexion " + e);
									}

									Log.d(TAG,"Envio la confirmacion de que se envio el SMS");
									// Messages end with CRLF, one JSON object per line.
									conectada.write(enviar.toString() + "\r\n");
								}

							}

						}
						
					}else{ //No tengo conexion a internet

						//Cierro las conexiones
						
						Connection conectada = connection; // hilo_ping can null it at any moment
						if (conectada != null) {
							conectada.close();
							connection = null;
						}

						try {//Cierro el tansport
							if (transport != null) {
								transport.shutdownNow();
								transport = null;
							}
						} catch (Exception e) {
							Log.e(TAG, "Error al cerrar el transport en Conexion Impl " + e);
						}
						
					}

					// Polls every 2 seconds for a pending SMS confirmation.
					SystemClock.sleep(2000);

				}
				if (Looper.myLooper() != null) {
					Looper.loop();
				}
			}

		};

		comunicacion.start();//Continua con el flujo de la ejecucion de la aplicacion

		
		//Hilo para enviar el PING al servidor
		Thread hilo_ping = new Thread() {
		
			public void run() {

				while (hilo) {

					Log.d("hilo_ping", "Estoy en hilo_ping");
					Log.d("hilo_ping", "Estado de la conexion: " + String.valueOf(connection));

					String time_ult_pong = funciones_bd.obtener_dato(getApplicationContext(), "configuraciones","time_ult_pong");

					// An empty value means no PONG has been stored yet, so the timeout check is
					// skipped.
					if (!time_ult_pong.equals("")) {

						long time_ult_pong_long = Long.parseLong(time_ult_pong);
						Long time_actual = System.currentTimeMillis() / 1000;

						// Both values are seconds since the epoch; e.g. stored 1000 and now 1140
						// gives 140, over the limit.
						long dif_time_pong = (time_actual - time_ult_pong_long);

						Log.d("hilo_ping", "valor de dif_time_pong = " + dif_time_pong);

						// With a ping every 60 seconds, 130 seconds allows about two missed PONGs
						// before reconnecting.
						if (dif_time_pong > 130) { //Si pasaron mas de 130 segundos reconecto

							Log.d("hilo_ping", "Me desconecto y me vuelvo a conectar por no recibir PONG del servidor");

							if (connection != null) {
								connection.close();
								connection = null;
							}

						}
					}

					if (connection != null) {

						enviar_ping();

					} else {

						Log.d("hilo_ping", "No estoy conectado");
						String ip = funciones_bd.obtener_dato(getApplicationContext(), "configuraciones", "ip");
						// parseInt throws if the stored port is empty or not a number, which ends
						// this thread.
						int puerto = Integer.parseInt(funciones_bd.obtener_dato(getApplicationContext(), "configuraciones", "puerto"));

						Log.d("hilo_ping", "Intento volver a conectarme con el servidor");
						configConection(ip, puerto);

						if (connection != null) {
							enviar_ping();
						}
					}
					
					try {
						// Pings and reconnect attempts happen once per minute.
						Thread.sleep(1000 * 60);
					} catch (InterruptedException error) {
						Log.d("hilo_ping", "Error en hilo_ping al dormir 60 segundos: " + error);
					}
				}
			}
		};
		
		hilo_ping.start();
	
		
	}
	
	//Funcion que envia un PING al servidor
	private void enviar_ping(){

		try {

			String Imei = getPhoneImei(); //Obtengo el IMEI del equipo

			JSONObject enviar = new JSONObject();
			JSONObject json = new JSONObject();

			json.put("imei", Imei);
			enviar.put("ping_sms", json);

			Log.d("hilo_ping", "Envio un PING al servidor");
			// connection may have been nulled by the other thread; the resulting exception is
			// caught and logged.
			connection.write(enviar.toString() + "\r\n");

		} catch (Exception error) {
			Log.d("hilo_ping", "Error al enviar el PING: " + error);
		}

	}
	
	private void configConection(String ip, int puerto) {

		try {

			final FilterChainBuilder filterChainBuilder = FilterChainBuilder.stateless();
			filterChainBuilder.add(new TransportFilter());

			filterChainBuilder.add(new StringFilter(Charset.forName("UTF-8")));
			filterChainBuilder.add(new ClientFilter(getApplicationContext()));

			// A new transport is built on every attempt; the earlier one is shut down first.
			if (transport != null) {
				transport.shutdownNow();
			}
			transport = TCPNIOTransportBuilder.newInstance().build();
			transport.setProcessor(filterChainBuilder.build());

			transport.start();

			//setea el host y el puerto al que va a conectar
			Log.d(TAG, "HOST = " + ip);
			Log.d(TAG, "PORT = " + puerto);

			final Future<Connection> future = transport.connect(ip, puerto);
			// Waits at most 10 seconds; on any failure connection keeps its previous value.
			connection = future.get(10, TimeUnit.SECONDS);

		} catch (IOException e) {

			Log.e(TAG, "Error IO " + e);

		} catch (InterruptedException e) {

			Log.e(TAG, "Error Interrup " + e);

		} catch (ExecutionException e) {

			Log.e(TAG, "Error execution " + e);

		} catch (TimeoutException e) {

			Log.e(TAG, "Error timeout " + e);

		} catch (Exception e) {

			Log.e(TAG, "Error en configConection: " + e.getMessage());

		}

	}
	
	/**
	 * Called from onDestroy; stop closes the connection and transport without setting
	 * them to null.
	 */
	class ConexionImpl implements ClientFilter.Conexion {

		public void stop() {

			if (connection != null) {
				connection.close();
			}

			try {
				if (transport != null) {
					transport.shutdownNow();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error al cerrar el transport en el destroy " + e);
			}
			
		}
		
	}
	
	//Funcion para verificar si el equipo tiene red a internet
	private boolean isConnectingToInternet(Context context){
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connectivity != null) 
          {
              NetworkInfo[] info = connectivity.getAllNetworkInfo();
              if (info != null) 
                  for (NetworkInfo aInfo : info) 
                      if (aInfo.getState() == NetworkInfo.State.CONNECTED)
                      {
                          return true;
                      }

          }
          return false;
    }
	
	//Devuelvo el IMEI del Equipo
	private String getPhoneImei() {

		// "0" is returned when the device id is unavailable.
		String value = "0";

		String serviceName = Context.TELEPHONY_SERVICE;
		TelephonyManager m_telephonyManager = (TelephonyManager)getSystemService(serviceName);

		if (m_telephonyManager.getDeviceId() != null) {
			value = m_telephonyManager.getDeviceId();
		}

		return value;
	}
	
}
