/*
 * Groups the app's shared string constants into nested interfaces, so callers write names such as
 * Constans.Keys.key_sn. Interface fields are implicitly public static final, so each value is a
 * compile-time constant inlined where it is used. Only the string values take part in any lookup
 * or comparison: renaming a field changes nothing at run time, while editing a value changes the
 * key, event or model string itself.
 */
package com.jalvivia.linaction.cons;

public class Constans {

    public interface CS{
        /**
         * Authority string, kept apart from the other groups under CS.
         */
        String fileProvider = "com.jalvivia.guangyi.fileProvider";
    }
    /**
     * Event names; each value equals its field name, so a posted and a subscribed name match only
     * when both use the same constant.
     */
    public interface BUS{
        String bus_switch_main_menu = "bus_switch_main_menu";
        String bus_update_avatar     = "bus_update_avatar";
        String bus_update_user_info  = "bus_update_user_info";
        String bus_refresh_device_list     = "bus_refresh_device_list";
        String bus_refresh_device_list_err = "bus_refresh_device_list_err";
        String bus_device_list_load        = "bus_device_list_load";
    }

    /**
     * Tab identifiers, numbered one to five.
     */
    public interface Tab{
        String Tab_1 = "tab_1";
        String Tab_2 = "tab_2";
        String Tab_3 = "tab_3";
        String Tab_4 = "tab_4";
        String Tab_5 = "tab_5";
    }

    /**
     * Camera model names, compared as exact strings, including the hyphens.
     */
    public interface CameraModel {
        String Model_KK_IPC6 = "KK-IPC6";
        String Model_KK_OT2  = "KK-OT2";
        String Model_KK_IPC5 = "KK-IPC5";
        String Model_A3R = "A3R";
        String Model_A3_B = "A3-B";
    }

    public interface Keys{
        String key_sn                    = "key_sn";
        String key_camera_sn             = "key_camera_sn";
        String key_service_host          = "key_service_host";
        /**
         * The value "key_user_avatar" differs from the field name, so code must use the constant
         * rather than the field name as a literal.
         */
        String key_user_avatar_url       = "key_user_avatar";
        String key_login_token           = "key_login_token";
        String key_login_region_code     = "key_login_region_code";
        String key_login_user_id         = "key_login_user_id";
        String key_user_info             = "key_user_info";
        String key_clip                  = "key_clip";
        /**
         * The intent keys use short values such as "type" and "region", while most other keys keep
         * the key_ prefix.
         */
        String key_intent                = "intent";
        String key_intent_type           = "type";
        String key_intent_region         = "region";
        String key_intent_code           = "code";
        String key_intent_verify         = "verify";
        String key_intent_email          = "email";
        String key_intent_password       = "password";
        String key_send_code_time        = "key_send_code_time";
        String key_account_data          = "key_account_data";
        String key_trigger               = "key_trigger";
        String key_info                  = "key_info";
        String key_device_list           = "key_device_list";
        String key_intent_name           = "key_intent_name";
        String key_intent_country        = "country";
        String key_intent_position       = "position";
    }
}
