/*
 * ProcessCaptureStream and ProcessRenderStream are empty, so audio passes through unchanged, while
 * WebRTC's module rewrites the capture frame in place; VADHasVoice always answers true instead of
 * detecting speech.
 */
package com.jalvivia.media.sdk;

/**
 * Stand-in for the native WebRTC audio processing module (echo cancelling, noise suppression,
 * gain control, voice detection): a plain pass-through that leaves the audio as it is.
 */
public class Apm {

    public enum AECM_RoutingMode {QuietEarpieceOrHeadset, Earpiece, LoudEarpiece, Speakerphone, LoudSpeakerphone}

    public enum AEC_SuppressionLevel {LowSuppression, ModerateSuppression, HighSuppression}

    public enum AGC_Mode {AdaptiveAnalog, AdaptiveDigital, FixedDigital}

    public enum NS_Level {Low, Moderate, High, VeryHigh}

    public enum VAD_Likelihood {VeryLowLikelihood, LowLikelihood, ModerateLikelihood, HighLikelihood}

    private boolean init;
    private int analogLevel;

    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic, boolean beamforming,
               boolean nextGenerationAec, boolean experimentalNs, boolean experimentalAgc, boolean highPassFilter16k) {
        init = true;
    }

    public boolean getInit() {
        return init;
    }

    public void close() {
        init = false;
    }

    public void SetStreamDelay(int delayMs) {
    }

    public void ProcessCaptureStream(short[] audio, int offset) {
    }

    public void ProcessRenderStream(short[] audio, int offset) {
    }

    public void AEC(boolean enable) {
    }

    public void AECClockDriftCompensation(boolean enable) {
    }

    public void AECSetSuppressionLevel(AEC_SuppressionLevel level) {
    }

    public void AECM(boolean enable) {
    }

    public void AECMSetSuppressionLevel(AECM_RoutingMode level) {
    }

    public void HighPassFilter(boolean enable) {
    }

    public void NS(boolean enable) {
    }

    public void NSSetLevel(NS_Level level) {
    }

    public void AGC(boolean enable) {
    }

    public void AGCSetMode(AGC_Mode mode) {
    }

    public void AGCEnableLimiter(boolean enable) {
    }

    public void AGCSetAnalogLevelLimits(int minimum, int maximum) {
    }

    public void AGCSetStreamAnalogLevel(int level) {
        analogLevel = level;
    }

    public int AGCStreamAnalogLevel() {
        return analogLevel;
    }

    public void VAD(boolean enable) {
    }

    public void VADSetLikeHood(VAD_Likelihood likelihood) {
    }

    public boolean VADHasVoice() {
        return true;
    }
}
