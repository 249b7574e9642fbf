package jp.wasabeef.glide.transformations.internal;

import android.graphics.Bitmap;

/**
 * Stand-in for glide-transformations' FastBlur (no served version of the library for Glide 3
 * holds it): a box blur of the given radius, along the rows and then along the columns, over
 * each of the four channels.
 */
public class FastBlur {
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? source : source.copy(source.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blur(pixels, rows, w, h, 1, w, radius);
        blur(rows, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Each of the lines of length pixels (step apart, lines lineStep apart) is averaged over radius. */
    private static void blur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                long[] sum = new long[4];
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int k = from; k <= to; k++) {
                    int p = in[base + k * step];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += (p >>> (c * 8)) & 0xff;
                    }
                }
                int color = 0;
                for (int c = 0; c < 4; c++) {
                    color |= (int) (sum[c] / (to - from + 1)) << (c * 8);
                }
                out[base + i * step] = color;
            }
        }
    }
}
