package ar.com.midavex.mobile.mobilesms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Se ejecuta al hacer el boot de android e inicia el servicio ServicesSms
 */

public class ReceiverBoot extends BroadcastReceiver {

	@Override
	//Metodo onReceive. Se ejecuta al recibir el boot
	public void onReceive(Context context, Intent intent) {
		
		/* Se inicia el servicio que mantiene la conexion con el servidor
		 */
		Intent serviceIntent = new Intent(context, ServicesSms.class);
		context.startService(serviceIntent);

		//Se instancia el AlarmManager de la aplicacion
		//Centro de alarmas del dispositivo
		
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Intent alarmServiceIntent = new Intent(context, ServicesSms.class);
    	// Request code 0 and no flags, so a later call with the same intent reuses the same
    	// PendingIntent.
    	PendingIntent alarmIntent = PendingIntent.getService(context, 0, alarmServiceIntent, 0);
    	// ELAPSED_REALTIME counts from boot and does not wake the device; 3600000 ms is one hour
    	// after boot, fired once, not repeating.
    	alarmMgr.set(AlarmManager.ELAPSED_REALTIME, 3600000, alarmIntent); //Valor de la cantidad de ms de la alarma
		
	}
}
