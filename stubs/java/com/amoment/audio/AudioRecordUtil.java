package com.amoment.audio;

/**
 * Stand-in for the SoundTouch audio recorder library: only its callback interface is used.
 */
public class AudioRecordUtil {

    public interface RecordCallback {
        void onCallbackSoundTouch(short[] buffer, int size);

        void onCallbackOriginal(short[] buffer, int size);

        void onStart();

        void onStop();
    }
}
