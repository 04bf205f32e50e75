/*
 * Fragment that shows a title and a QR code for a text passed in through its arguments.
 * newInstance stores both strings. onCreateView inflates fragment_qr, sets the title and, for
 * non-empty contents, renders them through encode at the image view's layout width. encode asks
 * zxing for a bit matrix and turns it into a black-and-white ARGB bitmap. An encoding failure is
 * logged and leaves the image empty.
 */
package com.up5.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.up5.R;
import com.up5.util.LogUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows a title and the QR code of a text (a card link), drawn with zxing core.
 */
public class QRFragment extends Fragment {

    public static final String TAG = LogUtils.makeLogTag(QRFragment.class.getSimpleName());

    /**
     * The same keys are read back in onCreateView, so renaming one without the other loses that
     * value.
     */
    private static final String ARG_TITLE = "com.up5.QR_TITLE";
    private static final String ARG_CONTENTS = "com.up5.QR_CONTENTS";

    /**
     * Title and contents go into the arguments, so they survive recreation.
     */
    public static QRFragment newInstance(String title, String contents) {
        QRFragment f = new QRFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENTS, contents);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr, container, false);

        Bundle args = getArguments();
        TextView qrTitle = (TextView) view.findViewById(R.id.qrTitle);
        qrTitle.setText(args.getString(ARG_TITLE));

        ImageView qrImage = (ImageView) view.findViewById(R.id.qrImage);
        String contents = args.getString(ARG_CONTENTS);
        if (contents == null || contents.length() == 0) {
            // zxing refuses empty contents; the screen then shows the title only.
            LogUtils.LOGE(TAG, "No contents to encode as a QR code.");
        } else {
            try {
                // The size comes from the layout width set in fragment_qr, so that layout must
                // give qrImage a fixed pixel width for this call to receive a usable size.
                qrImage.setImageBitmap(encode(contents, qrImage.getLayoutParams().width));
            } catch (WriterException e) {
                LogUtils.LOGE(TAG, "Can't encode the QR code.", e);
            }
        }

        return view;
    }

    /**
     * Encodes contents as a size x size QR code: dark modules black, the rest white.
     */
    static Bitmap encode(String contents, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Non-ASCII text is encoded as UTF-8 bytes rather than in the writer's default character
        // set.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet zone of one module, narrower than zxing's default, so the code fills more of the
        // bitmap.
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);

        // The matrix can come out larger than size when the code does not fit, so the bitmap takes
        // its dimensions from the matrix, not from size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major layout puts pixel (x, y) at y * width + x; with width 300, the pixel at x
            // 5, y 2 lands at index 605.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Offset 0 and stride width match the row-major array filled above, so each matrix row
        // becomes one bitmap row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
