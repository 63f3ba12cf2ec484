package com.libyuv.util;

import com.jalvivia.sdk.EncodeBuffer;

/**
 * Stand-in for the native libyuv wrapper, in plain Java: I420 scaling (nearest sample), cropping,
 * joining two pictures and conversion to NV12/NV21.
 */
public class YuvUtil {

    /**
     * filterMode is ignored and every call takes the nearest sample, whereas libyuv's bilinear and
     * box modes blend neighbouring pixels.
     */
    public static void yuvScale(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int filterMode) {
        scalePlane(src, 0, srcWidth, srcHeight, dst, 0, dstWidth, dstHeight);
        int srcY = srcWidth * srcHeight, dstY = dstWidth * dstHeight;
        int srcC = (srcWidth / 2) * (srcHeight / 2), dstC = (dstWidth / 2) * (dstHeight / 2);
        scalePlane(src, srcY, srcWidth / 2, srcHeight / 2, dst, dstY, dstWidth / 2, dstHeight / 2);
        scalePlane(src, srcY + srcC, srcWidth / 2, srcHeight / 2, dst, dstY + dstC, dstWidth / 2, dstHeight / 2);
    }

    private static void scalePlane(byte[] src, int srcOffset, int sw, int sh, byte[] dst, int dstOffset, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int srcRow = srcOffset + (y * sh / dh) * sw;
            int dstRow = dstOffset + y * dw;
            for (int x = 0; x < dw; x++) {
                dst[dstRow + x] = src[srcRow + x * sw / dw];
            }
        }
    }

    /**
     * Cuts the dstWidth x dstHeight window at (left, top) out of the source picture.
     */
    public static void cropYUV(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int left, int top, int unused) {
        cropPlane(src, 0, srcWidth, dst, 0, dstWidth, dstHeight, left, top);
        int srcY = srcWidth * srcHeight, dstY = dstWidth * dstHeight;
        int srcC = (srcWidth / 2) * (srcHeight / 2), dstC = (dstWidth / 2) * (dstHeight / 2);
        cropPlane(src, srcY, srcWidth / 2, dst, dstY, dstWidth / 2, dstHeight / 2, left / 2, top / 2);
        cropPlane(src, srcY + srcC, srcWidth / 2, dst, dstY + dstC, dstWidth / 2, dstHeight / 2, left / 2, top / 2);
    }

    private static void cropPlane(byte[] src, int srcOffset, int sw, byte[] dst, int dstOffset, int dw, int dh, int left, int top) {
        for (int y = 0; y < dh; y++) {
            System.arraycopy(src, srcOffset + (top + y) * sw + left, dst, dstOffset + y * dw, dw);
        }
    }

    /**
     * Puts the first picture above the second (both I420) and fills out with the joined picture
     * in NV12.
     */
    public static void yuvI420Joint(EncodeBuffer out, byte[] first, int firstWidth, int firstHeight, byte[] second, int secondWidth, int secondHeight, int unused) {
        int width = Math.max(firstWidth, secondWidth);
        int height = firstHeight + secondHeight;
        byte[] joined = new byte[width * height * 3 / 2];
        placePicture(first, firstWidth, firstHeight, joined, width, height, 0);
        placePicture(second, secondWidth, secondHeight, joined, width, height, firstHeight);
        if (out.nv12Data == null || out.nv12Data.length != joined.length) {
            out.nv12Data = new byte[joined.length];
        }
        yuvI420_yuvNV12(joined, out.nv12Data, width, height);
        out.yuvData = joined;
        out.width = width;
        out.height = height;
    }

    private static void placePicture(byte[] src, int sw, int sh, byte[] dst, int dw, int dh, int top) {
        for (int y = 0; y < sh; y++) {
            System.arraycopy(src, y * sw, dst, (top + y) * dw, sw);
        }
        int srcC = (sw / 2) * (sh / 2), dstC = (dw / 2) * (dh / 2);
        for (int plane = 0; plane < 2; plane++) {
            for (int y = 0; y < sh / 2; y++) {
                System.arraycopy(src, sw * sh + plane * srcC + y * (sw / 2), dst, dw * dh + plane * dstC + (top / 2 + y) * (dw / 2), sw / 2);
            }
        }
    }

    public static void yuvI420_yuvNV12(byte[] src, byte[] dst, int width, int height) {
        interleave(src, dst, width, height, false);
    }

    public static byte[] yuvI420_yuvNV21(byte[] src, int width, int height) {
        byte[] dst = new byte[width * height * 3 / 2];
        interleave(src, dst, width, height, true);
        return dst;
    }

    private static void interleave(byte[] src, byte[] dst, int width, int height, boolean vFirst) {
        int ySize = width * height;
        int cSize = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            byte u = src[ySize + i], v = src[ySize + cSize + i];
            dst[ySize + 2 * i] = vFirst ? v : u;
            dst[ySize + 2 * i + 1] = vFirst ? u : v;
        }
    }
}
