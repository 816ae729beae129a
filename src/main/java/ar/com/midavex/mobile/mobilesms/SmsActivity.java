package ar.com.midavex.mobile.mobilesms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ar.com.midavex.mobile.mobilesms.util.FuncionesBd;
import ar.com.midavex.mobile.mobilesms.util.Singleton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/* Activity Principal va a mostrar los logs y la configuracion
 * de la aplicacion
 */
public class SmsActivity extends Activity {
	
	private static final String TAG = SmsActivity.class.getSimpleName();
	public static final String MIDAVEX = "MIDAVEX";
	private TextView texto; //Casilleros de texto para los LOGs
	protected PowerManager.WakeLock mWakeLock; //Mantener la pantalla prendida
	private Receiver receiver; //Variable de broadcast receiver
	private FuncionesBd funciones_bd = new FuncionesBd();
	private Singleton singleton = Singleton.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Called before anything else reads the database in this activity.
		funciones_bd.FuncionesBd(this);
		setContentView(R.layout.activity_sms); //Carga el XML que muestra la aplicacion
		texto = findViewById(R.id.textViewLogs);//Toma los LOGs para la primera carga
		
		//Broadcast que muestra los logs
		receiver = new Receiver();//Tenemos que instanciar una clase del broadcast desde el activity 

		mostrar_version();
		no_bloquear_pantalla();

	}

	public void no_bloquear_pantalla(){
		
		//Dejar la pantalla prendida
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // FULL_WAKE_LOCK keeps screen and CPU on until released; nothing here releases it.
	    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MobileSms");
	    mWakeLock.acquire();

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		/* Al ingresar, se levanta el servicio que mantiene la conexion con el servidor
		 */
		Intent intent = new Intent(SmsActivity.this,ServicesSms.class);
		// startService is harmless when the service is already running; onCreate in the service
		// runs only once.
		startService(intent);//Ejecuto el Intent para que comience la conexion

		//Cargamos el filtro de broadcast
		IntentFilter filtro = new IntentFilter(MIDAVEX);
		// Registered in onStart and removed in onStop; the catch in onStop covers a repeated unregister.
		registerReceiver(receiver, filtro); //Llamo la funcion que registra el broadcast
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		//Cancelamos la recepcion pro broadcast
		try {
			unregisterReceiver(receiver);
		} catch (Exception error) {
			Log.d(TAG, "Error en onStop: " + error);
			Log.d("hilo_ping", "Error en onStop: " + error);
		}
	}

	//Al hacer click en el boton configuracion lleva otra activity
	public void ver_configuracion(View boton){ //Funcion invocada desde el XML

		Log.d(TAG,"toco el boton configuracion");
		Intent i = new Intent(this, ConfiguracionActivity.class);
		startActivity(i);

	}
	
	//Clase que escucha a los Broadcast
	class Receiver extends BroadcastReceiver {

		//Tenemos que tener si o si el override de onRecive
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extra = intent.getExtras();
			if (extra != null) { //Si hay un extra
				
				Log.d("hilo_ping","Recibo un PONG del servidor");

				// Any broadcast with extras is treated as a PONG and refreshes time_ult_pong,
				// which the ping thread checks for its 130 second timeout.
				String logs = texto.getText().toString(); //Los logs anteriores en pantalla
				if(logs == null){
					logs = "";
				}

				if(logs.length() > 500){
					logs = logs.substring(200);
				}

				//Creamos el nuevo log a agregar
				String newLogs = extra.getString("logs"); //Texto recibido en el broadcast
				// If the "logs" extra is absent the text becomes "null" followed by the newline.
				newLogs += "\n";

				Calendar calendario = Calendar.getInstance();
			    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String fecha_hora_actual = sdf.format(calendario.getTime());

				//Tomo segundos desde el 1/1/1970 y agrego la hora en que se recibio un PONG
				Long tsLong = System.currentTimeMillis()/1000;
				String time_ult_pong = tsLong.toString();

				//Actualizo el tiempo que recibi el ultimo PONG
				funciones_bd.ejecutar_sql(getApplicationContext(),"UPDATE configuraciones SET time_ult_pong ='" + time_ult_pong + "'");

				newLogs = fecha_hora_actual + " - " + newLogs;

				texto.setText(logs + newLogs); //Agrego el texto en los LOGs

			}

		}
	}

	//Funcion que muestra la version de la aplicacion
	public void mostrar_version(){

		try{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;

			TextView txtVersion = findViewById(R.id.txtVersion);
			// On failure the version field keeps its layout text.
			txtVersion.setText("v " + version);

		}catch(Exception error){
			Log.v("VERSION", "Error al obtener la version de la aplicacion: " + error);
		}

	}

}
