/*
 * Launches the settings screen fresh for each test and checks how its controls read and write the
 * shared preferences file. Covered are restored values, first-start defaults, page arrows, themes,
 * border and notch sliders, the background toggle and the live-wallpaper toggle with its
 * permission check. Small helpers click views, set seek bar progress and read back visibility or
 * the resource a toggle's drawable came from. Preferences are written with commit before launch,
 * so the screen sees them at start.
 */
package border.light.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import border.light.livewallpaper.Activity.SettingPage;
import border.light.livewallpaper.Service.BorderlightWallpaperService;
import border.light.livewallpaper.util.ColorKeys;
import border.light.livewallpaper.util.PrefsNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(PrefsNames.PREFS_FILE, Context.MODE_PRIVATE);
    /**
     * The permissions the screen is expected to request, in this order; SET_WALLPAPER_COMPONENT is
     * granted separately only so the test can install the wallpaper.
     */
    private final String[] permissions = {"android.permission.SET_WALLPAPER", "android.permission.WAKE_LOCK",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private static int icon(Activity page, int id) {
        // Robolectric records the resource a drawable was made from, so toggle states are compared
        // by resource id.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
    }

    /**
     * setProgress from code still calls the seek bar's change listener, which is how these tests
     * reach the screen's write-back code.
     */
    private static void slide(Activity page, int id, int progress) {
        ((SeekBar) page.findViewById(id)).setProgress(progress);
    }

    private static int progress(Activity page, int id) {
        return ((SeekBar) page.findViewById(id)).getProgress();
    }

    private static int visibility(Activity page, int id) {
        return page.findViewById(id).getVisibility();
    }

    /**
     * The tests need only some image in the store, so a small solid bitmap is enough.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void startRestoresSavedValuesLoadsAdsAndAsksForPermissions() throws Exception {
        // The bottom-width and height sliders are restored from nwbreal and realnheight, not from
        // notchfullnessbottom and notchheight.
        prefs.edit().putInt("bordersize", 33).putInt("radiustop", 44).putInt("radiusbottom", 55)
                .putInt("cyclespeed", 7).putInt("notchwidth", 120).putInt("nwbreal", 90).putInt("realnheight", 30)
                .putInt("notchradiustop", 10).putInt("notchradiusbottom", 20).putBoolean("enablenotch", true)
                .putBoolean("enableimage", true).commit();
        SettingPage page = TestApp.launch().get();

        assertEquals(33, progress(page, R.id.seekborderthickness));
        assertEquals(44, progress(page, R.id.seektopradius));
        assertEquals(55, progress(page, R.id.seekbottomradius));
        assertEquals(7, progress(page, R.id.seekspeed));
        assertEquals(120, progress(page, R.id.seeknwt));
        assertEquals(90, progress(page, R.id.seeknwb));
        assertEquals(30, progress(page, R.id.seeknheight));
        assertEquals(10, progress(page, R.id.seeknrt));
        assertEquals(20, progress(page, R.id.seeknrb));
        // With the notch on, its settings panel shows.
        assertEquals(R.drawable.toggle_on, icon(page, R.id.btnnotch));
        assertEquals(View.VISIBLE, visibility(page, R.id.lay_notch_bg));
        // The background toggle shows on only when an image is stored as well.
        assertEquals(R.drawable.green_toggle_off, icon(page, R.id.btnbgenable));
        // No live wallpaper is set, so the wallpaper toggle shows off.
        assertEquals(R.drawable.toggle_off, icon(page, R.id.btnonoff));
        // Each ad container is expected to hold one view after start.
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.banner_container)).getChildCount());
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.native_ad_container)).getChildCount());
        // Nothing is granted yet, so every listed permission is requested in a single call.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void startWithNothingSavedStoresTheDefaults() throws Exception {
        SettingPage page = TestApp.launch().get();

        // From an empty file the screen writes bordersize 20, both radii 70, notch width 100,
        // fullness 100, height 100 and bottom notch radius 40.
        assertEquals(20, prefs.getInt("bordersize", -1));
        assertEquals(70, prefs.getInt("radiustop", -1));
        assertEquals(70, prefs.getInt("radiusbottom", -1));
        assertEquals(100, prefs.getInt("notchwidth", -1));
        assertEquals(100, prefs.getInt("notchfullnessbottom", -1));
        assertEquals(100, prefs.getInt("notchheight", -1));
        assertEquals(40, prefs.getInt("notchradiusbottom", -1));
        // Slider ranges: bottom width goes up to 250 and height up to 150.
        assertEquals(250, ((SeekBar) page.findViewById(R.id.seeknwb)).getMax());
        assertEquals(150, ((SeekBar) page.findViewById(R.id.seeknheight)).getMax());
        // The notch is off by default, which hides its panel.
        assertEquals(View.GONE, visibility(page, R.id.lay_notch_bg));
    }

    @Test
    public void arrowsSwitchPages() throws Exception {
        SettingPage page = TestApp.launch().get();
        // On the first page the back arrow is hidden; each arrow swaps the two pages and which
        // arrow is shown.
        assertEquals(View.GONE, visibility(page, R.id.iv_back_arrow));

        click(page, R.id.iv_next_arrow);
        assertEquals(View.GONE, visibility(page, R.id.lay_1));
        assertEquals(View.VISIBLE, visibility(page, R.id.lay_2));
        assertEquals(View.GONE, visibility(page, R.id.iv_next_arrow));
        assertEquals(View.VISIBLE, visibility(page, R.id.iv_back_arrow));

        click(page, R.id.iv_back_arrow);
        assertEquals(View.VISIBLE, visibility(page, R.id.lay_1));
        assertEquals(View.GONE, visibility(page, R.id.lay_2));
        assertEquals(View.VISIBLE, visibility(page, R.id.iv_next_arrow));
        assertEquals(View.GONE, visibility(page, R.id.iv_back_arrow));
    }

    @Test
    public void backButtonClosesTheScreen() throws Exception {
        SettingPage page = TestApp.launch().get();
        click(page, R.id.btnback);
        assertTrue(page.isFinishing());
    }

    @Test
    public void themeButtonStoresItsColoursAndHighlightsItsTitle() throws Exception {
        SettingPage page = TestApp.launch().get();
        // Theme 5 writes all four colours, color4 included, and marks its title with the font
        // colour while the other titles stay white.
        click(page, R.id.btn5);

        assertEquals(Color.parseColor("#3EF3FD"), prefs.getInt(ColorKeys.color1Key, 0));
        assertEquals(Color.parseColor("#FF0000"), prefs.getInt(ColorKeys.color2Key, 0));
        assertEquals(Color.parseColor("#0000FF"), prefs.getInt(ColorKeys.color3Key, 0));
        assertEquals(Color.parseColor("#00FF00"), prefs.getInt(ColorKeys.color4Key, 0));
        int selected = page.getResources().getColor(R.color.font_color);
        assertEquals(selected, ((TextView) page.findViewById(R.id.txt5)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.txt1)).getCurrentTextColor());
        assertNotEquals(Color.WHITE, selected);
    }

    @Test
    public void borderSlidersStoreTheirKeys() throws Exception {
        SettingPage page = TestApp.launch().get();
        // Each of these sliders writes its progress unchanged under its key.
        slide(page, R.id.seekborderthickness, 12);
        slide(page, R.id.seektopradius, 80);
        slide(page, R.id.seekbottomradius, 90);
        slide(page, R.id.seekspeed, 15);

        assertEquals(12, prefs.getInt("bordersize", -1));
        assertEquals(80, prefs.getInt("radiustop", -1));
        assertEquals(90, prefs.getInt("radiusbottom", -1));
        assertEquals(15, prefs.getInt("cyclespeed", -1));
    }

    @Test
    public void notchToggleAndSliders() throws Exception {
        SettingPage page = TestApp.launch().get();
        // Both the toggle button and its row flip enablenotch, and the icon and the notch panel
        // follow.
        click(page, R.id.btnnotch);
        assertTrue(prefs.getBoolean("enablenotch", false));
        assertEquals(R.drawable.toggle_on, icon(page, R.id.btnnotch));
        assertEquals(View.VISIBLE, visibility(page, R.id.lay_notch_bg));

        click(page, R.id.laynotchenable);
        assertFalse(prefs.getBoolean("enablenotch", true));
        assertEquals(R.drawable.toggle_off, icon(page, R.id.btnnotch));
        assertEquals(View.GONE, visibility(page, R.id.lay_notch_bg));

        // The bottom-width and height sliders store their raw progress under nwbreal and
        // realnheight and a second value under notchfullnessbottom and notchheight; here 20 gives
        // -30 and 70 gives 120. The other sliders store progress as it is.
        slide(page, R.id.seeknwt, 130);
        slide(page, R.id.seeknwb, 20);
        slide(page, R.id.seeknheight, 70);
        slide(page, R.id.seeknrt, 15);
        slide(page, R.id.seeknrb, 25);
        assertEquals(130, prefs.getInt("notchwidth", -1));
        assertEquals(-30, prefs.getInt("notchfullnessbottom", -1));
        assertEquals(20, prefs.getInt("nwbreal", -1));
        assertEquals(120, prefs.getInt("notchheight", -1));
        assertEquals(70, prefs.getInt("realnheight", -1));
        assertEquals(15, prefs.getInt("notchradiustop", -1));
        assertEquals(25, prefs.getInt("notchradiusbottom", -1));
    }

    @Test
    public void backgroundToggleWarnsWithoutImageAndFlipsTheFlag() throws Exception {
        SettingPage page = TestApp.launch().get();
        // Without a stored image the toggle still turns on, but it warns with a toast.
        click(page, R.id.btnbgenable);
        assertEquals("Please select background", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("enableimage", false));
        assertEquals(R.drawable.green_toggle_on, icon(page, R.id.btnbgenable));

        // A click on the row turns it off again.
        click(page, R.id.laybgenable);
        assertFalse(prefs.getBoolean("enableimage", true));
        assertEquals(R.drawable.green_toggle_off, icon(page, R.id.btnbgenable));

        // With an image stored, turning the toggle on adds no toast, so the count stays at one.
        new BackgroundImageStore().saveImage(solid(4, 4, Color.BLUE), page);
        click(page, R.id.btnbgenable);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(prefs.getBoolean("enableimage", false));
    }

    @Test
    public void liveWallpaperToggle() throws Exception {
        SettingPage page = TestApp.launch().get();
        shadowOf(page).clearNextStartedActivities();
        // Without granted permissions, the click only requests them and starts nothing.
        click(page, R.id.btnonoff);
        assertNull(shadowOf(page).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        click(page, R.id.btnonoff);
        // With permissions, the click opens the system live-wallpaper picker with this app's
        // service preselected.
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName service = new ComponentName(page, BorderlightWallpaperService.class);
        assertEquals(service, picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager manager = WallpaperManager.getInstance(page);
        // Installing the service as the wallpaper and resuming makes the toggle show on.
        manager.setWallpaperComponent(service);
        page.onResume();
        assertEquals(R.drawable.toggle_on, icon(page, R.id.btnonoff));
        // Clicking while active starts nothing; instead a static system wallpaper bitmap is set
        // and the toggle shows off.
        click(page, R.id.btnonoff);
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(R.drawable.toggle_off, icon(page, R.id.btnonoff));
    }
}
