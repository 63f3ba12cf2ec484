/*
 * Integer codes for MQTT traffic: four send-result codes from -2 to 1, and message-type codes for
 * settings and device commands. Many setting codes are built as startNumber +
 * startNumber_send_type + offset, which is 10001 + offset. The others are fixed literals in the
 * 9988–9998 range, 10100–10803, 11000 and 990000. Every value shown is distinct, so the codes can
 * be compared as plain ints.
 */
package com.xm.xm_mqtt.bean;

public class XmMqttMsgType {

    /**
     * Example: camera switch is 10000 + 1 = 10001, HDR is 10001 + 10 = 10011, and keep alive is
     * 10001 + 21 = 10022.
     */
    private static final int startNumber = 10000;
    /**
     * The offsets do not follow declaration order: format SD card uses 18 (10019) and quick reply
     * uses 17 (10018), and no code here uses offsets 19 or 20.
     */
    private static final int startNumber_send_type = 1;
    /**
     * mqtt 发送消息回执
     */
    public final static int mqtt_send_callback_error_data  = -2;
    /**
     * The send-result codes, -2 to 1, lie well apart from the message-type ranges.
     */
    public final static int mqtt_send_callback_fail        = -1;
    public final static int mqtt_send_callback_disconnect  = 0;
    public final static int mqtt_send_callback_succeed     = 1;

    /**
     * 摄像机开关
     */
    public final static int mqtt_setup_camera_switch       = startNumber + startNumber_send_type;
    /**
     * 色彩处理
     */
    public final static int mqtt_setup_vision_proc         = startNumber + startNumber_send_type + 1;
    /**
     * 灯光处理
     */
    public final static int mqtt_setup_light_status_proc   = startNumber + startNumber_send_type + 2;
    /**
     * 镜像开关
     */
    public final static int mqtt_setup_mirror_mode_proc = startNumber + startNumber_send_type + 3;
    /**
     * 摄像机工作模式
     */
    public final static int mqtt_setup_record_work_mode_proc   = startNumber + startNumber_send_type + 4;
    /**
     * pir处理
     */
    public final static int mqtt_setup_pir_proc   = startNumber + startNumber_send_type + 5;
    /**
     * mic 处理
     */
    public final static int mqtt_setup_mic_proc   = startNumber + startNumber_send_type + 6;

    /**
     * zone 处理
     */
    public final static int mqtt_setup_zone_ctrl_proc   = startNumber + startNumber_send_type + 7;

    /**
     * 报警设置
     */
    public final static int mqtt_setup_scene_mode_proc   = startNumber + startNumber_send_type + 8;

    /**
     * logo 显示
     */
    public final static int mqtt_setup_logo_proc   = startNumber + startNumber_send_type + 9;

    /**
     * HDR模式
     */
    public final static int mqtt_setup_hdr_proc   = startNumber + startNumber_send_type + 10;

    /**
     * 检测类型
     */
    public final static int mqtt_setup_detection_type   = startNumber + startNumber_send_type + 11;

    /**
     * 自动应答
     */
    public final static int mqtt_setup_auto_respond   = startNumber + startNumber_send_type + 12;

    /**
     * 录像 & 录音开关
     */
    public final static int mqtt_setup_record_audio_swi_pro   = startNumber + startNumber_send_type + 13;

    /**
     * 扬声器音量
     */
    public final static int mqtt_setup_speaker_vol   = startNumber + startNumber_send_type + 14;

    /**
     * 响铃音量
     */
    public final static int mqtt_setup_ring_vol   = startNumber + startNumber_send_type + 15;

    /**
     * 区域设置
     */
    public final static int mqtt_setup_area_point   = startNumber + startNumber_send_type + 16;

    /**
     * 格式化
     */
    public final static int mqtt_setup_format_sd_card   = startNumber + startNumber_send_type + 18;

    /**
     * 快速回复
     */
    public final static int mqtt_setup_quick_reply   = startNumber + startNumber_send_type + 17;

    /**
     * 保活
     */
    public final static int mqtt_setup_keep_alive   = startNumber + startNumber_send_type + 21;

    /**
     * 删除设备
     */
    public final static int mqtt_device_delete  = 9997;

    /**
     * 重启设备
     */
    public final static int mqtt_device_restart  = 9998;

    /**
     * 唤醒设备
     */
    public final static int mqtt_wake_up  = 9989;

    /**
     * 唤醒设备 succeed
     */
    public final static int mqtt_wake_up_cs  = 9988;

    /**
     * 云台旋转
     */
    public final static int mqtt_expand_channel  = 990000;

    /**
     * ota 升级
     */
    public final static int mqtt_request_ota_update  = 11000;

    /**
     * 移动检测开关
     */
    public final static int mqtt_setup_motion_detection_switch = 10100;

    /**
     * 屏幕设置
     */
    public final static int mqtt_setup_screen = 10200;

    /**
     * 门铃 LED 灯设置
     */
    public final static int mqtt_setup_dd_led_state = 10800;

    /**
     * 门铃 铃声模式设置
     */
    public final static int mqtt_setup_dd_tones_type = 10801;

    /**
     * 门铃 铃声音量 设置
     */
    public final static int mqtt_setup_dd_ringtone_volume = 10802;

    /**
     * 门铃 报警开关 设置
     */
    public final static int mqtt_setup_dd_alert_state = 10803;

}
