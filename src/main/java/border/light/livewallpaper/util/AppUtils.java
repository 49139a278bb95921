/*
 * Static helpers: a short toast, an image picker, a permission check that also asks for what is
 * missing, a test of whether this app's service is the active live wallpaper, and asset bitmap
 * loading.
 */
package border.light.livewallpaper.util;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import border.light.livewallpaper.Service.BorderlightWallpaperService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * True when every permission is granted. Otherwise the activity is asked for the missing ones
     * and this returns false.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When some are missing, only those are requested, with request code 1; the cast needs an
        // Activity context.
        if (missing.isEmpty()) {
            return true;
        }
        ((Activity) context).requestPermissions(missing.toArray(new String[0]), 1);
        return false;
    }

    public static boolean isLiveWallpaperActive(Context context) {
        // Null for a static wallpaper, which yields false.
        WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        return info != null
                && info.getComponent().equals(new ComponentName(context, BorderlightWallpaperService.class));
    }

    public static Bitmap loadAssetBitmap(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // Returns null for a missing asset and also when decoding fails, so callers must
            // check.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
