package ar.com.midavex.mobile.mobilesms.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Appends timestamped lines to a per-day text file on external storage, under
 * Midavex/logs/<year>/<month>/<day>.txt.
 */
public class SDCardGuardarLog {
	
	/** nombre clase **/
	private static final String TAG = "SDCardGuardarLog";
	// display messages just for debug
	private final static boolean DEBUG = true;
	// uri de la carpeta
	private static final String uriFolder = Environment.getExternalStorageDirectory()+"/Midavex/logs/";
			
	// public function for save le log
	public void saveLog(String log){
		// envio el mensaje a la pantalla
		if(DEBUG) Log.d(TAG, "save Log "+log);
		
		//  obtengo el año, mes y dia
		Calendar dateNow = Calendar.getInstance();
		int year = dateNow.get(Calendar.YEAR); 
		// Calendar months start at 0, hence +1. Nothing is zero padded, e.g. March 5 gives
		// ".../3/5.txt".
		int month = dateNow.get(Calendar.MONTH) + 1; 
		int day = dateNow.get(Calendar.DAY_OF_MONTH);
		
		String folder = uriFolder+year+"/"+month+"/" ;
		String archivo = day+".txt";
		
		// The folder and file are created before the mounted check. Their results are ignored, so
		// creation can fail silently.
		if(!isFolder(folder)){
			// si no existe el directorio lo creo
			createFolder(folder);
		}
		if(!isFile(folder, archivo)){
			// si no existe el archivo lo creo
			createFile(folder, archivo);
		}
		
		if(isExternalStorageWritable()){
			
			  // primero verifico si existe la uri
			try {
				File file = new File( folder, archivo );
				// Writes only if the file exists; if creation failed, the line is dropped without
				// error.
				if(file.exists()){
					// Append mode, so each call adds exactly one line.
					BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
					try {
					// Line format: the default-locale date and time, a space, then the text.
					bufferedWriter.write(DateFormat.getDateTimeInstance().format(new Date())+" "+log);
				    bufferedWriter.newLine();
				    bufferedWriter.flush();
					} finally {
				    bufferedWriter.close();
					}
				}
			}catch (FileNotFoundException fn) {
				if(DEBUG) Log.e(TAG, "save Log "+fn);
			}
			catch (Exception e) {
				if(DEBUG) Log.e(TAG, "save Log "+e);
			}
		}
	}
	
	/**
	 * Deletes only today's file; earlier days and the folders remain.
	 */
	public void limpiarLog(){
		//  obtengo el año, mes y dia
		Calendar dateNow = Calendar.getInstance();
		int year = dateNow.get(Calendar.YEAR); 
		int month = dateNow.get(Calendar.MONTH) + 1; 
		int day = dateNow.get(Calendar.DAY_OF_MONTH);
		
		String folder = uriFolder+year+"/"+month+"/" ;
		String archivo = day+".txt";
		
		if(isFile(folder,archivo)){
			// si existe el archivo lo eliminamos
			deleteFile(folder,archivo);
		}
	}
	
	/**
	 * is folder
	 * return boolean true or false for if exist a folder
	 * @param String folder
	 * @return boolean
	 */
	private boolean isFolder(String folder){
		File file = new File(folder);
		return file.exists();
	}
	
	/**
	 * createFolder
	 * create the folder and its parents
	 * @param String folder
	 * @return boolean
	 */
	private boolean createFolder(String folder){
		File file = new File(folder);
		return file.mkdirs();
	}
	
	/**
	 * is createFile
	 * create a file
	 * @param String folder
	 * @param String file
	 * @return boolean
	 */
	private boolean createFile(String folder, String file){
		File fileN = new File(folder+file);
		boolean create = false;
		try {
			create = fileN.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "Error crear archivo " + folder + file + " error " +e);
			create = false;
		}
		return create;
	}
	
	/**
	 * is file
	 * return boolean true or false for if exist a file
	 * @param String folder
	 * @param String file
	 * @return boolean
	 */
	private boolean isFile(String folder, String file){
		File path = new File(folder+file);
		return path.exists();
	}
	
	/**
	 * deleteFile
	 * delete a file in the sdCard
	 * @param String folder
	 * @param String file
	 * @return boolean
	 */
	private boolean deleteFile(String folder, String file){
		File path = new File(folder+file);
		return path.delete();
	}
	
	/**
	 * is External Storage Writable(SDCard)
	 * return boolean true or false for if exist the SDCard
	 * @return boolean
	 */
	private boolean isExternalStorageWritable(){
		String state = Environment.getExternalStorageState();
		// We can read and write the media only when it is mounted
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
