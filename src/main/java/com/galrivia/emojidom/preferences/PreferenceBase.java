/*
 * Lazily opens and caches the private "pref" preference file that the settings subclasses share.
 */
package com.galrivia.emojidom.preferences;

import android.app.Activity;
import android.content.SharedPreferences;

import com.galrivia.emojidom.MyApplication;

public class PreferenceBase {
	
	private static final String PREFERENCE = "pref";
	private static SharedPreferences sSharedPreferences;
	
	protected PreferenceBase(){}
	
	
	protected static SharedPreferences getSharedPreferences(){
		
		if(null == sSharedPreferences){
			// Needs MyApplication.getInstance() to return a live instance on first use; later
			// calls reuse the cached object.
			sSharedPreferences = MyApplication.getInstance().getSharedPreferences(PREFERENCE, Activity.MODE_PRIVATE);
		}
		
		return sSharedPreferences;
	}
}
