/*
 * Loads images into ImageViews through Picasso with the application context, in two styles: card
 * photos resized to fixed dimension resources, center-cropped and passed through the shared card
 * transformation, and user pictures fitted to the view and cut into a bordered circle. Each style
 * has a URL overload and a resource-id overload with the same request chain. The user-picture
 * transformation sits in a static field, created on first use and reused afterwards.
 */
package com.up5.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.up5.R;
import com.up5.Up5Application;
import com.up5.ui.adapters.CardTransformation;

public class PicassoUtils {

    /**
     * Filled lazily by getUserpicTransformation and shared by both loadUserpic overloads.
     */
    private static UserpicTransformation userpicTransformation;

    /**
     * Shows the grey card drawable while loading and the photo_no drawable if the load fails; the
     * resize must come before centerCrop, which needs a target size.
     */
    public static void loadCard(String url, ImageView photo) {
        Picasso.with(Up5Application.getApplication())
                .load(url)
                .placeholder(R.drawable.grey_card)
                .resizeDimen(R.dimen.photo_width, R.dimen.photo_height)
                .centerCrop()
                .transform(CardTransformation.getInstance())
                .placeholder(R.drawable.grey_card)
                .error(R.drawable.photo_no)
                .into(photo);
    }

    public static void loadCard(int resourceId, ImageView photo) {
        Picasso.with(Up5Application.getApplication())
                .load(resourceId)
                .placeholder(R.drawable.grey_card)
                .resizeDimen(R.dimen.photo_width, R.dimen.photo_height)
                .centerCrop()
                .transform(CardTransformation.getInstance())
                .placeholder(R.drawable.grey_card)
                .error(R.drawable.photo_no)
                .into(photo);
    }

    /**
     * fit() waits until the view has been measured and scales to its size, so no resize dimensions
     * are passed; no placeholder or error image is set.
     */
    public static void loadUserpic(String url, ImageView imageView) {
        Picasso.with(Up5Application.getApplication())
                .load(url)
                .fit()
                .transform(getUserpicTransformation())
                .into(imageView);
    }

    public static void loadUserpic(int resourceId, ImageView imageView) {
        Picasso.with(Up5Application.getApplication())
                .load(resourceId)
                .fit()
                .transform(getUserpicTransformation())
                .into(imageView);
    }

    public static UserpicTransformation getUserpicTransformation() {
        if (userpicTransformation == null)
            userpicTransformation = new UserpicTransformation();
        return userpicTransformation;
    }

    /**
     * Crops the image to a centered circle drawn over a thin border.
     */
    public static class UserpicTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Takes the largest centered square: for a 200x300 source, size is 200, x is 0, y is
            // 50 and r is 100.
            int size = Math.min(source.getWidth(), source.getHeight());
            final int x = (source.getWidth() - size) / 2;
            final int y = (source.getHeight() - size) / 2;
            final float r = size / 2f;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            final Paint paintBorder = new Paint();
            paintBorder.setColor(0x66000000);
            paintBorder.setAntiAlias(true);

            // Layers three circles: a translucent dark one of radius r, a white one of radius r-1,
            // then the photo at r-3, leaving a 1px dark rim outside a 2px white ring.
            canvas.drawCircle(r, r, r, paintBorder);
            paintBorder.setColor(Color.WHITE);
            canvas.drawCircle(r, r, r - 1, paintBorder);

            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            // DST_OVER puts the green under the shader's pixels, so only transparent parts of the
            // photo come out green.
            paint.setColorFilter(new PorterDuffColorFilter(Color.GREEN,
                    PorterDuff.Mode.DST_OVER));

            canvas.drawCircle(r, r, r - 3, paint);
            squaredBitmap.recycle();
            return bitmap;
        }

        /**
         * Picasso includes this key in the cache key of transformed results, so it has to stay
         * distinct from other transformations' keys.
         */
        @Override
        public String key() {
            return "userpic";
        }
    }
}
