/*
 * Acts as a Grizzly filter on the client side of a socket link to a server. It logs connection
 * events to a daily file, to logcat and to an in-app broadcast. Incoming data is parsed as JSON in
 * handleRead, and when it carries the send-SMS key, sendSms builds a recipient and body for the
 * platform SmsManager, with a one-shot receiver reporting the outcome. Outgoing data is checked in
 * handleWrite to count pings, and the id of the last SMS handed off is stored in the shared
 * Singleton.
 */
package ar.com.midavex.mobile.mobilesms.conexion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

import ar.com.midavex.mobile.mobilesms.util.SDCardGuardarLog;
import ar.com.midavex.mobile.mobilesms.util.Singleton;

import java.io.IOException;
import java.util.ArrayList;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.FilterChainEvent;
import org.glassfish.grizzly.filterchain.NextAction;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientFilter extends BaseFilter {

	/** name class **/
	private static final String TAG = "ClientFilter";
	/**
	 * Each of these JSON keys is tested only for presence; the value under the send key must
	 * itself be a JSON object.
	 */
	private static final String CHK_SEND_SMS = "enviar_msj";
	
	private static final String CHK_PING = "ping_sms";
	
	private static final String CHK_MARCAR_SMS_COMO_ENVIADO = "marcar_sms_como_enviado";
	
	/**
	 * The PendingIntent and the result receiver's IntentFilter share this action, so the result
	 * comes back to that receiver. The same request code with FLAG_UPDATE_CURRENT makes every send
	 * reuse one PendingIntent.
	 */
	private static final String INTENT_ACTION_SENT = "ar.com.midavex.mobile.mobilesms.INTENT_ACTION_SENT";
	private static final int REQUEST_CODE_ACTION_SENT = 1;
	
	/** objet guardar log en archivo **/
	private SDCardGuardarLog saveLog = new SDCardGuardarLog();
	/** var to count the pings written to the socket */
	private int counter = 0;
	
	private Singleton singleton = Singleton.getInstance();
	
	/** objet context the aplicatio**/
	private Context objetContext;
	
	// constructor
	public ClientFilter (Context context){
		// The context is needed to register receivers, build the PendingIntent and send log
		// broadcasts.
		objetContext = context;
	}
	
	/**
	 * vhen a exception occurred
	 * @context FilterChainContext
	 * @exception Throwable exception 
	 */
	@Override
    public void exceptionOccurred(FilterChainContext ctx, Throwable error) {
        // The parent handler runs first; the message is then reported to the log file and to the
        // in-app broadcast.
        super.exceptionOccurred(ctx, error);
        String llego = ctx.getMessage();
        
        String messaje = "ServicesSms ocurrio un error " + llego;
        Log.d(TAG, messaje);
        
        saveLog.saveLog(messaje);
        sendMessage(messaje);
    }
	
	/**
     * When the server accepts the connection from the client
     * @context FilterChainContext
     */
    @Override
    public NextAction handleAccept(FilterChainContext ctx)
            throws IOException {

    	String llego = ctx.getMessage();
    	
        Log.d(TAG, "ServicesSms handle accept " + llego);
        return super.handleAccept(ctx);
    }
    
    /**
     * Counts the pings written to the server
     * @context FilterChainContext
     */
    @Override
    public NextAction handleWrite(FilterChainContext ctx)
            throws IOException {

    	String llego = ctx.getMessage();
    	// A write that is not valid JSON becomes an empty object, so it is never counted as a
    	// ping.
    	JSONObject respuesta = this.generateJSON(llego.trim());
    	Boolean sendPing = this.isSendPing(respuesta);
    	if(sendPing){
    		// The counter only grows and is never reset here; it appears in the write and read log
    		// lines.
    		counter++;
    	}
    	
        Log.d(TAG, "ServicesSms handle write " + llego + " counter " + counter);
        return super.handleWrite(ctx);
    }
    
    /**
     * Process an event of the filter chain
     * @context FilterChainContext
     */
    @Override
    public NextAction handleEvent(FilterChainContext ctx, FilterChainEvent event)
            throws IOException {

    	String llego = ctx.getMessage();
    	
        Log.d(TAG, "ServicesSms handle event " + llego);
        return super.handleEvent(ctx, event);
    }
    
    /**
     * Process the data read from the server and sends a sms if requested
     * @context FilterChainContext
     */
    @Override
    public NextAction handleRead(FilterChainContext ctx)
            throws IOException {

    	// toString lets any message type be handled as text; the class name is logged to show
    	// which type arrived.
    	String llego = ctx.getMessage().toString();
    	String type = ctx.getMessage().getClass().toString();
    	String messaje = "ServicesSms handle read " + llego;
    	saveLog.saveLog(messaje);
    	Log.d(TAG, messaje);
        sendMessage(messaje);
    	
    	Log.d(TAG, "ServicesSms type " + type + " counter " + counter);
    	
    	// Input that is not valid JSON becomes an empty object, so no SMS is sent for it.
    	JSONObject respuesta = this.generateJSON(llego);
    	
    	Boolean enviarSms = this.isSendSms(respuesta);
    	if(enviarSms){
    		sendSms(respuesta);
    	}
    	
    	// The stop action ends processing here, so later filters in the chain do not receive the
    	// read data.
    	return ctx.getStopAction();
    }
    
    /**
     * When the server disconnect the client
     * @context FilterChainContext
     */
    @Override
    public NextAction handleClose(FilterChainContext ctx)
            throws IOException {

    	String llego = ctx.getMessage();
        String messaje = "ServicesSms handle close " + llego;
        saveLog.saveLog(messaje);
        Log.d(TAG, messaje);
        
        return super.handleClose(ctx);
    }
    
    /**
     * When the connection with the server is established
     * @context FilterChainContext
     */
    @Override
    public NextAction handleConnect(FilterChainContext ctx)
            throws IOException {

    	String llego = ctx.getMessage();
        String messaje = "ServicesSms handle connect " + llego;
        saveLog.saveLog(messaje);
        
        sendMessage(messaje);
        
        
        Log.d(TAG, messaje);
        
        return super.handleConnect(ctx);
    }
    
    /**
     * Generated Objet JSONObject from the text, empty if it is not valid json
     * @String data as text
     * @return JSONObject
     */
    private JSONObject generateJSON(String llego){
    	JSONObject data;
    	// Never returns null: a parse failure gives an empty object, which makes the has checks in
    	// isSendSms and isSendPing return false.
    	try{
        	data = new JSONObject(llego);
        }catch(JSONException ex){
        	data = new JSONObject();
        	Log.e(TAG, "ServicesSms Error al generar el json " + ex);
        }
        
        return data;
    }
    
    /**
     * Confirm if the server send for sms
     * @data the json 
     * @return boolean
     */
	    private boolean isSendSms(JSONObject data){
	    	boolean sendSms = false;
	    	if((data != null) && (data.has(CHK_SEND_SMS))){
	    		sendSms = true;
	    	}
	    	return sendSms;
    }
	
	private boolean isSendPing(JSONObject data){
    	boolean sendPing = false;
    	if((data != null) && (data.has(CHK_PING))){
    		sendPing = true;
    	}
    	return sendPing;
	}
    
    /**
     * Send a sms
     * @data json with the information for the sms
     */
		private void sendSms(JSONObject data){
			
		String telefono = "";
		String cuerpo = "";
		String mensaje = "";
		int id_sms = 0;
		
		Log.d(TAG, "Ingresamos a la funcion send sms");
		    try{
				// If telefono or hash is missing, the outer catch leaves cuerpo empty, so no SMS
				// is sent.
				JSONObject messaje = data.getJSONObject(CHK_SEND_SMS);
				telefono = messaje.getString("telefono");
				// The default body is phone, separator and hash; for example, telefono 555 with
				// hash ab gives 555####ab.
				cuerpo = telefono+"####"+messaje.getString("hash");
				// mensaje and id_sms are optional. mensaje is read first, so if id_sms is missing
				// the body stays in the hash form and id_sms stays 0, even when mensaje was given.
				try{
					mensaje = messaje.getString("mensaje");
					id_sms = messaje.getInt("id_sms");
					if(!mensaje.equals("")){
						cuerpo = mensaje;
					}
				}catch(Exception ex){
					Log.e(TAG, "No se recibio un mensaje, se recibio un hash " + ex);
				}
				
			}catch (JSONException ex){
				Log.e(TAG, "ServicesSms Error en los datos del json en la funcion para enviar SMS " + ex);
			}
			
			Log.d(TAG, "telefono: "+telefono + "cuerpo: "+cuerpo + "mensaje: "+mensaje + "id_sms: "+id_sms);
			
			Intent sentIntent = new Intent(INTENT_ACTION_SENT);
		    PendingIntent sentPI = PendingIntent.getBroadcast(objetContext, REQUEST_CODE_ACTION_SENT,
		        sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Phone and body must both be non-blank; otherwise no receiver is registered, nothing
			// is sent and the singleton id keeps its old value.
			if(!telefono.trim().equals("") && !cuerpo.trim().equals("")){
				final String telefono_final = telefono;
				String messajeSalida = "Se va a enviar un SMS al telefono " + telefono;
				sendMessage(messajeSalida);
				saveLog.saveLog(messajeSalida);
		    	
				objetContext.registerReceiver(new BroadcastReceiver(){
		            @Override
		            public void onReceive(Context arg0, Intent arg1) {
		            String messaje;
		            // Unregistering on the first result keeps one receiver per send, so repeated
		            // sends do not pile up receivers.
		            objetContext.unregisterReceiver(this); //Un receiver por SMS, se quita al llegar su resultado
		                // Only success is written to the file and broadcast; failure codes go only
		                // to logcat, and the default case does nothing.
		                switch (getResultCode())
		                {
		                    case Activity.RESULT_OK:
		                    	messaje = "Se envio el sms al telefono " + telefono_final;
		                    	saveLog.saveLog(messaje);
		                    	
		                    	sendMessage(messaje);
		                        Log.d(TAG, "SMS sent");
		                        break;
		                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		                    	//Error generico
		                        Log.d(TAG, "SMS Generic failure");
		                        break;
		                    case SmsManager.RESULT_ERROR_NO_SERVICE:
		                    	//No hay servicio
		                        Log.d(TAG, "SMS  No service");
		                        break;
		                    case SmsManager.RESULT_ERROR_NULL_PDU:
		                    	//PDU  Nulo
		                        Log.d(TAG, "SMS Null PDU");
		                        break;
		                    case SmsManager.RESULT_ERROR_RADIO_OFF:
		                    	//radio apagado
		                        Log.d(TAG, "SMS Radio off");
		                        break;
		                    default:
		                    	
		                        break;
		                }
		            }
		        }, new IntentFilter(INTENT_ACTION_SENT));
				
				SmsManager sms = SmsManager.getDefault();
			    // Bodies too long for one SMS are split into parts, yet the list holds a single
			    // sent intent.
			    ArrayList<String> array = sms.divideMessage(cuerpo);
			    ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			    sentIntents.add(sentPI);
			    sms.sendMultipartTextMessage(telefono, null, array, sentIntents, null);
			    Log.d(TAG, "Se envio el SMS");
		        
			    // The id is stored right after the hand-off, before any result arrives, so it
			    // marks the last SMS requested, not the last one confirmed.
			    singleton.id_sms = id_sms;
	        }
		}
		
				/**
				 * Broadcasts a log line under action MIDAVEX with the extra logs; setPackage
				 * limits delivery to this app's own package.
				 */
				private void sendMessage(String messaje){
					Intent intent = new Intent();
	    			Bundle bolsa = new Bundle();
	    			bolsa.putString("logs",messaje);
	    			intent.putExtras(bolsa);
	    			intent.setAction("MIDAVEX");
	    			intent.setPackage(objetContext.getPackageName());
	    			objetContext.sendBroadcast(intent);
				}

		public interface Conexion {
			public void stop();
		}
		
}
