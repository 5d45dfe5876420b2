/*
 * Renders a string as a square QR code bitmap sized to a fraction of the screen. The constructor
 * fixes the side length once, from the display's shorter edge times a ratio (7/8 by default), and
 * keeps the content only when it is non-empty. encodeAsBitmap then picks a character-set hint and
 * asks ZXing's MultiFormatWriter for a BitMatrix. It copies that matrix into opaque black and
 * white ARGB pixels.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public final class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final int dimension;
    private String contents;

    public QRCodeEncoder(Context context, String content) {
        this(context, content, 7.0f / 8.0f);
    }

    public QRCodeEncoder(Context context, String content, float ratio) {

        WindowManager manager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        int width = displaySize.x;
        int height = displaySize.y;

        int smallestDimension;

        if (width < height) {
            smallestDimension = width;
        } else {
            smallestDimension = height;
        }

        // The compound assignment multiplies as float and truncates back to int: a 1080×1920
        // display gives 1080 × 0.875 = 945 pixels per side.
        smallestDimension *= ratio;
        this.dimension = smallestDimension;

        // Null or empty content leaves contents null, which makes encodeAsBitmap return null.
        if (content != null && !content.isEmpty()) {
            this.contents = content;
        }
    }

    /**
     * Returns UTF-8 as soon as any char is above 0xFF. Otherwise it returns null, so no hint map
     * is built and the writer keeps its default character set: "abc" yields null, while a single
     * CJK character yields UTF-8.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {

        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }

        return null;

    }

    public Bitmap encodeAsBitmap() throws WriterException {

        if (contents == null) {
            return null;
        }

        String encoding = guessAppropriateEncoding(contents);
        Map<EncodeHintType, Object> hints = null;

        if (encoding != null) {

            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);

        }

        BitMatrix result;

        try {

            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, dimension, dimension, hints);

        } catch (IllegalArgumentException e) {

            // Only IllegalArgumentException is turned into a null result; a WriterException still
            // propagates to the caller.
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {

            int offset = y * width;

            for (int x = 0; x < width; x++) {

                // Set modules become opaque black and clear ones opaque white, stored row-major at
                // index y * width + x as setPixels expects with stride width.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

}
