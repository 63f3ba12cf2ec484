/*
 * Each public method hands its key/value pairs to the private body, which starts a JSONObject with
 * the serial stored by setCameraSn, adds the pairs in order and returns the JSON text's bytes in
 * the platform default charset. The serial is static, so one value is shared by every caller in
 * the process, and setCameraSn must run before bodies are built for a given camera. Many queries
 * take only a channel and produce the very same bytes, so the body alone does not say which
 * request it is.
 */
package com.xm.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON bodies of the ch0 commands: {"camera_sn"} of the connected camera, then each argument under
 * the snake_case key of its name ("channel" among them).
 */
public class CmdBuilder {
    /**
     * Read on every body call, so a change affects only bodies built afterwards. Until it is set
     * it is null, and org.json's put with a null value leaves the camera_sn key out.
     */
    private static String cameraSn;
    private static String did;

    public static void setCameraSn(String sn) {
        cameraSn = sn;
    }

    public static void setDid(String value) {
        did = value;
    }

    /** The body of camera_sn and the key/value pairs. */
    private static byte[] body(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // camera_sn goes in first, so a later pair with the same key replaces it.
            // snSensorSwitch, setMotionDetectArea and playRecord use this to send a serial of
            // their own.
            json.put("camera_sn", cameraSn);
            // Keys sit at even indexes with their values right after them. With an odd count the
            // last key has no value, and the test i + 1 < length drops it: ("channel", 2, "type")
            // runs only i = 0, so just channel: 2 is added. A key that is not a String throws
            // ClassCastException, which the catch below does not take.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // After a JSONException the pairs added so far are still returned, so the caller gets
            // a partial body rather than an exception.
            e.printStackTrace();
        }
        // getBytes() without a charset uses the platform default. Ints become JSON numbers,
        // booleans true or false, and a JSONArray value is written as a nested array.
        return json.toString().getBytes();
    }

    /**
     * The shared body of every channel-only query below. For serial "C1" and channel 0 it carries
     * camera_sn "C1" and channel 0.
     */
    public static byte[] channel(int channel) {
        return body("channel", channel);
    }

    /**
     * Values go in exactly as passed; no hashing happens here, so any hashing, as with
     * AuthHash.hash, has to be done before the call.
     */
    public static byte[] changePassword(String userName, String random, String auth, String newPwd) {
        return body("user_name", userName, "random", random, "auth", auth, "new_pwd", newPwd);
    }

    public static byte[] clearMatch(int match, int type) {
        return body("match", match, "type", type);
    }

    /**
     * The password goes into the JSON as given, in clear text. Here channel is the last key, and
     * ect is passed through unchanged.
     */
    public static byte[] wifi(String ssid, String pwd, int ect, int channel) {
        return body("ssid", ssid, "pwd", pwd, "ect", ect, "channel", channel);
    }

    public static byte[] recordCtrl(int channel, int type) {
        return body("channel", channel, "type", type);
    }

    /**
     * date and file_name are strings sent as given, with no format check.
     */
    public static byte[] deleteFile(String date, String fileName) {
        return body("date", date, "file_name", fileName);
    }

    /**
     * The list becomes a JSON array of its strings under file_list, e.g. ["f1","f2"], next to
     * user_id.
     */
    public static byte[] deleteFiles(String userId, List<String> fileList) {
        return body("user_id", userId, "file_list", new JSONArray(fileList));
    }

    /**
     * Same bytes as channel(channel), so nothing in the body marks this as a registration.
     */
    public static byte[] gatewayRegister(int channel) {
        return channel(channel);
    }

    /**
     * With no pairs the body holds only camera_sn, or is {} when no serial has been set.
     */
    public static byte[] sessionNum() {
        return body();
    }

    public static byte[] deviceTime() {
        return body();
    }

    /**
     * Differs from quickVoice(int) only by the missing index key.
     */
    public static byte[] quickVoice() {
        return body();
    }

    public static byte[] quickVoice(int index) {
        return body("index", index);
    }

    /**
     * This and every channel-only query down to resetParam delegate to channel, so a change to
     * channel's body changes all of them at once.
     */
    public static byte[] alarmSound(int channel) {
        return channel(channel);
    }

    public static byte[] alarmTime(int channel) {
        return channel(channel);
    }

    public static byte[] allTimeRecord(int channel) {
        return channel(channel);
    }

    public static byte[] armStatus(int channel) {
        return channel(channel);
    }

    public static byte[] armingInfo(int channel) {
        return channel(channel);
    }

    public static byte[] audioRecCalFlag(int channel) {
        return channel(channel);
    }

    public static byte[] baseStationTone(int channel) {
        return channel(channel);
    }

    public static byte[] autoAnswer(int channel) {
        return channel(channel);
    }

    public static byte[] cameraStatus(int channel) {
        return channel(channel);
    }

    public static byte[] cameraInfo(int channel) {
        return channel(channel);
    }

    public static byte[] lockStatus(int channel) {
        return channel(channel);
    }

    public static byte[] tamperAlarm(int channel) {
        return channel(channel);
    }

    public static byte[] cameraTone(int channel) {
        return channel(channel);
    }

    public static byte[] usbStatus(int channel) {
        return channel(channel);
    }

    public static byte[] videoMode(int channel) {
        return channel(channel);
    }

    public static byte[] cameraVolume(int channel) {
        return channel(channel);
    }

    public static byte[] corridorLightsMode(int channel) {
        return channel(channel);
    }

    public static byte[] corridorLightsSwitch(int channel) {
        return channel(channel);
    }

    public static byte[] audioVolume(int channel) {
        return channel(channel);
    }

    public static byte[] irMode(int channel) {
        return channel(channel);
    }

    public static byte[] lightSwitch(int channel) {
        return channel(channel);
    }

    public static byte[] mirrorMode(int channel) {
        return channel(channel);
    }

    public static byte[] motionDetectParam(int channel) {
        return channel(channel);
    }

    public static byte[] motionLevel(int channel) {
        return channel(channel);
    }

    public static byte[] osdDisplay(int channel) {
        return channel(channel);
    }

    public static byte[] pirSensitivity(int channel) {
        return channel(channel);
    }

    public static byte[] pirSwitch(int channel) {
        return channel(channel);
    }

    public static byte[] planAlarmSwitch(int channel) {
        return channel(channel);
    }

    public static byte[] recFileTime(int channel) {
        return channel(channel);
    }

    public static byte[] recMode(int channel) {
        return channel(channel);
    }

    public static byte[] sdRecycleFlag(int channel) {
        return channel(channel);
    }

    public static byte[] videoFrameRate(int channel) {
        return channel(channel);
    }

    public static byte[] videoScattr(int channel) {
        return channel(channel);
    }

    /**
     * Unlike CatCommand.syncInfo, this body carries camera_sn as well as channel; the same holds
     * for newVersion below.
     */
    public static byte[] syncInfo(int channel) {
        return channel(channel);
    }

    public static byte[] newVersion(int channel) {
        return channel(channel);
    }

    /**
     * Same bytes as channel(channel); nothing in the body marks it as a reset.
     */
    public static byte[] resetParam(int channel) {
        return channel(channel);
    }

    /**
     * Same body as setPlanRecordInfo: both send only index, so the read and the set differ only
     * outside the body.
     */
    public static byte[] planRecordInfo(int index) {
        return body("index", index);
    }

    public static byte[] setPlanRecordInfo(int index) {
        return body("index", index);
    }

    /**
     * Keyed by index, not channel.
     */
    public static byte[] videoRate(int index) {
        return body("index", index);
    }

    /**
     * Unlike autoAnswer(channel), this takes no channel; the value goes under auto_answer.
     */
    public static byte[] setAutoAnswer(int autoAnswer) {
        return body("auto_answer", autoAnswer);
    }

    /**
     * Sends only type, with no channel key.
     */
    public static byte[] screenBrightness(int type) {
        return body("type", type);
    }

    /**
     * Compare snSensorSwitch, which also replaces camera_sn.
     */
    public static byte[] sensorSwitch(int on) {
        return body("on", on);
    }

    public static byte[] toneLanguage(int language) {
        return body("language", language);
    }

    public static byte[] wideDynamicRange(int mode) {
        return body("mode", mode);
    }

    public static byte[] presButtonLed(int channel, int type) {
        return body("channel", channel, "type", type);
    }

    public static byte[] videoAreaPtz(int parNumber, int investiture) {
        return body("par_number", parNumber, "investiture", investiture);
    }

    public static byte[] lockCamera(int channel, int lock) {
        return body("channel", channel, "lock", lock);
    }

    public static byte[] setAlarmTime(int channel, int time) {
        return body("channel", channel, "time", time);
    }

    public static byte[] setAudioRecCalFlag(int channel, int flag) {
        return body("channel", channel, "flag", flag);
    }

    public static byte[] setBaseStationTone(int channel, int tone) {
        return body("channel", channel, "tone", tone);
    }

    /**
     * Same keys as CatCommand.bitRate, plus camera_sn.
     */
    public static byte[] setBitRate(int channel, int bitRate) {
        return body("channel", channel, "bit_rate", bitRate);
    }

    public static byte[] setVolume(int channel, int volume) {
        return body("channel", channel, "volume", volume);
    }

    public static byte[] setTamperAlarm(int channel, int on) {
        return body("channel", channel, "on", on);
    }

    public static byte[] setCameraTone(int channel, int tone) {
        return body("channel", channel, "tone", tone);
    }

    public static byte[] setVideoMode(int channel, int mode) {
        return body("channel", channel, "mode", mode);
    }

    public static byte[] setCameraVolume(int channel, int volume) {
        return body("channel", channel, "volume", volume);
    }

    public static byte[] setCorridorLightsSwitch(int channel, int on) {
        return body("channel", channel, "on", on);
    }

    public static byte[] setIrMode(int channel, int mode) {
        return body("channel", channel, "mode", mode);
    }

    public static byte[] setLightSwitch(int channel, int on) {
        return body("channel", channel, "on", on);
    }

    public static byte[] setMirrorMode(int channel, int mode) {
        return body("channel", channel, "mode", mode);
    }

    public static byte[] setMotionLevel(int channel, int level) {
        return body("channel", channel, "level", level);
    }

    public static byte[] setOsdDisplay(int channel, int display) {
        return body("channel", channel, "display", display);
    }

    public static byte[] setPirSensitivity(int channel, int sensitivity) {
        return body("channel", channel, "sensitivity", sensitivity);
    }

    public static byte[] setPirSwitch(int channel, int on) {
        return body("channel", channel, "on", on);
    }

    public static byte[] setRecFileTime(int channel, int time) {
        return body("channel", channel, "time", time);
    }

    public static byte[] setRecMode(int channel, int mode) {
        return body("channel", channel, "mode", mode);
    }

    /**
     * Gives the same bytes as setVideoResolution for the same arguments.
     */
    public static byte[] setResolution(int channel, int resolution) {
        return body("channel", channel, "resolution", resolution);
    }

    public static byte[] setSdRecycleFlag(int channel, int flag) {
        return body("channel", channel, "flag", flag);
    }

    public static byte[] setVideoFrameRate(int channel, int frameRate) {
        return body("channel", channel, "frame_rate", frameRate);
    }

    public static byte[] setVideoQuality(int channel, int quality) {
        return body("channel", channel, "quality", quality);
    }

    public static byte[] setVideoResolution(int channel, int resolution) {
        return body("channel", channel, "resolution", resolution);
    }

    /**
     * Parameters are (type, channel), the reverse of recordCtrl(channel, type). Swapped arguments
     * still compile because both are int, and would send each value under the other key.
     */
    public static byte[] manualRecord(int type, int channel) {
        return body("type", type, "channel", channel);
    }

    public static byte[] setAlarmSound(int channel, int on, int volume) {
        return body("channel", channel, "on", on, "volume", volume);
    }

    public static byte[] setCorridorLightsMode(int channel, int mode, int time) {
        return body("channel", channel, "mode", mode, "time", time);
    }

    public static byte[] setLightSwitchMode(int channel, int on, int mode) {
        return body("channel", channel, "on", on, "mode", mode);
    }

    public static byte[] setPresButtonLed(int channel, int type, int on) {
        return body("channel", channel, "type", type, "on", on);
    }

    public static byte[] setRadarSensitivity(int channel, int level, int distance) {
        return body("channel", channel, "level", level, "distance", distance);
    }

    public static byte[] setRecFileLength(int channel, int type, int length) {
        return body("channel", channel, "type", type, "length", length);
    }

    /**
     * playOffset sends state then flag after channel, while playCtrl sends flag then speed, so the
     * two bodies share only channel and flag.
     */
    public static byte[] playOffset(int channel, int state, int flag) {
        return body("channel", channel, "state", state, "flag", flag);
    }

    public static byte[] playCtrl(int channel, int flag, int speed) {
        return body("channel", channel, "flag", flag, "speed", speed);
    }

    /**
     * setAlarmSound's keys plus mode.
     */
    public static byte[] setAlarmSoundMode(int channel, int on, int volume, int mode) {
        return body("channel", channel, "on", on, "volume", volume, "mode", mode);
    }

    /**
     * start_time and end_time are passed unchanged, with no check that one comes before the other.
     */
    public static byte[] setIrModeTime(int channel, int mode, int startTime, int endTime) {
        return body("channel", channel, "mode", mode, "start_time", startTime, "end_time", endTime);
    }

    public static byte[] setPlanAlarmSwitch(int channel, int on, int startTime, int endTime) {
        return body("channel", channel, "on", on, "start_time", startTime, "end_time", endTime);
    }

    public static byte[] setRecModeTime(int channel, int mode, int startTime, int endTime) {
        return body("channel", channel, "mode", mode, "start_time", startTime, "end_time", endTime);
    }

    /**
     * The four image values go out as given, with no clamping to any range.
     */
    public static byte[] setVideoScattr(int channel, int brightness, int contrast, int saturation, int sharpness) {
        return body("channel", channel, "brightness", brightness, "contrast", contrast,
                "saturation", saturation, "sharpness", sharpness);
    }

    /**
     * x, y, width and height go in as given, with no bounds check against a frame size.
     */
    public static byte[] setVideoAreaPtz(int channel, int area, int x, int y, int width, int height) {
        return body("channel", channel, "area", area, "x", x, "y", y, "width", width, "height", height);
    }

    /**
     * Nine pairs plus camera_sn, ten keys in all. Every argument is an int, so callers must keep
     * the exact parameter order or values land under the wrong keys.
     */
    public static byte[] setMotionDetectParam(int channel, int enable, int level, int x, int y, int width,
                                              int height, int startTime, int endTime) {
        return body("channel", channel, "enable", enable, "level", level, "x", x, "y", y, "width", width,
                "height", height, "start_time", startTime, "end_time", endTime);
    }

    /**
     * refresh is a Java boolean, so it goes out as JSON true or false, not as 1 or 0 like the int
     * switches.
     */
    public static byte[] wifiList(int channel, boolean refresh) {
        return body("channel", channel, "refresh", refresh);
    }

    public static byte[] setDomain(String url) {
        return body("url", url);
    }

    /**
     * date is a string sent as given, with no format check.
     */
    public static byte[] searchFiles(int channel, String date, int type) {
        return body("channel", channel, "date", date, "type", type);
    }

    /**
     * armingTime is embedded as a nested JSON array; a null array leaves the arming_time key out.
     */
    public static byte[] setArmingInfo(int channel, int arming, JSONArray armingTime) {
        return body("channel", channel, "arming", arming, "arming_time", armingTime);
    }

    /**
     * The cameraSn argument overwrites the stored serial for this body only. Passing null removes
     * camera_sn entirely, because put with null deletes the key that body added first.
     */
    public static byte[] snSensorSwitch(String cameraSn, int on) {
        return body("camera_sn", cameraSn, "on", on);
    }

    /**
     * camera_sn comes after channel in the pairs, so the argument again replaces the stored
     * serial; area goes out as a nested JSON array.
     */
    public static byte[] setMotionDetectArea(int channel, String cameraSn, int sensitivity, int enable, JSONArray area) {
        return body("channel", channel, "camera_sn", cameraSn, "sensitivity", sensitivity, "enable", enable,
                "area", area);
    }

    /**
     * Uses file_name, the same key as deleteFile.
     */
    public static byte[] fetchThumb(int channel, String date, String fileName) {
        return body("channel", channel, "date", date, "file_name", fileName);
    }

    /**
     * time is a long and stays a JSON integer without truncation; delay, zone and dst are ints.
     */
    public static byte[] syncTime(long time, int delay, int zone, int dst) {
        return body("time", time, "delay", delay, "zone", zone, "dst", dst);
    }

    /**
     * Like syncTime, but with zone_name in place of delay.
     */
    public static byte[] syncTimeZone(long time, int zone, String zoneName, int dst) {
        return body("time", time, "zone", zone, "zone_name", zoneName, "dst", dst);
    }

    /**
     * ts is a long, like time in syncTime; the other five values are ints.
     */
    public static byte[] snapshot(int channel, int streamType, int encodeType, long ts, int image, int offset) {
        return body("channel", channel, "stream_type", streamType, "encode_type", encodeType, "ts", ts,
                "image", image, "offset", offset);
    }

    /**
     * Names its target by tinkle_sn, while camera_sn is still added from the stored serial.
     */
    public static byte[] tinkleNewVersion(String tinkleSn, int upgradeType, int version) {
        return body("tinkle_sn", tinkleSn, "upgrade_type", upgradeType, "version", version);
    }

    /**
     * The key is filename, without the underscore that fetchThumb and deleteFile use in file_name.
     * The cameraSn argument replaces the stored serial, and channel comes last.
     */
    public static byte[] playRecord(int playPos, String cameraSn, String filename, int channel) {
        return body("play_pos", playPos, "camera_sn", cameraSn, "filename", filename, "channel", channel);
    }
}
