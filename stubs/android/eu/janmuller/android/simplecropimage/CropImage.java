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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the image of the "image-path" extra with the region that will be kept, and a "Crop"
 * button. Crop keeps the largest centred region of aspect "aspectX":"aspectY", scales it to
 * "outputX" x "outputY", saves it as a JPEG file beside the input and returns RESULT_OK with the
 * saved file's path in the "image-path" extra. Back returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    public static final String IMAGE_PATH = "image-path";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    /** Longest side of the preview bitmap, enough for a phone screen. */
    private static final int PREVIEW_MAX_SIDE = 1024;
    private static final int JPEG_QUALITY = 90;

    private String imagePath;
    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;
    private Bitmap preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        imagePath = intent.getStringExtra(IMAGE_PATH);
        aspectX = intent.getIntExtra(ASPECT_X, 0);
        aspectY = intent.getIntExtra(ASPECT_Y, 0);
        outputX = intent.getIntExtra(OUTPUT_X, 0);
        outputY = intent.getIntExtra(OUTPUT_Y, 0);

        if (imagePath != null) {
            preview = loadPreview(imagePath, aspectX, aspectY);
        }
        if (preview == null) {
            Log.e(TAG, "Can't read image " + imagePath);
            Toast.makeText(this, "Can't read the image", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(preview);
        root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropClicked();
            }
        });
        root.addView(cropButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void cropClicked() {
        try {
            File cropped = crop(imagePath, aspectX, aspectY, outputX, outputY);
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, cropped.getPath()));
        } catch (IOException e) {
            Log.e(TAG, "Can't crop image " + imagePath, e);
            Toast.makeText(this, "Can't crop the image", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.recycle();
            preview = null;
        }
    }

    /**
     * Crops the image file at imagePath to its largest centred region of aspect aspectX:aspectY,
     * scales that region to outputX x outputY and saves it as a JPEG in a new file in the input's
     * folder. A non-positive aspect keeps the whole image; a non-positive output size keeps the
     * region's own size (or follows the other side's scale when one side is given).
     *
     * @return the saved file
     * @throws IOException when the image can't be read or the result can't be written
     */
    public static File crop(String imagePath, int aspectX, int aspectY, int outputX, int outputY)
            throws IOException {
        File input = new File(imagePath);
        int[] size = readSize(imagePath);
        int rotation = readRotation(imagePath);
        // Sizes as the image is seen, after turning it upright.
        boolean turned = rotation == 90 || rotation == 270;
        int width = turned ? size[1] : size[0];
        int height = turned ? size[0] : size[1];

        Rect region = centredRegion(width, height, aspectX, aspectY);
        int targetWidth = outputX;
        int targetHeight = outputY;
        if (targetWidth <= 0 && targetHeight <= 0) {
            targetWidth = region.width();
            targetHeight = region.height();
        } else if (targetWidth <= 0) {
            targetWidth = Math.max(1, Math.round((float) region.width() * targetHeight / region.height()));
        } else if (targetHeight <= 0) {
            targetHeight = Math.max(1, Math.round((float) region.height() * targetWidth / region.width()));
        }

        // Decode no larger than needed: the sampled region must still cover the output size.
        int sample = 1;
        while (region.width() / (sample * 2) >= targetWidth && region.height() / (sample * 2) >= targetHeight) {
            sample *= 2;
        }
        Bitmap source = decodeUpright(imagePath, sample, rotation);
        if (source == null) {
            throw new IOException("Can't decode " + imagePath);
        }

        // The region in the decoded bitmap's pixels.
        Rect sourceRegion = centredRegion(source.getWidth(), source.getHeight(), aspectX, aspectY);
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(source, sourceRegion, new Rect(0, 0, targetWidth, targetHeight), paint);
        source.recycle();

        File folder = input.getAbsoluteFile().getParentFile();
        File output = File.createTempFile(baseName(input) + "_crop_", ".jpg", folder);
        OutputStream out = new FileOutputStream(output);
        try {
            if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Can't write " + output);
            }
            out.flush();
        } finally {
            out.close();
            result.recycle();
        }
        return output;
    }

    /**
     * The largest region of aspect aspectX:aspectY centred in a width x height image; the whole
     * image when the aspect is not positive.
     */
    static Rect centredRegion(int width, int height, int aspectX, int aspectY) {
        int regionWidth = width;
        int regionHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                // Wider than the aspect: keep the full height.
                regionWidth = (int) Math.max(1, (long) height * aspectX / aspectY);
            } else {
                // Taller than (or exactly) the aspect: keep the full width.
                regionHeight = (int) Math.max(1, (long) width * aspectY / aspectX);
            }
        }
        int left = (width - regionWidth) / 2;
        int top = (height - regionHeight) / 2;
        return new Rect(left, top, left + regionWidth, top + regionHeight);
    }

    private static int[] readSize(String imagePath) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + imagePath);
        }
        return new int[] {bounds.outWidth, bounds.outHeight};
    }

    /**
     * Degrees the image must turn clockwise to stand upright, from its EXIF orientation (0 for
     * images without one, such as PNG files).
     */
    private static int readRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.d(TAG, "No EXIF data in " + imagePath, e);
            return 0;
        }
    }

    private static Bitmap decodeUpright(String imagePath, int sample, int rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null || rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (turned != bitmap) {
            bitmap.recycle();
        }
        return turned;
    }

    /**
     * A screen-sized copy of the image with the part outside the kept region darkened, or null
     * when the image can't be read.
     */
    private static Bitmap loadPreview(String imagePath, int aspectX, int aspectY) {
        try {
            int[] size = readSize(imagePath);
            int sample = 1;
            while (Math.max(size[0], size[1]) / sample > PREVIEW_MAX_SIDE) {
                sample *= 2;
            }
            Bitmap decoded = decodeUpright(imagePath, sample, readRotation(imagePath));
            if (decoded == null) {
                return null;
            }
            Bitmap shown = decoded.copy(Bitmap.Config.ARGB_8888, true);
            decoded.recycle();
            if (shown == null) {
                return null;
            }
            int width = shown.getWidth();
            int height = shown.getHeight();
            Rect region = centredRegion(width, height, aspectX, aspectY);
            Canvas canvas = new Canvas(shown);
            Paint shade = new Paint();
            shade.setColor(Color.argb(160, 0, 0, 0));
            canvas.drawRect(0, 0, width, region.top, shade);
            canvas.drawRect(0, region.bottom, width, height, shade);
            canvas.drawRect(0, region.top, region.left, region.bottom, shade);
            canvas.drawRect(region.right, region.top, width, region.bottom, shade);
            Paint frame = new Paint();
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(Math.max(2f, Math.min(width, height) / 200f));
            canvas.drawRect(region, frame);
            return shown;
        } catch (IOException e) {
            Log.e(TAG, "Can't read image " + imagePath, e);
            return null;
        }
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        // createTempFile needs a prefix of at least three characters.
        return base.length() >= 3 ? base : base + "img";
    }
}
