package border.light.livewallpaper.util;

public class ColorKeys {
    /**
     * These are keys in the settings file; a change to any of them rebuilds the wallpaper's
     * gradient.
     */
    public static final String color1Key = "color1";
    public static final String color2Key = "color2";
    public static final String color3Key = "color3";
    public static final String color4Key = "color4";

    // Theme 1's colours, which the border shows until a theme is picked.
    public static final int color1Default = 0xFF3364FF;
    public static final int color2Default = 0xFFD1FF33;
    public static final int color3Default = 0xFFE90043;
}
