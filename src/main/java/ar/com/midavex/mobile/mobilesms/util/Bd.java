package ar.com.midavex.mobile.mobilesms.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite helper for one table, "configuraciones", keyed by ip and seeded with a single default
 * row.
 */
public class Bd extends SQLiteOpenHelper{

	/** nombre clase **/
	private static final String TAG = "Bd.java";
	
	/** script crear tabla config en la BD**/
	private String crear_tabla_configuracion = "CREATE TABLE configuraciones (ip VARCHAR(50) PRIMARY KEY, puerto VARCHAR(7), time_ult_pong VARCHAR(50))";
	/** script insertar un dato por default **/
	private String agregar_configuracion = "INSERT INTO configuraciones (ip, puerto, time_ult_pong) VALUES ('ip a conectarse', 7100, '')";
	
	// contructor
	public Bd(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(contexto, nombre, factory, version);
	}
	
	/**
	 * Failures are only logged. The seed row is inserted only if the table creation succeeded.
	 */
	@Override
	public void onCreate(SQLiteDatabase base) {
		try{
			Log.d(TAG, "Entro a onCreate para crear la base de datos");
			// creamos la tabla
			base.execSQL(crear_tabla_configuracion);
			// insertamos un registro
			base.execSQL(agregar_configuracion);
		}catch(Exception e){
			Log.d(TAG, "Error en onCreate_Bd: " + e.getMessage());			
		}

	}
	
	/**
	 * Any version change drops the table and reseeds it, so the stored ip, port and pong time are
	 * lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase base, int oldVersion, int newVersion) {
		try{
			Log.d(TAG, "Entro a onUpgrade para actualizar la base de datos");
			// eliminamos la tabla
			base.execSQL("DROP TABLE IF EXISTS configuraciones");
			
			// creamos la tabla nuevamente
			base.execSQL(crear_tabla_configuracion);
			// insertamos un registro
			base.execSQL(agregar_configuracion);
		}catch(Exception e){
			Log.d(TAG, "Error en onUpgrade: " + e.getMessage());	
		}
	}

}
