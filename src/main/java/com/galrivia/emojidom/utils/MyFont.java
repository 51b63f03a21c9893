/*
 * Loads a TrueType font from the app's assets folder once per name and returns the cached Typeface
 * on later calls, all under a lock on the shared map.
 */
package com.galrivia.emojidom.utils;

import android.graphics.Typeface;

import com.galrivia.emojidom.MyApplication;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Caches typefaces loaded from the assets' fonts folder.
 */
public class MyFont {
	private static final Hashtable<String, Typeface> sCache = new Hashtable<String, Typeface>();

	public static Typeface get(String name) {
		synchronized(sCache) {
			// get("Title") reads "fonts/Title.ttf"; the check and the put share one lock, so two
			// threads never both load the same name.
			if (!sCache.containsKey(name)) {
				Typeface t = Typeface.createFromAsset(MyApplication.getInstance().getAssets(),
						String.format(Locale.US, "fonts/%s.ttf", name));
				sCache.put(name, t);
			}
			return sCache.get(name);
		}
	}
}
