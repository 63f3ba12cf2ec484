/*
 * Marker interface that the talk recorder implements.
 */
package com.jalvivia.xm_iot_sdk;

public interface TalkControl {
}
