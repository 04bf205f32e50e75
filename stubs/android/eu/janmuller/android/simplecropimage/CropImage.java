/*
 * Stand-in for the simple-crop-image library's eu.janmuller.android.simplecropimage.CropImage
 * activity, which is not served to this project. It is NOT the real library: a small crop screen
 * written for this app that takes the same extras the app sends and really crops and scales.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the image of the "image-path" extra and a "Crop" button. Crop keeps the largest centred
 * region of aspect "aspectX":"aspectY", scales it to "outputX" x "outputY", saves it as a JPEG
 * beside the input and returns RESULT_OK with the saved path in "image-path". Back cancels.
 */
public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    public static final String IMAGE_PATH = "image-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String imagePath = intent.getStringExtra(IMAGE_PATH);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The crop region is always the centred one that crop computes, so unlike the
                    // library's screen the user cannot move or resize it.
                    File cropped = crop(imagePath, intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1),
                            intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0));
                    setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, cropped.getPath()));
                } catch (IOException e) {
                    Log.e(TAG, "Can't crop " + imagePath, e);
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        root.addView(cropButton);
        setContentView(root);
    }

    /**
     * Crops the image file to its largest centred region of aspect aspectX:aspectY, scales it to
     * outputX x outputY (the region's own size when not positive) and saves it as a new JPEG file
     * in the input's folder.
     */
    public static File crop(String imagePath, int aspectX, int aspectY, int outputX, int outputY) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(imagePath);
        if (source == null) {
            throw new IOException("Can't decode " + imagePath);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int regionWidth = Math.min(width, height * aspectX / aspectY);
        int regionHeight = Math.min(height, width * aspectY / aspectX);
        int left = (width - regionWidth) / 2;
        int top = (height - regionHeight) / 2;
        int targetWidth = outputX > 0 ? outputX : regionWidth;
        int targetHeight = outputY > 0 ? outputY : regionHeight;

        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(left, top, left + regionWidth, top + regionHeight),
                new Rect(0, 0, targetWidth, targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();

        File input = new File(imagePath).getAbsoluteFile();
        // The library saves the crop over the input path, while this stub writes a new crop_ file
        // in the same folder, so the returned path differs from the one sent.
        File output = File.createTempFile("crop_", ".jpg", input.getParentFile());
        OutputStream out = new FileOutputStream(output);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            result.recycle();
        }
        return output;
    }
}
