/*
 * Callback contract for a texture surface's lifecycle: the available and size-changed events carry
 * the new width and height, while the destroyed and updated events carry only the SurfaceTexture.
 */
package com.jalvivia.sdk.interfaces;

import android.graphics.SurfaceTexture;

/**
 * Passes on the TextureView's surface events.
 */
public interface TextureListener {

    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);

    void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);

    void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height);

    void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture);
}
