/*
 * A Picasso transformation that redraws a card photo with rounded corners of a fixed radius.
 * getInstance creates one shared instance lazily, converting 4 dp to pixels with the system
 * display density. transform paints the source through a clamped shader into a round rectangle of
 * the same size. key includes the radius, so cached results are tied to it.
 */
package com.up5.ui.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a card photo. One shared instance serves every card request, so Picasso
 * sees the same key() and reuses its cached results.
 */
public class CardTransformation implements Transformation {

    /**
     * Corner radius in density-independent pixels; it is turned into pixels once, with the
     * display density of the device.
     */
    private static final float CORNER_RADIUS_DP = 4f;

    /**
     * Created on the first getInstance call and kept for the life of the process. The synchronized
     * getter keeps two threads from building two instances.
     */
    private static CardTransformation instance;

    private final float radius;

    private CardTransformation(float radius) {
        this.radius = radius;
    }

    public static synchronized CardTransformation getInstance() {
        if (instance == null) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            // Example: a density of 2.0 gives 4 × 2.0 = 8 px corners, and key() then returns
            // card_rounded_corners(8.0).
            instance = new CardTransformation(CORNER_RADIUS_DP * density);
        }
        return instance;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final int width = source.getWidth();
        final int height = source.getHeight();

        // ARGB_8888 keeps the cut corners transparent, whatever the source's own config is.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        // Picasso requires the input to be recycled whenever a different bitmap is returned.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "card_rounded_corners(" + radius + ")";
    }
}
