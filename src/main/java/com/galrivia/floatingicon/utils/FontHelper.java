/*
 * Loads typefaces packed as raw resources and caches them in a shared Hashtable keyed by the enum
 * constant's name. getFontFromRawRes looks the key up while holding the cache's lock, and on a
 * miss createFontFromRawRes copies the raw stream into a temporary file in the cache directory,
 * because Typeface.createFromFile reads from a file. It then deletes that file. Any failure
 * returns null and nothing is cached, so a later call tries again.
 */
package com.galrivia.floatingicon.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.galrivia.floatingicon.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

public class FontHelper {

    public enum TextTypeFacesRaw {
        ROBOTO_MEDIUM(R.raw.roboto_medium);

        public int mResId;
        TextTypeFacesRaw(int resId) {
            mResId = resId;
        }

    }

    private static final Hashtable<String, Typeface> sCache = new Hashtable<>();

    public static Typeface getFontFromRawRes(FontHelper.TextTypeFacesRaw typeFaceRaw, Context context) {
        // The whole check-then-create runs under the lock, so two threads cannot copy the same
        // font at once.
        synchronized (sCache) {
            if (!sCache.containsKey(typeFaceRaw.name())) {
                Typeface t = createFontFromRawRes(typeFaceRaw.mResId, context);
                if (t != null) {
                    sCache.put(typeFaceRaw.name(), t);
                }
            }
            // Null when creation failed, since only non-null typefaces are stored.
            return sCache.get(typeFaceRaw.name());
        }
    }

    public static Typeface getRobotoMedium(Context context) {
        return getFontFromRawRes(TextTypeFacesRaw.ROBOTO_MEDIUM, context);

    }

    private static Typeface createFontFromRawRes(int id, Context context) {
        InputStream is;
        try {
            is = context.getResources().openRawResource(id);
        } catch(Resources.NotFoundException e) {
            return null;
        }

        context.getResources().getResourceEntryName(id);
        File cacheDir = context.getCacheDir();
        // The millisecond timestamp gives each temporary copy a different name.
        File file = new File(cacheDir, "tmp" + System.currentTimeMillis() + ".raw");

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        try {
            IOUtils.copy(is, outputStream);
        } catch (IOException e) {
            return null;
        } finally {
            // Both streams are closed in every case, whether the copy succeeded or threw.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(outputStream);
        }

        Typeface font = Typeface.createFromFile(file);
        // The typeface is already built from the file, so the temporary copy is removed.
        file.delete();

        return font;
    }

}
