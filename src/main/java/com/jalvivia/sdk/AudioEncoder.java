package com.jalvivia.sdk;

/**
 * Held by StreamPlayer as its stream buffer; the talk audio is encoded by AacEncoder.
 */
public class AudioEncoder {
}
