package com.jalvivia.xm_iot_lib.utils;

import com.jalvivia.linaction.utils.AppLog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a recording downloaded over P2P to one file. putStream runs on the P2P thread and end on
 * the UI thread, so both hold the lock. end may run twice; getSize keeps its count after end.
 */
public class EventDownLoadHelper {
    public String filePath;
    public FileOutputStream outputStream;
    public long size;

    public EventDownLoadHelper(String filePath) {
        this.filePath = filePath;
        try {
            outputStream = new FileOutputStream(filePath);
        } catch (IOException e) {
            AppLog.log("EventDownLoadHelper open " + filePath + " failed: " + e);
        }
    }

    /**
     * 写入下载数据: data 的前 len 个字节
     */
    public synchronized void putStream(byte[] data, int len) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(data, 0, len);
            size += len;
        } catch (IOException e) {
            AppLog.log("EventDownLoadHelper write " + filePath + " failed: " + e);
        }
    }

    /**
     * 结束下载, 关闭文件
     */
    public synchronized void end() {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            AppLog.log("EventDownLoadHelper close " + filePath + " failed: " + e);
        }
        outputStream = null;
    }

    /**
     * @return 已写入的字节数
     */
    public synchronized long getSize() {
        return size;
    }
}
