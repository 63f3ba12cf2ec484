/*
 * Wraps a native codec library behind one native handle, codecId, which the Java wrapper methods
 * pass to their native counterparts. A caller first gets a handle from initDecode or
 * initMediaCodec, or sets one with setCodecId. It then feeds compressed frames through decodeH26x
 * or sendH26x and reads results with getVideoInfo, getH26xData or getEncodeDataSize. Finally
 * release frees the native side and zeroes the handle, after which decodeH26x returns null.
 */
package com.jalvivia.codec;

import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.jalvivia.sdk.EmptyPlaceholder;

public class XmCodec {
    private long codecId;
    public native String ffmpegInfo();
    public native void setLog(boolean log);
    public native String getFFmpegVersion();

    public XmCodec(){
        // Loads the native library on construction, so the native methods can be linked before any
        // of them is called.
        System.loadLibrary("xm_codec");
    }
    public native byte[] decodeH26x(long codecId,byte[] data,int length);
    public byte[] decodeH26x(byte[] data,int length){
        // A zero handle means no init yet or already released, so null is returned without
        // entering native code.
        if (codecId==0)return null;
        return decodeH26x(codecId,data,length);
    }
    private native void release(long codecId);
    public long getCodecId() {
        return codecId;
    }
    public void  setCodecId(long id){
         codecId=id;
    }
    public void release(){
        Log.e("XmCodec","codecId release:"+codecId);
        release(codecId);
        // Zeroing after the native release makes a later decodeH26x return null instead of reusing
        // the freed handle.
        codecId=0;
    }
    public void initDecode(boolean isHardDecode,Surface surface) {
        int version = Build.VERSION.SDK_INT;
        // appNoVsync is true below Android 10 and false from Q on; for example SDK 28 gives true
        // and SDK 29 gives false.
        boolean appNoVsync=true;
        if(version>=Build.VERSION_CODES.Q){
            appNoVsync=false;
        }
        // No YUV callback is passed, so decoded frames are not delivered to Java through one here.
        codecId= initDecode(isHardDecode, null, surface, appNoVsync);
        Log.e("XmCodec","codecId init:"+codecId);
    }
    // Not implemented; always throws.
    public void initEncode(EmptyPlaceholder placeholder) {
        throw null;
    }
    public void initMediaCodec(boolean isEncode,String mime, Surface surface) {
        // The handle returned here is the codecId that the other calls pass to native code.
        codecId= initDecodeMediaCodec(isEncode,mime, surface);
    }
    private native void getH26xData(long codecId,XmFrame frame);
    //获取编码后的压缩数据
    public byte[] sendH26x(final byte[] data){
        // Null input returns null; otherwise the whole array is sent, with its length as the byte
        // count.
        if(data==null)return null;
        return sendH26x(codecId,data,data.length);
    }
    public int getVideoInfo(XmFrame frame){
        return getVideoInfo(codecId,frame);
    }
    public void getH26xData(XmFrame frame){
        getH26xData(codecId,frame);
    }
    public int getEncodeDataSize(){
        return getEncodeDataSize(codecId);
    }
    /**
     * 发送编码的h26x数据
     * @param data 编码的h26x数据
     */
    private native byte[] sendH26x(long codecId,byte[] data,int length);
    private native int getEncodeDataSize(long codecId);
    private native int getVideoInfo(long codecId,XmFrame frame);
    public native int test(long pCodecId,byte[] data,int length);
    private native long initDecodeMediaCodec(boolean isHard,String mime,Surface surface);
    private native long initDecode(boolean isHard,YUVCallback yuvCallback,Surface surface,boolean appNoVsync);
    private native long initEncode(boolean isHevc,int width,int height,int bitrate);
}
