package ar.com.midavex.mobile.mobilesms.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FuncionesBd {

	/** nombre clase **/
	private static final String TAG = "Bd.java";
	/**
	 * Passed to Bd on every open. Raising it makes Bd.onUpgrade wipe and reseed the config table.
	 */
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
	
	/**
	 * Runs any statement and returns true only if execSQL did not throw. The database is closed on
	 * every path.
	 */
	public boolean ejecutar_sql(Context contexto, String consulta){
		boolean realizo = false;
		SQLiteDatabase base = null;
		try{			
			/* Creo la BD y si no esta creada la creo */
			Bd BaseDatos = new Bd(contexto, nombre_bd, null, version_bd);
			/* si la BD existe la abro para modificar si no la creo */
			base = BaseDatos.getWritableDatabase();
			
			base.execSQL(consulta);
			
			realizo = true;
		}catch(Exception e){
			Log.d(TAG, "Error en ejecutar_sql: " + e.getMessage());
		}finally{
			if(base != null) base.close();
		}
		return realizo;
		
	}
	
	public String obtener_dato(Context contexto, String tabla, String campo){
		String dato = "";
		SQLiteDatabase base = null;
		Cursor c = null;
		try{
			// Table and column are concatenated into the SQL, so they must be plain identifiers
			// supplied by the calling code.
			String select = "SELECT " + campo + " FROM " + tabla + " LIMIT 1";
			
			/* Creo la BD y si no esta creada la creo */
			Bd BaseDatos = new Bd(contexto, nombre_bd, null, version_bd);
			/* si la BD existe la abro para modificar si no la creo */
			base = BaseDatos.getWritableDatabase();
			
			c = base.rawQuery(select, null);

	        if(c != null){
	        	// Only the first row is read. With no rows getString throws, so an empty table
	        	// also returns "".
	        	c.moveToFirst();  
	        	dato = c.getString(0).trim(); //Un valor NULL da error y queda ""
	        }
		}catch(Exception err){
			Log.d(TAG, "Error en obtener_dato de la BD: " + err.getMessage());
		}finally{
			if(c != null) c.close();
			if(base != null) base.close();
		}
		return dato;
	}
	
}
