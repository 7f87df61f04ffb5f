/*
 * Stores the shake-to-roll choice as a boolean in the private preferences file DiceStorage.
 * setShakeOn writes it synchronously with commit, and isShakeOn reads it back.
 */
package de.sollavan.wuerfel;

import android.content.Context;
import android.content.SharedPreferences;

public class MyDataStorage {
	
	private static final String PREFS_NAME = "DiceStorage";
	private static final String DATA_SHAKEON = "SHAKEON";
	
	public static void setShakeOn(Context c, boolean shake) {
		
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(DATA_SHAKEON, shake);
		
		editor.commit();
		
	}
	
	public static boolean isShakeOn(Context c) {
		
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Defaults to true, so shaking is on until the user unchecks it.
		boolean erg = settings.getBoolean(DATA_SHAKEON, true);
		
		return erg;
		
	}
}
