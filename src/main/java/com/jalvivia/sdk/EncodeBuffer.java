/*
 * Carries a frame's size and its NV12 and source YUV bytes to the encoder.
 */
package com.jalvivia.sdk;

/**
 * 编码缓存
 *
 */

 public class EncodeBuffer {
    public int width;
    public int height;
    public byte[] nv12Data, yuvData;

}
