/*
 * Static wrappers that open the named file in private mode on each call and read or write one
 * value. Writes use apply(), so the in-memory value and change listeners update at once while the
 * disk write happens later. Colours are plain ints under their keys.
 */
package border.light.livewallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes plain values under the key given, so that readers of the same file see
 * exactly what was written.
 */
public class PrefsHelper {
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String file, String key) {
        // A missing key reads as false.
        return prefs(context, file).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String file, String key, int defaultValue) {
        return prefs(context, file).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).apply();
    }

    public static int getColor(Context context, String file, String key, int defaultColor) {
        return getInt(context, file, key, defaultColor);
    }

    public static void putColor(Context context, String file, String key, int color) {
        putInt(context, file, key, color);
    }
}
