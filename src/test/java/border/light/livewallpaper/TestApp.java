/*
 * Resolves the app's launcher activity from its manifest as a home screen would, then builds it
 * with Robolectric and sets it up (created, started, resumed and made visible). previewCallback
 * takes the first SurfaceHolder callback registered on the page's preview SurfaceView, so a test
 * can drive that callback directly. BitmapHolder stands in for a real surface: each lockCanvas
 * counts one frame and returns a canvas over a single shared bitmap. nextFrame runs main-looper
 * tasks until exactly one more frame is locked.
 */
package border.light.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import border.light.livewallpaper.Activity.SettingPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does, and hands drawing code a surface that draws into a bitmap.
 */
public class TestApp {
    @SuppressWarnings("unchecked")
    public static ActivityController<SettingPage> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // If no launcher activity matches this package, info is null and the next line throws.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Class.forName returns Class<?>, so the cast is unchecked; the class name comes from the
        // manifest, not from SettingPage.
        Class<SettingPage> launcher = (Class<SettingPage>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    public static SurfaceHolder.Callback previewCallback(SettingPage page) {
        SurfaceView view = page.findViewById(R.id.serfaceView);
        // Only the first registered callback is returned; if none is registered, next() throws
        // NoSuchElementException.
        return shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
    }

    public static class BitmapHolder implements SurfaceHolder {
        public final Bitmap bitmap;
        public int frames;

        public BitmapHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // The frame loop reposts itself, so frames are run one task at a time.
        public void nextFrame() {
            int before = frames;
            // At most 50 tasks run, and the loop stops as soon as a task locks a canvas.
            for (int i = 0; i < 50 && frames == before; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Fails if no frame was drawn within those tasks, or if one task locked twice: with
            // frames at 3 before, only 4 passes.
            assertEquals(before + 1, frames);
        }

        @Override
        public Canvas lockCanvas() {
            // Every frame draws into the same bitmap, so pixels from earlier frames stay unless
            // overdrawn.
            frames++;
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public Rect getSurfaceFrame() {
            // Reports the bitmap's size, e.g. Rect(0, 0, 1080, 1920) for a 1080 by 1920 holder.
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
