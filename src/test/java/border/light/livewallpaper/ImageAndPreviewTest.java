/*
 * Covers the settings screen's image flow end to end: a GET_CONTENT pick, a crop in CropPage, a
 * save through BackgroundImageStore, and the live preview redrawing from the same preferences.
 * Image loading finishes off the main thread, so waitFor polls while idling the main looper.
 */
package border.light.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;

import border.light.livewallpaper.Activity.CropPage;
import border.light.livewallpaper.Activity.SettingPage;
import border.light.livewallpaper.util.PrefsNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAndPreviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(PrefsNames.PREFS_FILE, Context.MODE_PRIVATE);

    // Glide loads on threads of its own and hands the result to the main thread.
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about 10 s in all, idling the main looper each time so
        // posted results get delivered; it fails if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int progressVisibility(Activity page) {
        return page.findViewById(R.id.layprogress).getVisibility();
    }

    /**
     * Clearing first makes sure the request read back comes from this click, which must show the
     * progress overlay and start GET_CONTENT with code 10.
     */
    private IntentForResult pickImage(SettingPage page) {
        shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.btnbgimage).performClick();
        assertEquals(View.VISIBLE, progressVisibility(page));
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(10, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        return pick;
    }

    @Test
    public void pickedImageIsCroppedToTheScreenSavedAndReloaded() throws Exception {
        SettingPage page = TestApp.launch().get();
        // Gives the preview a 200×300 surface first, so it has a size when the new image arrives.
        TestApp.previewCallback(page).surfaceChanged(new TestApp.BitmapHolder(200, 300), PixelFormat.RGBA_8888, 200, 300);
        IntentForResult pick = pickImage(page);

        // Wider than the screen: red sides and a blue middle, of which the crop keeps only blue.
        Bitmap picked = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        // Trace: for a portrait screen, cropToScreen keeps height 300 and width 300 × screenWidth
        // / screenHeight, under 300. Centred, that crop starts past x = 150 and stays inside the
        // blue band from 150 to 450.
        picked.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(picked).drawRect(150, 0, 450, 300, blue);
        File file = new File(page.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The returned URI points at a real file; the screen is expected to load it and then start
        // the crop with code 11.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(11, crop.requestCode);

        // CropPage takes the picked bitmap from its static field, so it can be built straight from
        // the crop intent.
        CropPage cropPage = Robolectric.buildActivity(CropPage.class, crop.intent).setup().get();
        cropPage.findViewById(R.id.btncrop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropPage).getResultCode());
        assertTrue(cropPage.isFinishing());
        // Feeding the crop result back is what makes the screen save the crop and hide the
        // progress.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, null);

        assertEquals(View.GONE, progressVisibility(page));
        Bitmap saved = new BackgroundImageStore().loadImage(page);
        DisplayMetrics metrics = page.getResources().getDisplayMetrics();
        // Scaled to the display size, and blue at both far corners because the crop never reached
        // the red sides.
        assertEquals(metrics.widthPixels, saved.getWidth());
        assertEquals(metrics.heightPixels, saved.getHeight());
        assertEquals(Color.BLUE, saved.getPixel(0, 0));
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1));
        // The preview's listener took the new image and cleared the flag.
        assertFalse(prefs.getBoolean("hasnewimage", true));
    }

    @Test
    public void cancelledOrFailedPickHidesTheProgress() throws Exception {
        SettingPage page = TestApp.launch().get();
        // Cancelling hides the progress without starting a crop.
        shadowOf(page).receiveResult(pickImage(page).intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, progressVisibility(page));

        // A file that does not exist makes loading fail; the screen shows a toast and hides the
        // progress again.
        Uri missing = Uri.fromFile(new File(page.getCacheDir(), "missing.png"));
        shadowOf(page).receiveResult(pickImage(page).intent, Activity.RESULT_OK, new Intent().setData(missing));
        waitFor(() -> "Image Issue".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progressVisibility(page));
    }

    @Test
    public void previewDrawsTheBorderFrameByFrame() throws Exception {
        SettingPage page = TestApp.launch().get();
        SurfaceHolder.Callback preview = TestApp.previewCallback(page);
        TestApp.BitmapHolder holder = new TestApp.BitmapHolder(200, 300);
        // surfaceCreated and then surfaceChanged, in the order the system calls them.
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 200, 300);
        // The border grows in after a 300 ms delay.
        Thread.sleep(800);
        holder.nextFrame();

        // With the defaults, the row just below the top edge is coloured and the corner is black,
        // while the centre and (100, 40) stay clear as long as the notch is off.
        int edge = holder.bitmap.getPixel(100, 1);
        assertEquals(255, Color.alpha(edge));
        assertNotEquals(Color.BLACK, edge);
        assertEquals(Color.BLACK, holder.bitmap.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, holder.bitmap.getPixel(100, 150));
        assertEquals(Color.TRANSPARENT, holder.bitmap.getPixel(100, 40));

        // The notch toggle writes enablenotch, and the next frame draws the notch.
        page.findViewById(R.id.btnnotch).performClick();
        holder.nextFrame();
        assertEquals(Color.BLACK, holder.bitmap.getPixel(100, 40));

        // Turns the image on; the save below raises the new-image flag, so the next frame shows
        // the image.
        page.findViewById(R.id.btnbgenable).performClick();
        Bitmap image = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        new BackgroundImageStore().saveImage(image, page);
        holder.nextFrame();
        // Half visible and half desaturated by default.
        int centre = holder.bitmap.getPixel(100, 150);
        assertEquals(255, Color.alpha(centre));
        // White stays white under desaturation, and visibility 50 scales each channel to about 255
        // × 0.5 = 127, within a tolerance of 1.
        assertEquals(127, Color.red(centre), 1);
    }
}
