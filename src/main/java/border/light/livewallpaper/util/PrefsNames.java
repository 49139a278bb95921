package border.light.livewallpaper.util;

public class PrefsNames {
    // The live preview opens this file by its literal name, so every write must go to the same one.
    public static final String PREFS_FILE = "border.light.livewallpaper";
}
