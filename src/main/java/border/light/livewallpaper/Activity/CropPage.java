package border.light.livewallpaper.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import border.light.livewallpaper.R;

/**
 * Shows the image left in cropBitmap and, on the button, replaces it with a screen-sized crop. The
 * result carries no data.
 */
public class CropPage extends AppCompatActivity {
    // SettingPage hands the picked image in here and reads the crop back from here.
    public static Bitmap cropBitmap;
    ImageView cropImage;
    Button cropButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_crop_page);
        cropImage = findViewById(R.id.ivcropimage);
        cropButton = findViewById(R.id.btncrop);
        cropImage.setImageBitmap(cropBitmap);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller has to read the crop back from cropBitmap after RESULT_OK.
                cropBitmap = cropToScreen(cropBitmap);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Takes the largest centred part with the screen's proportions and scales it to the screen's
     * size, because the preview and the wallpaper draw the background centred and unscaled.
     */
    public Bitmap cropToScreen(Bitmap src) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Only one dimension is cut. A 600x300 image on a 200x300 screen gives width min(600,
        // 300*200/300) = 200 and height min(300, 600*300/200) = 300, taken from x = 200.
        // Multiplying before dividing keeps integer precision.
        int width = Math.min(src.getWidth(), src.getHeight() * screenWidth / screenHeight);
        int height = Math.min(src.getHeight(), src.getWidth() * screenHeight / screenWidth);
        Bitmap part = Bitmap.createBitmap(src, (src.getWidth() - width) / 2, (src.getHeight() - height) / 2, width, height);
        return Bitmap.createScaledBitmap(part, screenWidth, screenHeight, true);
    }
}
