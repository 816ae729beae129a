/*
 * Lazily creates one shared instance whose public fields hold state across callers.
 */
package ar.com.midavex.mobile.mobilesms.util;

public class Singleton {
	private static Singleton instance = null;
	public int id_sms = 0;
	public String puerto = "";
	
	public static Singleton getInstance() {
		if (instance == null) {
			instance = new Singleton();
		}
		return instance;
	}
	
}
