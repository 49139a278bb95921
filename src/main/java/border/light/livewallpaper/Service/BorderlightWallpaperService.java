/*
 * Runs the border-light live wallpaper. Each engine reads its settings from the shared preferences
 * file and builds a rounded screen outline whenever the surface or a shape or colour setting
 * changes. While visible, it redraws the frame in a loop posted to its handler. Each frame clears
 * the surface, optionally draws the stored background dimmed and desaturated, strokes the outline
 * with a rotating sweep gradient, then paints everything outside the outline black. Thickness,
 * image visibility and saturation blend between lock-screen and unlocked values by a fraction
 * driven by keyguard state. buildBorderPath, reached through onSurfaceChanged, must run before the
 * first frame, because drawFrame uses its paths, gradient and surface size.
 */
package border.light.livewallpaper.Service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.animation.OvershootInterpolator;

import border.light.livewallpaper.BackgroundImageStore;
import border.light.livewallpaper.util.ColorKeys;
import border.light.livewallpaper.util.PrefsNames;

/**
 * The live wallpaper: draws the same border frame as SettingPage's preview, from the same
 * settings file and keys.
 */
public class BorderlightWallpaperService extends WallpaperService {

    /**
     * Returns a new engine on each call; paints, paths, handler, timing and listener are instance
     * fields, so two engines share only the preferences file.
     */
    @Override
    public Engine onCreateEngine() {
        return new BorderEngine();
    }

