package ar.com.midavex.mobile.mobilesms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.midavex.mobile.mobilesms.util.FuncionesBd;
import ar.com.midavex.mobile.mobilesms.util.Singleton;

/* Clase que al entrar muestra la configuracion actual del equipo
 * y al guardar almacena los cambios en la base de datos
 */
public class ConfiguracionActivity extends Activity{

	private static final String TAG = ConfiguracionActivity.class.getSimpleName();

	private Singleton singleton = Singleton.getInstance();
	private FuncionesBd funciones_bd = new FuncionesBd();

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuracion);

		setear_datos();
	}

	/* Funcion que setea en los casilleros de texto, la configuracion actual 
	 * del equipo en particular.
	 */
	public void setear_datos(){

		TextView txtIp = findViewById(R.id.txtIp);
		// An empty string from obtener_dato leaves the field blank rather than failing.
		txtIp.setText(funciones_bd.obtener_dato(this,"configuraciones","ip"));

		TextView txtPuerto = findViewById(R.id.txtPuerto);
		txtPuerto.setText(funciones_bd.obtener_dato(this,"configuraciones","puerto"));

	}

	/* Funcion que obtiene y guarda la configuracion del equipo en particular
	 * para que el hilo de socket, se reconecte utilizando dichos datos
	 */
	public void guardar_configuracion(View boton){ //Funcion invocada desde el XML

		Log.d(TAG,"Toco para guardar la configuracion");

		//Obtengo los datos de los casilleros de texto
		TextView txtIp = findViewById(R.id.txtIp);
		String ip = txtIp.getText().toString();

		TextView txtPuerto = findViewById(R.id.txtPuerto);
		String puerto = txtPuerto.getText().toString();

		Log.d(TAG,"ip = " + ip);
		Log.d(TAG,"puerto = " + puerto);

		//El puerto va sin comillas en el SQL, por eso solo se aceptan digitos
		if(!ip.equals("") && !puerto.equals("") && puerto.matches("\\d+")){

			//Actualizo la nueva configuracion (se escapan las comillas de la ip)
			boolean rta_ejecutar_sql = funciones_bd.ejecutar_sql(this,"UPDATE configuraciones SET ip = '" + ip.replace("'", "''") + "', puerto = " + puerto);
			Log.d(TAG,"rta_ejecutar_sql = " + rta_ejecutar_sql);
			
			// Only the port is copied to the singleton; the ip is read again from the database
			// when the service reconnects.
			singleton.puerto = puerto;//Seteo el valor en la variable del singleton

			// If the update fails the screen stays open with the typed values.
			if(rta_ejecutar_sql){
				finish(); //Vuelve a la activity principal
			}

		}else{
			//Muestro el mensaje para validar los datos
			Toast.makeText(this, R.string.validar_configuracion, Toast.LENGTH_LONG).show();
		}


	}

}
