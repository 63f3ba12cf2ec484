/*
 * Holds the JSON key names and method names that DeviceCommandSender2 writes into its commands,
 * plus a publish topic string. A few keys are built from byte arrays in the static block when the
 * class loads. The rest are string literals in the nested PropertyKeys and ActionNames classes.
 * Every field is public static and not final, so any code can reassign a key and change what later
 * messages contain.
 */
package com.xm.xm_mqtt;

public class MqttConstants {
    public static String productIdKey;
    public static String productKey;
    public static String snKey;
    public static String nameKey;
    public static String expandsKey;
    public static String payloadKey;
    /**
     * publishTopic is built from this array at the end of the static block.
     */
    public static byte[] publishTopicBytes;
    public static String publishTopic;

    static {
        // Assigned first because the last line of this block builds publishTopic from it.
        publishTopicBytes = new byte[]{47, 115, 121, 115, 47, 108, 111, 103, 99, 97, 116, 47, 117, 115, 101, 114, 47, 112, 117, 98, 108, 105, 115, 104};
        // new String(byte[]) uses the platform default charset.
        productIdKey = new String(new byte[]{112, 114, 111, 100, 117, 99, 116, 73, 100});
        productKey = new String(new byte[]{112, 50, 112, 95, 112, 114, 111, 100, 117, 99, 116});
        snKey = new String(new byte[]{115, 110});
        nameKey = new String(new byte[]{112, 50, 112, 95, 110, 97, 109, 101});
        expandsKey = new String(new byte[]{101, 120, 112, 97, 110, 100, 115});
        payloadKey = new String(new byte[]{112, 97, 121, 108, 111, 97, 100});
        publishTopic = new String(publishTopicBytes);
    }

    /**
     * Keys used inside payloads and envelopes. Some pairs differ only in spelling or case, such as
     * scenModeKey and sceneModeKey or workModeAltKey and workModeKey. They are different keys in
     * the message and cannot be swapped.
     */
    public static class PropertyKeys {
        public static String baseAlarmStateKey = "base_alarm_state";
        public static String cameraAlarmStateKey = "camera_alarm_state";
        public static String clipLengthKey = "clip_length";
        public static String expireKey = "expire";
        public static String highDynaRangeKey = "high_dyna_range";
        public static String recordAudioSwitchKey = "record_audio_swi";
        public static String micStateKey = "mic_state";
        public static String micVolKey = "mic_vol";
        public static String motionDetectionSwitchKey = "motion_detection_switch";
        public static String osdLogoKey = "osd_logo";
        public static String pirSenKey = "pir_sen";
        public static String pirStateKey = "pir_state";
        public static String pushStateKey = "push_state";
        public static String quickIdKey = "quick_id";
        public static String recordStateKey = "record_state";
        public static String reTriggerKey = "re_trigger";
        public static String sceneModeKey = "scene_mode";
        public static String workModeAltKey = "workMode";
        public static String workModeKey = "work_mode";
        public static String zoneKey = "zone";
        public static String wakeKeyName = "wake_key";

        public static String mirrorModeKey = "mirror_mode";
        public static String lightStatusKey = "light_status";
        public static String cameraOnKey = "camera_on";
        public static String visionStateKey = "vision_state";

        public static String speakerVolKey = "speaker_vol";
        public static String ringVolKey = "ring_vol";
        public static String tonesTypeKey = "tones_type";

        public static String detectionTypeKey = "detection_type";
        public static String ledStatusKey = "led_status";
        public static String chimeAlertStateKey = "chime_alert_state";
        public static String ringtoneVolumeKey = "ringtone_volume";

        public static String enabledKey = "enabled";
        public static String actionKey = "action";
        public static String timeZoneKey = "time_zone";
        public static String scenModeKey = "ScenMode";
        /**
         * method, actionId and seq sit at the top level of each message, while expire sits inside
         * the expands object.
         */
        public static String methodKey = "method";
        public static String actionIdKey = "actionId";
        public static String screenType = "SCREEN";
        public static String autoRespondKey = "autoRespond";
        public static String zoneCtrlKey = "ZoneCtrl";
        public static String modeKey = "mode";
        public static String timestampKey = "timestamp";
        public static String durationKey = "duration";
        public static String brightnessKey = "brightness";
        public static String optionKey = "option";
        public static String autoRespondSwitchKey = "auto_respond_switch";
        public static String autoRespondFromKey = "auto_respond_from";
        public static String autoRespondToKey = "auto_respond_to";
        public static String autoRespondVoiceKey = "auto_respond_voice";
        public static String autoRespondWeekKey = "auto_respond_week";
        public static String activityZoneListKey = "activity_zone_list";
        public static String timeFormatKey = "time_format";
        public static String seqKey = "seq";
        /**
         * micType, pirType and screenType name the wrapper objects around grouped settings, not
         * values.
         */
        public static String micType = "Mic";
        public static String pirType = "PIR";
        /**
         * resetAction and rebootAction are actionId values for Action messages, not keys.
         */
        public static String resetAction = "Reset";
        public static String rebootAction = "Reboot";
    }

    /**
     * Values for the method field: Action comes from buildActionMessage, and AppControl and
     * AppChannel come from buildMessage's two wrappers.
     */
    public static class ActionNames {
        public static String actionName = "Action";
        public static String appControlName = "AppControl";
        public static String appChannelName = "AppChannel";
    }
}
