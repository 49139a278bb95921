/*
 * Provides the settings screen for an animated screen-border live wallpaper, and previews the
 * border live on an embedded SurfaceView. Every control writes its value into the
 * PrefsNames.PREFS_FILE preferences through PrefsHelper, and the preview reads that same file
 * back. onCreate binds and sizes the views, wires the listeners and restores the seek bars. The
 * surface callbacks then build paints, gradient and outline and start a Handler loop in which
 * drawFrame re-posts itself each frame. A preference listener rebuilds the outline or reloads the
 * background image whenever a relevant key changes, so edits show in the preview at once. Drawing
 * state exists only after surfaceChanged has run, so the loop depends on that order.
 */
package border.light.livewallpaper.Activity;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import border.light.livewallpaper.R;
import border.light.livewallpaper.Service.BorderlightWallpaperService;
import border.light.livewallpaper.BackgroundImageStore;
import border.light.livewallpaper.util.ColorKeys;
import border.light.livewallpaper.util.PrefsNames;
import border.light.livewallpaper.util.AppUtils;
import border.light.livewallpaper.util.PrefsHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;

import java.io.IOException;

/**
 * Activity that both edits the wallpaper settings and hosts the preview loop. The Handler is
 * created with the activity on the main thread, so clicks, preference callbacks and frames all run
 * on that one thread.
 */
