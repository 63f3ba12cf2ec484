/*
 * getInstance creates the single CodecWrapper subclass instance on first call, with no locking,
 * then returns it.
 */
package com.jalvivia.sdk;

import com.jalvivia.media.sdk.CodecWrapper;

public class SharedCodecWrapper  extends CodecWrapper {

    private static SharedCodecWrapper instance;
    public static SharedCodecWrapper getInstance() {

        if (null == instance) {
            instance = new SharedCodecWrapper();
        }
        return instance;
    }

}
