/*
 * Empty interface taken as the optional listener of LogFileManager.toUploadLogFile.
 */
package com.xm.xm_log_lib;

public interface LogUploadListener {
}
