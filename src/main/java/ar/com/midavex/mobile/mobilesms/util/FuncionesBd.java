package ar.com.midavex.mobile.mobilesms.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FuncionesBd {

	/** nombre clase **/
	private static final String TAG = "Bd.java";
	private int version_bd = 3;
	private String nombre_bd = "SmsBd";
	
	
	public void FuncionesBd(Context contexto){
		try{
			Log.d(TAG, "Entro a FuncionesBd");
			/* Creo la BD y si no esta creada la creo */
			Bd BaseDatos = new Bd(contexto, nombre_bd, null, version_bd);
			/* si la BD existe la abro para modificar si no la creo */
			SQLiteDatabase base = BaseDatos.getWritableDatabase();
			base.close();
		}catch(Exception e){
			Log.d(TAG, "Error en FuncionesBd: " + e.getMessage());
		}
	}
	
	public boolean ejecutar_sql(Context contexto, String consulta){
		boolean realizo = false;
		try{			
			/* Creo la BD y si no esta creada la creo */
			Bd BaseDatos = new Bd(contexto, nombre_bd, null, version_bd);
			/* si la BD existe la abro para modificar si no la creo */
			SQLiteDatabase base = BaseDatos.getWritableDatabase();
			
			base.execSQL(consulta);
			
			base.close();
			realizo = true;
		}catch(Exception e){
			Log.d(TAG, "Error en ejecutar_sql: " + e.getMessage());
		}
		return realizo;
		
	}
	
	public String obtener_dato(Context contexto, String tabla, String campo){
		String dato = "";
		try{
			String select = "SELECT " + campo + " FROM " + tabla + " LIMIT 1";
			
			/* Creo la BD y si no esta creada la creo */
			Bd BaseDatos = new Bd(contexto, nombre_bd, null, version_bd);
			/* si la BD existe la abro para modificar si no la creo */
			SQLiteDatabase base = BaseDatos.getWritableDatabase();
			
			Cursor c = base.rawQuery(select, null);

	        if(c != null){
	        	c.moveToFirst();  
	        	dato = c.getString(0);
	        }
	        c.close();
			base.close();
		}catch(Exception err){
			Log.d(TAG, "Error en obtener_dato de la BD: " + err.getMessage());
		}
		return dato.trim();
	}
	
}
