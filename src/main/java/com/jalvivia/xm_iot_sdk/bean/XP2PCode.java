/*
 * Integer event and command codes: the 1000s cover stream and connection events, the 2000s service
 * closes, and the 8000s file saving.
 */
package com.jalvivia.xm_iot_sdk.bean;

public interface XP2PCode {
    int XP2PTypeClose = 1000;
    int XP2PTypeLog = 1001;
    int XP2PTypeCmd = 1002;
    int XP2PTypeDisconnect = 1003;
    int XP2PTypeDetectReady = 1004;
    int XP2PTypeDetectError = 1005;
    int XP2PTypeEndStream = 1008;
    int XP2PTypeFinishStream = 1009;

    int XP2PTypeSaveFileOn = 8000;
    int XP2PTypeSaveFileUrl = 8001;

    int XP2PVoiceServiceClose = 2000;
    int XP2PStreamServiceClose = 2001;
}
