package com.jalvivia.codec;

/**
 * Handed to the native initDecode; the callers pass null, the decoded picture is returned by
 * decodeH26x instead.
 */
public interface YUVCallback {
}
