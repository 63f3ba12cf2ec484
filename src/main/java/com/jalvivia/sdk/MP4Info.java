package com.jalvivia.sdk;

/**
 * The outcome of one recording: whether the file was written, its path, and whether it was kept.
 */
public class MP4Info {
    private final boolean result;
    private final String filePath;
    private final boolean save;

    public MP4Info(boolean result, String filePath, boolean save) {
        this.result = result;
        this.filePath = filePath;
        this.save = save;
    }

    public boolean isResult() {
        return result;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isSave() {
        return save;
    }
}
