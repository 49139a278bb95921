/*
 * Name of the preferences file that the wallpaper, helpers and tests share.
 */
package border.light.livewallpaper.util;

public class PrefsNames {
    public static final String PREFS_FILE = "border.light.livewallpaper";
}
