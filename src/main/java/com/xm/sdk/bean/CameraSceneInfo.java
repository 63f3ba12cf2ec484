/*
 * Read-only holder of one camera's serial and four flags. It has no setters or constructor, so a
 * new instance keeps each flag false and the serial null.
 */
package com.xm.sdk.bean;

/**
 * One camera's switches in a scene mode (cmd 16).
 */
public class CameraSceneInfo {
    private String cameraSn;
    private boolean recordState;
    private boolean pushState;
    private boolean cameraAlarmState;
    private boolean baseAlarmState;

    public String getCameraSn() {
        return cameraSn;
    }

    public boolean isRecordState() {
        return recordState;
    }

    public boolean isPushState() {
        return pushState;
    }

    public boolean isCameraAlarmState() {
        return cameraAlarmState;
    }

    public boolean isBaseAlarmState() {
        return baseAlarmState;
    }
}
