// Stand-in for Android 16's WallpaperDescription, which SDK 35 lacks: Robolectric 4.18.1's
// WallpaperManager shadow names it in fields and methods that only SDK 36 calls, and fails to load
// on SDK 35 without it. Nothing here uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