    /**
     * The paths and gradient here are built by buildBorderPath, the surface size is kept in
     * portrait terms, and the timing fields hold System.nanoTime values read by
     * computeAnimationFraction.
     */
    class BorderEngine extends Engine {
        public Paint blackPaint;
        public Paint strokePaint;
        public Paint imagePaint;
        public SweepGradient sweepGradient;
        public ColorMatrix colorMatrix;
        /**
         * Holds the per-channel brightness factor that drawFrame concatenates onto colorMatrix on
         * every frame.
         */
        public ColorMatrix scaleMatrix;
        public boolean isLandscape;
        public SharedPreferences prefs;
        public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
        /**
         * Portrait dimensions: in landscape these hold the surface's height and width swapped.
         */
        public int surfaceWidth;
        public int surfaceHeight;
        private Path clipPath;
        /**
         * Null when no image is stored; drawFrame then skips the image.
         */
        private Bitmap bgBitmap;
        private Path borderPath;
        private SurfaceHolder surfaceHolder;
        /**
         * Set when the keyguard was up at the last start of animation; while set, the fraction
         * jumps straight to 1 on unlock instead of ramping.
         */
        private boolean wasLocked;
        private Handler handler = new Handler();
        private boolean isDrawing;
        private boolean screenLocked;
        /**
         * unlockTime 0 means no unlock was seen since the last start; the elapsed time then comes
         * out huge and the fraction clamps to 1.
         */
        private long startTime = 0;
        private long unlockTime = 0;
        /**
         * One frame per run, and drawFrame re-posts this runnable only at its end, so an exception
         * swallowed here posts no further frame until setAnimating(true) posts again.
         */
        private Runnable frameRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    drawFrame();
                } catch (Exception ignored) {
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // blackPaint fills the area outside the outline, strokePaint draws the outline with
            // the shader set in buildBorderPath, and imagePaint carries the background's colour
            // filter.
            blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blackPaint.setStyle(Paint.Style.FILL);
            blackPaint.setColor(Color.BLACK);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            imagePaint = new Paint();
            colorMatrix = new ColorMatrix();
            scaleMatrix = new ColorMatrix();
            // Same file and keys as the settings screen and the tests, so edits made there reach
            // this engine through the listener below.
            prefs = getSharedPreferences(PrefsNames.PREFS_FILE, Context.MODE_PRIVATE);
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Shape and colour keys rebuild the path and gradient; sizes, speed and image
                    // settings need nothing here because drawFrame reads them on every frame.
                    if (key.equals("enablenotch") || key.equals("radiustop") || key.equals("radiusbottom")
                            || key.equals("notchwidth") || key.equals("notchheight") || key.equals("notchradiustop")
                            || key.equals("notchradiusbottom") || key.equals("notchfullnessbottom")
                            || key.equals(ColorKeys.color1Key) || key.equals(ColorKeys.color2Key) ||
                            key.equals(ColorKeys.color3Key) || key.equals(ColorKeys.color4Key)) {
                        buildBorderPath();
                    } else if (key.equals("hasnewimage")) {
                        // SettingPage's preview may clear the flag before this listener runs, so
                        // any change of it reloads; the flag is cleared once every listener saw it.
                        loadBackgroundImage();
                        if (prefs.getBoolean("hasnewimage", false)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    prefs.edit().putBoolean("hasnewimage", false).apply();
                                }
                            });
                        }
                    }
                }
            };
            // SharedPreferences does not hold listeners strongly, so keeping the listener in a
            // field keeps it registered until onDestroy removes it.
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
            // Loading at creation draws an image saved before this engine existed, without waiting
            // for the flag.
            loadBackgroundImage();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceHolder = holder;
            // The path is always built in portrait coordinates; drawFrame rotates it in landscape.
            isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Example: a 2400×1080 landscape surface gives surfaceWidth 1080 and surfaceHeight
            // 2400.
            surfaceWidth = isLandscape ? height : width;
            surfaceHeight = isLandscape ? width : height;
            // Rebuilt here because the outline and the gradient centre both depend on the surface
            // size.
            buildBorderPath();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Becoming visible restarts the grow-in animation and the frame loop; hiding stops the
            // loop.
            setAnimating(visible);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Stops posting frames before the surface goes away, since drawFrame locks this
            // holder's canvas.
            setAnimating(false);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            setAnimating(false);
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            super.onDestroy();
        }

        public void loadBackgroundImage() {
            // Replaces the bitmap with what the store holds, or null if no file exists.
            bgBitmap = new BackgroundImageStore().loadImage(getApplicationContext());
        }

        private void updateLockState() {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean isLockedNow = keyguardManager.inKeyguardRestrictedInputMode();

            // unlockTime is stamped only on a locked-to-unlocked transition; repeated unlocked
            // polls leave it alone, so the ramp counts from the moment of unlocking.
            if (isLockedNow) {
                screenLocked = true;
            } else if (screenLocked) {
                screenLocked = false;
                unlockTime = System.nanoTime();
            }
        }

        private float lerp(float start, float end, float t) {
            // Linear: t 0 gives start and t 1 gives end; for example lerp(4, 40, 0.5) is 22.
            return start + t * (end - start);
        }

        // 0 while locked, ramps up to 1 after unlocking, as in SettingPage's preview
        private float computeAnimationFraction() {
            if (screenLocked) {
                return 0f;
            }
            if (wasLocked) {
                return 1f;
            }
            // wasLockedTime runs from the last start to the unlock; under 200 ms (200000000 ns)
            // the ramp lasts 120 ms, otherwise 500 ms. Example: an unlock 800 ms after becoming
            // visible, read 250 ms later, gives 250 / 500 = 0.5.
            long wasLockedTime = unlockTime - startTime;
            long unlockTimeDelta = (System.nanoTime() - unlockTime) / 1000000;
            float animDuration = (wasLockedTime < 200000000) ? 120f : 500f;
            return Math.min(1f, unlockTimeDelta / animDuration);
        }

        public void setAnimating(boolean animating) {
            isDrawing = animating;
            // Removing any pending frame first keeps a single frame loop when visibility is
            // reported true twice in a row.
            handler.removeCallbacks(frameRunnable);
            if (animating) {
                // Restarting the clock makes the border grow in again each time the wallpaper
                // becomes visible.
                this.startTime = System.nanoTime();
                updateLockState();
                this.wasLocked = screenLocked;
                // With wasLocked set, computeAnimationFraction returns 1 as soon as the screen
                // unlocks, so the unlocked values show without a ramp.
                if (wasLocked) {
                    unlockTime = 0;
                }
                handler.post(frameRunnable);
            }
        }

        public void drawFrame() {
            if (isDrawing) {
                updateLockState();
                Canvas canvas = surfaceHolder.lockCanvas();
                // Rotating by -90° and then shifting by surfaceWidth maps portrait point (x, y) to
                // (y, surfaceWidth - x), so the portrait-built path fills the landscape surface.
                if (isLandscape) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(-90);
                    matrix.postTranslate(0, surfaceWidth);
                    canvas.setMatrix(matrix);
                }
                // Milliseconds since 300 ms after start; this is negative during the first 300 ms,
                // which the clamp below turns into no border at all.
                int rotationTime = (int) ((System.nanoTime() - (startTime + 300000000)) / 1000000);

                float maxThickness = lerp(prefs.getInt("bordersizelockscreen", 20), prefs.getInt("bordersize", 20), computeAnimationFraction());
                // Example: 800 ms after start, rotationTime is 500 and the grow-in is at 0.5; from
                // 1300 ms on it stays at 1.
                float startUpAnimCompletion = (float) Math.max(Math.min(rotationTime, 1000), 0) / 1000;
                // OvershootInterpolator passes 1 before settling at exactly 1, so the border
                // briefly grows thicker than maxThickness while it grows in.
                float borderSize = maxThickness * new OvershootInterpolator().getInterpolation(startUpAnimCompletion);

                // Clearing to transparent leaves whatever is not drawn over see-through, such as
                // the inside of the frame when no image is shown.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                if (bgBitmap != null && prefs.getBoolean("enableimage", false)) {
                    float alpha = lerp(prefs.getInt("imagevisibilitylocked", 50) / 100f, prefs.getInt("imagevisibilityunlocked", 50) / 100f, computeAnimationFraction());
                    float saturation = lerp(1 - (prefs.getInt("imagedesaturationlocked", 50) / 100f), 1 - (prefs.getInt("imagedesaturationunlocked", 50) / 100f), computeAnimationFraction());
                    // setSaturation rewrites the whole matrix, so the postConcat below does not
                    // pile up across frames.
                    colorMatrix.setSaturation(saturation);
                    // Scales red, green and blue but leaves alpha at 1, so low visibility darkens
                    // the image toward black while it stays opaque. Example: white at visibility
                    // 50 becomes about (127, 127, 127).
                    scaleMatrix.setScale(alpha, alpha, alpha, 1);
                    colorMatrix.postConcat(new ColorMatrix(scaleMatrix));
                    imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    // Centred and unscaled, so an image saved at the surface's size lands at (0,
                    // 0).
                    canvas.drawBitmap(bgBitmap, (surfaceWidth - bgBitmap.getWidth()) / 2, (surfaceHeight - bgBitmap.getHeight()) / 2, imagePaint);
                }

                // Example: cyclespeed 10 gives 11^1.3 ≈ 22.6, so the gradient turns rotationTime /
                // 22.6 degrees, about 44° per second; cyclespeed 20 gives 1000° per second.
                double cycleTime = Math.pow(21 - prefs.getInt("cyclespeed", 10), 1.3);
                Matrix m = new Matrix();
                // Turns about the surface centre, which is also the sweep gradient's centre.
                m.preRotate((float) (rotationTime / cycleTime), surfaceWidth / 2, surfaceHeight / 2);
                sweepGradient.setLocalMatrix(m);
                strokePaint.setStrokeWidth(borderSize);
                // Skips the stroke while its width is effectively zero, as during the 300 ms
                // delay.
                if (borderSize > 0.001f) {
                    canvas.drawPath(borderPath, strokePaint);
                }
                // The inverse even-odd copy covers everything outside the outline. Drawn after the
                // stroke, it hides the stroke's outer half and blacks out the corners beyond the
                // rounded outline.
                canvas.drawPath(clipPath, blackPaint);
                surfaceHolder.unlockCanvasAndPost(canvas);

                // Re-posting at once lets the frame rate follow how fast the surface hands out
                // canvases and the handler's thread runs.
                handler.post(frameRunnable);
            }
        }

        // Outline of the screen edge with rounded corners and an optional notch, as in SettingPage
        public void buildBorderPath() {
            float cornerRadiusTop = prefs.getInt("radiustop", 0);
            float cornerRadiusBottom = prefs.getInt("radiusbottom", 0);
            float notchHeight = prefs.getInt("notchheight", 0);
            float notchWidth = prefs.getInt("notchwidth", 0) * 2;
            float notchRadiusTop = prefs.getInt("notchradiustop", 0);
            float notchRadiusBottom = prefs.getInt("notchradiusbottom", 0);
            // The outline uses w and h, two pixels larger than the surface. With the start point,
            // its sides lie at x = -1 and x = surfaceWidth + 1, its top at y = -4 and its bottom
            // at y = surfaceHeight - 2.
            float w = surfaceWidth + 2;
            float h = surfaceHeight + 2;
            // The top edge between the two corner curves uses the top radius twice; for a
            // 1080-wide surface with radius 70, w is 1082 and straightWidth is 942.
            float straightWidth = w - (cornerRadiusTop + cornerRadiusTop);
            // The straight stretch left on each side of a centred notch; continuing the example,
            // notchwidth 100 doubles to 200, so notchX = (942 - 200) / 2 = 371.
            float notchX = (straightWidth - notchWidth) / 2;
            // Fullness 100 gives an inflate of 0 and a plain rounded bottom corner; lower fullness
            // shifts each bottom corner's control point diagonally, for example fullness 50 with
            // radius 40 gives 20.
            float notchInflate = (1 - (prefs.getInt("notchfullnessbottom", 0) / 100f)) * notchRadiusBottom;
            Path path = new Path();
            // Starts on the right edge just below the top-right curve. From there the path runs
            // leftward along the top, down the left side, along the bottom and back up the right
            // side.
            path.moveTo(w - 1, cornerRadiusTop - 4);
            path.rQuadTo(0, -cornerRadiusTop, -cornerRadiusTop, -cornerRadiusTop);
            // The notch is drawn only in portrait.
            if (!isLandscape && prefs.getBoolean("enablenotch", false)) {
                // Each straight piece beside the notch is -notchX + notchRadiusTop, for example
                // -361 with notchX 371 and top radius 10. With the moves inside the notch, these
                // sum to exactly -straightWidth, so both branches reach the top-left curve at the
                // same point.
                float topPartLength = -notchX + notchRadiusTop;
                path.rLineTo(topPartLength, 0);
                path.rQuadTo(-notchRadiusTop, 0, -notchRadiusTop, notchRadiusTop);
                // The notch sides are shortened by both radii, so the notch bottom ends exactly
                // notchHeight below the top edge.
                path.rLineTo(0, notchHeight - notchRadiusTop - notchRadiusBottom);
                path.rQuadTo(-notchInflate, notchRadiusBottom - notchInflate, -notchRadiusBottom, notchRadiusBottom);
                path.rLineTo(-notchWidth + notchRadiusBottom + notchRadiusBottom, 0);
                path.rQuadTo(notchInflate - notchRadiusBottom, -notchInflate, -notchRadiusBottom, -notchRadiusBottom);
                path.rLineTo(0, -notchHeight + notchRadiusTop + notchRadiusBottom);
                path.rQuadTo(0, -notchRadiusTop, -notchRadiusTop, -notchRadiusTop);
                path.rLineTo(topPartLength, 0);
            } else {
                path.rLineTo(-straightWidth, 0);
            }
            path.rQuadTo(-cornerRadiusTop, 0, -cornerRadiusTop, cornerRadiusTop);
            float sideHeight = h - (cornerRadiusTop + cornerRadiusBottom);
            path.rLineTo(0, sideHeight);
            path.rQuadTo(0, cornerRadiusBottom, cornerRadiusBottom, cornerRadiusBottom);
            // The bottom edge uses the bottom radius twice, so it spans w minus two radii between
            // its curves.
            path.rLineTo(w - (cornerRadiusBottom + cornerRadiusBottom), 0);
            path.rQuadTo(cornerRadiusBottom, 0, cornerRadiusBottom, -cornerRadiusBottom);
            path.rLineTo(0, -sideHeight);
            path.close();
            borderPath = path;

            // A copy, so the stroke path keeps its normal fill type while the clip path is
            // inverted.
            clipPath = new Path(borderPath);
            clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

            // With null positions, the colours are spread evenly round the portrait centre in this
            // order, and the last meets the first with a hard edge.
            sweepGradient = new SweepGradient(surfaceWidth / 2, surfaceHeight / 2,
                    new int[]{
                            prefs.getInt(ColorKeys.color1Key, ColorKeys.color1Default),
                            Color.RED,
                            prefs.getInt(ColorKeys.color2Key, ColorKeys.color2Default),
                            prefs.getInt(ColorKeys.color3Key, ColorKeys.color3Default)
                    },
                    null);
            // Because the paint holds this gradient, drawFrame's setLocalMatrix on sweepGradient
            // rotates whatever strokePaint draws.
            strokePaint.setShader(sweepGradient);
        }
    }
}
