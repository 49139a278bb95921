package border.light.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import border.light.livewallpaper.util.PrefsHelper;
import border.light.livewallpaper.util.PrefsNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the cropped background image in the app's own storage.
 */
public class BackgroundImageStore {
    private File imageFile(Context context) {
        // This is one fixed file in internal storage, so each save replaces the previous image.
        return new File(context.getFilesDir(), "background.png");
    }

    public boolean hasBackgroundImage(Context context) {
        return imageFile(context).exists();
    }

    // Null when no image is stored.
    public Bitmap loadImage(Context context) {
        return BitmapFactory.decodeFile(imageFile(context).getPath());
    }

    /**
     * Sets "hasnewimage", on which the preview and the wallpaper reload the image.
     */
    public void saveImage(Bitmap bitmap, Context context) throws IOException {
        try (FileOutputStream out = new FileOutputStream(imageFile(context))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The flag is set only after the stream has closed, so readers woken by it find the whole
        // file. An exception from the file skips the flag.
        PrefsHelper.putBoolean(context, PrefsNames.PREFS_FILE, "hasnewimage", true);
    }
}
