/*
 * Drives one wallpaper engine through its lifecycle on a 200×300 holder and checks pixels as
 * settings, keyguard state and the stored image change. nextFrame steps the drawing between
 * checks, and the sleeps let real time pass for the time-based animations.
 */
package border.light.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import border.light.livewallpaper.Service.BorderlightWallpaperService;
import border.light.livewallpaper.util.PrefsNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorderlightWallpaperServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(PrefsNames.PREFS_FILE, Context.MODE_PRIVATE);

    @Test
    public void engineDrawsTheBorderFromTheSettingsWithTheLockedAndUnlockedValues() throws Exception {
        // Radii 70, notchwidth 50 (drawn 100 wide), notchheight 100, border 40 unlocked and 4
        // locked; commit writes before the engine reads them.
        prefs.edit()
                .putInt("radiustop", 70).putInt("radiusbottom", 70).putInt("notchwidth", 50)
                .putInt("notchheight", 100).putInt("bordersize", 40).putInt("bordersizelockscreen", 4).commit();
        WallpaperService service = Robolectric.setupService(BorderlightWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        TestApp.BitmapHolder holder = new TestApp.BitmapHolder(200, 300);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 200, 300);
        engine.onVisibilityChanged(true);
        // The border grows in after a 300 ms delay.
        Thread.sleep(800);
        holder.nextFrame();

        // With border 40, only the inner 20 px of the stroke shows, so y = 10 near the top is
        // coloured; the corner lies outside the rounded outline and is black, and the centre is
        // untouched.
        int edge = holder.bitmap.getPixel(100, 10);
        assertEquals(255, Color.alpha(edge));
        assertNotEquals(Color.BLACK, edge);
        assertEquals(Color.BLACK, holder.bitmap.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, holder.bitmap.getPixel(100, 150));

        prefs.edit().putBoolean("enablenotch", true).commit();
        holder.nextFrame();
        // The middle of the 100-wide, 100-tall notch lies outside the outline, so it is black.
        assertEquals(Color.BLACK, holder.bitmap.getPixel(100, 40));

        // Locked, the thin lock-screen border leaves the left edge's inner side clear.
        shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        holder.nextFrame();
        // Thickness 4 leaves 2 px inside the left edge at x = -1, so x = 10 is untouched.
        assertEquals(Color.TRANSPARENT, holder.bitmap.getPixel(10, 150));
        // Unlocked, it ramps back to the full border within 500 ms.
        shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        holder.nextFrame();
        // The unlock came more than 200 ms after start, so the ramp lasts 500 ms; after 600 ms the
        // border is back to 40 and reaches x = 19.
        Thread.sleep(600);
        holder.nextFrame();
        assertNotEquals(Color.TRANSPARENT, holder.bitmap.getPixel(10, 150));

        Bitmap image = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        // saveImage raises the new-image flag, on which the engine reloads.
        new BackgroundImageStore().saveImage(image, context);
        prefs.edit().putBoolean("enableimage", true).commit();
        holder.nextFrame();
        // The image's colours are scaled, but its alpha stays opaque.
        assertEquals(255, Color.alpha(holder.bitmap.getPixel(100, 150)));

        engine.onVisibilityChanged(false);
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Six is the number of nextFrame calls above; the tasks run after hiding must not draw
        // anything more.
        assertEquals(6, holder.frames);
    }
}
