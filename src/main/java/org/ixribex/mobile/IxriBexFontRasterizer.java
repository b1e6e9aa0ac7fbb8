/*
 * Renders text as white, antialiased sans-serif pixels and returns an int array holding width and
 * height, then width*height ARGB pixels row by row; empty text or a non-positive size gives {0,
 * 0}.
 */
package org.ixribex.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

final class IxriBexFontRasterizer {
    private IxriBexFontRasterizer() {}

    static int[] rasterize(String text, int size, boolean bold, boolean italic) {
        if (text == null || text.isEmpty() || size <= 0) return new int[] { 0, 0 };

        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        paint.setTextSize(size);
        paint.setColor(Color.WHITE);

        // A limit of -1 keeps trailing empty lines, so "a\n" yields two lines and a bitmap two
        // lines tall.
        String[] lines = text.split("\\n", -1);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Line height is the ascent-to-descent span, rounded up and at least one pixel.
        int lineHeight = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        int width = 1;
        for (String line : lines) width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        int height = Math.max(1, lines.length * lineHeight);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Ascent is negative, so the first baseline sits just low enough for the tallest glyphs to
        // fit at the top.
        float y = -metrics.ascent;
        for (String line : lines) {
            canvas.drawText(line, 0, y, paint);
            y += lineHeight;
        }

        int[] payload = new int[2 + width * height];
        payload[0] = width;
        payload[1] = height;
        // Pixels are written after the two-value header with a stride of width; the bitmap is
        // recycled because only the array is returned.
        bitmap.getPixels(payload, 2, width, 0, 0, width, height);
        bitmap.recycle();
        return payload;
    }
}