public class SettingPage extends AppCompatActivity {
    ImageView backArrow;
    /**
     * Fill paint used to paint clipPath black, which hides everything outside the rounded outline.
     */
    public Paint blackPaint;
    /**
     * Held in a field because SharedPreferences does not keep a strong reference to registered
     * listeners; without this field the listener could be garbage collected and stop firing.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Stroke paint for the border; its shader is the sweep gradient and its width is reset every
     * frame from the animated thickness.
     */
    public Paint strokePaint;
    /**
     * Paint for the background image; drawFrame gives it a new color filter each frame built from
     * colorMatrix.
     */
    public Paint imagePaint;
    /**
     * Rotated every frame through its local matrix, which makes the colors travel around the
     * border.
     */
    public SweepGradient sweepGradient;
    /**
     * Rebuilt each frame from the saturation value, then multiplied by scaleMatrix to dim the
     * image.
     */
    public ColorMatrix colorMatrix;
    public ColorMatrix scaleMatrix;
    public ColorMatrixColorFilter colorFilter;
    /**
     * True when the configuration is landscape. surfaceWidth and surfaceHeight are then swapped
     * and the canvas is rotated, so all drawing code can assume portrait coordinates.
     */
    public boolean isLandscape;
    public SharedPreferences prefs;
    /**
     * Portrait-oriented surface size from surfaceChanged. It stays 0 until that callback has run.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Static so that the static scaleBitmap can use it. onCreate sets both dimensions from the
     * display metrics before any scaling helper is called.
     */
    public static int screenWidth;
    public static int screenHeight;
    RelativeLayout themeLayout;
    LinearLayout thicknessLayout;
    LinearLayout radiusLayout,bgEnableLayout,notchEnableLayout;
    LinearLayout speedLayout;
    LinearLayout bgLayout;
    LinearLayout notchTitleLayout;
    LinearLayout notchLayout;
    ImageView nextArrow,backButton;
    SeekBar seekBorderThickness, seekTopRadius, seekBottomRadius, seekSpeed;
    ImageView bgImageButton;
    TextView titleText1, titleText2, titleText3, titleText4, titleText5, titleText6, titleText7, titleText8, titleText9, titleText10;
    ImageView themeButton1, themeButton2, themeButton3, themeButton4, themeButton5, themeButton6, themeButton7, themeButton8, themeButton9, themeButton10;
    ImageView notchButton;
    SeekBar seekNotchWidth, seekNotchBottom, seekNotchHeight, seekNotchRadiusTop, seekNotchRadiusBottom;
    LinearLayout page1Layout,page2Layout;
    LinearLayout progressLayout;
    ImageView bgEnableButton;
    View headerLine;
    LinearLayout headerLayout;
    /**
     * Copy of borderPath with an inverse fill, so filling it covers only the area outside the
     * outline.
     */
    private Path clipPath;
    /**
     * Stays null when BackgroundImageStore returns no image; drawFrame skips the image in that
     * case.
     */
    private Bitmap bgBitmap;
    private Path borderPath;
    private SurfaceHolder surfaceHolder;
    /**
     * Lock state sampled when the animation starts. A start while locked makes
     * computeAnimationFraction jump to 1 after unlock instead of ramping.
     */
    private boolean wasLocked;
    /**
     * Bound to the main looper because it is created during construction; the whole frame loop is
     * driven through it.
     */
    private Handler handler = new Handler();
    /**
     * Gate for drawFrame. A frame that finds it false draws nothing and does not re-post, which
     * ends the loop.
     */
    private boolean isDrawing;
    private NativeAd nativeAd;
    private Runnable frameRunnable = new FrameRunnable();
    /**
     * Current keyguard state, refreshed by updateLockState on every frame.
     */
    private boolean screenLocked;
    ImageView edgeWallpaperIcon, notchIcon;
    /**
     * Field initializer: the activity itself serves as the Context for every preference and toast
     * call.
     */
    Context context = SettingPage.this;
    /**
     * Upper bounds used to derive the notch seek bar maxima in setSeekBarListeners.
     */
    int maxNotchBottom = 200;
    int maxNotchHeight = 200;
    AdView bannerAdView;
    ImageView onOffButton;
    /**
     * Permissions checked before the wallpaper toggle acts.
     */
    String[] permissions = new String[]{"android.permission.SET_WALLPAPER", "android.permission.WAKE_LOCK",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    LinearLayout edgeWallpaperLayout;
    /**
     * Both values are System.nanoTime readings. startTime is set on each animation start;
     * unlockTime is set on each locked-to-unlocked change, and it stays 0 if no unlock is seen.
     */
    private long startTime = 0;
    private long unlockTime = 0;

    /**
     * Samples the keyguard once per call. unlockTime is stamped only on the transition from locked
     * to unlocked, so repeated calls while unlocked keep the first unlock moment.
     */
    private void updateLockState() {
        KeyguardManager keyguardManager =
                (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLockedNow = keyguardManager.inKeyguardRestrictedInputMode();

        if (isLockedNow) {
            screenLocked = true;
        } else if (screenLocked) {
            screenLocked = false;
            unlockTime = System.nanoTime();
        }
    }

    /**
     * Linear interpolation; t is expected in 0..1. Example: lerp(20, 40, 0.5) = 20 + 0.5 * 20 =
     * 30.
     */
    private float lerp(float start, float end, float t) {
        return start + t * (end - start);
    }

    /**
     * Makes a square thumb sized as 55 px on a 1080 px wide reference, e.g. a 720 px wide screen
     * gives 720 * 55 / 1080 = 36 px. It relies on screenWidth already being set; a result of 0
     * makes createScaledBitmap throw.
     */
    public static Bitmap scaleBitmap(Bitmap src) {
        int res = (screenWidth * 55) / 1080;
        return Bitmap.createScaledBitmap(src, res, res, true);
    }

    /**
     * Wires every button on both settings pages. Toggles read the current preference, flip it and
     * write it back; the preference listener then reacts to the keys that change the outline.
     */
    private void setClickListeners() {
        backButton.setOnClickListener((View view) -> {
            onBackPressed();
        });

        // The two pages share one screen area; only one page and one arrow are visible at a time,
        // and backArrow reverses this swap.
        nextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page1Layout.setVisibility(View.GONE);
                page2Layout.setVisibility(View.VISIBLE);
                backArrow.setVisibility(View.VISIBLE);
                nextArrow.setVisibility(View.GONE);
            }
        });

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page1Layout.setVisibility(View.VISIBLE);
                page2Layout.setVisibility(View.GONE);
                backArrow.setVisibility(View.GONE);
                nextArrow.setVisibility(View.VISIBLE);
            }
        });

        // An empty listener still makes the overlay clickable, so taps land on it and do not reach
        // the controls beneath while it is shown.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The toggle flips even when no image has been stored yet. The toast only warns about
        // this, and updateBgEnableToggle shows such a state as off when the screen is next built.
        bgEnableButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Boolean bgEnabled = PrefsHelper.getBoolean(context, PrefsNames.PREFS_FILE, "enableimage");

            if (!bgEnabled)
                if (!new BackgroundImageStore().hasBackgroundImage(context))
                    AppUtils.showToast(context, "Please select background");

            bgEnabled = !bgEnabled;
            PrefsHelper.putBoolean(context, PrefsNames.PREFS_FILE, "enableimage", bgEnabled);
            bgEnableButton.setImageResource(bgEnabled ? R.drawable.green_toggle_on : R.drawable.green_toggle_off);

        }
    });

        // Flips the notch preference, updates the icon and shows or hides the notch panel. Writing
        // "enablenotch" makes PreferenceChangeListener rebuild the outline.
        notchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean notchEnabled = PrefsHelper.getBoolean(context, PrefsNames.PREFS_FILE, "enablenotch");

                notchButton.setImageResource(!notchEnabled ? R.drawable.toggle_on : R.drawable.toggle_off);

                setNotchVisible(!notchEnabled);
                PrefsHelper.putBoolean(context, PrefsNames.PREFS_FILE, "enablenotch", !notchEnabled);
            }
        });

        // Each of the ten theme buttons stores its theme's colors and then marks its own label
        // with font_color while setting the other nine back to white. The same pattern repeats for
        // themes 2 to 10 below.
        themeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(1);
                titleText1.setTextColor(getResources().getColor(R.color.font_color));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(2);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.font_color));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(3);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.font_color));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(4);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.font_color));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(5);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.font_color));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(6);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.font_color));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(7);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.font_color));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(8);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.font_color));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(9);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.font_color));
                titleText10.setTextColor(getResources().getColor(R.color.white));
            }
        });
        themeButton10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorTheme(10);
                titleText1.setTextColor(getResources().getColor(R.color.white));
                titleText2.setTextColor(getResources().getColor(R.color.white));
                titleText3.setTextColor(getResources().getColor(R.color.white));
                titleText4.setTextColor(getResources().getColor(R.color.white));
                titleText5.setTextColor(getResources().getColor(R.color.white));
                titleText6.setTextColor(getResources().getColor(R.color.white));
                titleText7.setTextColor(getResources().getColor(R.color.white));
                titleText8.setTextColor(getResources().getColor(R.color.white));
                titleText9.setTextColor(getResources().getColor(R.color.white));
                titleText10.setTextColor(getResources().getColor(R.color.font_color));
            }
        });


        // Shows the progress overlay before the picker opens. Request code 10 is handled in
        // onActivityResult, which hides the overlay again on failure or cancel.
        bgImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressLayout.setVisibility(View.VISIBLE);
                AppUtils.pickImage(SettingPage.this, 10);
            }
        });

        // When the permission check fails, nothing happens. Otherwise the button either opens the
        // system live-wallpaper chooser with this app's service preselected, or, if the live
        // wallpaper is already active, replaces it with a static bitmap from assets.
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.hasPermissions(context, permissions))
                    return;
                // Opening the chooser does not update the icon; onResume refreshes it when the
                // user returns.
                if (!AppUtils.isLiveWallpaperActive(context)) {
                    Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, BorderlightWallpaperService.class));
                    startActivity(intent);
                } else {
                    WallpaperManager wallpaperManager;
                    Bitmap bg;
                    bg = AppUtils.loadAssetBitmap(SettingPage.this, "bg/bg.png");
                    wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                    try {
                        // setBitmap installs a static wallpaper, which ends the live one; a
                        // failure only shows a toast.
                        wallpaperManager.setBitmap(bg);
                    } catch (IOException e) {
                        AppUtils.showToast(context, "fail");
                    }
                    // The asset bitmap is used only for setBitmap and is recycled right after, so
                    // it must not be used again past this line.
                    bg.recycle();
                    // Calling onResume re-runs its toggle refresh, so the icon shows the new
                    // wallpaper state at once.
                    onResume();
                }
            }
        });

        // Taps on the whole row are sent to the toggle, so the toggle logic exists in one place
        // only.
        notchEnableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notchButton.performClick();
            }
        });

        bgEnableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bgEnableButton.performClick();
            }
        });
    }

    /**
     * Must run before applyLayoutParams, the listener setup and the restore methods, since they
     * all use these fields.
     */
    private void bindViews() {
        onOffButton = findViewById(R.id.btnonoff);
        seekTopRadius = findViewById(R.id.seektopradius);
        seekBottomRadius = findViewById(R.id.seekbottomradius);
        seekBorderThickness = findViewById(R.id.seekborderthickness);
        seekSpeed = findViewById(R.id.seekspeed);
        bgImageButton = findViewById(R.id.btnbgimage);
        themeButton1 = findViewById(R.id.btn1);
        themeButton2 = findViewById(R.id.btn2);
        themeButton3 = findViewById(R.id.btn3);
        themeButton4 = findViewById(R.id.btn4);
        themeButton5 = findViewById(R.id.btn5);
        themeButton6 = findViewById(R.id.btn6);
        themeButton7 = findViewById(R.id.btn7);
        themeButton8 = findViewById(R.id.btn8);
        themeButton9 = findViewById(R.id.btn9);
        themeButton10 = findViewById(R.id.btn10);

        notchButton = findViewById(R.id.btnnotch);
        notchLayout = findViewById(R.id.laynotch);
        seekNotchWidth = findViewById(R.id.seeknwt);
        seekNotchBottom = findViewById(R.id.seeknwb);
        seekNotchHeight = findViewById(R.id.seeknheight);
        seekNotchRadiusTop = findViewById(R.id.seeknrt);
        seekNotchRadiusBottom = findViewById(R.id.seeknrb);
        bgEnableButton = findViewById(R.id.btnbgenable);
        bgEnableLayout = findViewById(R.id.laybgenable);
        notchEnableLayout = findViewById(R.id.laynotchenable);
        progressLayout = findViewById(R.id.layprogress);
        headerLayout = findViewById(R.id.lay_header);
        headerLine = findViewById(R.id.header_line);
        backButton = findViewById(R.id.btnback);
        edgeWallpaperLayout = findViewById(R.id.lay_edge_wallpaper_bg);
        edgeWallpaperIcon = findViewById(R.id.edge_wallpaper_icon);
        themeLayout = findViewById(R.id.lay_theme_bg);
        radiusLayout = findViewById(R.id.lay_radius_bg);
        thicknessLayout = findViewById(R.id.lay_thickness_bg);
        speedLayout = findViewById(R.id.lay_speed_bg);
        bgLayout = findViewById(R.id.lay_bg);
        notchTitleLayout = findViewById(R.id.lay_notch_title_bg);
        // This reassigns notchLayout, so the lay_notch_bg view is the one that setNotchVisible and
        // applyLayoutParams act on.
        notchLayout = findViewById(R.id.lay_notch_bg);
        notchIcon = findViewById(R.id.notch_icon);
        backArrow = findViewById(R.id.iv_back_arrow);
        nextArrow = findViewById(R.id.iv_next_arrow);
        page1Layout = findViewById(R.id.lay_1);
        page2Layout = findViewById(R.id.lay_2);
        titleText1 = findViewById(R.id.txt1);
        titleText2 = findViewById(R.id.txt2);
        titleText3 = findViewById(R.id.txt3);
        titleText4 = findViewById(R.id.txt4);
        titleText5 = findViewById(R.id.txt5);
        titleText6 = findViewById(R.id.txt6);
        titleText7 = findViewById(R.id.txt7);
        titleText8 = findViewById(R.id.txt8);
        titleText9 = findViewById(R.id.txt9);
        titleText10 = findViewById(R.id.txt10);
    }

    /**
     * Requests a native ad and, once it has loaded, renders it at the 300 height type into
     * native_ad_container. Errors and the other callbacks are ignored, so the container stays
     * empty if loading fails.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(this, "YOUR_NATIVE_PLACEMENT_ID");
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeAdView.render(SettingPage.this, nativeAd, NativeAdView.Type.HEIGHT_300);
                LinearLayout adContainer = findViewById(R.id.native_ad_container);
                adContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * Adds a 50 dp high banner to banner_container and starts loading it. The view is added before
     * it has loaded, so the space is taken straight away.
     */
    private void loadBannerAd() {
        bannerAdView = new AdView(SettingPage.this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(bannerAdView);
        bannerAdView.loadAd();
    }

    /**
     * Runs after setSeekBarListeners, so each setProgress that changes a bar fires its listener
     * and writes the value back; the value may end up clamped to the bar's maximum. Defaults are
     * thickness 20, radii 70 and speed 5.
     */
    private void restoreBorderProgress() {
        seekBorderThickness.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "bordersize", 20));

        seekTopRadius.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "radiustop", 70));
        seekBottomRadius.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "radiusbottom", 70));

        seekSpeed.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "cyclespeed", 5));

    }

    /**
     * The notch bars restore their raw progress keys ("nwbreal", "realnheight"); their listeners
     * then derive the keys the outline uses. Example: stored height progress 50 gives notchheight
     * 50 + 50 = 100.
     */
    private void restoreNotchProgress() {
        seekNotchWidth.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "notchwidth", 100));

        seekNotchBottom.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "nwbreal", 150));

        seekNotchHeight.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "realnheight", 50));

        seekNotchRadiusTop.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "notchradiustop", 0));
        seekNotchRadiusBottom.setProgress(PrefsHelper.getInt(context, PrefsNames.PREFS_FILE, "notchradiusbottom", 40));
    }

    // 0 while locked, ramps up to 1 after unlocking
    private float computeAnimationFraction() {
        if (screenLocked) {
            return 0f;
        }
        // A start while locked jumps straight to full after unlock, without a ramp.
        if (wasLocked) {
            return 1f;
        }
        // Time from animation start to unlock, in nanoseconds. If no unlock was seen, unlockTime
        // is 0, this is negative and the elapsed time below is huge, so the result is 1.
        long wasLockedTime = unlockTime - startTime;
        long unlockTimeDelta = (System.nanoTime() - unlockTime) / 1000000;
        // An unlock within 200 ms of the start ramps over 120 ms, and a later one over 500 ms.
        // Example: an unlock 300 ms after start, checked 250 ms later, gives 250 / 500 = 0.5.
        float animDuration = (wasLockedTime < 200000000) ? 120f : 500f;
        return Math.min(1f, unlockTimeDelta / animDuration);
    }

    /**
     * Called from surfaceCreated. It keeps the holder that drawFrame locks and starts the frame
     * loop. The four gradient colors (three theme colors with red as the second) are spread evenly
     * because the positions array is null.
     */
    public void startDrawing(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        sweepGradient = new SweepGradient(
                surfaceWidth / 2,
                surfaceHeight / 2,
                new int[]{
                        PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color1Key, ColorKeys.color1Default),
                        Color.RED,
                        PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color2Key, ColorKeys.color2Default),
                        PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color3Key, ColorKeys.color3Default)
                },
                null);
        setAnimating(true);
    }

    /**
     * Shows or hides only the notch settings panel; the outline itself follows the "enablenotch"
     * preference.
     */
    public void setNotchVisible(Boolean state) {
        notchLayout.setVisibility(state == true ? View.VISIBLE : View.GONE);
    }

    /**
     * Starting records startTime, samples the lock state and posts the first frame. Each call with
     * true posts another frame, and each posted chain re-posts itself; stopping removes every
     * pending post at once.
     */
    public void setAnimating(boolean animating) {
        isDrawing = animating;
        if (animating) {
            this.startTime = System.nanoTime();
            updateLockState();
            this.wasLocked = screenLocked;
            // Clearing unlockTime makes computeAnimationFraction measure from the unlock that
            // comes after this locked start.
            if (wasLocked) {
                unlockTime = 0;
            }
            handler.post(frameRunnable);
        } else {
            handler.removeCallbacks(frameRunnable);
        }
    }

    /**
     * A false value is kept as is; a true value is shown as on only when a background image is
     * actually stored.
     */
    public void updateBgEnableToggle(Boolean bgEnabled) {
        bgEnabled = bgEnabled == false ? bgEnabled : new BackgroundImageStore().hasBackgroundImage(context);

        bgEnableButton.setImageResource(bgEnabled ? R.drawable.green_toggle_on : R.drawable.green_toggle_off);
    }

    /**
     * Stores four theme colors under ColorKeys. Each put fires PreferenceChangeListener, which
     * rebuilds the outline and gradient, so one theme change can rebuild up to four times.
     */
    public void applyColorTheme(int theme) {
        int color1, color2, color3, color4;

        // theme1
        color1 = Color.parseColor("#3364FF");
        // These defaults equal theme 1, so any theme number outside 1..10 stores theme 1's colors.
        color2 = Color.parseColor("#D1FF33");
        color3 = Color.parseColor("#E90043");
        color4 = Color.parseColor("#03FFFF");

        if (theme == 1) {
            color1 = Color.parseColor("#3364FF");
            color2 = Color.parseColor("#D1FF33");
            color3 = Color.parseColor("#E90043");
            color4 = Color.parseColor("#03FFFF");
        } else if (theme == 2) {
            color1 = Color.parseColor("#37F795");
            color2 = Color.parseColor("#B7F737");
            color3 = Color.parseColor("#F7AC37");
            color4 = Color.parseColor("#DA768F");
        } else if (theme == 3) {
            // Color.parseColor reads eight-digit strings as #AARRGGBB, so these two entries carry
            // an alpha byte of 00.
            color1 = Color.parseColor("#00FFFFFF");
            color2 = Color.parseColor("#DD0037");
            color3 = Color.parseColor("#00FFFFFF");
            color4 = Color.parseColor("#0011E8");
        } else if (theme == 4) {
            color1 = Color.parseColor("#371586");
            color2 = Color.parseColor("#FFFFFF");
            color3 = Color.parseColor("#50E252");
            color4 = Color.parseColor("#000000");
        } else if (theme == 5) {
            color1 = Color.parseColor("#3EF3FD");
            color2 = Color.parseColor("#FF0000");
            color3 = Color.parseColor("#0000FF");
            color4 = Color.parseColor("#00FF00");
        } else if (theme == 6) {
            color1 = Color.parseColor("#FFFFFF");
            color2 = Color.parseColor("#5CFB2F");
            color3 = Color.parseColor("#FFFFFF");
            color4 = Color.parseColor("#800080");
        } else if (theme == 7) {
            color1 = Color.parseColor("#FF00FF");
            color2 = Color.parseColor("#FFFFFF");
            color3 = Color.parseColor("#F5FF00");
            color4 = Color.parseColor("#000000");
        } else if (theme == 8) {
            color1 = Color.parseColor("#160CE0");
            color2 = Color.parseColor("#FFFFFF");
            color3 = Color.parseColor("#06FF00");
            color4 = Color.parseColor("#FFFFFF");
        } else if (theme == 9) {
            color1 = Color.parseColor("#E6149A");
            color2 = Color.parseColor("#30CB8D");
            color3 = Color.parseColor("#FFFFFF");
            color4 = Color.parseColor("#F1EC0A");
        } else if (theme == 10) {
            color1 = Color.parseColor("#8080FF");
            color2 = Color.parseColor("#9BE1E6");
            color3 = Color.parseColor("#0F1DE6");
            color4 = Color.parseColor("#FFFFFF");
        }

        // The keys written here are all in PreferenceChangeListener's list, so the preview picks
        // up the new colors at once.
        PrefsHelper.putColor(context, PrefsNames.PREFS_FILE, ColorKeys.color1Key, color1);
        PrefsHelper.putColor(context, PrefsNames.PREFS_FILE, ColorKeys.color2Key, color2);
        PrefsHelper.putColor(context, PrefsNames.PREFS_FILE, ColorKeys.color3Key, color3);
        PrefsHelper.putColor(context, PrefsNames.PREFS_FILE, ColorKeys.color4Key, color4);
    }

    /**
     * Scales a size given against a 1920 px reference height. The multiply comes first to keep
     * precision, and integer division truncates, e.g. 2400 * 118 / 1920 = 147.
     */
    public int scaleHeight(int res) {
        return screenHeight * res / 1920;
    }

    /**
     * Scales a size given against a 1080 px reference width, e.g. 1440 * 178 / 1080 = 237 after
     * truncation.
     */
    public int scaleWidth(int res) {
        return screenWidth * res / 1080;
    }

    /**
     * Draws one preview frame and queues the next. It reads thickness, speed and image settings
     * straight from prefs every frame, so those keys need no rebuild; it relies on surfaceChanged
     * having set up prefs, paints and paths.
     */
    public void drawFrame() {
        if (isDrawing) {

            updateLockState();
            Canvas canvas = surfaceHolder.lockCanvas();
            // Rotating -90 degrees and shifting down by surfaceWidth (the real height in
            // landscape) maps a portrait point (x, y) to (y, surfaceWidth - x), which lands on the
            // landscape surface.
            if (isLandscape) {
                Matrix matrix = new Matrix();
                matrix.preRotate(-90);
                matrix.postTranslate(0, surfaceWidth);
                canvas.setMatrix(matrix);
            }
            long currentTime = System.nanoTime();
            // Milliseconds since startTime minus a 300 ms delay; the value is negative during the
            // first 300 ms after a start.
            int rotationTime = (int) ((currentTime - (startTime + 300000000)) / 1000000);

            // Thickness moves from the lock-screen value to the normal value as the unlock
            // fraction goes from 0 to 1; both default to 20.
            float maxThickness = lerp(prefs.getInt("bordersizelockscreen", 20), prefs.getInt("bordersize", 20), computeAnimationFraction());
            // The start-up fraction is clamped to 0..1 over the first second of rotationTime, e.g.
            // 500 ms gives 0.5 and any negative time gives 0.
            float startUpAnimCompletion = (float) Math.max(Math.min(rotationTime, 1000), 0) / 1000;
            // The overshoot curve rises past 1 before it settles at 1, so the border swells
            // slightly past maxThickness and then shrinks back.
            float borderSize = maxThickness * new OvershootInterpolator().getInterpolation(startUpAnimCompletion);

            // Clears to transparent because the surface keeps its old pixels between frames.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            Boolean enableImage = prefs.getBoolean("enableimage", false);
            if (bgBitmap != null && enableImage) {
                // Visibility and desaturation are percentages interpolated between locked and
                // unlocked. Example: a desaturation of 50 gives saturation 1 - 0.5 = 0.5.
                float alpha = lerp(prefs.getInt("imagevisibilitylocked", 50) / 100f, prefs.getInt("imagevisibilityunlocked", 50) / 100f, computeAnimationFraction());
                float saturation = lerp(1 - (prefs.getInt("imagedesaturationlocked", 50) / 100f), 1 - (prefs.getInt("imagedesaturationunlocked", 50) / 100f), computeAnimationFraction());
                // setSaturation overwrites the whole matrix, so the scale concatenated below does
                // not build up from frame to frame.
                colorMatrix.setSaturation(saturation);
                // Scales red, green and blue by alpha but keeps the alpha channel at 1, so a low
                // visibility darkens the image toward black rather than making it transparent; 0.5
                // halves each channel.
                scaleMatrix.setScale(alpha, alpha, alpha, 1);
                colorMatrix.postConcat(new ColorMatrix(scaleMatrix));
                imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                // Centres the image at its own size with integer offsets; it is not scaled to the
                // surface.
                canvas.drawBitmap(bgBitmap, (surfaceWidth - bgBitmap.getWidth()) / 2, (surfaceHeight - bgBitmap.getHeight()) / 2, imagePaint);
            }

            int cycleSpeed = prefs.getInt("cyclespeed", 10);

            // Milliseconds per degree of rotation. Speed 20 gives 1^1.3 = 1 ms per degree; speed
            // 10 gives 11^1.3, about 22.6 ms, so one full turn takes roughly 8.1 s.
            double cycleTime = Math.pow(21 - cycleSpeed, 1.3);
            float rotation = (float) (rotationTime / cycleTime);
            Matrix m = new Matrix();
            // Rotates the gradient about the surface centre rather than the origin, so the colors
            // turn around the middle of the screen.
            m.preRotate(rotation, surfaceWidth / 2, surfaceHeight / 2);
            sweepGradient.setLocalMatrix(m);
            strokePaint.setStrokeWidth(borderSize);
            // Skips the stroke while the width is near zero, as it is during the 300 ms start
            // delay.
            if (borderSize > 0.001f) {
                canvas.drawPath(borderPath, strokePaint);
            }
            // The inverse-filled path paints black everything outside the outline, which hides the
            // outer half of the stroke and the image outside the rounded corners and the notch.
            canvas.drawPath(clipPath, blackPaint);
            surfaceHolder.unlockCanvasAndPost(canvas);

            // Queues the next frame on the same Handler; the loop continues until a frame finds
            // isDrawing false or setAnimating(false) removes the post.
            handler.post(frameRunnable);
        }
    }

    // Outline of the screen edge with rounded corners and an optional notch
    public void buildBorderPath() {
        // The notch width preference is doubled, so it acts as a half-width.
        float cornerRadiusTop = prefs.getInt("radiustop", 0);
        float cornerRadiusBottom = prefs.getInt("radiusbottom", 0);
        float notchHeight = prefs.getInt("notchheight", 0);
        float notchWidth = prefs.getInt("notchwidth", 0) * 2;
        float notchRadiusTop = prefs.getInt("notchradiustop", 0);
        float notchRadiusBottom = prefs.getInt("notchradiusbottom", 0);
        // The extra 2 px put the outline's sides at x = -1 and x = surfaceWidth + 1. Starting at y
        // = radiustop - 4 puts the top edge at y = -4 and the bottom at surfaceHeight - 2.
        float w = surfaceWidth + 2;
        float h = surfaceHeight + 2;
        // Length of the straight top edge between the two corners, e.g. width 1080 with radius 70
        // gives 1082 - 140 = 942.
        float straightWidth = w - (cornerRadiusTop + cornerRadiusTop);
        // Straight length on each side of the notch. With 942 and a notchwidth preference of 100
        // (200 px) this is (942 - 200) / 2 = 371.
        float notchX = (straightWidth - notchWidth) / 2;
        // Fullness runs from -50 to 200 (see the notch-bottom bar). At 100 the inflate is 0 and
        // the bottom notch corners curve like the screen corners; at 0 the control point moves a
        // full radius sideways. Example: fullness 50 with radius 40 gives 20.
        float notchInflate = 1 - (prefs.getInt("notchfullnessbottom", 0) / 100f);
        notchInflate *= notchRadiusBottom;
        this.borderPath = new Path();
        // The path is traced counter-clockwise from the top of the right edge, and each segment is
        // relative to the end of the previous one.
        borderPath.moveTo(w - 1, cornerRadiusTop - 4);
        Log.e("AAA", "");
        borderPath.rQuadTo(0, -cornerRadiusTop, -cornerRadiusTop, -cornerRadiusTop);
        // The notch is cut only in portrait; landscape always gets a plain top edge.
        if (!isLandscape && prefs.getBoolean("enablenotch", false)) {
            // Notch cut-out along the top edge
            float topPartLength = -notchX + notchRadiusTop;
            float bottomPartLength = notchHeight - notchRadiusTop - notchRadiusBottom;

            // The notch segments add up to -straightWidth horizontally and 0 vertically, the same
            // total as the plain edge in the else branch, so the rest of the outline is
            // unaffected. The notch is notchHeight deep.
            borderPath.rLineTo(topPartLength, 0);
            borderPath.rQuadTo(-notchRadiusTop, 0, -notchRadiusTop, notchRadiusTop);
            borderPath.rLineTo(0, bottomPartLength);
            borderPath.rQuadTo(-notchInflate, notchRadiusBottom - notchInflate, -notchRadiusBottom, notchRadiusBottom);
            borderPath.rLineTo(-notchWidth + notchRadiusBottom + notchRadiusBottom, 0);
            borderPath.rQuadTo(notchInflate - notchRadiusBottom, -notchInflate, -notchRadiusBottom, -notchRadiusBottom);
            borderPath.rLineTo(0, -notchHeight + notchRadiusTop + notchRadiusBottom);
            borderPath.rQuadTo(0, -notchRadiusTop, -notchRadiusTop, -notchRadiusTop);
            borderPath.rLineTo(topPartLength, 0);
        } else {
            borderPath.rLineTo(-straightWidth, 0);
        }
        // Top-left corner, then the left side down to where the bottom corner starts.
        borderPath.rQuadTo(-cornerRadiusTop, 0, -cornerRadiusTop, cornerRadiusTop);
        float sideHeight = h - (cornerRadiusTop + cornerRadiusBottom);
        borderPath.rLineTo(0, sideHeight);
        // Bottom-left corner, bottom edge, bottom-right corner, then the right side back up to the
        // start point before close.
        borderPath.rQuadTo(0, cornerRadiusBottom, cornerRadiusBottom, cornerRadiusBottom);
        float bottomStraightWidth = w - (cornerRadiusBottom + cornerRadiusBottom);
        borderPath.rLineTo(bottomStraightWidth, 0);
        borderPath.rQuadTo(cornerRadiusBottom, 0, cornerRadiusBottom, -cornerRadiusBottom);
        borderPath.rLineTo(0, -sideHeight);
        borderPath.close();

        // The clip path copies the finished outline so that changing its fill type leaves
        // borderPath unchanged.
        this.clipPath = new Path(borderPath);
        clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        // Rebuilt here because color changes reach the preview only through this method; the
        // centre uses the current surface size.
        sweepGradient = new SweepGradient(surfaceWidth / 2, surfaceHeight / 2,
                new int[]{
                        PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color1Key, ColorKeys.color1Default),
                        Color.RED,
                        PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color2Key, ColorKeys.color2Default),
                        PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color3Key, ColorKeys.color3Default)
                },
                null);
        strokePaint.setShader(sweepGradient);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
            // go to crop page
            try {
                RequestBuilder<Bitmap> rq = Glide.with(context).asBitmap();
                rq.load(data.getData());
                rq.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap b, Transition<? super Bitmap> t) {
                        // The overlay stays visible while the crop screen is open and is hidden
                        // when request 11 returns.
                        progressLayout.setVisibility(View.VISIBLE);
                        CropPage.cropBitmap = b;
                        startActivityForResult(new Intent(context, CropPage.class), 11);
                    }

                    // Glide reports a failed load here, not by throwing.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showToast(context, "Image Issue");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                progressLayout.setVisibility(View.GONE);
                AppUtils.showToast(context, "Image Issue");
            }
        } else if (requestCode == 11 && resultCode == RESULT_OK && CropPage.cropBitmap != null) {
            try {
                progressLayout.setVisibility(View.GONE);
                // Saving does not reload bgBitmap here; the preview reloads only when the
                // "hasnewimage" preference turns true.
                new BackgroundImageStore().saveImage(CropPage.cropBitmap, context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fullscreen makes the window match the whole display, so the preview can cover the
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_setting_page);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // The ad containers are looked up in the layout that setContentView has just inflated.
        loadBannerAd();
        loadNativeAd();

        bindViews();
        applyLayoutParams();
        setClickListeners();
        setSeekBarListeners();
        AppUtils.hasPermissions(context, permissions);

        restoreBorderProgress();

        Boolean notchEnabled = PrefsHelper.getBoolean(context, PrefsNames.PREFS_FILE, "enablenotch");

        // The notch icon and panel are set from the stored flag; the click handler later flips
        // both.
        notchButton.setImageResource(notchEnabled ? R.drawable.toggle_on : R.drawable.toggle_off);
        setNotchVisible(notchEnabled);
        restoreNotchProgress();

        updateBgEnableToggle(PrefsHelper.getBoolean(context, PrefsNames.PREFS_FILE, "enableimage"));

        // Registers the surface callbacks before the surface can be created. Drawing state (prefs,
        // paints, path) only exists after surfaceChanged has run.
        setupSurfaceCallback();

        // One scaled thumb bitmap serves all nine bars, each wrapped in its own BitmapDrawable so
        // each bar has its own drawable bounds and state.
        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_controller);
        Bitmap scaled = scaleBitmap(original);

        seekTopRadius.setThumb(new BitmapDrawable(getResources(), scaled));
        seekBottomRadius.setThumb(new BitmapDrawable(getResources(), scaled));
        seekBorderThickness.setThumb(new BitmapDrawable(getResources(), scaled));
        seekSpeed.setThumb(new BitmapDrawable(getResources(), scaled));
        seekNotchWidth.setThumb(new BitmapDrawable(getResources(), scaled));
        seekNotchBottom.setThumb(new BitmapDrawable(getResources(), scaled));
        seekNotchHeight.setThumb(new BitmapDrawable(getResources(), scaled));
        seekNotchRadiusTop.setThumb(new BitmapDrawable(getResources(), scaled));
        seekNotchRadiusBottom.setThumb(new BitmapDrawable(getResources(), scaled));
    }

    @Override
    public void onResume() {
        super.onResume();
        onOffButton.setImageResource(AppUtils.isLiveWallpaperActive(context) ? R.drawable.toggle_on : R.drawable.toggle_off);

    }

    /**
     * Sizes are given in 1080x1920 reference pixels and scaled to the real screen. Squares (back
     * button, icons, toggles, arrows) use scaleWidth for both sides so they stay square.
     */
    public void applyLayoutParams() {
        // The header height is scaled by width, not height, e.g. 178 on a 720 px wide screen gives
        // 118 px.
        headerLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, scaleWidth(178)));
        headerLine.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, scaleHeight(2)));
        LinearLayout.LayoutParams backBtnLayoutParams = new LinearLayout.LayoutParams(scaleWidth(85), scaleWidth(85));
        backBtnLayoutParams.setMargins(scaleWidth(55), 0, 0, 0);
        backButton.setLayoutParams(backBtnLayoutParams);
        edgeWallpaperLayout.setLayoutParams(new LinearLayout.LayoutParams(scaleWidth(610), scaleHeight(118)));
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(scaleWidth(75), scaleWidth(75));
        edgeWallpaperIcon.setLayoutParams(iconParam);
        notchIcon.setLayoutParams(iconParam);
        // One LayoutParams instance is shared by all three toggles, so changing it changes all
        // three.
        LinearLayout.LayoutParams toggleParam = new LinearLayout.LayoutParams(scaleWidth(90), scaleWidth(90));
        onOffButton.setLayoutParams(toggleParam);
        bgEnableButton.setLayoutParams(toggleParam);
        notchButton.setLayoutParams(toggleParam);

        RelativeLayout.LayoutParams themeParam = new RelativeLayout.LayoutParams(scaleWidth(930), scaleHeight(467));
        themeParam.setMargins(0, scaleHeight(75), 0, 0);
        themeParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        themeLayout.setLayoutParams(themeParam);
        LinearLayout.LayoutParams radiusParam = new LinearLayout.LayoutParams(scaleWidth(930), scaleHeight(530));
        radiusParam.setMargins(0, scaleHeight(70), 0, 0);
        radiusLayout.setLayoutParams(radiusParam);
        // The thickness, speed and background blocks share one LayoutParams object, including its
        // top margin.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(scaleWidth(930), scaleHeight(335));
        param.setMargins(0, scaleHeight(70), 0, 0);
        thicknessLayout.setLayoutParams(param);
        speedLayout.setLayoutParams(param);
        bgLayout.setLayoutParams(param);

        bgImageButton.setLayoutParams(new LinearLayout.LayoutParams(scaleWidth(465), scaleHeight(100)));

        bgEnableLayout.setLayoutParams(new LinearLayout.LayoutParams(scaleWidth(600), scaleHeight(115)));

        LinearLayout.LayoutParams notchTitleParam = new LinearLayout.LayoutParams(scaleWidth(610), scaleHeight(118));
        notchTitleParam.setMargins(0, scaleHeight(70), 0, 0);
        notchTitleLayout.setLayoutParams(notchTitleParam);

        LinearLayout.LayoutParams notchParam = new LinearLayout.LayoutParams(scaleWidth(930), scaleHeight(1084));
        notchParam.setMargins(0, scaleHeight(70), 0, 0);
        notchLayout.setLayoutParams(notchParam);

        RelativeLayout.LayoutParams backArrowParam = new RelativeLayout.LayoutParams(scaleWidth(80), scaleWidth(80));
        backArrowParam.setMargins(0, scaleHeight(320), 0, 0);
        backArrow.setLayoutParams(backArrowParam);

        RelativeLayout.LayoutParams nextArrowParam = new RelativeLayout.LayoutParams(scaleWidth(80), scaleWidth(80));
        nextArrowParam.setMargins(0, scaleHeight(320), 0, 0);
        nextArrowParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextArrow.setLayoutParams(nextArrowParam);

        // All ten theme buttons share this one LayoutParams instance.
        LinearLayout.LayoutParams themeParams = new LinearLayout.LayoutParams(scaleWidth(127), scaleHeight(198));
        themeButton1.setLayoutParams(themeParams);
        themeButton2.setLayoutParams(themeParams);
        themeButton3.setLayoutParams(themeParams);
        themeButton4.setLayoutParams(themeParams);
        themeButton5.setLayoutParams(themeParams);
        themeButton6.setLayoutParams(themeParams);
        themeButton7.setLayoutParams(themeParams);
        themeButton8.setLayoutParams(themeParams);
        themeButton9.setLayoutParams(themeParams);
        themeButton10.setLayoutParams(themeParams);
    }

    /**
     * Every listener writes the bar's progress on each change, including changes made in code.
     * Only the outline keys trigger a rebuild in PreferenceChangeListener; thickness and speed are
     * read by drawFrame each frame.
     */
    public void setSeekBarListeners() {
        seekBorderThickness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "bordersize", i);
                Log.e("PPP", "Thickness : " + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("AAA", "Thickness : " + seekBar.getProgress());
            }
        });
        seekTopRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "radiustop", i);
                Log.e("PPP", "Ctop : " + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("AAA", "Ctop : " + seekBar.getProgress());
            }
        });

        seekBottomRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "radiusbottom", i);
                Log.e("PPP", "CBottom : " + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("AAA", "CBottom : " + seekBar.getProgress());
            }
        });
        seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "cyclespeed", i);
                Log.e("PPP", "Speec : " + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("AAA", "Speed : " + seekBar.getProgress());
            }
        });
        seekNotchWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.e("PPP", "seeknwt  :" + i);
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "notchwidth", i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The notch-bottom bar runs from 0 to (200 + 50) / 1 = 250, and the fullness stored is
        // progress - 50, which ranges from -50 to 200. Example: progress 150 stores fullness 100.
        int notchBottomStep = 1;
        int notchBottomPlus = 50;
        seekNotchBottom.setMax((maxNotchBottom + notchBottomPlus) / notchBottomStep);
        seekNotchBottom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.e("PPP", "seeknwb  :" + i);
                // The raw progress is kept under its own key so restoreNotchProgress can put the
                // bar back without undoing the offset.
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "nwbreal", i);
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "notchfullnessbottom", (i * notchBottomStep) - notchBottomPlus);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The notch-height bar runs from 0 to (200 - 50) / 1 = 150, and notchheight is progress +
        // 50, which ranges from 50 to 200. Example: progress 50 gives 100.
        int notchHeightStep = 1;
        int notchHeightPlus = 50;
        seekNotchHeight.setMax((maxNotchHeight - notchHeightPlus) / notchHeightStep);
        seekNotchHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.e("PPP", "seekheight  :" + i);
                // Only "notchheight" is in the rebuild list; "realnheight" stores the raw progress
                // for restoring the bar.
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "notchheight", (i * notchHeightStep) + notchHeightPlus);
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "realnheight", i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekNotchRadiusTop.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.e("PPP", "seeknrt  :" + i);
                // Top and bottom notch radii are stored unchanged and both trigger an outline
                // rebuild.
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "notchradiustop", i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekNotchRadiusBottom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.e("PPP", "seeknrb  :" + i);
                PrefsHelper.putInt(context, PrefsNames.PREFS_FILE, "notchradiusbottom", i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Keeps the preview's holder and registers its callbacks. surfaceChanged does all the drawing
     * setup and may run several times, for example on rotation, rebuilding everything each time.
     */
    public void setupSurfaceCallback() {
        this.surfaceHolder = ((SurfaceView) findViewById(R.id.serfaceView)).getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                int orientation = getResources().getConfiguration().orientation;
                // In landscape the reported width and height are swapped, so surfaceWidth is
                // always the portrait width that drawFrame's rotation expects.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    surfaceWidth = height;
                    surfaceHeight = width;
                    isLandscape = true;
                } else {
                    surfaceWidth = width;
                    surfaceHeight = height;
                    isLandscape = false;
                }
                blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                blackPaint.setStyle(Paint.Style.FILL);
                blackPaint.setColor(Color.BLACK);
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(Color.WHITE);
                imagePaint = new Paint();
                imagePaint.setColor(Color.WHITE);
                colorMatrix = new ColorMatrix();
                scaleMatrix = new ColorMatrix();
                // scaleMatrix is still the identity here, so colorMatrix stays the identity until
                // drawFrame sets real values.
                colorMatrix.postConcat(scaleMatrix);
                colorFilter = new ColorMatrixColorFilter(colorMatrix);
                imagePaint.setColorFilter(colorFilter);

                int theme_color1 = PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color1Key, ColorKeys.color1Default);
                int theme_color2 = PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color2Key, ColorKeys.color2Default);
                int theme_color3 = PrefsHelper.getColor(context, PrefsNames.PREFS_FILE, ColorKeys.color3Key, ColorKeys.color3Default);

                // The gradient is centred on the portrait-oriented size chosen above.
                sweepGradient = new SweepGradient(
                        surfaceWidth / 2,
                        surfaceHeight / 2,
                        new int[]{
                                theme_color1,
                                Color.RED,
                                theme_color2,
                                theme_color3
                        },
                        null);
                strokePaint.setShader(sweepGradient);

                // prefs is set before buildBorderPath and before the first frame that reads it,
                // and the listener is registered so that later edits rebuild the preview.
                prefs = getSharedPreferences(PrefsNames.PREFS_FILE, Context.MODE_PRIVATE);
                preferenceListener = new PreferenceChangeListener();
                prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
                // Builds the outline and loads the background only now, because both depend on the
                // surface size and on prefs.
                buildBorderPath();
                loadBackgroundImage();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Android calls surfaceCreated before surfaceChanged. startDrawing only posts the
                // first frame, which runs after these callbacks return.
                startDrawing(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }


    /**
     * Reads the stored background image; a null result leaves the preview without an image.
     */
    public void loadBackgroundImage() {
        bgBitmap = new BackgroundImageStore().loadImage(getApplicationContext());
    }


    /**
     * Sends preference changes to the preview. Outline and color keys rebuild the path and
     * gradient; "hasnewimage" reloads the background image.
     */
    class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("enablenotch") || key.equals("radiustop") || key.equals("radiusbottom")
                    || key.equals("notchwidth") || key.equals("notchheight") || key.equals("notchradiustop")
                    || key.equals("notchradiusbottom") || key.equals("notchfullnessbottom")
                    || key.equals(ColorKeys.color1Key) || key.equals(ColorKeys.color2Key) ||
                    key.equals(ColorKeys.color3Key) || key.equals(ColorKeys.color4Key)) {
                synchronized (this) {
                    buildBorderPath();
                }
            } else if (key.equals("hasnewimage") && prefs.getBoolean("hasnewimage", false)) {
                prefs.edit().putBoolean("hasnewimage", false).apply();
                loadBackgroundImage();
            }
        }
    }

    /**
     * Frame task posted on the Handler. Any exception in drawFrame is swallowed; because drawFrame
     * re-posts only at its end, such a frame ends the loop until setAnimating(true) starts it
     * again.
     */
    class FrameRunnable implements Runnable {
        @Override
        public void run() {
            try {
                drawFrame();
            } catch (Exception ignored) {
            }
        }
    }
}
