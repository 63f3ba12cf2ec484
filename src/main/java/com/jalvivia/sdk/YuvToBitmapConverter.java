/*
 * yuvToBitmap converts each pixel with fixed-point factors scaled by 1024, clamps each channel to
 * 0..255 and builds the bitmap from an ARGB array. The constructor ignores its context.
 */
package com.jalvivia.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Turns an NV21 picture into an ARGB bitmap (BT.601 video range).
 */
public class YuvToBitmapConverter {

    public YuvToBitmapConverter(Context context) {
    }

    public Bitmap yuvToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                // In NV21 the interleaved chroma plane follows the luma plane. Each 2x2 block
                // shares one V,U pair, so x & ~1 picks the pair's even column and V comes before
                // U.
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // For Y = 235 and U = V = 128: (219 * 1192) >> 10 = 254 for each channel, so the
                // pixel is near white.
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
