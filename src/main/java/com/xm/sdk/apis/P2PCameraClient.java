/*
 * Manages one peer-to-peer camera session through PPCS_APIs. It opens the session in connectInit,
 * logs in with a hashed six-digit challenge, and then sends device commands on channel 0 through
 * sendSignalValue. Replies are read by MessageThread, which goes getMessage → getDevToAppData or
 * getCatDevToAPPData → callBack. callBack hands the JSON to SignaCallback, either directly or
 * through a main-thread Handler, depending on the thread that connected. Video on channel 1 is
 * read by RecvAVDataThread, either directly or into readVideoBuffer, which ParseDataThread scans
 * for 24-byte headers before pushing frames to VideoFilter. Audio on channel 2 goes to
 * AudioFilter, and channel 3 carries the paged custom-data protocol. Running flags shared by all
 * these threads start and end their loops, and stopConnectDevice clears them and force-closes the
 * session.
 */
package com.xm.sdk.apis;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;
import com.xm.sdk.AudioConfig;
import com.xm.sdk.AudioFilter;
import com.xm.sdk.AuthHash;
import com.xm.sdk.ByteUtil;
import com.xm.sdk.CatCommand;
import com.xm.sdk.CmdBuilder;
import com.xm.sdk.DataBuffer;
import com.xm.sdk.FrameData;
import com.xm.sdk.FrameQueue;
import com.xm.sdk.HttpUtil;
import com.xm.sdk.ImageFilter;
import com.xm.sdk.MessageFilter;
import com.xm.sdk.NetDetectResult;
import com.xm.sdk.NetworkDetectListener;
import com.xm.sdk.PacketCodec;
import com.xm.sdk.PrefUtil;
import com.xm.sdk.RandomUtil;
import com.xm.xm_mqtt.ThreadPoolHelper;
import com.xm.sdk.TimeUtil;
import com.xm.sdk.VideoFilter;
import com.xm.sdk.WakeRequest;
import com.xm.sdk.WakeUtil;
import com.xm.sdk.bean.AVByteBuffer;
import com.xm.sdk.bean.CameraSceneInfo;
import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;
import com.xm.sdk.bean.ParamInitDev;
import com.xm.sdk.bean.SystemUtil;
import com.xm.sdk.bean.p2p.ConnectInfo;
import com.xm.sdk.bean.p2p.P2PInfo;
import com.xm.sdk.bean.p2p.ResponseInfo;
import com.xm.sdk.callback.OnCustomReadCallback;
import com.xm.sdk.callback.OnCustomSendCallback;
import com.xm.sdk.callback.OnJpegStreamCallback;
import com.xm.sdk.callback.SignaCallback;
import com.xm.sdk.interfaces.LogOutSteamListener;
import com.xm.sdk.interfaces.av.AVDataFilter;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.xm.xm_log_lib.LogFileManager;
import com.xm.xm_log_lib.LogStatisticsManager;
import com.xm.xm_log_lib.statistics.LogP2PInfo;
import com.jalvivia.sdk.utlis.IntenetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2PCameraClient {
    /**
     * Static application context set through setContext; read by connectInit for PrefUtil, by
     * getClientInfo for the package name, by getNetStatus and by the user-agent builder.
     */
    private static Context context;
    /**
     * Static switch set by setUploadLog; uploadLog(ConnectInfo) posts nothing while it is false.
     */
    private static boolean uploadLog;
    /**
     * Frame type of the most recent non-cat audio header, stored by getAudioData and returned by
     * getAudioFormat; stays 0 until the first audio packet arrives.
     */
    private int audioFormat;
    /**
     * Receives connect timing (p2pConnectInfo) and per-command reply timing (p2pRequestData); it
     * is also handed to the audio and video filters whenever setStreamListener builds them, so set
     * it before the listener if the filters should see it.
     */
    AVDataFilter avDataFilter;
    private String cameraSn;
    ConnectInfo connectInfo;
    /**
     * Time of the last successful read on any channel (or of the connect start); HeartbeatThread
     * stops the connection once this is more than 15 seconds old.
     */
    long idleTime;
    /**
     * Set by connectInit when the DID has one of the prefixes checked in isOld; switches packing,
     * header sizes and several command codes to the CatCommand/packCat* forms, and no heartbeat
     * thread is started for such sessions.
     */
    boolean isCatDev;
    /**
     * MessageThread reads replies only while this is true; when it turns false
     * (stopConnectDevice), the thread calls stopConnectDevice itself and exits.
     */
    boolean isCreate;
    /**
     * Ring buffer state used by test3 and toCopyBuff; RecvAVDataThread replaces it with a fresh
     * FrameBuffer every time it starts.
     */
    private FrameBuffer mBuffBean;
    /**
     * 自定义通道发送任务
     */
    private CustomSendTask mCustomRunnable;
    CustomSignalThread mCustomSignalThread;
    private LogOutSteamListener mLogOutSteamListener;
    /**
     * 自定义通道读取回调
     */
    OnCustomReadCallback mOnCustomReadCallback;
    private OnJpegStreamCallback mOnJpegStreamCallback;
    /**
     * Thread references below are kept so the start methods can tell whether a reader already
     * exists; several are nulled by the stop methods and by the threads themselves when their
     * loops end.
     */
    ParseDataThread mThParsData;
    private String m_DID;
    HeartbeatThread m_Heartbeat;
    ImageFilter m_IFrameFilter;
    /**
     * Created lazily by initMainHandler on a thread whose name contains "main"; callBack posts
     * replies to it while isMainThread is true.
     */
    private Handler m_MainHandler;
    private String m_Password;
    /**
     * These three flags remember which streams were opened successfully, so resetDev can reopen
     * the same set after reconnecting.
     */
    private boolean m_ResetOpenAuido;
    private boolean m_ResetOpenTalk;
    private boolean m_ResetOpenVideo;
    ImageThread m_ThreadImage;
    MessageThread m_ThreadMessgeAVData;
    PlayVideoThread m_ThreadPlayVideo;
    ResetDevThread m_ThreadResetDev;
    SeparateAudioThread m_TreadSeparateAudioData;
    SeparateVideoThread m_TreadSeparateVideoData;
    private String m_User;
    /**
     * Default channel put into most command payloads; set at connect time or by
     * setComDefaultChannel.
     */
    private int m_channel;
    AudioDataThread m_threadAudioAVData;
    RecvAVDataThread m_threadRecvAVData;
    /**
     * 网络探测监听。当调用networkDetect函数时，该监听会被调用
     */
    NetworkDetectListener networkDetectListener;
    boolean openVideo;
    int startIndex;
    /**
     * When true, test2 reads raw channel-1 bytes into readVideoBuffer instead of reading
     * header-then-payload; it flips on the first time a directly read header fails to parse, and
     * is reset by RecvAVDataThread.
     */
    boolean useMethod1;
    private String userAgent;
    private boolean debug = false;
    /**
     * PPCS session handle; -1 (or any negative value from a failed connect) means there is no
     * usable session, and the reader loops test for it before every read.
     */
    private int m_handleSession = -1;
    /**
     * Request timestamps keyed by command code only, filled by sendSignalValue and consumed by
     * callBack; a second send of the same command before its reply replaces the first entry, so
     * the time is then measured from the later send.
     */
    private Map<Integer, ResponseInfo> responseInfoHashMap = new ConcurrentHashMap<>();
    /**
     * Loop flags shared with the reader threads: each loop checks them on every pass, so setting
     * one false ends that thread after its current read returns.
     */
    boolean m_video_live_Running = false;
    boolean m_audio_live_Running = false;
    boolean m_video_play_Running = false;
    boolean m_audio_play_Running = false;
    boolean m_image_play_running = false;
    boolean m_messge_play_running = false;
    boolean m_Heartbeat_running = false;
    boolean isResetting = false;
    /**
     * Chooses how callBack delivers replies: through m_MainHandler when the connecting thread's
     * name contains "main", otherwise directly on the reader thread.
     */
    private boolean isMainThread = true;
    /**
     * Byte stream of channel-1 data for the buffered video path; filterVideo() appends to it, and
     * parsData/getVideoData take headers and payloads from it while holding the mListener lock.
     */
    AVByteBuffer readVideoBuffer = new AVByteBuffer();
    Queue<FrameData> bufferVideoList = new ArrayDeque<>();
    FrameQueue<FrameData> bufferAudioList = new FrameQueue<>();
    boolean separate_video_run = false;
    /**
     * Counts parsData passes that found no header marker; it is reset to 1 once a marker is found.
     */
    int num = 1;
    int readSize = 2048;
    /**
     * Payload size still awaited for the header kept in head; getVideoData returns the needed byte
     * count when readVideoBuffer holds too little, and parsData retries only once that many bytes
     * are readable.
     */
    int appendSize = 0;
    /**
     * Last 24-byte header taken from readVideoBuffer by parsData, kept so that the same header is
     * retried when its payload arrives later.
     */
    byte[] head = null;
    int checkSize = 24;
    /**
     * Four bytes of PacketCodec.SIGN_APP, searched for by parsData to resynchronise on the next
     * header.
     */
    byte[] header = ByteUtil.intToBytes(PacketCodec.SIGN_APP);
    int testSize = 24;
    boolean payload = false;
    AVStreamHeader avStructHeader = null;
    boolean separate_audio_run = false;
    int heartNum = 0;
    /**
     * Talkback packet counter: packAudio receives number + 1, and for codec type 8 the value
     * before incrementing is also appended to the packet.
     */
    int number = 0;
    /**
     * True from the start of connectInit(dev, ...) until stopConnectDevice; when no session handle
     * exists yet, stopConnectDevice uses it to decide whether to call PPCS_Connect_Break.
     */
    boolean connectting = false;
    boolean reconnect = false;
    byte[] connectMode = {126, 1, 94};
    int reNumber = 0;
    /**
     * Changed only by setReconnectNum, which ignores values of zero or less.
     */
    int connectNumber = 3;
    private JpegBuffer mJpegFilter = new JpegBuffer();
    StreamListener mListener;
    SignaCallback callback;
    /**
     * Built in setStreamListener (or the listener constructor); the video and audio filters are
     * set to status 0 before being replaced, and stopConnectDevice does the same.
     */
    VideoFilter m_AVVideoFilter;
    AudioFilter m_AVAudioFilter;
    MessageFilter m_MessgeFilter;

    /**
     * Creates no callback or filters; setStreamListener must be called before media or replies can
     * be delivered.
     */
    public P2PCameraClient() {
    }

    /**
     * Same setup as setStreamListener: a non-null listener gets a fresh SignaCallback, a new set
     * of filters and the current avDataFilter, while a null listener only clears mListener.
     */
    public P2PCameraClient(StreamListener listener) {
        if (listener != null) {
            mListener = listener;
            if (callback == null) {
                callback = new SignaCallback(listener);
            } else {
                callback = null;
                callback = new SignaCallback(listener);
            }
            if (m_AVVideoFilter != null) {
                m_AVAudioFilter.setStatus(0);
                m_AVVideoFilter.setStatus(0);
                m_MessgeFilter.setStatus(0);
            }
            m_AVVideoFilter = new VideoFilter(listener);
            m_AVAudioFilter = new AudioFilter(listener);
            m_MessgeFilter = new MessageFilter();
            m_AVAudioFilter.setDataFilter(avDataFilter);
            m_AVVideoFilter.setDataFilter(avDataFilter);
        } else {
            mListener = null;
        }
    }

    /**
     * Renders each byte as two upper-case hex digits, padding single digits with a leading zero;
     * for example {0x0A, (byte) 0xFF} gives "0AFF", and an empty array gives "".
     */
    public static final String byte2hex(byte[] b) {
        if (b == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }
        String str = "";
        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 0xFF);
            str = str + ((stmp.length() == 1) ? "0" + stmp
                    : stmp);
        }
        return str.toUpperCase();
    }

    /**
     * Routes a decoded reply to SignaCallback. SIGN_APP replies go to callbackAPPToDev and
     * SIGN_DEV replies go to callbackDevToAPP, and nothing happens when either the listener or the
     * callback is missing.
     */
    private void callBack(int valueType, int cmdCode, byte[] dataBuff) {
        if (mListener == null) {
            return;
        }
        if (callback == null) {
            return;
        }
        // In main-thread mode the reply is copied into a Bundle and handled by m_MainHandler;
        // replies delivered this way return here and skip the response-time bookkeeping further
        // down.
        if (isMainThread) {
            Message message = m_MainHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("valueType", valueType);
            bundle.putInt("cmdCode", cmdCode);
            bundle.putByteArray("DataBuff", dataBuff);
            message.setData(bundle);
            message.sendToTarget();
            return;
        }
        // A null buffer becomes an empty JSONObject, while an empty string returns before the
        // timing step; text that is not JSON throws, is printed and also skips timing.
        if (valueType == PacketCodec.SIGN_APP) {
            String states;
            try {
                if (dataBuff == null) {
                    callback.callbackAPPToDev(m_User, cmdCode, new JSONObject());
                    return;
                }
                states = new String(dataBuff, "utf-8");
                if (states.equals("")) {
                    return;
                }
                JSONObject jsonData = new JSONObject(states);
                callback.callbackAPPToDev(m_User, cmdCode, jsonData);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // 记录信令的应答耗时
            try {
                if (avDataFilter != null) {
                    // Example: command 103 sent at 1000 ms and answered at 1180 ms yields a
                    // timeConsume of 180, reported with the session current at reply time; the
                    // entry is then removed, so a repeated reply for the same code is not timed
                    // again.
                    ResponseInfo responseInfo = responseInfoHashMap.get(cmdCode);
                    if (responseInfo != null) {
                        responseInfo.setResponseTime(System.currentTimeMillis());
                        responseInfo.setResponseBody(states);
                        responseInfo.setCmd(cmdCode);
                        responseInfo.setSession(m_handleSession);
                        responseInfo.setTimeConsume(responseInfo.getResponseTime() - responseInfo.getRequestTime());
                        avDataFilter.p2pRequestData(responseInfo);
                        responseInfoHashMap.remove(Integer.valueOf(cmdCode));
                    }
                }
            } catch (Exception e) {
            }
            return;
        }
        try {
            // isCallBack_DevToAPP always returns true, so every SIGN_DEV reply reaches
            // callbackDevToAPP, with an empty object for a null or empty buffer.
            if (valueType == PacketCodec.SIGN_DEV && isCallBack_DevToAPP(cmdCode)) {
                if (dataBuff == null) {
                    callback.callbackDevToAPP(m_User, cmdCode, new JSONObject());
                    return;
                }
                String states = new String(dataBuff, "utf-8");
                if (!states.equals("")) {
                    callback.callbackDevToAPP(m_User, cmdCode, new JSONObject(states));
                    return;
                }
                callback.callbackDevToAPP(m_User, cmdCode, new JSONObject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same challenge as login: six random characters from RandomUtil, then AuthHash
     * over "user:random:password", sent with the new password as command 301.
     */
    protected int changeDevicePassword(String userName, String userPwd, String newPwd) {
        String random = RandomUtil.randomString(6);
        String authKey = userName + ":" + random + ":" + userPwd;
        String auth = AuthHash.hash(authKey);
        return sendSignalValue((byte) 0, 301, CmdBuilder.changePassword(userName, random, auth, newPwd));
    }

    protected int cleanTinkle(String tinkleSn, String mac) {
        // setChannelJson already contains camera_sn, so the put below writes the same key again
        // with the same field value.
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("tinkle_sn", tinkleSn);
            jsonObject.put("mac", mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 386, jsonObject.toString().getBytes());
    }

    protected int clearCameraMatchInfo(int match, int type) {
        return sendSignalValue((byte) 0, 1001, CmdBuilder.clearMatch(match, type));
    }

    protected int closeCameraMic() {
        return sendSignalValue((byte) 0, 5, setChannelJson(m_channel).toString().getBytes());
    }

    protected int closeCameraSpeaker() {
        return sendSignalValue((byte) 0, 7, setChannelJson(m_channel).toString().getBytes());
    }

    protected int configTinkleMode(String token) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("token", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 381, jsonObject.toString().getBytes());
    }

    protected int configTinkleMusic(int index, int music) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("custom_id", music);
            jsonObject.put("position", index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 382, jsonObject.toString().getBytes());
    }

    protected int configWIFI(String ssid, String pwd) {
        return sendSignalValue((byte) 0, 312, CmdBuilder.wifi(ssid, pwd, 3, m_channel));
    }

    protected int configWIFI(String ssid, String pwd, int ect) {
        return sendSignalValue((byte) 0, 312, CmdBuilder.wifi(ssid, pwd, ect, m_channel));
    }

    /**
     * Parameter names do not match JSON keys: direction goes to "ctrl", level to "motor", vertical
     * to "direction", speed to "steps" and gap to "speed".
     */
    protected int ctrlMotorPTZ(int direction, int level, int vertical, short speed, short gap) {

        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("ctrl", direction);
            jsonObject.put("motor", level);
            jsonObject.put("direction", vertical);
            jsonObject.put("steps", speed);
            jsonObject.put("speed", gap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 378, jsonObject.toString().getBytes());
    }

    protected int ctrlMotorPTZ(String cameraSn) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 379, jsonObject.toString().getBytes());
    }

    protected int ctrlRecord(int channel, int type) {
        return sendSignalValue((byte) 0, 316, CmdBuilder.recordCtrl(channel, type));
    }

    /**
     * Payload is getJSON() (camera_sn and m_channel) plus "debug" set to key and type "DSP", sent
     * as command 2002.
     */
    protected int debugMode(int command, int key) {
        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("debug", key);
            jsonObject.put("type", "DSP");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 2002, jsonObject.toString().getBytes());
    }

    protected int deleteRecFileOfStorage(String date, String fileName) {
        return sendSignalValue((byte) 0, 120, CmdBuilder.deleteFile(date, fileName));
    }

    protected int deleteRecFileOfStorage(String userId, List<String> list) {
        return sendSignalValue((byte) 0, 120, CmdBuilder.deleteFiles(userId, list));
    }

    protected int factoryDevice() {
        return sendSignalValue((byte) 0, 1000, CmdBuilder.channel(m_channel));
    }

    /**
     * Handles one complete video packet handed over by FrameBuffer.dispatchFrame. Frame type 4
     * stops the playback flags through cmdCtrl and gives the listener an empty buffer with the
     * frame type rewritten to 10. Frame model 7 is treated as an image packet and read from
     * channel 1 by getImageData. Frame model 1 is pushed to the video filter, and a control header
     * with command 10 again calls cmdCtrl. The return value is 0 when something was delivered and
     * -999 otherwise.
     */
    public int filterVideo(AVStreamHeader streamHeader, byte[] videoData) {
        int frameType = streamHeader.m_FrameType;
        if (frameType == 4) {
            cmdCtrl();
            if (mListener != null) {
                byte[] empty = new byte[0];
                streamHeader.m_FrameType = 10;
                mListener.onVideoDataAVStreamHeader(empty, 0, streamHeader);
            }
            return 0;
        }
        int frameModel = streamHeader.m_VideoFrameModel;
        if (frameModel == 7) {
            getImageData(streamHeader);
        } else {
            if (frameModel == 1) {
                m_AVVideoFilter.push(videoData, 0, 0, 0, frameType,
                        streamHeader.m_AVFrameRate, streamHeader.m_VideoResolution[0],
                        streamHeader.m_VideoResolution[1], streamHeader.m_PacketCnt,
                        streamHeader.m_CurPacketNum, streamHeader.m_TimeStamp, streamHeader.m_PacketDataSize, streamHeader);
                return 0;
            }
            if (frameModel == PacketCodec.MODEL_CONTROL && streamHeader.m_Cmd == 10) {
                cmdCtrl();
            }
        }
        return -999;
    }

    /**
     * Cat devices get the bare signal 42 through the two-argument sendSignalValue, which records
     * no reply timing; other devices get command 302 with the channel payload.
     */
    protected int formatSDCard() {
        if (isCatDev)
            return sendSignalValue(0, 42);
        else
            return sendSignalValue((byte) 0, 302, CmdBuilder.channel(m_channel));
    }

    protected int gatewayRegister(int channel) {
        return sendSignalValue((byte) 0, 1005, CmdBuilder.gatewayRegister(channel));
    }

    protected int getAlarmSoundStatus(int channel) {
        return sendSignalValue((byte) 0, 352, CmdBuilder.alarmSound(channel));
    }

    protected int getAlarmTime(int channel) {
        return sendSignalValue((byte) 0, 330, CmdBuilder.alarmTime(channel));
    }

    protected int getAllTimeRecordParam(int channel) {
        return sendSignalValue((byte) 0, 122, CmdBuilder.allTimeRecord(channel));
    }

    protected int getArmStatus(int channel) {
        return sendSignalValue((byte) 0, 108, CmdBuilder.armStatus(channel));
    }

    protected int getArmingInfo(int channel) {
        return sendSignalValue((byte) 0, 107, CmdBuilder.armingInfo(channel));
    }

    /**
     * Reads the audio payload announced by a 24-byte channel-2 header. The read waits at most 5000
     * ms, and the payload is pushed to the audio filter only if a listener exists. A header that
     * fails to parse or announces 0 bytes is dropped, and audioFormat is recorded before the size
     * check.
     */
    protected void getAudioData(byte[] packetBuff, byte channelID) {
        AVStreamHeader avStreamHeader = PacketCodec.parseHeader(packetBuff);
        if (avStreamHeader == null) {
            return;
        }
        audioFormat = avStreamHeader.m_FrameType;

        int[] packetSize = new int[1];
        packetSize[0] = avStreamHeader.m_PacketDataSize;
        if (packetSize[0] <= 0) {
            return;
        }
        byte[] packetData = new byte[packetSize[0]];
        // 读取音频数据
        int ret = PPCS_APIs.PPCS_Read(m_handleSession, channelID, packetData,
                packetSize, 5000);
        if (ret >= 0) {
            if (mListener != null) {
                m_AVAudioFilter.push(packetData, 0, avStreamHeader.m_PacketCnt, avStreamHeader.m_CurPacketNum, avStreamHeader.m_TimeStamp,
                        avStreamHeader.m_PacketDataSize, avStreamHeader);
            }
        }
    }

    protected int getAudioFormat() {
        return audioFormat;
    }

    protected int getAudioRecCalFlag(int channel) {
        return sendSignalValue((byte) 0, 332, CmdBuilder.audioRecCalFlag(channel));
    }

    protected int getBaseStationTone() {
        return sendSignalValue((byte) 0, 361, CmdBuilder.baseStationTone(m_channel));
    }

    protected int getCameraAiFilterWithChannel(int channel) {
        return sendSignalValue((byte) 0, 369, setChannelJson(channel).toString().getBytes());
    }

    protected int getCameraAutoAnswer(int channel) {
        return sendSignalValue((byte) 0, 364, CmdBuilder.autoAnswer(channel));
    }

    protected int getCameraBattery(int channel) {
        return sendSignalValue((byte) 0, 101, CmdBuilder.cameraStatus(channel));
    }

    protected int getCameraInfo(int channel) {
        return sendSignalValue((byte) 0, 103, CmdBuilder.cameraInfo(channel));
    }

    protected int getCameraLockStatus(int channel) {
        return sendSignalValue((byte) 0, 113, CmdBuilder.lockStatus(channel));
    }

    protected int getCameraSignal(int channel) {
        return sendSignalValue((byte) 0, 123, CmdBuilder.cameraStatus(channel));
    }

    protected int getCameraStatusList(List<String> list) {
        JSONObject camera_sn = new JSONObject();
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }
        try {
            camera_sn.put("sn_list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendSignalValue((byte) 0, 376, camera_sn.toString().getBytes());
    }

    protected int getCameraTamperAlarm(int channel) {
        return sendSignalValue((byte) 0, 359, CmdBuilder.tamperAlarm(channel));
    }

    protected int getCameraTone(int channel) {
        return sendSignalValue((byte) 0, 365, CmdBuilder.cameraTone(channel));
    }

    protected int getCameraUSBStatus(int channel) {
        return sendSignalValue((byte) 0, 124, CmdBuilder.usbStatus(channel));
    }

    protected int getCameraVideoMode(int channel) {
        return sendSignalValue((byte) 0, 320, CmdBuilder.videoMode(channel));
    }

    protected int getCameraVolume(int channel) {
        return sendSignalValue((byte) 0, 368, CmdBuilder.cameraVolume(channel));
    }

    /**
     * Cat audio headers are 12 bytes, and part of the payload may already sit in the 24-byte
     * buffer read by AudioDataThread. Example: with a 24-byte buffer and a packet size of 320, 12
     * bytes are copied from offset 12 and the other 308 are read from channel 2. If that extra
     * read fails, the packet is dropped.
     */
    protected void getCatAudioData(byte[] buffer) {
        if (buffer == null) {
            return;
        }

        AVStreamHeader avStreamHeader = PacketCodec.parseCatAudioHeader(buffer);
        if (avStreamHeader == null) {
            return;
        }

        int packetSize = avStreamHeader.m_PacketDataSize;
        if (packetSize <= 0) {
            return;
        }

        byte[] packetBuff = new byte[packetSize];
        System.arraycopy(buffer, 12, packetBuff, 0, Math.min(packetSize, buffer.length - 12));
        if (packetSize > buffer.length - 12) {
            // 包头之后剩余的音频数据
            int[] restSize = {packetSize - (buffer.length - 12)};
            byte[] rest = new byte[restSize[0]];
            if (PPCS_APIs.PPCS_Read(m_handleSession, (byte) 2, rest, restSize, 5000) < 0) {
                return;
            }
            System.arraycopy(rest, 0, packetBuff, buffer.length - 12, rest.length);
        }

        // With codec type 8 the payload is cut to its first 320 bytes by getAudiobuff, but the
        // size passed to onAudioData is still the header's m_PacketDataSize.
        if (AudioConfig.codecType == 8) {
            packetBuff = getAudiobuff(packetBuff);
        }
        mListener.onAudioData(packetBuff, avStreamHeader.m_PacketDataSize, avStreamHeader.m_TimeStamp);

    }

    public String getConnectDID() {
        return m_DID;
    }

    protected int getCorridorLightsMode(int channel) {
        return sendSignalValue((byte) 0, 348, CmdBuilder.corridorLightsMode(channel));
    }

    protected int getCorridorLightsSwitch(int channel) {
        return sendSignalValue((byte) 0, 351, CmdBuilder.corridorLightsSwitch(channel));
    }

    protected int getDSPStatus() {
        return sendSignalValue((byte) 0, 130, getJSON().toString().getBytes());
    }

    protected int getDeviceAudioVol(int channel) {
        return sendSignalValue((byte) 0, 326, CmdBuilder.audioVolume(channel));
    }

    protected int getDeviceConnectedSessionNum() {
        return sendSignalValue((byte) 0, 121, CmdBuilder.sessionNum());
    }

    /**
     * Cat devices receive the bare signal 10, and others receive command 100 with the default
     * channel.
     */
    protected int getDeviceInformation() {
        if (isCatDev) {
            return sendSignalValue(0, 10);
        } else {
            return sendSignalValue((byte) 0, 100, CmdBuilder.channel(m_channel));
        }
    }

    /**
     * Unlike the overload above, the non-cat payload carries only camera_sn, built from the stored
     * cameraSn.
     */
    protected int getDeviceInformation(String user) {
        if (isCatDev) {
            return sendSignalValue(0, 10);
        } else {
            return sendSignalValue((byte) 0, 100, getSnJson(cameraSn).toString().getBytes());
        }
    }

    protected int getDeviceTime() {
        return sendSignalValue((byte) 0, 315, CmdBuilder.deviceTime());
    }

    protected int getIRMode(int channel) {
        return sendSignalValue((byte) 0, 110, CmdBuilder.irMode(channel));
    }

    /**
     * Base payload used by many setters: camera_sn from the stored serial and channel from
     * m_channel, so both must be set (at connect time or through setters) before calling.
     */
    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("channel", m_channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public JSONObject getJSON(String sn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("camera_sn", sn);
            jsonObject.put("channel", m_channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    protected int getLightSwitch(int channel) {
        return sendSignalValue((byte) 0, 328, CmdBuilder.lightSwitch(channel));
    }

    protected int getMirrorMode(int channel) {
        return sendSignalValue((byte) 0, 109, CmdBuilder.mirrorMode(channel));
    }

    protected int getMotionDetectParam(int channel) {
        return sendSignalValue((byte) 0, 105, CmdBuilder.motionDetectParam(channel));
    }

    protected int getMotionDetectStatus(int channel) {
        return sendSignalValue((byte) 0, 106, CmdBuilder.armingInfo(channel));
    }

    protected int getMotionDetectionLevel(int channel) {
        return sendSignalValue((byte) 0, 336, CmdBuilder.motionLevel(channel));
    }

    protected int getOSDDisplay(int channel) {
        return sendSignalValue((byte) 0, 346, CmdBuilder.osdDisplay(channel));
    }

    protected int getPIRSensitivity(int channel) {
        return sendSignalValue((byte) 0, 112, CmdBuilder.pirSensitivity(channel));
    }

    protected int getPIRSwitch(int channel) {
        return sendSignalValue((byte) 0, 111, CmdBuilder.pirSwitch(channel));
    }

    protected int getPlanAlarmSwitch(int channel) {
        return sendSignalValue((byte) 0, 344, CmdBuilder.planAlarmSwitch(channel));
    }

    protected int getPresButtonLed(int channel, int type) {
        return sendSignalValue((byte) 0, 357, CmdBuilder.presButtonLed(channel, type));
    }

    protected int getRecFileTime(int channel) {
        return sendSignalValue((byte) 0, 338, CmdBuilder.recFileTime(channel));
    }

    protected int getRecMode(int channel) {
        return sendSignalValue((byte) 0, 342, CmdBuilder.recMode(channel));
    }

    protected int getRecordFileCfgLen() {
        return sendSignalValue((byte) 0, 104, CmdBuilder.channel(m_channel));
    }

    protected int getSDCardInformation() {
        return sendSignalValue((byte) 0, 102, CmdBuilder.channel(m_channel));
    }

    protected int getSDCardRecycleFlag(int channel) {
        return sendSignalValue((byte) 0, 334, CmdBuilder.sdRecycleFlag(channel));
    }

    /**
     * Returns the raw PPCS session structure, or null when PPCS_Check does not return 0, for
     * example with no open session.
     */
    @Deprecated
    public st_PPCS_Session getSeesionInfo() {
        Log.e("m_handleSession", "m_handleSession---->" + m_handleSession);
        st_PPCS_Session Sinfo = new st_PPCS_Session();
        int ret = PPCS_APIs.PPCS_Check(m_handleSession, Sinfo);
        if (ret == 0) {
            return Sinfo;
        }
        return null;
    }

    /**
     * Copies the local, remote and WAN address/port pairs and the mode from PPCS_Check into a
     * P2PInfo; null when the check fails. connectInit and startConnectDevice call it only for
     * non-negative handles.
     */
    public P2PInfo getSessionInfo() {

        Log.e("m_handleSession", "m_handleSession---->" + m_handleSession);
        st_PPCS_Session Sinfo = new st_PPCS_Session();
        int ret = PPCS_APIs.PPCS_Check(m_handleSession, Sinfo);
        if (ret == 0) {
            P2PInfo p2PInfo = new P2PInfo();

            p2PInfo.setLocalAddress(Sinfo.getMyLocalIP());
            p2PInfo.setLocalAddressPort(Sinfo.getMyLocalPort());
            p2PInfo.setMode(Sinfo.getMode());

            p2PInfo.setRemoteAddress(Sinfo.getRemoteIP());
            p2PInfo.setRemoteAddressPort(Sinfo.getRemotePort());

            p2PInfo.setWanAddress(Sinfo.getMyWanIP());
            p2PInfo.setWanAddressPort(Sinfo.getMyWanPort());
            return p2PInfo;
        }
        return null;
    }


    protected int getUpdateStatus() {
        return sendSignalValue((byte) 0, 115, CmdBuilder.channel(m_channel));
    }


    public String getVersion() {
        return "1.4.1-20220409";
    }

    /**
     * Buffered-only variant: the payload always comes from readVideoBuffer. When fewer bytes than
     * m_PacketDataSize are readable, that size is returned, so the caller can wait for them and
     * retry. Frame type 4, model 7 and control command 10 are handled as in filterVideo.
     */
    protected int getVideoData(AVStreamHeader streamHeader) {
        int packetSize = streamHeader.m_PacketDataSize;
        byte[] packetData = new byte[packetSize];
        int[] packetSize_arr = {packetSize};
        if (streamHeader.m_FrameType == 4) {
            cmdCtrl();
            if (mListener != null) {
                byte[] empty = new byte[0];
                streamHeader.m_FrameType = 10;
                mListener.onVideoDataAVStreamHeader(empty, 0, streamHeader);
            }
            return 0;
        }
        int frameModel = streamHeader.m_VideoFrameModel;
        if (frameModel == 7) {
            getImageData(streamHeader);
        } else if (frameModel == 1) {
            int readable = readVideoBuffer.getReadableBytes();
            int dataSize = streamHeader.m_PacketDataSize;
            if (readable < dataSize) {
                return dataSize;
            }
            byte[] videoData = readVideoBuffer.fetchData(dataSize);
            if (packetSize_arr[0] > 0) {
                m_AVVideoFilter.push(videoData, 0, 0, 0, streamHeader.m_FrameType,
                        streamHeader.m_AVFrameRate, streamHeader.m_VideoResolution[0],
                        streamHeader.m_VideoResolution[1], streamHeader.m_PacketCnt,
                        streamHeader.m_CurPacketNum, streamHeader.m_TimeStamp, streamHeader.m_PacketDataSize, streamHeader);
                return 0;
            }
        } else if (frameModel == PacketCodec.MODEL_CONTROL && streamHeader.m_Cmd == 10) {
            cmdCtrl();
        }
        return -999;
    }

    /**
     * Main video header handler, called by test2 (readDirect true) and parsData (readDirect
     * false). It returns -2 for an unparsable header, so test2 can switch to buffered reading. It
     * returns the payload size still needed when buffered data is short, 0 when a packet was
     * pushed, and -999 otherwise.
     */
    protected int getVideoData(byte[] packetBuff, byte channelID, boolean readDirect) {
        AVStreamHeader streamHeader = PacketCodec.parseHeader(packetBuff);
        if (streamHeader == null) {
            return -2;
        }
        try {
            // Statistics only: adds up bytes and frames, counts frame type 1 separately, and sets
            // the first-stream time once while p2p_stream_time is still 0. Any exception is
            // swallowed, so logging can never interrupt video.
            if (LogStatisticsManager.getInstance().isLog()) {
                LogP2PInfo.AvStreamDTO avStream = LogStatisticsManager.getInstance().getLogP2PInfo().getAv_stream();
                avStream.setV_stream_time(streamHeader.m_TimeStamp);
                avStream.setV_stream_total(avStream.getV_stream_total() + streamHeader.m_PacketDataSize);
                if (streamHeader.m_FrameType == 1) {
                    avStream.setV_stream_if_total(avStream.getV_stream_if_total() + 1);
                }
                avStream.setV_stream_f_total(avStream.getV_stream_f_total() + 1);
                if (LogStatisticsManager.getInstance().getLogP2PInfo().getTest().getP2p_stream_time() == 0L) {
                    LogStatisticsManager.getInstance().getLogP2PInfo().getTest()
                            .setP2p_stream_time(System.currentTimeMillis());
                    avStream.setV_stream_first_consume(LogStatisticsManager.getInstance().getLogP2PInfo().getTest()
                            .getIntervalTime());
                }
            }
        } catch (Exception e) {
        }
        int packetSize = streamHeader.m_PacketDataSize;
        byte[] packetData = new byte[packetSize];
        int[] packetSize_arr = {packetSize};
        if (streamHeader.m_FrameType == 4) {
            cmdCtrl();
            if (mListener != null) {
                byte[] empty = new byte[0];
                streamHeader.m_FrameType = 10;
                mListener.onVideoDataAVStreamHeader(empty, 0, streamHeader);
            }
            return 0;
        }
        int frameModel = streamHeader.m_VideoFrameModel;
        if (frameModel == 7) {
            getImageData(streamHeader);
        } else if (frameModel != 1 && frameModel != 2) {
            if (frameModel == PacketCodec.MODEL_CONTROL && streamHeader.m_Cmd == 10) {
                cmdCtrl();
            }
        } else {
            // Direct mode blocks up to 10 s on channel 1; the length array is in/out, as with
            // every PPCS_Read in this class, so the size test below sees the number of bytes
            // actually read.
            if (readDirect) {
                PPCS_APIs.PPCS_Read(m_handleSession, channelID, packetData, packetSize_arr, 10000);
            } else {
                int readable = readVideoBuffer.getReadableBytes();
                int dataSize = streamHeader.m_PacketDataSize;
                if (readable < dataSize) {
                    return dataSize;
                }
                packetData = readVideoBuffer.fetchData(dataSize);
            }
            if (packetSize_arr[0] > 0) {
                m_AVVideoFilter.push(packetData, 0, 0, 0, streamHeader.m_FrameType,
                        streamHeader.m_AVFrameRate, streamHeader.m_VideoResolution[0],
                        streamHeader.m_VideoResolution[1], streamHeader.m_PacketCnt,
                        streamHeader.m_CurPacketNum, streamHeader.m_TimeStamp, streamHeader.m_PacketDataSize, streamHeader);
                return 0;
            }
        }
        return -999;
    }

    /**
     * Reads one model-1 payload directly from channel 1 and returns it together with its header as
     * a FrameData. It returns null for a null or non-APP/DEV header, for frame type 4 after
     * cmdCtrl, for image or control packets, and when the read fails. getAVStreamHeader needs at
     * least 24 bytes.
     */
    protected FrameData getVideoDataBufferTest(byte[] packetBuff, byte channelID) {
        if (packetBuff == null) {
            return null;
        }
        AVStreamHeader avStreamHeader = getAVStreamHeader(packetBuff);
        if (avStreamHeader == null) {
            return null;
        }
        int packetSize = avStreamHeader.m_PacketDataSize;
        byte[] packetData = new byte[packetSize];
        int[] packetSize_arr = {packetSize};
        if (avStreamHeader.m_FrameType == 4) {
            cmdCtrl();
            if (mListener != null) {
                byte[] empty = new byte[0];
                avStreamHeader.m_FrameType = 10;
                mListener.onVideoDataAVStreamHeader(empty, 0, avStreamHeader);
            }
            return null;
        }
        int frameModel = avStreamHeader.m_VideoFrameModel;
        if (frameModel == 7) {
            getImageData(avStreamHeader);
        } else if (frameModel == 1) {
            if (PPCS_APIs.PPCS_Read(m_handleSession, channelID, packetData, packetSize_arr, 10000) >= 0) {
                FrameData frameData = new FrameData();
                frameData.setData(packetData);
                frameData.setHeader(avStreamHeader);
                return frameData;
            }
        } else if (frameModel == PacketCodec.MODEL_CONTROL && avStreamHeader.m_Cmd == 10) {
            cmdCtrl();
        }
        return null;
    }

    protected int getVideoFrameRate(int channel) {
        return sendSignalValue((byte) 0, 356, CmdBuilder.videoFrameRate(channel));
    }

    protected int getVideoSCATTR(int channel) {
        return sendSignalValue((byte) 0, 340, CmdBuilder.videoScattr(channel));
    }

    protected int getWiFiListInfo(int channel, boolean refresh) {
        return sendSignalValue((byte) 0, 14, CmdBuilder.wifiList(channel, refresh));
    }

    /**
     * Returns the write-buffer size that PPCS reports for channel 2; sendSignalAudioValue uses it
     * to hold back talkback audio while too much is still queued.
     */
    private int checkBuffer() {
        int[] writeSize = new int[1];
        int[] readSize = new int[1];

        PPCS_APIs.PPCS_Check_Buffer(m_handleSession, (byte) 0x02, writeSize, readSize);
        return writeSize[0];
    }

    private AVStreamHeader cleanData(AVStreamHeader header) {
        header.m_Cmd = 0;
        header.m_Sign = 0;
        return header;
    }

    /**
     * Clears the audio flags before sending, so AudioDataThread ends even if the close command
     * fails; m_ResetOpenAuido is cleared so that resetDev will not reopen the mic. Cat devices use
     * code 5, others code 9.
     */
    private int closeDevMic() {
        m_audio_live_Running = false;
        separate_audio_run = false;
        m_ResetOpenAuido = false;
        if (isCatDev) {
            return sendSignalValue((byte) 0x00, 05, CatCommand.closeMic(m_channel));
        }
        return sendSignalValue((byte) 0x00, 9, setChannelJson(m_channel).toString().getBytes());
    }

    /**
     * Stops every reader loop at once; threads notice on their next loop check, and no session is
     * closed here.
     */
    private void clouseAllThreadRunnble() {
        m_video_live_Running = false;
        separate_video_run = false;
        m_audio_live_Running = false;
        separate_audio_run = false;
        m_video_play_Running = false;
        m_audio_play_Running = false;
        m_image_play_running = false;
        m_messge_play_running = false;
    }

    private void clousePlayDev() {
        m_video_play_Running = false;
        m_audio_play_Running = false;
    }

    /**
     * Ends recorded playback locally and reports device command 101 with no data, which callBack
     * turns into an empty JSONObject for callbackDevToAPP.
     */
    private void cmdCtrl() {
        clousePlayDev();
        callBack(PacketCodec.SIGN_DEV, 101, null);
    }

    /**
     * Opens a session from the connect parameters. It first stores the identity fields that every
     * later command depends on, then picks a connect call. A non-empty service string uses
     * PPCS_ConnectByServer, and PPCS_Connect is used otherwise. Connect timing is reported to
     * avDataFilter, with session details only on success, and isCreate is set only for a
     * non-negative handle.
     */
    private int connectInit(ParamConnectDev dev, ParamConnectP2P p2PInfo) {

        idleTime = System.currentTimeMillis();
        connectting = true;
        connectInfo = new ConnectInfo();
        connectInfo.setStartTime(System.currentTimeMillis());
        connectInfo.setSn(dev.getSn());
        connectInfo.setDid(dev.getDid());
        connectInfo.setConnectType(p2PInfo.getConnectMode());
        int isSkip = p2PInfo.getSkipUDP();

        // Number kept in PrefUtil under the device serial, defaulting to 0; it must be at least 2
        // for the skip-UDP path chosen through WakeUtil below.
        int old_version = (Integer) PrefUtil.get(context, dev.getSn(), 0);

        PacketCodec.setDid(dev.getDid());
        number = 0;
        m_User = dev.getUserName() + "";
        m_Password = dev.getPassword() + "";

        // Chooses reply delivery: a thread name containing "main" makes callBack post through a
        // Handler created here, so later replies run on that thread.
        if (Thread.currentThread().getName().contains("main")) {
            //主线程
            isMainThread = true;
            initMainHandler();
        } else {
            isMainThread = false;
        }
        m_handleSession = -1;

        m_DID = dev.getDid();

        cameraSn = dev.getSn();
        CmdBuilder.setCameraSn(cameraSn);
        if (m_DID != null && isOld(dev.getDid())) {
            isCatDev = true;
        }


        m_channel = dev.getChannel();

        int handle = -1;
        if (p2PInfo.getServiceString() != null && !p2PInfo.getServiceString().isEmpty()) {

            // Runs asynchronously on the thread pool, so the connect attempt below does not wait
            // for the wake request.
            wakeDevice(dev, p2PInfo);

            int version = PPCS_APIs.PPCS_GetAPIVersion();

            XMLog.log("version -->" + version + (version < 67437560));

            // At or above this reported PPCS API version the code may pass a JSON init string
            // (InitString, 0x7X_Timeout 10, SkipUDPRelay 1) instead of the plain service string;
            // below it the service string is always passed unchanged.
            if (version >= 67437560) {
                if (isSkip == 1) {
                    //跳过UDP中转
                    JSONObject json = new JSONObject();
                    try {
                        json.put("InitString", p2PInfo.getServiceString());
                        json.put("0x7X_Timeout", 10);
                        json.put("SkipUDPRelay", 1);
                    } catch (JSONException e) {

                    }
                    // In the JSON variants the connect mode is forced to 0x7B when requested and
                    // to 0x7A for any other value.
                    handle = PPCS_APIs.PPCS_ConnectByServer(dev.getDid(), (byte) ((p2PInfo.getConnectMode() == 0x7B) ? 0x7B : 0x7A), p2PInfo.getUdpPort(), json.toString());
                } else {
                    if (WakeUtil.isSkipUdp(p2PInfo.getServiceString(), dev.getUserName()) && old_version >= 2) {
                        //跳过UDP中转
                        JSONObject json = new JSONObject();
                        try {
                            json.put("InitString", p2PInfo.getServiceString());
                            json.put("0x7X_Timeout", 10);
                            json.put("SkipUDPRelay", 1);
                        } catch (JSONException e) {

                        }
                        handle = PPCS_APIs.PPCS_ConnectByServer(dev.getDid(), (byte) ((p2PInfo.getConnectMode() == 0x7B) ? 0x7B : 0x7A), p2PInfo.getUdpPort(), json.toString());

                    } else {
                        handle = PPCS_APIs.PPCS_ConnectByServer(dev.getDid(), p2PInfo.getConnectMode(), p2PInfo.getUdpPort(), p2PInfo.getServiceString());
                    }
                }
            } else {
                handle = PPCS_APIs.PPCS_ConnectByServer(dev.getDid(), p2PInfo.getConnectMode(), p2PInfo.getUdpPort(), p2PInfo.getServiceString());
            }
        } else {
            handle = PPCS_APIs.PPCS_Connect(dev.getDid(), p2PInfo.getConnectMode(), p2PInfo.getUdpPort());
        }
        // Stored before anything else reads it; a negative value is still stored, and it is the
        // code that startConnectDevice passes to onConnectfailed.
        m_handleSession = handle;
        connectInfo.setEndTime(System.currentTimeMillis());
        if (avDataFilter != null) {

            connectInfo.setTimeConsume(connectInfo.getEndTime() - connectInfo.getStartTime());
            connectInfo.setSession(m_handleSession);

            if (m_handleSession >= 0) {
                connectInfo.setP2PInfo(getSessionInfo());
            }
            avDataFilter.p2pConnectInfo(connectInfo);


        }
        if (m_handleSession >= 0) {
            isCreate = true;
        }
        return m_handleSession;
    }

    /**
     * Older connect path taking raw identifiers. It uses PPCS_Connect with the given relay byte
     * and port 0. It sets neither connectting nor idleTime and reports no timing, but it does set
     * the DIDs in CmdBuilder and PacketCodec and detects cat devices the same way.
     */
    private int connectInit(String did, int channel, byte Relay, String userName, String passWord) {
        XMLog.log("ForceClose start connect --->");
        CmdBuilder.setDid(did);
        PacketCodec.setDid(did);
        number = 0;
        m_User = userName + "";
        m_Password = passWord + "";

        if (Thread.currentThread().getName().contains("main")) {
            //主线程
            isMainThread = true;
            initMainHandler();
        } else {
            isMainThread = false;
        }
        m_handleSession = -1;

        m_DID = did;
        if (did != null && isOld(did)) {
            isCatDev = true;
        }

        m_channel = channel;

        if (m_handleSession < 0) {
            m_handleSession = PPCS_APIs.PPCS_Connect(did, Relay, 0);

            if (m_handleSession < 0) {
                return m_handleSession;
            }

            isCreate = true;
        }
        return m_handleSession;
    }


    /**
     * Buffered video reader used when useMethod1 is set. It reads up to 1024 bytes from channel 1
     * with a 500 ms timeout and appends them to readVideoBuffer, or sleeps 30 ms when nothing
     * arrived. The store holds the mListener lock, which parsData also takes, so appends never
     * interleave with parsing, and mListener must therefore be non-null.
     */
    private void filterVideo() {


        int[] packetSize = new int[1];
        packetSize[0] = 1024;
        byte[] packetData = new byte[packetSize[0]];
        // 读取对应通道视频数据
        int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 1, packetData,
                packetSize, 500);

        if (packetSize[0] > 0) {
            synchronized (mListener) {
                readVideoBuffer.storeData(packetData, packetSize[0]);
            }
        } else {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Variant that first asks PPCS how many bytes channel 1 holds and then reads exactly that many
     * in one call, sleeping 30 ms when the buffer is empty or the read returns nothing.
     */
    private void filterVideo_Base() {
        int[] isize = new int[1];
        int[] osize = new int[1];
        // 判断buffer是否有数据
        PPCS_APIs.PPCS_Check_Buffer(m_handleSession, (byte) 0x01, isize, osize);
        int rsize = osize[0];

        if (rsize <= 0) {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;        // 客户端buffer无数据返回，等待数据
        }
        byte[] buffer = new byte[rsize];

        int[] packetSize = new int[1];
        packetSize[0] = rsize;

        // 读取对应通道视频数据
        int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 1, buffer,
                packetSize, 1000);
        int rtn_size = packetSize[0];
        if (rtn_size > 0) {
            readVideoBuffer.storeData(buffer, rtn_size);
        } else {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Decodes the 24-byte stream header; the buffer must hold at least 24 bytes. Layout: 0-3 sign,
     * 4 encryption type, 5 frame model, 6-7 frame number, 8-9 packet count, 10-11 current packet,
     * 12-13 data size, 14 frame type, 15 frame rate, 16-23 timestamp. It returns null when the
     * sign is neither SIGN_APP nor SIGN_DEV.
     */
    public static AVStreamHeader getAVStreamHeader(byte[] buffer) {

        AVStreamHeader temp = new AVStreamHeader();
        byte[] btHeader = new byte[4];
        System.arraycopy(buffer, 0, btHeader, 0, 4);
        int header = ByteUtil.bytesToInt(btHeader);
        temp.m_Sign = header;
        if (header != PacketCodec.SIGN_APP && header != PacketCodec.SIGN_DEV) {
            return null;
        }


        byte[] agreement = new byte[1];
        System.arraycopy(buffer, 4, agreement, 0, 1);
        temp.m_EnType = ByteUtil.byteToInt(agreement[0]);

        byte[] frameModel = new byte[1];
        System.arraycopy(buffer, 5, frameModel, 0, 1);
        temp.m_VideoFrameModel = (frameModel[0] & 0xff);
        byte[] fralmNum = new byte[2];
        // 当前包所属帧的序号
        System.arraycopy(buffer, 6, fralmNum, 0, 2);
        temp.m_FrameNum = (ByteUtil.bytesToShort(fralmNum) & 0x0000FFFF);


        // 当前帧的帧率
        byte[] frameRate = new byte[1];
        System.arraycopy(buffer, 15, frameRate, 0, 1);
        temp.m_AVFrameRate = ByteUtil.frameRateOf(frameRate[0]);


        byte[] tempTime = new byte[8];
        //当前包所属帧的时间戳
        System.arraycopy(buffer, 16, tempTime, 0, 8);
        temp.m_TimeStamp = ByteUtil.bytesToTime(tempTime);

        // Frame type and resolution are taken from byte 14 only for frame model 1; other models
        // keep the defaults of a new AVStreamHeader.
        if (temp.m_VideoFrameModel == 1) {// 视频

            // frameType 相应的数据
            byte[] frameType = new byte[1];
            System.arraycopy(buffer, 14, frameType, 0, 1);
            temp.m_FrameType = (ByteUtil.byteToInt(frameType[0]));

            temp.setResolution(ByteUtil.resolutionOf(frameType[0]));
        }

        // Bit 7 of the frame-rate byte is stored as the video type for every frame model.
        temp.m_VideoType = ByteUtil.bitOf(frameRate[0], 7);

        // 命令
        byte[] header_cmd = new byte[2];
        // Bytes 14-15 are read again as a 16-bit command, so for control packets m_Cmd overlaps
        // the frame-type and frame-rate bytes decoded above.
        System.arraycopy(buffer, 14, header_cmd, 0, 2);
        temp.m_Cmd = ByteUtil.bytesToShort(header_cmd);

        // 总包数
        byte[] packetCnt = new byte[2];
        System.arraycopy(buffer, 8, packetCnt, 0, 2);
        temp.m_PacketCnt = ByteUtil.bytesToShort(packetCnt);
        // 当前的序号
        byte[] CurPacketNum = new byte[2];
        System.arraycopy(buffer, 10, CurPacketNum, 0, 2);
        temp.m_CurPacketNum = ByteUtil.bytesToShort(CurPacketNum);

        byte[] PacketDataSize = new byte[2];
        System.arraycopy(buffer, 12, PacketDataSize, 0, 2);
        temp.m_PacketDataSize = (ByteUtil.bytesToShort(PacketDataSize) & 0x0000FFFF);

        return temp;
    }

    /**
     * Cuts a payload to at most 320 bytes; shorter arrays are returned as the same object, for
     * example a 500-byte array gives a new 320-byte copy and a 200-byte array is returned
     * unchanged.
     */
    private byte[] getAudiobuff(byte[] data) {
        if (data.length > 320) {
            byte[] buff = new byte[320];
            System.arraycopy(data, 0, buff, 0, 320);
            return buff;
        }
        return data;
    }

    /**
     * Returns the first index in [start, end) where byte_s begins, or -1. It also returns -1 for
     * null or empty inputs, and end is clamped to the source length. A match is reported only when
     * i + pattern length < end. Example: with an 8-byte source and a 4-byte pattern, a match at 3
     * is found, but one at 4 is not, because 4 + 4 is not less than 8.
     */
    public static int getByteIndexOf(byte[] byte_src_start, byte[] byte_s, int start, int end) {
        int index = -1;

        if (byte_src_start == null || byte_s == null || byte_src_start.length == 0
                || byte_s.length == 0) {
            return index;
        }

        if (end > byte_src_start.length) {
            end = byte_src_start.length;
        }
        int i = start;
        while (i < end) {
            if (byte_src_start[i] == byte_s[0]) {
                int k = 1;
                if (i + byte_s.length < end) {
                    while (k < byte_s.length) {
                        if (byte_src_start[i + k] != byte_s[k]) {
                            break;
                        }
                        k++;
                    }
                    if (k == byte_s.length) {
                        index = i;
                        break;
                    }
                }
            }
            i++;
        }
        return index;
    }

    /**
     * Handles a 16-byte cat reply header: the sign must be SIGN_APP or SIGN_DEV, the command is
     * the 16-bit value at offset 4, and the payload size comes from ByteUtil.bytesToShort over the
     * four bytes at offset 12. A positive size reads the payload from channel 0, and otherwise the
     * reply goes out with null data.
     */
    private int getCatDevToAPPData(byte[] head) {
        if (head == null) {
            return -9302;
        }

        // 检验头信息
        byte[] header = new byte[4];
        System.arraycopy(head, 0, header, 0, 4);
        int uid = ByteUtil.bytesToInt(header);
        if (uid != PacketCodec.SIGN_DEV && uid != PacketCodec.SIGN_APP) {
            return -9303;
        }

        byte[] sSendProt = new byte[2];
        System.arraycopy(head, 0x04, sSendProt, 0, 2);
        short protocol = ByteUtil.bytesToShort(sSendProt);

        byte[] iClientID = new byte[4];
        System.arraycopy(head, 0x0C, iClientID, 0, 4);
        short packetSize = ByteUtil.bytesToShort(iClientID);

        if (packetSize > 0) {
            byte[] packetData = new byte[packetSize];
            int packetSize_arr[] = new int[1];
            packetSize_arr[0] = packetSize;

            int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 0, packetData,
                    packetSize_arr, -1);

            if (ret >= 0) {
                callBack(uid, protocol, packetData);
            }
        } else {
            callBack(uid, protocol, null);
        }


        return 0;
    }

    /**
     * Reads a cat video payload of the parsed size from channel 1 with a 0xFFFFFF timeout and
     * pushes it to the video filter, which gives 0. It returns -1 for a null header, -2 when
     * parsing fails, and -999 for other frame models or a failed read.
     */
    private int getCatVideoData(byte[] tempHeader, byte channelID) {
        if (tempHeader == null) {
            return -1;
        }
        AVStreamHeader streamHeader = PacketCodec.parseCatVideoHeader(tempHeader);
        if (streamHeader == null) {
            return -2;
        }

        int packetSize = streamHeader.m_PacketDataSize;

        byte[] packetData = new byte[packetSize];
        int packetSize_arr[] = new int[1];
        packetSize_arr[0] = packetSize;

        if (streamHeader.m_VideoFrameModel == 0X01) {// 视频帧
            // 读取对应通道视频数据
            int ret = PPCS_APIs.PPCS_Read(m_handleSession, channelID, packetData,
                    packetSize_arr, 0xFFFFFF);

            if (ret >= 0) {
                m_AVVideoFilter.push(packetData, 0, 0, 0,
                        streamHeader.m_FrameType,
                        streamHeader.m_AVFrameRate, streamHeader.m_VideoResolution[0],
                        streamHeader.m_VideoResolution[1], streamHeader.m_PacketCnt,
                        streamHeader.m_CurPacketNum, streamHeader.m_TimeStamp, streamHeader.m_PacketDataSize, streamHeader);
                return 0;
            }
        }

        return -999;
    }

    /**
     * Fills the statistics client record with the phone model, brand, package name (when a context
     * exists), SDK level, getNetStatus code and the fixed "Android"; any failure is printed and
     * ignored.
     */
    private void getClientInfo() {
        try {
            LogP2PInfo logP2PInfo = LogStatisticsManager.getInstance().getLogP2PInfo();
            LogP2PInfo.ClientDTO client = logP2PInfo.getClient();
            client.setModel(Build.MODEL);
            client.setMfr(Build.BRAND);
            if (context != null) {
                client.setApp_id(context.getPackageName());
            }
            client.setSystem_ver(Build.VERSION.SDK_INT + "");
            client.setNetwork(getNetStatus());
            client.setSystem("Android");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Context getContext() {
        return context;
    }

    /**
     * Handles a 24-byte reply header from channel 0: a positive size reads the payload, and
     * MessageFilter.push returns the message only once it is complete, so multi-packet replies
     * reach callBack once. Zero size gives a callback with null data. An unparsable header returns
     * -2.
     */
    private int getDevToAppData(byte[] head) {
        if (head == null) {
            return -9302;
        }

        // 检验头信息
        AVStreamHeader streamHeader = PacketCodec.parseHeader(head);
        if (streamHeader == null) {
            return -2;
        }

        int packetSize = streamHeader.m_PacketDataSize;
        if (packetSize > 0) {
            byte[] packetData = new byte[packetSize];
            int packetSize_arr[] = new int[1];
            packetSize_arr[0] = packetSize;
            int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 0, packetData,
                    packetSize_arr, -1);

            if (ret >= 0) {
                byte[] msg = m_MessgeFilter.push(packetData, 0, streamHeader.m_PacketCnt, streamHeader.m_CurPacketNum,
                        streamHeader.m_TimeStamp, streamHeader.m_PacketDataSize);
                if (msg != null) {
                    callBack(streamHeader.m_Sign, (short) streamHeader.m_Cmd, msg);
                }
            }
        } else {
            callBack(streamHeader.m_Sign, (short) streamHeader.m_Cmd, null);
        }

        return 0;
    }

    /**
     * Reads an image packet from channel 1 and decodes its 40-byte image header. Offsets: 0 sign
     * (must be SIGN_APP), 4 id, 8 file length, 12 disk id, 16 result id, 20 date (9 bytes UTF-8,
     * trimmed), 29 file name (11 bytes). The image data follows at offset 40.
     */
    private int getImageData(AVStreamHeader streamHeader) {

        int packetSize = streamHeader.m_PacketDataSize;

        byte[] packetData = new byte[packetSize];
        int packetSize_arr[] = new int[1];
        packetSize_arr[0] = packetSize;

        // 读取对应通道视频数据
        int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 1, packetData,
                packetSize_arr, -1);

        if (packetData.length < 40) {
            return -1;
        }

        byte[] headerData = new byte[40];
        System.arraycopy(packetData, 0, headerData, 0, 40);

        byte[] tempHeader = new byte[4];
        System.arraycopy(headerData, 0, tempHeader, 0, 4);
        // 校验值
        int headerVerify = ByteUtil.bytesToInt(tempHeader);
        if (headerVerify != PacketCodec.SIGN_APP) {
            return -1;
        }

        byte[] tempInfo = null;
        // 文件的唯一标识
        tempInfo = new byte[4];
        System.arraycopy(headerData, 4, tempInfo, 0, 4);
        int id = ByteUtil.bytesToInt(tempInfo);
        // 数据的长度
        tempInfo = new byte[4];
        System.arraycopy(headerData, 8, tempInfo, 0, 4);
        int fileLen = ByteUtil.bytesToInt(tempInfo);
        tempInfo = new byte[4];
        System.arraycopy(headerData, 12, tempInfo, 0, 4);
        int diskId = ByteUtil.bytesToInt(tempInfo);
        tempInfo = new byte[4];
        System.arraycopy(headerData, 16, tempInfo, 0, 4);
        int ret_id = ByteUtil.bytesToInt(tempInfo);
        tempInfo = new byte[9];
        System.arraycopy(headerData, 20, tempInfo, 0, 9);
        String date = null;
        try {
            date = new String(tempInfo, "utf-8").trim();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        tempInfo = new byte[11];
        System.arraycopy(headerData, 29, tempInfo, 0, 11);
        String filename = null;
        try {
            filename = new String(tempInfo, "utf-8").trim();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The file length must fit after the 40 header bytes, for example a 1040-byte packet
        // allows up to 1000 bytes; otherwise the packet is dropped with -1.
        if (fileLen < 0 || fileLen > packetData.length - 40) {
            return -1;
        }

        byte[] data = new byte[fileLen];
        System.arraycopy(packetData, 40, data, 0, fileLen);

        if (m_IFrameFilter == null) {
            m_IFrameFilter = new ImageFilter();
        }

        // ImageFilter joins the parts by packet count and index and returns null until the image
        // is complete.
        data = m_IFrameFilter.push(data, streamHeader.m_Sign, streamHeader.m_Cmd, streamHeader.m_PacketCnt, streamHeader.m_CurPacketNum);

        // Incomplete image with a non-zero result id: return 0 and wait for more packets. A result
        // id of 0 falls through to the else branch and is reported with null data.
        if (data == null && ret_id != 0) {
            return 0;
        }
        // For result id 1 the listener gets the data, file name and date only when both the joined
        // image and the channel read succeeded. Every reported outcome clears
        // m_image_play_running, which ends the image reader loops unless another stream flag is
        // set.
        if (ret_id == 1) {

            if (data == null) {
                mListener.onPhotoDataRet(diskId, id, fileLen, null, ret_id, "", "");
                m_image_play_running = false;
                return -999;
            }

            if (ret >= 0) {
                mListener.onPhotoDataRet(diskId, id, fileLen, data, ret_id, filename, date);
            } else {
                mListener.onPhotoDataRet(diskId, id, fileLen, null, ret_id, "", "");
            }
        } else {
            mListener.onPhotoDataRet(diskId, id, fileLen, null, ret_id, "", "");
        }
        m_image_play_running = false;

        return -999;
    }

    /**
     * Parses the basic fields of a 24-byte header; it returns -1 for null input, -2 when the first
     * four bytes are not SIGN_APP, and 0 otherwise.
     */
    private int getImageData(byte[] tempHeader) {
        if (tempHeader == null) {
            return -1;
        }

        byte[] protbuf = new byte[4];
        System.arraycopy(tempHeader, 0, protbuf, 0, 4);
        // sCheckCode
        int protCode = ByteUtil.bytesToInt(protbuf);
        if (protCode != PacketCodec.SIGN_APP) {
            return -2;
        }

        byte[] index_bt = new byte[1];
        System.arraycopy(tempHeader, 5, index_bt, 0, 1);

        byte[] packetCnt = new byte[2];
        System.arraycopy(tempHeader, 8, packetCnt, 0, 2);
        int pknum = ByteUtil.bytesToShort(packetCnt);
        byte[] CurPacketNum = new byte[2];
        System.arraycopy(tempHeader, 10, CurPacketNum, 0, 2);
        int piknum = ByteUtil.bytesToShort(CurPacketNum);

        byte[] packetSize = new byte[2];
        System.arraycopy(tempHeader, 12, packetSize, 0, 2);
        int pcksize = ByteUtil.bytesToShort(packetSize);

        byte[] reserve = new byte[2];
        System.arraycopy(tempHeader, 14, reserve, 0, 2);
        int OS = ByteUtil.bytesToShort(reserve);

        if (index_bt[0] != 0x07) {
            byte[] packetData = new byte[pcksize];
            int packetSize_arr[] = new int[1];
            packetSize_arr[0] = pcksize;

            // 读取对应通道视频数据
            int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 1, packetData,
                    packetSize_arr, -1);
        }

        return 0;
    }

    /**
     * Builds "appName/package/versionName" from SystemUtil; it is empty for a null context and may
     * be partial if SystemUtil throws midway.
     */
    public static String getLocalVersionName(Context ctx) {
        StringBuilder localVersion = new StringBuilder();
        if (ctx == null) {
            return localVersion.toString();
        }
        try {
            localVersion.append(SystemUtil.getAppName(ctx));
            localVersion.append("/");
            localVersion.append(SystemUtil.getPackageName(ctx));
            localVersion.append("/");
            localVersion.append(SystemUtil.getVersionName(ctx));
        } catch (Exception e) {

        }
        return localVersion.toString();
    }

    /**
     * Called on each MessageThread pass with the channel-0 readable size and the check status. It
     * waits 50 ms unless a whole header is available: 16 bytes for cat devices and 24 otherwise. A
     * successful header read refreshes idleTime before dispatching, which keeps HeartbeatThread
     * from closing the session.
     */
    private void getMessage(int rsize, int sat) {
        int[] packetSize = new int[1];
        packetSize[0] = 24;
        byte[] head = new byte[isCatDev ? 16 : 24];

        packetSize[0] = head.length;
        if (rsize < packetSize[0] || sat < 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 0, head,
                packetSize, -1);
        if (ret >= 0) {
            idleTime = System.currentTimeMillis();
            if (isCatDev) {
                getCatDevToAPPData(head);
            } else {
                getDevToAppData(head);
            }
        }
    }

    /**
     * Maps the IntenetUtil state to the statistics code: 0→6, 1→5, 2→1, 3→2, 4→3, 5→4, and
     * anything else, including a lookup failure (treated as 0), → 6.
     */
    private int getNetStatus() {
        int netstatus = 0;
        try {
            netstatus = IntenetUtil.getNetworkState(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (netstatus) {
            case 0:
                return 6;
            case 1:
                return 5;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                break;
        }
        return 6;
    }

    private JSONObject getSnJson(String cameraSn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("camera_sn", cameraSn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds and caches "Android/brand/model/system version/" followed by getLocalVersionName, for
     * example "Android/Brand/Model/12/App/pkg/1.0"; later calls return the cached string even when
     * passed a different context.
     */
    private String getUserAgent(Context ctx) {
        if (userAgent != null) {
            return userAgent;
        }
        String userName = SystemUtil.getSystemModel();
        String userVersion = SystemUtil.getSystemVersion();
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("Android");
        userAgent.append("/");
        userAgent.append(SystemUtil.getDeviceBrand());
        userAgent.append("/");
        userAgent.append(userName);
        userAgent.append("/");
        userAgent.append(userVersion);
        userAgent.append("/");
        userAgent.append(getLocalVersionName(ctx));
        this.userAgent = userAgent.toString();
        return this.userAgent;
    }

    /**
     * Created once; the no-argument Handler binds to the Looper of the calling thread, so
     * connectInit must reach here on a thread that has one. handleMessage repeats callBack's JSON
     * handling without the response timing.
     */
    private void initMainHandler() {
        if (m_MainHandler != null) {
            return;
        }
        m_MainHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                int valueType = bundle.getInt("valueType");
                int cmdCode = bundle.getInt("cmdCode");
                byte[] DataBuff = bundle.getByteArray("DataBuff");

                try {
                    if (valueType == PacketCodec.SIGN_APP) {
                        if (DataBuff == null) {
                            callback.callbackAPPToDev(m_User, cmdCode, new JSONObject());
                        } else {
                            String states = new String(DataBuff, "utf-8");
                            if (!states.equals("")) {
                                JSONObject jsonData = new JSONObject(states);
                                callback.callbackAPPToDev(m_User, cmdCode, jsonData);
                            }
                        }
                    } else if (valueType == PacketCodec.SIGN_DEV) {
                        if (isCallBack_DevToAPP(cmdCode)) // 回调APP
                        {
                            JSONObject jsonData = null;
                            String states = null;
                            if (DataBuff == null) {
                                states = (new JSONObject()).toString();
                            } else {
                                states = new String(DataBuff, "utf-8");
                            }
                            if (states == null || states.equals("")) {
                                jsonData = new JSONObject();
                                callback.callbackDevToAPP(m_User, cmdCode, jsonData);
                            } else {
                                jsonData = new JSONObject(states);
                                callback.callbackDevToAPP(m_User, cmdCode, jsonData);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
    }

    /**
     * 当收到APP的请求后判断是否需要向主程序回调
     */
    private boolean isCallBack_APPToDev(int value) {
        return value == 2 && !m_ResetOpenVideo;
    }


    /**
     * Every device command code is passed on; the parameter is not examined.
     */
    private boolean isCallBack_DevToAPP(int cmdCode) {

        return true;
    }

    /**
     * DIDs starting with any of these three prefixes are handled as cat devices; the check is
     * case-sensitive and needs a non-null DID.
     */
    private boolean isOld(String did) {
        if (did.startsWith("ZTZF") || did.startsWith("DDMPP") || did.startsWith("DMS")) {
            return true;
        }
        return false;
    }

    private void makeErrorTest() {
        byte[] DataBuff = new byte[10];
        int[] dataSize = new int[1];
        dataSize[0] = 10;
        PPCS_APIs.PPCS_Read(m_handleSession, (byte) 1, DataBuff,
                dataSize, 3000);
    }

    /**
     * Cat devices use code 4 with CatCommand, others code 8 with the channel JSON; only a
     * non-negative write result marks the mic for resetDev and starts the audio reader threads.
     */
    private int openDevMic() {
        int cmdType = -1;
        if (isCatDev) {
            cmdType = sendSignalValue((byte) 0x00, 04, CatCommand.openMic(m_channel));
        } else {
            cmdType = sendSignalValue((byte) 0x00, 8, setChannelJson(m_channel).toString().getBytes());
        }
        if (cmdType >= 0) {
            m_ResetOpenAuido = true;
            startDevMic();
        }
        return cmdType;
    }

    /**
     * Consumes readVideoBuffer while at least 24 bytes are readable. Under the mListener lock it
     * first retries a header that is waiting for its payload, then drops any bytes before the next
     * SIGN_APP marker, or sleeps 30 ms and leaves when no marker exists. Outside the lock it takes
     * the next 24 bytes as a header, and getVideoData either pushes the packet or returns the
     * payload size still missing.
     */
    private void parsData() {
        if (m_handleSession == -1) {
            return;
        }
        try {
            while (readVideoBuffer.getReadableBytes() >= 24 && m_handleSession >= 0) {

                synchronized (mListener) {
                    // Example: the held header announces 1400 bytes but 900 are readable, so
                    // appendSize is 1400; each pass sleeps 30 ms and leaves until 1400 are
                    // readable, then getVideoData pushes the frame and returns 0.
                    if (appendSize > 0) {
                        if (readVideoBuffer.getReadableBytes() < appendSize) {
                            try {
                                Thread.sleep(30);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        appendSize = getVideoData(head, (byte) 1, false);
                    }

                    int readLen = readVideoBuffer.getReadableBytes();
                    // The marker search runs on this copy of all readable bytes; the bytes before
                    // the marker are removed afterwards with a separate fetchData(sIndex) call on
                    // the buffer.
                    byte[] data = readVideoBuffer.fetchData(readLen, true);
                    // 丢弃帧头之前的数据
                    int sIndex = getByteIndexOf(data, header, 0, readLen);
                    // sIndex 0 means the buffer already starts at a header, so nothing is dropped.
                    if (sIndex > 0) {
                        readVideoBuffer.fetchData(sIndex);
                    } else if (sIndex == -1) {
                        num++;
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                num = 1;

                // 读入数据
                if (readVideoBuffer.getReadableBytes() >= 24) {
                    // If getVideoData is still short of payload, it returns the needed size, and
                    // the header stays in head for the retry at the top of the loop.
                    head = readVideoBuffer.fetchData(24);
                    appendSize = getVideoData(head, (byte) 1, false);
                }
            }
            Thread.sleep(20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected int PPCS_Connect_Break() {
        return PPCS_APIs.PPCS_Connect_Break();
    }

    protected int addCamera() {
        return sendSignalValue((byte) 0, 26, CmdBuilder.channel(m_channel));
    }

    /**
     * 取消自定义通道数据
     */
    public void cancelSendCustomData() {
        // Stops the current send task by clearing both of its loop flags and removing it from the
        // pool; a paused task sees running false on its next wake and finishes.
        if (mCustomRunnable != null) {
            mCustomRunnable.sendEnabled = false;
            mCustomRunnable.running = false;
            ThreadPoolHelper.remove(mCustomRunnable);
            mCustomRunnable = null;
        }

    }

    private void sendConnectfailed(int value) {
        if (mListener != null) {
            mListener.onConnectfailed(value);
        }
    }

    /**
     * Packs and writes one command: a null payload returns -100 without sending. The request time
     * is recorded under the command code for callBack to time the reply; cat devices skip codes
     * 2001 and 100, and every non-cat command is recorded. The PPCS write result is returned, so a
     * negative value means the write failed.
     */
    private int sendSignalValue(byte channelID, int commandType, byte[] pMsgBuf) {
        if (pMsgBuf == null) {
            return -100;
        }

        ResponseInfo responseInfo = new ResponseInfo();
        responseInfo.setRequestTime(System.currentTimeMillis());
        byte[] send = null;
        if (isCatDev) {
            send = PacketCodec.packCatCommand((short) commandType, pMsgBuf);
            int ret = PPCS_APIs.PPCS_Write(m_handleSession, channelID, send, send.length);
            if (commandType != 2001 && commandType != 100) {
                responseInfoHashMap.put(commandType, responseInfo);
            }
            return ret;
        } else {
            send = PacketCodec.packCommand((short) commandType, pMsgBuf);
        }

        int ret = PPCS_APIs.PPCS_Write(m_handleSession, channelID, send, send.length);
        responseInfoHashMap.put(commandType, responseInfo);
        return ret;
    }

    /**
     * Sends a packed bare signal with no payload and records no timing; the first argument is used
     * as the PPCS channel byte, for example (0, 2001) sends signal 2001 on channel 0.
     */
    private int sendSignalValue(int commandType, int wParam) {
        int ret;
        if (isCatDev) {
            byte[] msg = null;
            msg = PacketCodec.packCatSignal((short) wParam);
            ret = PPCS_APIs.PPCS_Write(m_handleSession, (byte) commandType, msg, msg.length);
        } else {
            byte[] msg = PacketCodec.packSignal((short) wParam);
            ret = PPCS_APIs.PPCS_Write(m_handleSession, (byte) commandType, msg, msg.length);

        }


        return ret;
    }

    /**
     * Keeps getApplicationContext() so that the static field holds the application-wide context
     * rather than the component passed in; null is ignored and keeps the previous value.
     */
    public static void setContext(Context mContext) {
        if (mContext != null) {
            context = mContext.getApplicationContext();
        }
    }

    protected static void setUploadLog(boolean u) {
        uploadLog = u;
    }

    /**
     * Cat login: six random decimal digits form the challenge, for example "123456", the auth
     * value is AuthHash over "user:123456:password", and the video, mic and resolution choices go
     * in the same command 1.
     */
    private int startConnect(String user, String psd, int video, int mic, int res) {
        String SCKBuff = "";
        for (int i = 0; i < 6; i++) {
            SCKBuff += (int) (Math.random() * 10) + "";
        }
        String authkey = user + ":" + SCKBuff + ":" + psd;
        String auth = AuthHash.hash(authkey);
        byte[] Msg = CatCommand.login(user, SCKBuff, auth, video, mic, res);
        return sendSignalValue((byte) 0x00, 1, Msg);
    }

    /**
     * JSON login as command 1 with username, current time, the six-digit challenge, user_id and
     * the hashed "user:random:password"; video and mic are always 0 and res is 1 here.
     */
    private int startConnect(String username, String password, String userId) {

        JSONObject data = new JSONObject();

        String SCKBuff = "";
        for (int i = 0; i < 6; i++) {
            SCKBuff += (int) (Math.random() * 10) + "";
        }
        try {
            data.put("username", username);
            data.put("timestamp", System.currentTimeMillis());
            data.put("random", SCKBuff);
            data.put("user_id", userId);
            data.put("auth", AuthHash.hash(username + ":" + SCKBuff + ":" + password));

            data.put("video", 0);
            data.put("mic", 0);
            data.put("res", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendSignalValue((byte) 0, 1, data.toString().getBytes());
    }

    /**
     * Creates AudioDataThread and SeparateAudioThread only when no audio reader exists and neither
     * audio flag is set; otherwise it only sets the flags, so the running loop continues.
     */
    private void startDevMic() {
        if (m_threadAudioAVData == null && !m_audio_live_Running
                && !m_audio_play_Running) {
            m_audio_live_Running = true;
            m_threadAudioAVData = new AudioDataThread();
            m_threadAudioAVData.start();

            separate_audio_run = true;
            m_TreadSeparateAudioData = new SeparateAudioThread();
            m_TreadSeparateAudioData.start();
        } else {
            m_audio_live_Running = true;
            separate_audio_run = true;
        }
    }

    /**
     * Starts RecvAVDataThread and ParseDataThread only when no reader exists and no video, image
     * or playback flag is set; otherwise raising m_video_live_Running keeps the existing loops
     * going.
     */
    private void startVideoThread() {

        if (m_threadRecvAVData == null && !m_video_live_Running
                && !m_image_play_running
                && !m_video_play_Running) {

            m_video_live_Running = true;
            m_threadRecvAVData = new RecvAVDataThread();
            m_threadRecvAVData.start();
            mThParsData = new ParseDataThread();
            mThParsData.start();
        } else {
            m_video_live_Running = true;
        }
        separate_video_run = true;

        XMLog.log("m_video_live_Running 2=" + m_video_live_Running);
    }

    /**
     * One pass of the channel-1 reader. In direct mode it reads a 24-byte header with a 1 s
     * timeout and lets getVideoData read the payload. A header that does not parse switches this
     * reader run to buffered mode for good. A failed header read sleeps 10 ms.
     */
    private void test2() {
        if (useMethod1) {
            filterVideo();
        } else {

            byte[] head = new byte[24];

            int[] packetSize = new int[1];
            packetSize[0] = 24;

            int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 1, head,
                    packetSize, 1000);

            if (ret >= 0) {
                idleTime = System.currentTimeMillis();
                if (getVideoData(head, (byte) 1, true) == -2) {
                    useMethod1 = true;
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads up to 512 bytes into the FrameBuffer packet with a 3 s timeout. Success appends the
     * bytes and dispatches frames. Return -3 appends whatever partial data came in and then resets
     * the packet, -5 only resets it, and any other failure sleeps 20 ms.
     */
    private void test3() {

        int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 1, mBuffBean.packetData,
                mBuffBean.packetLength, 3000);
        XMLog.log(ret + "========" + mBuffBean.packetLength[0]);

        if (ret >= 0) {
            toCopyBuff(false);
        } else if (ret == -3) {
            if (mBuffBean.packetLength[0] > 0) {
                XMLog.log("========" + mBuffBean.writePos);
                XMLog.log("========" + byte2hex(mBuffBean.packetData));
                toCopyBuff(true);
                XMLog.log("========" + mBuffBean.writePos);
            }

            mBuffBean.resetPacket();
        } else if (ret == -5) {

            mBuffBean.resetPacket();
        } else {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    private void testRate() {
        if (m_handleSession != -1) {
            int[] isize = new int[1];
            int[] osize = new int[1];
            int ret = PPCS_APIs.PPCS_Check_Buffer(m_handleSession, (byte) 1, isize, osize);
        }
    }

    /**
     * Posts connect timing and, when present, the session addresses and mode as JSON with this
     * client's User-Agent on the thread pool; nothing happens unless setUploadLog(true) was
     * called, and failures are only printed.
     */
    private void uploadLog(ConnectInfo info) {

        if (uploadLog) {
            ThreadPoolHelper.execute(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("device_sn", cameraSn);
                        jsonObject.put("connect_result_time", info.getEndTime());
                        jsonObject.put("connect_time_consume", info.getTimeConsume());
                        jsonObject.put("connect_start_time", info.getStartTime());
                        jsonObject.put("session", info.getSession());
                        jsonObject.put("connect_type", info.getConnectType());

                        if (info.getP2PInfo() != null) {
                            JSONObject p2pinfo = new JSONObject();

                            p2pinfo.put("mode", info.getP2PInfo().getMode());
                            p2pinfo.put("remote_address", info.getP2PInfo().getRemoteAddress());
                            p2pinfo.put("wan_address", info.getP2PInfo().getWanAddress());
                            p2pinfo.put("local_address", info.getP2PInfo().getLocalAddress());
                            jsonObject.put("p2p_info", p2pinfo);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        Map<String, String> header = new HashMap<>();


                        header.put("User-Agent", getUserAgent(context));
                        HttpUtil.post("https://log.example/v1/log/p2p/status", jsonObject.toString(), header);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Asks WakeUtil for a wake request derived from the service string and user name and, when one
     * exists, sends it with the DID through HttpUtil on the thread pool; a null request sends
     * nothing.
     */
    private void wakeDevice(ParamConnectDev dev, ParamConnectP2P p2PInfo) {
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {

                WakeRequest wake = WakeUtil.getWakeInfo(p2PInfo.getServiceString(), dev.getUserName());
                if (wake != null) {
                    try {
                        wake.setDid(dev.getDid());
                        HttpUtil.wake(wake);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    protected int xMP2P_CMD_GET_DOMAN() {
        return sendSignalValue((byte) 0, 5001, CmdBuilder.channel(m_channel));
    }

    protected int xMP2P_CMD_GET_PLANRECORDINFO(int index) {
        return sendSignalValue((byte) 0, 318, CmdBuilder.planRecordInfo(index));
    }

    protected int xMP2P_CMD_GET_SESSION_NUM(int index) {
        return sendSignalValue((byte) 0, 121, CmdBuilder.cameraInfo(index));
    }

    protected int xMP2P_CMD_GET_VIDEOAREAPTZ(int parNumber, int investiture) {
        return sendSignalValue((byte) 0, 324, CmdBuilder.videoAreaPtz(parNumber, investiture));
    }

    protected int xMP2P_CMD_GET_VIDEORATE(int index) {
        return sendSignalValue((byte) 0, 322, CmdBuilder.videoRate(index));
    }

    protected int xMP2P_CMD_SET_DOMAN(String url) {
        return sendSignalValue((byte) 0, 5002, CmdBuilder.setDomain(url));
    }

    protected int xMP2P_CMD_SET_PLANRECORDINFO(int index) {
        return sendSignalValue((byte) 0, 317, CmdBuilder.setPlanRecordInfo(index));
    }

    protected int xMP2P_CMD_SET_VIDEOAREAPTZ(int channel, int area, int x, int y, int width, int height) {
        return sendSignalValue((byte) 0, 323, CmdBuilder.setVideoAreaPtz(channel, area, x, y, width, height));
    }

    /**
     * Adopts an already open session handle: if PPCS_Check accepts it, the handle, reply-delivery
     * mode and isCreate are set and the message and heartbeat threads are started, with no login
     * sent. It returns false and changes nothing when the check fails.
     */
    public boolean isConnected(int m_handleSession) {
        st_PPCS_Session session = new st_PPCS_Session();
        XMLog.loginStartTime = System.currentTimeMillis();
        if (PPCS_APIs.PPCS_Check(m_handleSession, session) == 0) {
            this.m_handleSession = m_handleSession;
            if (Thread.currentThread().getName().contains("main")) {
                isMainThread = true;
                initMainHandler();
            } else {
                isMainThread = false;
            }
            openVideo = true;
            isCreate = true;
            startMessgeAVData();
            return true;
        }
        return false;
    }

    public void isResetDev(int n) {
    }

    protected int lockCamera(int lock, int channel) {
        return sendSignalValue((byte) 0, 400, CmdBuilder.lockCamera(channel, lock));
    }

    protected int mqttCtrl(int ctrl) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("ctrl", ctrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 29, jsonObject.toString().getBytes());
    }

    /**
     * Runs PPCS network detection against the given server string on the thread pool and reports
     * onStart, then onResult and onFinish; the listener is read each time, so events are skipped
     * while it is null.
     */
    public void networkDetect(String serverString) {
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (networkDetectListener != null) {
                    networkDetectListener.onStart();
                }
                st_PPCS_NetInfo netInfo = new st_PPCS_NetInfo();
                int ret = PPCS_APIs.PPCS_NetworkDetectByServer(netInfo, 0, serverString);
                NetDetectResult result = new NetDetectResult();
                result.setResult(ret);
                result.setHostResolved(netInfo.getbFlagHostResolved());
                result.setInternet(netInfo.getbFlagInternet());
                result.setNatType(netInfo.getNAT_Type());
                result.setServerHello(netInfo.getbFlagServerHello());
                result.setLanIp(netInfo.getMyLanIP());
                result.setWanIp(netInfo.getMyWanIP());
                if (networkDetectListener != null) {
                    networkDetectListener.onResult(result);
                    networkDetectListener.onFinish();
                }
            }
        });
    }

    protected int rebootDevice() {
        return sendSignalValue((byte) 0x00, 314, CmdBuilder.channel(m_channel));
    }

    /**
     * 复位自定义通道
     */
    public void resetReadCustomChannelThread() {
        // Makes the reader expect packet 1 again and drop any header it was holding, without
        // stopping the thread.
        if (mCustomSignalThread != null) {
            mCustomSignalThread.expectedPacket = 1;
            mCustomSignalThread.pendingHeader = null;
        }
    }

    protected int searchRecordDateList() {
        return sendSignalValue((byte) 0x00, 116, CmdBuilder.channel(m_channel));
    }

    protected int searchRecordFileList(int type, String date, int channel) {
        return sendSignalValue((byte) 0x00, 117, CmdBuilder.searchFiles(channel, date, type));
    }

    /**
     * 发送自定义信令
     *
     * @param commandID 自定义commandID
     * @param msg       自定义信令数据
     * @return
     */
    public int sendCustomCommandID(int commandID, byte[] msg) {
        // Sends the payload as the given command on channel 0 through the regular packing; a null
        // payload returns -100 and the reply is timed like any other command.
        return sendSignalValue((byte) 0x00, commandID, msg);
    }

    /**
     * 发送自定义的数据包信息
     *
     * @param packetNum        总包数
     * @param curPacketNum     当前包
     * @param packetDataSize   当前包数据长度 （最大长度是4072）
     * @param mTempSendMsgBody 当前包内容
     * @return
     */
    protected int sendCustomData(int packetNum, int curPacketNum, int packetDataSize, byte[] mTempSendMsgBody) {

        if (mTempSendMsgBody == null) {
            return 0;
        }
        XMLog.log("总包数：" + packetNum + "当前包：" + curPacketNum + "包长度：" + packetDataSize);
        // Command 3 marks this packet as custom data in the header's command field.
        int cmd = 3;
        byte[] sHeaderPPCS = ByteUtil.intToBytes(PacketCodec.SIGN_APP);
        // 数据类型
        byte[] iEnType = {0};
        // 视频的数据类型
        byte[] sVideoFrameFlag = {(byte) PacketCodec.MODEL_CONTROL};
        byte[] packetCnt = ByteUtil.shortToBytes((short) packetNum);
        byte[] curPacket = ByteUtil.shortToBytes((short) curPacketNum);
        byte[] dataSizeBt = ByteUtil.shortToBytes((short) packetDataSize);
        byte[] cmdBt = ByteUtil.shortToBytes((short) cmd);
        // Header layout written below: 0-3 SIGN_APP, 4 type 0, 5 MODEL_CONTROL, 6-7 left zero, 8-9
        // packet count, 10-11 packet index, 12-13 data size, 14-15 command, 16-23 left zero, then
        // the payload at 24. The offsets match those parsed by getAVStreamHeader; for example a
        // 4072-byte page gives a 4096-byte write.
        int totalSize = packetDataSize + 24;
        byte[] headBuff = new byte[totalSize];
        int position = 0;
        System.arraycopy(sHeaderPPCS, 0, headBuff, position, sHeaderPPCS.length);
        position += sHeaderPPCS.length;
        // 数据类型
        System.arraycopy(iEnType, 0, headBuff, position, iEnType.length);
        position += iEnType.length;
        // 视频的数据类型
        System.arraycopy(sVideoFrameFlag, 0, headBuff, position, sVideoFrameFlag.length);
        position += sVideoFrameFlag.length;
        {
            // 保留字段
            position += 0x02;
            // 总包数
            System.arraycopy(packetCnt, 0, headBuff, position, packetCnt.length);
            position += packetCnt.length;
            // 当前包数
            System.arraycopy(curPacket, 0, headBuff, position, curPacket.length);
            position += curPacket.length;
            // 当前包的数据大小
            System.arraycopy(dataSizeBt, 0, headBuff, position, dataSizeBt.length);
            position += dataSizeBt.length;

            System.arraycopy(cmdBt, 0, headBuff, position, cmdBt.length);
            position += cmdBt.length;
        }

        System.arraycopy(mTempSendMsgBody, 0, headBuff, 24, packetDataSize);

        System.arraycopy(headBuff, 0, new byte[24], 0, 24);

        // Written on channel 3; the PPCS write result is returned directly.
        return PPCS_APIs.PPCS_Write(m_handleSession, (byte) 3, headBuff, totalSize);
    }

    /**
     * 发送自定义的数据包信息
     *
     * @param file             自定义包数据文件
     * @param sendCallback     自定义通道发送回调
     * @return 1：线程触发成功  -1:已有线程触发 -2:连接失败
     */
    protected int sendCustomData(File file, OnCustomSendCallback sendCallback) {
        // The send callback is installed on SignaCallback even when the call then returns -1
        // because a task is already running. The new task is removed from the pool before being
        // run, and the file is read in sendFile on a pool thread.
        if (file == null) {
            return 0;
        }

        if (callback != null) {
            callback.setOnCustomSendCallback(sendCallback);
        }

        if (mCustomRunnable != null) {
            return -1;
        }
        if (m_handleSession >= 0) {
            mCustomRunnable = new CustomSendTask(file, sendCallback);
            ThreadPoolHelper.remove(mCustomRunnable);
            ThreadPoolHelper.execute(mCustomRunnable);
            return 1;
        } else {
            return -2;
        }
    }

    /**
     * 发送自定义的数据包信息
     *
     * @param datas        自定义包数据
     * @param sendCallback 自定义通道发送回调
     * @return 1：线程触发成功  -1:已有线程触发 -2:连接失败
     */
    protected int sendCustomData(byte[] datas, OnCustomSendCallback sendCallback) {
        // Same return codes as the file overload, with an empty array also returning 0; the task
        // sends the bytes from the array in 4072-byte pages.
        if (datas == null || datas.length == 0) {
            return 0;
        }

        if (callback != null) {
            callback.setOnCustomSendCallback(sendCallback);
        }

        if (mCustomRunnable != null) {
            return -1;
        }
        if (m_handleSession >= 0) {
            if (mCustomRunnable != null) {
                ThreadPoolHelper.remove(mCustomRunnable);
            }
            mCustomRunnable = new CustomSendTask(datas, sendCallback);
            ThreadPoolHelper.execute(mCustomRunnable);
            return 1;
        } else {
            return -2;
        }
    }

    // 发送音频数据
    protected int sendSignalAudioValue(int channelType, byte[] msg) {
        // Talkback flow control: the packet is written only while channel 2 has less than 10240
        // bytes waiting, so with 12000 bytes queued this returns -9999 and the packet is dropped.
        int writeSize = checkBuffer();

        if (writeSize < 1024 * 10) {
            return PPCS_APIs.PPCS_Write(m_handleSession, (byte) channelType, msg, msg.length);
        }
        return -9999;
    }

    /**
     * Cat devices send the packCatAudio packet without encryption or sequence numbers. Other
     * devices may encrypt the data, and packAudio receives number + 1. With codec type 8 the
     * current number is also written after the 24-byte header and the data, for example at offset
     * 344 for 320 bytes, so the packet from packAudio must have four bytes of room there.
     */
    protected int sendTalkbackAudioData(byte[] data, int type, int size, int time) {
        if (isCatDev) {
            return sendSignalAudioValue(2, PacketCodec.packCatAudio(data));
        }
        if (AudioFilter.isEncrypt()) {
            data = AudioFilter.encrypt(data);
        }
        byte[] packet = PacketCodec.packAudio(data, type, number + 1, AudioFilter.isEncrypt());
        if (AudioConfig.codecType == 8) {
            // 在数据后追加包序号
            byte[] numberBt = ByteUtil.intToBytes(number);
            System.arraycopy(numberBt, 0, packet, data.length + 24, numberBt.length);
            number++;
            return sendSignalAudioValue(2, packet);
        }
        number++;
        return sendSignalAudioValue(2, packet);
    }

    protected void setAVDataFilter(AVDataFilter avDataFilter) {
        this.avDataFilter = avDataFilter;
    }

    /**
     * Only builds the payload for setCameraAiFilterWithChannel (command 370); nothing is sent
     * here.
     */
    protected JSONObject setAiFilter(int channel, int option) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channel);
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("option", option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Uses command 331, the same code as setAlarmTime, so replies to the two share one
     * response-timing entry.
     */
    public int setAlarmReTriggerTime(int reTrigger) {
        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("re_trigger", reTrigger);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 331, jsonObject.toString().getBytes());
    }

    protected int setAlarmSoundStatus(int channel, int on, int volume) {
        return sendSignalValue((byte) 0, 353, CmdBuilder.setAlarmSound(channel, on, volume));
    }

    protected int setAlarmSoundStatus(int channel, int on, int volume, int mode) {
        return sendSignalValue((byte) 0, 353, CmdBuilder.setAlarmSoundMode(channel, on, volume, mode));
    }

    protected int setAlarmTime(int channel, int time) {
        return sendSignalValue((byte) 0, 331, CmdBuilder.setAlarmTime(channel, time));
    }

    protected int setArmingInfo(int arming, JSONArray array, int channel) {
        return sendSignalValue((byte) 0, 311, CmdBuilder.setArmingInfo(channel, arming, array));
    }

    protected int setAudioRecCalFlag(int channel, int flag) {
        return sendSignalValue((byte) 0, 333, CmdBuilder.setAudioRecCalFlag(channel, flag));
    }

    protected int setBaseStationTone(int tone) {
        return sendSignalValue((byte) 0, 362, CmdBuilder.setBaseStationTone(m_channel, tone));
    }

    protected int setBitRate(int bitRate, int channel) {
        if (isCatDev) {
            return sendSignalValue((byte) 0, 306, CatCommand.bitRate(channel, bitRate));
        }
        return sendSignalValue((byte) 0, 306, CmdBuilder.setBitRate(channel, bitRate));
    }

    protected int setCameraAiFilterWithChannel(int channel, int option) {
        return sendSignalValue((byte) 0, 370, setAiFilter(channel, option).toString().getBytes());
    }

    protected int setCameraAlarmVolume(int channel, int volume) {
        return sendSignalValue((byte) 0, 21, CmdBuilder.setVolume(channel, volume));
    }

    protected int setCameraAutoAnswer(int autoAnswer) {
        return sendSignalValue((byte) 0, 363, CmdBuilder.setAutoAnswer(autoAnswer));
    }

    /**
     * Only cat devices accept this; for others -999999 is returned without sending anything.
     */
    protected int setCameraBackgroundMode(int channel, int mode, int time) {
        if (isCatDev) {
            return sendSignalValue((byte) 0, 401, CatCommand.backgroundMode(channel, mode, time));
        }
        return -999999;
    }

    protected int setCameraScreenBrightness(int type){
        return sendSignalValue((byte) 0, 43, CmdBuilder.screenBrightness(type));
    }

    protected void setCameraSn(String cameraSn) {
        this.cameraSn = cameraSn;
    }

    protected int setCameraSwitch(int channel, int cameraOn) {
        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("camera_on", cameraOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 17, jsonObject.toString().getBytes());
    }

    protected int setCameraTamperAlarm(int channel, int on) {
        return sendSignalValue((byte) 0, 360, CmdBuilder.setTamperAlarm(channel, on));
    }

    protected int setCameraTone(int channel, int tone) {
        return sendSignalValue((byte) 0, 366, CmdBuilder.setCameraTone(channel, tone));
    }

    protected int setCameraVideoMode(int mode, int channel) {
        return sendSignalValue((byte) 0, 319, CmdBuilder.setVideoMode(channel, mode));
    }

    protected int setCameraVolume(int channel, int volume) {
        return sendSignalValue((byte) 0, 367, CmdBuilder.setCameraVolume(channel, volume));
    }

    public int setCameraWorkMode(int mode, int time, int enable) {
        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("work_mode", mode);
            jsonObject.put("clip_length", time);
            jsonObject.put("re_trigger", enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 25, jsonObject.toString().getBytes());
    }

    /**
     * Base payload with the given channel and stored camera_sn; the JSON methods that call it add
     * their own keys on top.
     */
    protected JSONObject setChannelJson(int channel) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channel);
            jsonObject.put("camera_sn", cameraSn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    protected int setChargeMode(int mode) {
        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 131, jsonObject.toString().getBytes());
    }

    protected void setComDefaultChannel(int m_channel) {
        this.m_channel = m_channel;
    }

    protected int setCorridorLightsMode(int channel, int mode, int time) {
        return sendSignalValue((byte) 0, 349, CmdBuilder.setCorridorLightsMode(channel, mode, time));
    }

    protected int setCorridorLightsSwitch(int channel, int on) {
        return sendSignalValue((byte) 0, 350, CmdBuilder.setCorridorLightsSwitch(channel, on));
    }

    protected int setDeviceAudioVol(int channel, int volume) {
        return sendSignalValue((byte) 0, 325, CmdBuilder.setVolume(channel, volume));
    }

    protected int setDeviceMicVol(int volume) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("volume", volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 377, jsonObject.toString().getBytes());
    }

    protected int setDeviceSceneMode(int sceneMode, List<CameraSceneInfo> list) {
        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("scene_mode", sceneMode);
            JSONArray array = new JSONArray();
            if (list != null) {
                for (CameraSceneInfo info : list) {
                    JSONObject scene = new JSONObject();
                    scene.put("camera_sn", info.getCameraSn());
                    scene.put("record_state", info.isRecordState());
                    scene.put("push_state", info.isPushState());
                    scene.put("camera_alarm_state", info.isCameraAlarmState());
                    scene.put("base_alarm_state", info.isBaseAlarmState());
                    array.put(scene);
                }
            }
            jsonObject.put("camera_scene", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 16, jsonObject.toString().getBytes());
    }

    protected int setGravitySensor(int on) {
        return sendSignalValue((byte) 0, 371, CmdBuilder.sensorSwitch(on));
    }

    protected int setGravitySensor(String sn, int on) {
        return sendSignalValue((byte) 0, 371, CmdBuilder.snSensorSwitch(sn, on));
    }

    protected int setIRMode(int mode, int channel) {
        return sendSignalValue((byte) 0, 308, CmdBuilder.setIrMode(channel, mode));
    }

    protected int setIRMode(int mode, int channel, int startTime, int endTime) {
        return sendSignalValue((byte) 0, 308, CmdBuilder.setIrModeTime(channel, mode, startTime, endTime));
    }

    protected void setJpegStreamCallback(OnJpegStreamCallback mOnJpegStreamCallback) {
        this.mOnJpegStreamCallback = mOnJpegStreamCallback;
    }

    protected int setLightSwitch(int channel, int on) {
        return sendSignalValue((byte) 0, 329, CmdBuilder.setLightSwitch(channel, on));
    }

    protected int setLightSwitch(int channel, int on, int mode) {
        return sendSignalValue((byte) 0, 329, CmdBuilder.setLightSwitchMode(channel, on, mode));
    }

    public void setLogOutSteamListener(LogOutSteamListener mLogOutSteamListener) {
        this.mLogOutSteamListener = mLogOutSteamListener;
    }

    /**
     * Uses command 360, the same code as setCameraTamperAlarm, with the sensor-switch payload.
     */
    protected int setMagnetSensor(int on) {
        return sendSignalValue((byte) 0, 360, CmdBuilder.sensorSwitch(on));
    }

    protected int setMagnetSensor(String sn, int on) {
        return sendSignalValue((byte) 0, 360, CmdBuilder.snSensorSwitch(sn, on));
    }

    protected int setMirrorMode(int mode, int channel) {
        return sendSignalValue((byte) 0, 307, CmdBuilder.setMirrorMode(channel, mode));
    }

    protected int setMotionDetectParam(int enable, int level, int x, int y, int width, int height, int startTime, int endTime, int channel) {
        return sendSignalValue((byte) 0, 304, CmdBuilder.setMotionDetectParam(channel, enable, level, x, y, width, height, startTime, endTime));
    }

    protected int setMotionDetectParam(int channel, int enable, int sensitivity, JSONArray array) {
        return sendSignalValue((byte) 0, 304, CmdBuilder.setMotionDetectArea(channel, cameraSn, sensitivity, enable, array));
    }

    protected int setMotionDetectionLevel(int channel, int level) {
        return sendSignalValue((byte) 0, 337, CmdBuilder.setMotionLevel(channel, level));
    }

    public void setNetworkDetectListener(NetworkDetectListener networkDetectListener) {
        this.networkDetectListener = networkDetectListener;
    }

    protected int setOSDDisplay(int channel, int display) {
        return sendSignalValue((byte) 0, 347, CmdBuilder.setOsdDisplay(channel, display));
    }

    protected int setPIRSensitivity(int sensitivity, int channel) {
        return sendSignalValue((byte) 0, 310, CmdBuilder.setPirSensitivity(channel, sensitivity));
    }

    protected int setPIRSwitch(int on, int channel) {
        return sendSignalValue((byte) 0, 309, CmdBuilder.setPirSwitch(channel, on));
    }

    protected int setPlanAlarmSwitch(int channel, int on, int startTime, int endTime) {
        return sendSignalValue((byte) 0, 345, CmdBuilder.setPlanAlarmSwitch(channel, on, startTime, endTime));
    }

    protected int setPowerFreq(int freq) {
        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("freq", freq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 128, jsonObject.toString().getBytes());
    }

    protected int setPresButtonLed(int channel, int type, int on) {
        return sendSignalValue((byte) 0, 358, CmdBuilder.setPresButtonLed(channel, type, on));
    }

    protected int setQuickVoiceIndex(int index) {
        return sendSignalValue((byte) 0, 374, CmdBuilder.quickVoice(index));
    }

    protected int setRadarSensitivity(int level, int distance) {
        return sendSignalValue((byte) 0, 126, CmdBuilder.setRadarSensitivity(m_channel, level, distance));
    }

    protected int setRecFileLengthByTime(int channel, int type, int length) {
        return sendSignalValue((byte) 0, 303, CmdBuilder.setRecFileLength(channel, type, length));
    }

    protected int setRecFileTime(int channel, int time) {
        return sendSignalValue((byte) 0, 339, CmdBuilder.setRecFileTime(channel, time));
    }

    protected int setRecMode(int channel, int mode) {
        return sendSignalValue((byte) 0, 343, CmdBuilder.setRecMode(channel, mode));
    }

    protected int setRecMode(int channel, int mode, int startTime, int endTime) {
        return sendSignalValue((byte) 0, 343, CmdBuilder.setRecModeTime(channel, mode, startTime, endTime));
    }

    protected void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    /**
     * Stores the value in connectNumber; zero or negative values are ignored and the previous
     * value stays.
     */
    public void setReconnectNum(int connectNumber) {
        if (connectNumber > 0) {
            this.connectNumber = connectNumber;
        }
    }

    protected int setResolution(int resolution, int channel) {
        if (isCatDev) {
            return sendSignalValue((byte) 0, 305, CatCommand.resolution(channel, resolution));
        }
        return sendSignalValue((byte) 0, 305, CmdBuilder.setResolution(channel, resolution));
    }

    protected int setSDCardRecycleFlag(int channel, int flag) {
        return sendSignalValue((byte) 0, 335, CmdBuilder.setSdRecycleFlag(channel, flag));
    }

    protected int setSpotlight(int ctrl) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("ctrl", ctrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 27, jsonObject.toString().getBytes());
    }

    /**
     * The brightness key is added only for values above 0; type 1 sends command 28 and any other
     * type command 27, both with the same payload.
     */
    protected int setSpotlight(int ctrl, int brightness, int type) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("ctrl", ctrl);
            if (brightness > 0) {
                jsonObject.put("spotlight_bri", brightness);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type != 1) {
            return sendSignalValue((byte) 0, 27, jsonObject.toString().getBytes());
        }
        return sendSignalValue((byte) 0, 28, jsonObject.toString().getBytes());
    }

    /**
     * Replaces the listener together with the callback and filters: the old filters are set to
     * status 0 first, and the new audio and video filters receive the current avDataFilter. A null
     * listener only clears mListener and leaves the callback and filters as they were.
     */
    public void setStreamListener(StreamListener listener) {
        if (listener != null) {
            mListener = listener;
            if (callback == null) {
                callback = new SignaCallback(listener);
            } else {
                callback = null;
                callback = new SignaCallback(listener);
            }
            if (m_AVVideoFilter != null) {
                m_AVVideoFilter.setStatus(0);
                m_AVAudioFilter.setStatus(0);
                m_MessgeFilter.setStatus(0);
            }
            m_AVVideoFilter = new VideoFilter(listener);
            m_AVAudioFilter = new AudioFilter(listener);
            m_MessgeFilter = new MessageFilter();
            m_AVAudioFilter.setDataFilter(avDataFilter);
            m_AVVideoFilter.setDataFilter(avDataFilter);
        } else {
            mListener = null;
        }
    }

    protected int setTinkleVolume(int volume) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("volume", volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 383, jsonObject.toString().getBytes());
    }

    protected int setToneLanguage(int language) {
        return sendSignalValue((byte) 0, 300, CmdBuilder.toneLanguage(language));
    }

    protected int setVideoFrameRate(int channel, int frameRate) {
        return sendSignalValue((byte) 0, 355, CmdBuilder.setVideoFrameRate(channel, frameRate));
    }

    protected int setVideoQuality(int quality, int channel) {
        return sendSignalValue((byte) 0, 321, CmdBuilder.setVideoQuality(channel, quality));
    }

    public int setVideoResolution(int resolution, int channel) {
        return sendSignalValue((byte) 0, 13, CmdBuilder.setVideoResolution(channel, resolution));
    }

    protected int setVideoSCATTR(int channel, int brightness, int contrast, int saturation, int sharpness) {
        return sendSignalValue((byte) 0, 341, CmdBuilder.setVideoScattr(channel, brightness, contrast, saturation, sharpness));
    }

    protected int setVoiceCode(String voiceCode) {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("voice_code", voiceCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 129, jsonObject.toString().getBytes());
    }

    /**
     * Uses the stored camera serial; see the overload for the payload.
     */
    protected int setWiFiConnectStatus(int autoConnect) {
        return setWiFiConnectStatus(cameraSn, autoConnect);
    }

    protected int setWiFiConnectStatus(String sn, int autoConnect) {
        JSONObject jsonObject = getJSON(sn);
        try {
            jsonObject.put("auto_connect", autoConnect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 375, jsonObject.toString().getBytes());
    }

    protected int setWideDynaRange(int mode) {
        return sendSignalValue((byte) 0, 127, CmdBuilder.wideDynamicRange(mode));
    }

    public int setxMP2P_CMD_SET_OPT_CHANNEL(int channel) {
        return sendSignalValue((byte) 0, 12, setChannelJson(channel).toString().getBytes());
    }

    /**
     * Logs buff[start..end], end included, as comma-separated signed byte values; toCopyBuff
     * passes writePos - 1 as the end.
     */
    void soutByte(byte[] buff, int start, int end) {

        StringBuffer buffer = new StringBuffer();
        for (int i = start; i <= end; i++) {
            buffer.append("" + (buffer.length() == 0 ? "" : ",") + buff[i]);

        }
        XMLog.log("app--> flag " + buffer.toString());
    }

    protected int startAudioStream() {
        return openDevMic();
    }

    /**
     * Full connect: it records statistics start data, opens the session, and on success starts the
     * message and heartbeat threads and sends the login. The password becomes the VideoFilter and
     * AudioFilter key. On failure the negative handle goes to onConnectfailed. The statistics
     * block afterwards records either the connect time and remote address or the failure, and then
     * closes the record.
     */
    protected int startConnectDevice(ParamConnectDev dev, ParamConnectP2P p2PInfo) {
        try {
            LogStatisticsManager.getInstance().getLogP2PInfo().getTest().setP2p_start_time(System.currentTimeMillis());
            LogStatisticsManager.getInstance().getLogP2PInfo().getTest().setValid(true);
        } catch (Exception e) {
        }
        try {
            if (LogStatisticsManager.getInstance().isLog()) {
                LogP2PInfo.HeaderDTO logHeader = LogStatisticsManager.getInstance().getLogP2PInfo().getHeader();
                logHeader.setProduct(dev.getProduct());
                logHeader.setLog_ver(LogStatisticsManager.getInstance().getLog_ver());
                logHeader.setSn(dev.getSn());
                logHeader.setSdk_ver(IntenetUtil.getVersion());
                getClientInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The login is written right after the reader threads start, so its reply is picked up by
        // MessageThread.
        if (connectInit(dev, p2PInfo) >= 0) {
            openVideo = true;
            startMessgeAVData();
            startConnect(dev.getUserName(), dev.getPassword(), dev.getUserId());
            VideoFilter.setKey(dev.getPassword());
            AudioFilter.setKey(dev.getPassword());
            LogFileManager.get().putP2PLog("登录P2P");
        } else {
            sendConnectfailed(m_handleSession);
        }
        try {
            LogP2PInfo.Test test = LogStatisticsManager.getInstance().getLogP2PInfo().getTest();
            if (LogStatisticsManager.getInstance().isLog()) {
                LogP2PInfo.P2pDTO p2p = LogStatisticsManager.getInstance().getLogP2PInfo().getP2p();
                p2p.setP2p_connect_status(m_handleSession);
                p2p.setP2p_platform("PPCS");
                p2p.setP2p_id(dev.getDid() + "/" + dev.getCameraSn());
                if (m_handleSession >= 0) {
                    test.setP2p_connected_time(System.currentTimeMillis());
                    p2p.setP2p_connect_consume(test.getP2p_connected_time() - test.getP2p_start_time());
                    P2PInfo sessionInfo = getSessionInfo();
                    if (sessionInfo != null) {
                        LogP2PInfo.P2pDTO.P2pInfoDTO infoDTO = new LogP2PInfo.P2pDTO.P2pInfoDTO();
                        infoDTO.setRemote_ip(sessionInfo.getRemoteAddress() + ":" + sessionInfo.getRemoteAddressPort());
                        infoDTO.setModel(sessionInfo.getMode());
                        p2p.setP2p_info(infoDTO);
                    }
                } else {
                    test.setP2p_end_time(System.currentTimeMillis());
                    p2p.setP2p_connect_status(m_handleSession);
                    p2p.setP2p_connect_consume(test.getP2p_end_time() - test.getP2p_start_time());
                    LogStatisticsManager.getInstance().closeP2PInfo(1);
                }
            }
        } catch (Exception e) {
        }
        return m_handleSession;
    }

    /**
     * With init parameters the cat-style login carries the video, mic and resolution choices, and
     * the video and audio readers are started at once for each choice equal to 1. Without them it
     * behaves like the two-argument overload but skips the statistics and filter keys.
     */
    protected int startConnectDevice(ParamConnectDev dev, ParamConnectP2P p2PInfo, ParamInitDev initDev) {
        if (connectInit(dev, p2PInfo) >= 0) {
            openVideo = true;
            startMessgeAVData();
            if (initDev == null) {
                startConnect(dev.getUserName(), dev.getPassword(), dev.getUserId());
                return m_handleSession;
            }
            startConnect(dev.getUserName(), dev.getPassword(), initDev.getEnableVideo(), initDev.getEnableMic(),
                    initDev.getRes());
            if (initDev.getEnableVideo() == 1) {
                startVideoThread();
            }
            if (initDev.getEnableMic() == 1) {
                startDevMic();
            }
        } else {
            sendConnectfailed(m_handleSession);
        }
        return m_handleSession;
    }

    /**
     * Legacy connect through the raw-identifier connectInit, followed by a JSON login with an
     * empty user id.
     */
    @Deprecated
    protected int startConnectDevice(String did, int channel, byte relay, String userName, String passWord) {
        if (connectInit(did, channel, relay, userName, passWord) >= 0) {
            openVideo = true;
            startMessgeAVData();
            startConnect(userName, passWord, "");
        } else {
            sendConnectfailed(m_handleSession);
        }
        return m_handleSession;
    }

    /**
     * Legacy connect that also starts video and mic readers when their flag is 1, using the
     * cat-style login.
     */
    @Deprecated
    protected int startConnectDevice(String did, int channel, byte relay, String userName, String passWord,
                                     int video, int mic, int res) {
        if (connectInit(did, channel, relay, userName, passWord) >= 0) {
            openVideo = true;
            startMessgeAVData();
            startConnect(userName, passWord, video, mic, res);
            if (video == 1) {
                startVideoThread();
            }
            if (mic == 1) {
                startDevMic();
            }
        } else {
            sendConnectfailed(m_handleSession);
        }
        return m_handleSession;
    }

    /**
     * Used by resetDev; it connects with relay byte 14 and the JSON login.
     */
    @Deprecated
    protected int startConnectDevice(String did, int channel, String userName, String passWord) {
        if (connectInit(did, channel, (byte) 14, userName, passWord) >= 0) {
            openVideo = true;
            startMessgeAVData();
            startConnect(userName, passWord, "");
        } else {
            sendConnectfailed(m_handleSession);
        }
        return m_handleSession;
    }

    /**
     * Starts the channel-3 reader once; later calls are ignored while a reader exists, including
     * any new callback they pass.
     */
    public void startCustomChannelReadThread(OnCustomReadCallback readCallback) {
        if (mCustomSignalThread == null) {
            mOnCustomReadCallback = readCallback;
            mCustomSignalThread = new CustomSignalThread();
            mCustomSignalThread.running = true;
            ThreadPoolHelper.remove(mCustomSignalThread);
            ThreadPoolHelper.execute(mCustomSignalThread);
        }
    }

    /**
     * Requests a recording thumbnail (command 118) and, on a successful write, starts the video
     * readers in image mode so getImageData can receive it; if readers are already active, only
     * the live flag is raised.
     */
    protected int startFetchRecThumb(String date, String fileName, int channel) {
        int ret = sendSignalValue((byte) 0x00, 118, CmdBuilder.fetchThumb(channel, date, fileName));
        if (ret >= 0) {
            if (m_threadRecvAVData == null && !m_video_live_Running
                    && !m_image_play_running
                    && !m_video_play_Running) {
                m_image_play_running = true;
                m_threadRecvAVData = new RecvAVDataThread();
                m_threadRecvAVData.start();
                mThParsData = new ParseDataThread();
                mThParsData.start();
            } else {
                m_video_live_Running = true;
            }
            separate_video_run = true;
        }
        return ret;
    }

    /**
     * Starts the heartbeat only when its flag is off. If an old HeartbeatThread is still
     * finishing, m_Heartbeat is non-null, so no new thread is made and the old loop keeps running
     * under the flag set here.
     */
    protected void startHeartbeatThread() {
        if (!m_Heartbeat_running) {
            m_Heartbeat_running = true;
            if (m_Heartbeat == null) {
                m_Heartbeat = new HeartbeatThread();
                m_Heartbeat.start();
            }
        }
    }

    /**
     * A message reader is started only while none is flagged running; non-cat sessions always get
     * the heartbeat as well.
     */
    protected void startMessgeAVData() {
        if (!m_messge_play_running) {
            if (m_MessgeFilter == null) {
                m_MessgeFilter = new MessageFilter();
            }
            m_messge_play_running = true;
            m_ThreadMessgeAVData = new MessageThread();
            m_ThreadMessgeAVData.start();
        }

        if (!isCatDev) {
            startHeartbeatThread();
        }
    }

    /**
     * Cat devices use code 6, others code 10; talkback is marked for resetDev only when the write
     * succeeds, and no reader thread is involved.
     */
    protected int startTalkback() {
        int tryCmdType = -1;
        if (isCatDev) {
            tryCmdType = sendSignalValue((byte) 0x00, 06, CatCommand.startTalk(m_channel));
        } else {
            tryCmdType = sendSignalValue((byte) 0x00, 10, setChannelJson(m_channel).toString().getBytes());
        }
        if (tryCmdType >= 0) {
            m_ResetOpenTalk = true;
        }
        return tryCmdType;
    }

    /**
     * Command 2 on channel 0; on a successful write the stream is remembered for resetDev and the
     * video readers are started.
     */
    protected int startVideoStream() {
        int tryCmdType = sendSignalValue((byte) 0x00, 02, setChannelJson(m_channel).toString().getBytes());

        if (tryCmdType >= 0) {
            m_ResetOpenVideo = true;
            startVideoThread();
        }
        return tryCmdType;
    }

    /**
     * 开启自定义视频流
     */
    public void startVideoStreamThread() {
        m_ResetOpenVideo = true;
        startVideoThread();
    }

    protected int stopAudioStream() {
        return closeDevMic();
    }

    /**
     * Tears down the session: the filters are silenced, every loop flag is cleared, and thread
     * references and statistics are closed. An open handle is force-closed, and that result is
     * returned with the handle set to -1. With no handle but a connect in progress,
     * PPCS_Connect_Break is called and the negative handle from entry is returned. Otherwise the
     * current negative handle is returned.
     */
    protected int stopConnectDevice() {

        if (m_AVVideoFilter != null) {
            m_AVVideoFilter.setStatus(0);
            m_AVAudioFilter.setStatus(0);
            if (m_MessgeFilter != null) {
                m_MessgeFilter.setStatus(0);
            }

        }


        // Captured before the flags change; it is returned only on the PPCS_Connect_Break path.
        int i = m_handleSession;


        m_audio_live_Running = false;
        m_video_live_Running = false;
        m_messge_play_running = false;
        {
            m_audio_play_Running = false;
            m_video_play_Running = false;
            m_image_play_running = false;
            m_threadRecvAVData = null;
            mThParsData = null;
            m_Heartbeat_running = false;
        }
        {
            separate_video_run = false;
            separate_audio_run = false;
        }


        isCreate = false;

        openVideo=false;
        isResetting=false;
        try {
            LogP2PInfo logP2PInfo = LogStatisticsManager.getInstance().getLogP2PInfo();
            if (logP2PInfo != null) {
                logP2PInfo.getTest().setP2p_end_time(System.currentTimeMillis());
                LogStatisticsManager.getInstance().closeP2PInfo(2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        XMLog.log("ForceClose--------->m_handleSession=" + m_handleSession);
        XMLog.log("ForceClose--------->connectting=" + connectting);
        if (m_handleSession >= 0) {
            int ret = PPCS_APIs.PPCS_ForceClose(m_handleSession);
            connectting = false;
            XMLog.log("ForceClose--------->m_handleSession=" + m_handleSession + ", close=" + ret);
            m_handleSession = -1;

            return ret;
        } else if (connectting) {
            PPCS_APIs.PPCS_Connect_Break();
            connectting = false;
            return i;
        }
        return m_handleSession;
    }

    /**
     * 停止自定义通道读取线程
     */
    public void stopCustomChannelReadThread() {
        // Stops and forgets the channel-3 reader and its callback, and also clears the send
        // callback on SignaCallback, so custom-data results stop reaching the app.
        if (mCustomSignalThread != null) {
            mCustomSignalThread.running = false;
            ThreadPoolHelper.remove(mCustomSignalThread);
            mCustomSignalThread = null;
            mOnCustomReadCallback = null;
        }
        if (callback != null) {
            callback.setOnCustomSendCallback(null);
        }

    }

    protected int stopFetchRecThumb() {
        return sendSignalValue((byte) 0x00, 119, CmdBuilder.channel(m_channel));
    }

    /**
     * Same flag and filter reset as stopConnectDevice, but the session stays open and no
     * statistics are closed.
     */
    protected void stopStreamComCtrlBuffer() {
        if (m_AVVideoFilter != null) {
            m_AVVideoFilter.setStatus(0);
            m_AVAudioFilter.setStatus(0);
            m_MessgeFilter.setStatus(0);
        }

        openVideo = false;
        isResetting = false;

        m_audio_live_Running = false;
        m_video_live_Running = false;
        m_messge_play_running = false;
        {
            m_audio_play_Running = false;
            m_video_play_Running = false;
            m_image_play_running = false;
            m_threadRecvAVData = null;
            mThParsData = null;
            m_Heartbeat_running = false;
        }
        {
            separate_video_run = false;
            separate_audio_run = false;
        }
    }

    protected int stopTalkback() {

        int ret = -1;
        if (isCatDev) {
            ret = sendSignalValue((byte) 0x00, 7, CatCommand.stopTalk(m_channel));
        } else {
            ret = sendSignalValue((byte) 0x00, 11, setChannelJson(m_channel).toString().getBytes());
        }
        if (ret >= 0) {
            m_ResetOpenTalk = false;
        }
        return ret;
    }

    /**
     * The flags and thread references are cleared before command 3 is sent, so the readers stop
     * even if the write fails; resetDev will not reopen video afterwards.
     */
    protected int stopVideoStream() {
        m_video_live_Running = false;
        separate_video_run = false;
        XMLog.log(2, "m_TreadSeparateVideoData---> over  1");

        m_ResetOpenVideo = false;
        m_threadRecvAVData = null;
        mThParsData = null;

        JSONObject jsonObject = setChannelJson(m_channel);

        return sendSignalValue((byte) 0x00, 3, jsonObject.toString().getBytes());
    }

    protected int syncDeviceInfo() {
        if (isCatDev) {
            return sendSignalValue((byte) 0x00, 41, CatCommand.syncInfo(m_channel));
        } else {
            return sendSignalValue((byte) 0x00, 41, CmdBuilder.syncInfo(m_channel));
        }
    }

    /**
     * Sends the given time, zone and DST with a fixed 500 as the second argument to
     * CmdBuilder.syncTime.
     */
    protected int syncDeviceTime(long time, int zone, int dst) {
        return sendSignalValue((byte) 0x00, 313, CmdBuilder.syncTime(time, 500, zone, dst));
    }

    protected int syncDeviceTime(long time, int zone, String zoneName, int dst) {
        return sendSignalValue((byte) 0x00, 313, CmdBuilder.syncTimeZone(time, zone, zoneName, dst));
    }

    /**
     * Same command 313, filled from TimeUtil's current time, zone and DST.
     */
    protected int syncDevicetime() {
        return sendSignalValue((byte) 0x00, 313, CmdBuilder.syncTime(TimeUtil.getTime(), 500, TimeUtil.getZone(), TimeUtil.getDst()));
    }

    protected int syncQuickVoice() {
        return sendSignalValue((byte) 0, 373, CmdBuilder.quickVoice());
    }

    protected int manualSnapshot(int channel, int streamType, int encodeType, long ts, int image, int offset) {
        return sendSignalValue((byte) 0, 900, CmdBuilder.snapshot(channel, streamType, encodeType, ts, image, offset));
    }

    protected int manualRecordVideo(int channel, int type) {
        return sendSignalValue((byte) 0, 901, CmdBuilder.manualRecord(type, channel));
    }

    /**
     * Cat devices get code 40 with CatCommand, others code 1004, both for the default channel.
     */
    protected int notifyGateWayNewVersion() {
        if (isCatDev) {
            return sendSignalValue((byte) 0, 40, CatCommand.newVersion(m_channel));
        }
        return sendSignalValue((byte) 0, 1004, CmdBuilder.newVersion(m_channel));
    }

    protected int notifyGateWayNewVersion(int channel) {
        if (isCatDev) {
            return sendSignalValue((byte) 0, 40, CatCommand.newVersion(channel));
        }
        return sendSignalValue((byte) 0, 1004, CmdBuilder.newVersion(channel));
    }

    protected int notifyGateWayNewVersion(String tinkleSn, int upgradeType, int version) {
        return sendSignalValue((byte) 0, 1002, CmdBuilder.tinkleNewVersion(tinkleSn, upgradeType, version));
    }

    protected int notifyTinkleCheckVersion() {

        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 385, jsonObject.toString().getBytes());
    }

    //通知铃音同步
    protected int notifyTinkleSyncRing() {
        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 384, jsonObject.toString().getBytes());
    }

    protected int openCameraMic() {
        return sendSignalValue((byte) 0, 4, setChannelJson(m_channel).toString().getBytes());
    }

    protected int openCameraSpeaker() {
        return sendSignalValue((byte) 0, 6, setChannelJson(m_channel).toString().getBytes());
    }

    protected int optionSDCard(int option) {

        JSONObject jsonObject = getJSON();
        try {
            jsonObject.put("option", option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 23, jsonObject.toString().getBytes());
    }

    /**
     * Requests playback of a recorded file (command 200). On a successful write it starts or keeps
     * the video and audio readers in playback mode, following the same create-or-raise-flag
     * pattern as startVideoThread and startDevMic.
     */
    protected int playDeviceRecordVideo(String cameraSn, String filename, int channel, int playPos) {
        int tryCmdType = sendSignalValue((byte) 0x00, 200, CmdBuilder.playRecord(playPos, cameraSn, filename, channel));
        if (tryCmdType >= 0) {
            if (m_threadRecvAVData == null && !m_video_live_Running
                    && !m_image_play_running
                    && !m_video_play_Running) {
                m_video_play_Running = true;
                m_threadRecvAVData = new RecvAVDataThread();
                m_threadRecvAVData.start();
                mThParsData = new ParseDataThread();
                mThParsData.start();
            } else {
                m_video_play_Running = true;
            }
            separate_video_run = true;


            if (m_threadAudioAVData == null && !m_audio_play_Running
                    && !m_audio_live_Running) {
                m_audio_play_Running = true;
                m_threadAudioAVData = new AudioDataThread();
                m_threadAudioAVData.start();

                separate_audio_run = true;
                m_TreadSeparateAudioData = new SeparateAudioThread();
                m_TreadSeparateAudioData.start();
            } else {
                m_audio_play_Running = true;
                separate_audio_run = true;
            }
        }
        return tryCmdType;
    }

    protected int playQuickReply(String cameraSn, long quickId) {

        JSONObject jsonObject = setChannelJson(m_channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("quick_id", quickId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSignalValue((byte) 0, 380, jsonObject.toString().getBytes());
    }

    protected int playRecOffsetCtrl(int state, int flag) {
        return sendSignalValue((byte) 0x00, 202, CmdBuilder.playOffset(m_channel, state, flag));
    }

    /**
     * Flag 3 stops playback locally through clousePlayDev and returns 0 without sending anything;
     * other flags send command 201, and flag 0 with a successful write also makes sure the readers
     * are running.
     */
    protected int playRecViewCtrl(int channel, int Flag, int speed) {
        if (Flag == 3) {
            clousePlayDev();
            return 0;
        }
        int tryCmdType = sendSignalValue((byte) 0x00, 201, CmdBuilder.playCtrl(channel, Flag, speed));
        if (Flag == 0) {
            if (tryCmdType >= 0) {
                if (m_threadRecvAVData == null && !m_video_live_Running
                        && !m_image_play_running
                        && !m_video_play_Running) {
                    m_video_play_Running = true;
                    m_threadRecvAVData = new RecvAVDataThread();
                    m_threadRecvAVData.start();
                    mThParsData = new ParseDataThread();
                    mThParsData.start();
                } else {
                    m_video_live_Running = true;
                }
                separate_video_run = true;

                if (m_threadAudioAVData == null && !m_audio_play_Running
                        && !m_audio_live_Running) {
                    m_audio_play_Running = true;
                    m_threadAudioAVData = new AudioDataThread();
                    m_threadAudioAVData.start();


                    separate_audio_run = true;
                    m_TreadSeparateAudioData = new SeparateAudioThread();
                    m_TreadSeparateAudioData.start();
                } else {
                    m_audio_play_Running = true;
                    separate_audio_run = true;
                }

            }
        }
        return tryCmdType;
    }

    protected int resetCameraParamWithChannel(int channel) {
        return sendSignalValue((byte) 0x00, 1003, CmdBuilder.resetParam(channel));
    }

    /**
     * Reconnects with the stored DID, channel and credentials, then reopens each stream that was
     * open. A slot in flag is true only when a requested reopen failed, so if any reopen fails,
     * the stop command is sent for every slot that is false. Example: video succeeds and audio
     * fails, so stopVideoStream and stopTalkback are sent; a stream that was not requested also
     * counts as false. Only a full success clears isResetting and calls onReconnectSuccessful.
     */
    protected boolean resetDev() {
        boolean flag[] = new boolean[3];
        flag[0] = true;
        flag[1] = true;
        flag[2] = true;
        if (startConnectDevice(m_DID, m_channel, m_User, m_Password) >= 0) {
            if (m_ResetOpenVideo) {
                int cmd = startVideoStream();
                if (cmd >= 0) {
                    flag[0] = false;
                }
            } else {
                flag[0] = false;
            }

            if (m_ResetOpenAuido) {
                int cmd = openDevMic();
                if (cmd >= 0) {
                    flag[1] = false;
                }
            } else {
                flag[1] = false;
            }

            if (m_ResetOpenTalk) {
                int cmd = startTalkback();
                if (cmd >= 0) {
                    flag[2] = false;
                }
            } else {
                flag[2] = false;
            }

            if (flag[0] || flag[1] || flag[2]) {
                if (!flag[0]) {
                    stopVideoStream();
                }
                if (!flag[1]) {
                    closeDevMic();
                }
                if (!flag[2]) {
                    stopTalkback();
                }
            } else {
                isResetting = false;
                if (mListener != null) {
                    mListener.onReconnectSuccessful();
                }
            }
        }
        return isResetting;
    }

    /**
     * Device feedback for a custom-data transfer: state 1 resends from page index when 0 <= index
     * < size, state 2 lifts the pause set every 10 pages, and any other state cancels the
     * transfer. Nothing happens without an active task.
     */
    public void updateCustomSendState(int state, int size, int index) {
        if (mCustomRunnable != null) {
            switch (state) {
                case 1:
                    if (index >= 0 && index < size) {
                        mCustomRunnable.resumeFrom(index);
                    }
                    break;
                case 2:
                    mCustomRunnable.sendEnabled = true;
                    break;
                default:
                    cancelSendCustomData();
                    break;
            }
        }
    }

    /**
     * Appends the last packet to the ring and then dispatches frames while complete ones are
     * there. The loop stops when findHeader returns -1, either because no marker remains or
     * because a header is waiting for more bytes. That waiting header gets one more dispatch
     * attempt. With init set, the buffered bytes are also logged.
     */
    void toCopyBuff(boolean init) {

        mBuffBean.appendPacket();

        int startFlag;
        while (true) {
            startFlag = mBuffBean.findHeader();
            startIndex = startFlag;
            if (startFlag < 0) {
                break;
            }
            mBuffBean.pendingHeader = PacketCodec.parseHeader(mBuffBean.headerBytes);

            if (mBuffBean.pendingHeader != null) {

                XMLog.log("app---> 包头： " + startIndex + "   length: " + mBuffBean.pendingHeader.m_PacketDataSize + "    包：" + mBuffBean.pendingHeader.m_CurPacketNum + "/" + mBuffBean.pendingHeader.m_PacketCnt + "/" + mBuffBean.pendingHeader.m_FrameNum);
                mBuffBean.dispatchFrame();
            }
        }

        if (startFlag < 0)
            mBuffBean.dispatchFrame();
        if (init) {
            soutByte(mBuffBean.ringBuffer, mBuffBean.readPos, mBuffBean.writePos - 1);
        }
    }

    protected int uploadDeviceLog(int channel) {
        return sendSignalValue((byte) 0, 2000, CmdBuilder.channel(channel));
    }

    /**
     * JPEG reassembly state: reset() sets packetIndex to 1, clears started and length, and creates
     * the 1 MB frame buffer on first use or clears it afterwards.
     */
    private class JpegBuffer {
        private int packetIndex;
        private boolean started;
        private int length;
        private DataBuffer frameBuffer;
        // JPEG 结束标记 FF D9
        byte[] jpegEnd = {-1, -39};
        private StringBuffer logBuffer = new StringBuffer();
        private DataBuffer cacheBuffer = new DataBuffer(102400);

        public void reset() {
            started = false;
            packetIndex = 1;
            length = 0;
            if (frameBuffer == null) {
                frameBuffer = new DataBuffer(1048576);
            } else {
                frameBuffer.clear();
            }
        }
    }

    /**
     * 自定义信令接受线程
     */
    class CustomSignalThread implements Runnable {

        byte[] readBuffer;
        int[] readLength;
        /**
         * Header read from channel 3 whose payload has not been read yet; it stays set across
         * passes while the payload is still arriving.
         */
        public AVStreamHeader pendingHeader;
        /**
         * Time of the last accepted non-final packet; 0 means no transfer in progress, which
         * disables the timeout check.
         */
        public long lastReadTime;
        public boolean running = false;
        byte[] headerBuffer = new byte[24];
        int[] headerLength = new int[]{24};
        // 预期包
        public int expectedPacket = 1;

        /**
         * 回应设备
         *
         * @param errorCode 0:空数据, 1:读取数据错误, 2:读取数据中, 3:读取数据结束
         */
        private void sendResponse(int errorCode, int packetNum, int curPacketNum) {
            // Replies go out as custom command 9999 in JSON; only codes 1 and 2 carry TotalPacket
            // and CurPacket.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("CommId", errorCode);
                if (errorCode == 1 || errorCode == 2) {
                    jsonObject.put("TotalPacket", packetNum);
                    jsonObject.put("CurPacket", curPacketNum);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            XMLog.log("回应设备：" + jsonObject.toString());
            sendCustomCommandID(9999, jsonObject.toString().getBytes());

        }

        @Override
        public void run() {
            // Loops while running, and does nothing while no session handle exists. On each pass
            // it either reports a timeout, reads a header, waits 100 ms for more data, or reads
            // one payload and checks its index against expectedPacket.
            while (running) {
                if (m_handleSession >= 0) {
                    int[] isize = new int[1];
                    int[] osize = new int[1];
                    long dataCurrentTime = System.currentTimeMillis();

                    // A transfer stalled longer than the callback's timeout is abandoned:
                    // onReadTimeOut is called and the next packet must again be number 1.
                    if (mOnCustomReadCallback != null && lastReadTime > 0
                            && dataCurrentTime - lastReadTime > mOnCustomReadCallback.getTimeOut()) {
                        mOnCustomReadCallback.onReadTimeOut();
                        expectedPacket = 1;
                        lastReadTime = 0;
                    } else {
                        // 判断buffer是否有数据
                        int ret = PPCS_APIs.PPCS_Check_Buffer(m_handleSession, (byte) 3, isize, osize);

                        if (mOnCustomReadCallback != null) {
                            if (osize[0] > 0) {
                                mOnCustomReadCallback.onCheckBufferSize(osize[0]);
                            }
                        }

                        if (ret < 0) {
                            continue;
                        }

                        // A 24-byte header is read only when none is pending; an unparsable one is
                        // answered with code 0, and the pass ends so the payload check happens on
                        // the next pass.
                        if (pendingHeader == null && osize[0] >= 24) {
                            PPCS_APIs.PPCS_Read(m_handleSession, (byte) 3, headerBuffer, headerLength,
                                    1000);
                            pendingHeader = PacketCodec.parseHeader(headerBuffer);
                            if (pendingHeader == null) {
                                sendResponse(0, 0, 0);
                            }
                            continue;
                        } else if (pendingHeader == null || osize[0] < pendingHeader.m_PacketDataSize) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        XMLog.log("cur >>> " + pendingHeader.m_CurPacketNum);
                        int dataLen = pendingHeader.m_PacketDataSize;
                        readBuffer = new byte[dataLen];
                        readLength = new int[]{dataLen};
                        PPCS_APIs.PPCS_Read(m_handleSession, (byte) 3, readBuffer, readLength,
                                1000);
                        // 与预期包号不一致时要求重发
                        if (pendingHeader.m_CurPacketNum >= expectedPacket) {

                            int packetNum = pendingHeader.m_PacketCnt;
                            // A packet with a higher index than expected is answered with code 1
                            // and reported through onReadDataError. Packets below the expected
                            // index fall through to the end of the pass and are not delivered.
                            if (expectedPacket != pendingHeader.m_CurPacketNum) {
                                sendResponse(1, packetNum, pendingHeader.m_CurPacketNum);
                                if (mOnCustomReadCallback != null) {
                                    mOnCustomReadCallback.onReadDataError(pendingHeader.m_PacketCnt, pendingHeader.m_CurPacketNum);
                                }
                                continue;
                            } else if (packetNum == pendingHeader.m_CurPacketNum) {
                                expectedPacket = 1;
                                sendResponse(3, 0, 0);
                                lastReadTime = 0;
                            } else {
                                lastReadTime = dataCurrentTime;
                                expectedPacket++;
                                // Progress acknowledgement every 10 packets, for example after
                                // packets 10 and 20 of 25.
                                if (pendingHeader.m_CurPacketNum % 10 == 0) {
                                    sendResponse(2, packetNum, pendingHeader.m_CurPacketNum);
                                }
                            }

                            if (mOnCustomReadCallback == null) {
                                continue;
                            }
                            mOnCustomReadCallback.onReadData(readBuffer, pendingHeader.m_PacketCnt,
                                    pendingHeader.m_CurPacketNum);
                        }
                    }
                    // Cleared after every handled payload, so the next pass starts with a fresh
                    // header read.
                    pendingHeader = null;
                }
            }
        }
    }

    /**
     * 自定义信令发送
     */
    private class CustomSendTask implements Runnable {

        /**
         * Pages a file or byte array out over channel 3 through sendCustomData. The state below is
         * shared with resumeFrom and updateCustomSendState, which run on other threads.
         * sendEnabled pauses and resumes paging, and running ends the loop.
         */
        InputStream fileStream;
        private byte[] pageBuffer;
        public boolean running;
        public boolean sendEnabled;
        int pageNum;
        /**
         * 4072 payload bytes plus the 24-byte header make each write 4096 bytes.
         */
        private final int pageSize = 4072;//4096-24
        private int waitTime = 0;
        int sentLength = 0;
        int totalLength = 0;
        private int skipPage = 0;
        File file;
        OnCustomSendCallback sendCallback;
        byte[] datas;

        public CustomSendTask(File file, OnCustomSendCallback sendCallback) {
            this.file = file;
            this.sendCallback = sendCallback;
        }

        public CustomSendTask(byte[] datas, OnCustomSendCallback sendCallback) {
            this.datas = datas;
            this.sendCallback = sendCallback;
        }

        /**
         * Sends the byte array in pages. The page count is rounded up, and the last page carries
         * what remains. After every tenth page sending pauses until updateCustomSendState(2) or
         * resumeFrom enables it again. A pause longer than 50 × 100 ms reports onSendResult(-1, 0,
         * 0) and ends the task. With no array, onSendResult(0, 0, 0) is reported.
         */
        private void sendData() {
            if (datas != null) {
                running = true;
                sendEnabled = true;
                totalLength = datas.length;
                // Example: 10000 bytes gives 2 full pages and a remainder of 1856, so 3 pages of
                // 4072, 4072 and 1856 bytes.
                int packNumAll = totalLength / pageSize;
                int packRmain = totalLength % pageSize;
                try {
                    if (packRmain > 0) {
                        //如果有余数，就需要添加额外的1包数据
                        packNumAll += 1;
                    }
                    while (running) {
                        if (sendEnabled) {
                            waitTime = 0;
                            pageNum++;
                            int curtPackSize;
                            if (pageNum == packNumAll) {
                                //最后一包
                                curtPackSize = totalLength - sentLength;
                            } else {
                                curtPackSize = pageSize;
                            }
                            pageBuffer = new byte[curtPackSize];
                            System.arraycopy(datas, sentLength, pageBuffer, 0, curtPackSize);
                            sendCustomData(packNumAll, pageNum, curtPackSize, pageBuffer);
                            sentLength += curtPackSize;
                            XMLog.log("length:" + totalLength + " packNum:" + packNumAll + " curPage:" + pageNum + " size:4072");
                            // 控制发包速度
                            if (pageNum > 0 && pageNum % 10 == 0) {
                                sendEnabled = false;
                            }

                            if (sentLength < totalLength) {
                                continue;
                            }
                            // All bytes are sent: the task removes itself through
                            // cancelSendCustomData, which clears running, and then leaves the
                            // loop.
                            cancelSendCustomData();
                        } else {
                            try {
                                waitTime++;
                                Thread.sleep(100);
                                // Each waiting pass sleeps 100 ms; after the 50th the send fails
                                // with -1 and the task ends.
                                if (waitTime < 50) {
                                    continue;
                                }
                                if (sendCallback != null)
                                    sendCallback.onSendResult(-1, 0, 0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        break;
                    }
                    if (file != null) {
                        fileStream.close();

                        mCustomRunnable = null;
                    } else {
                        datas = null;
                        mCustomRunnable = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (sendCallback != null)
                    sendCallback.onSendResult(0, 0, 0);
            }
        }

        /**
         * Same paging as sendData, read from the file one page at a time. The total comes from
         * available() when the stream opens, and a page is counted only when read returns more
         * than 0 bytes. Pages below skipPage are read but not sent, which lets resumeFrom restart
         * from a given page. A missing file reports onSendResult(0, 0, 0).
         */
        private void sendFile() {
            try {
                fileStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (sendCallback != null)
                    sendCallback.onSendResult(0, 0, 0);
            }
            if (fileStream != null) {
                pageBuffer = new byte[pageSize];
                pageNum = 0;
                running = true;
                sendEnabled = true;
                try {
                    totalLength = fileStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int packNumAll = totalLength / pageSize;
                int packRmain = totalLength % pageSize;
                try {
                    if (packRmain > 0) {
                        //如果有余数，就需要添加额外的1包数据
                        packNumAll += 1;
                    }
                    while (running) {
                        if (sendEnabled) {
                            int curtPackSize = fileStream.read(pageBuffer);
                            if (curtPackSize <= 0) {
                                continue;
                            }
                            waitTime = 0;
                            pageNum++;

                            // After resumeFrom(3), skipPage is 4: pages 1 to 3 are read and
                            // dropped, and page 4 is sent again.
                            if (pageNum < skipPage) {
                                continue;
                            }

                            sentLength += curtPackSize;
                            sendCustomData(packNumAll, pageNum, curtPackSize, pageBuffer);
                            // 控制发包速度
                            if (pageNum > 0 && pageNum % 10 == 0) {
                                sendEnabled = false;
                            }

                            if (sentLength < totalLength) {
                                continue;
                            }
                            cancelSendCustomData();
                        } else {
                            try {
                                waitTime++;
                                Thread.sleep(100);
                                if (waitTime < 50) {
                                    continue;
                                }
                                if (sendCallback != null)
                                    sendCallback.onSendResult(-1, 0, 0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        break;
                    }
                    fileStream.close();
                    mCustomRunnable = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (sendCallback != null)
                    sendCallback.onSendResult(0, 0, 0);
            }
        }

        /**
         * Pauses sending and, after 200 ms on a new thread, repositions. A file is reopened and
         * its early pages are skipped by pageNum, while an array continues from offset onModePage
         * × 4072. sendEnabled is set again at the end.
         */
        public void resumeFrom(int onModePage) {
            sendEnabled = false;
            new Thread() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (file != null) {
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                                fileStream = new FileInputStream(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        waitTime = 0;
                        // Example: onModePage 3 gives sentLength 12216, so after page 4 is resent
                        // the count matches the bytes sent through page 4.
                        sentLength = onModePage * pageSize;

                        pageNum = 0;
                        skipPage = onModePage + 1;
                    } else {
                        waitTime = 0;
                        sentLength = onModePage * pageSize;
                        pageNum = onModePage;
                    }

                    sendEnabled = true;
                }
            }.start();
        }

        @Override
        public void run() {
            // A task built from a file sends the file; otherwise it sends the byte array.
            if (file != null) {
                sendFile();
            } else {
                sendData();
            }
        }

    }

    /**
     * Every 2 seconds sends signal 2001 on channel 0 and checks idleTime; more than 15 seconds
     * without a successful read calls stopConnectDevice, which clears m_Heartbeat_running, so the
     * loop ends after the current pass.
     */
    class HeartbeatThread extends Thread {
        @Override
        public void run() {
            super.run();
            heartNum = 0;


            while (m_Heartbeat_running) {

                long time = System.currentTimeMillis();

                if (time - idleTime > 15 * 1000) {
                    XMLog.log("idle stop connect--->");
                    stopConnectDevice();
                }

                heartNum++;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendSignalValue(0, 2001);

            }
            // Cleared so that a later startHeartbeatThread creates a new thread.
            m_Heartbeat = null;

        }
    }

    /**
     * Reads replies on channel 0 for as long as m_messge_play_running is true. A negative
     * buffer-check status tears the session down and reports the status through onConnectfailed. A
     * false isCreate tears it down silently. The request-time map is cleared only when the loop
     * ends through its flag or the break.
     */
    class MessageThread extends Thread {

        // 信令数据接收
        @Override
        public void run() {
            while (m_messge_play_running) {
                if (isCreate) {
                    int rsize;
                    int sat;
                    int[] isize_arr = new int[1];
                    int[] osize_arr = new int[1];
                    sat = PPCS_APIs.PPCS_Check_Buffer(m_handleSession, (byte) 0, isize_arr, osize_arr);
                    rsize = osize_arr[0];

                    if (sat < 0) {
                        stopConnectDevice();
                        sendConnectfailed(sat);
                        return;
                    }
                    getMessage(rsize, sat);
                } else {
                    stopConnectDevice();
                    break;
                }

            }
            responseInfoHashMap.clear();
        }
    }

    class ResetDevThread extends Thread {
    }

    class ImageThread extends Thread {
    }

    class PlayVideoThread extends Thread {
    }

    /**
     * Reads 24-byte audio headers from channel 2 with a 3 s timeout while live or playback audio
     * is flagged; each success refreshes idleTime and goes to the cat or regular audio handler,
     * and a failed read sleeps 50 ms.
     */
    class AudioDataThread extends Thread {
        @Override
        public void run() {
            super.run();
            int[] packetSize = new int[1];
            packetSize[0] = 0;
            while (m_audio_live_Running || m_audio_play_Running) {
                if (m_handleSession != -1) {
                    byte[] head = new byte[24];
                    packetSize[0] = head.length;
                    // 读取包头
                    int ret = PPCS_APIs.PPCS_Read(m_handleSession, (byte) 2, head,
                            packetSize, 3000);
                    if (ret >= 0) {
                        idleTime = System.currentTimeMillis();
                        if (isCatDev) {
                            getCatAudioData(head);
                        } else
                            getAudioData(head, (byte) 2);
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            XMLog.log("ThreadAudioAVData stop -->" + m_threadAudioAVData);
            m_threadAudioAVData = null;
        }
    }

    /**
     * Ends by clearing bufferAudioList.
     */
    class SeparateAudioThread extends Thread {

        @Override
        public void run() {
            separate_video_run = false;
            while (separate_video_run) {
                if (m_handleSession != -1 && bufferAudioList.size() <= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            //清空队列
            bufferAudioList.clear();
        }

    }

    class SeparateVideoThread extends Thread {
    }

    /**
     * Runs parsData until no video, playback or image flag remains set; parsData itself sleeps 20
     * to 30 ms between passes.
     */
    class ParseDataThread extends Thread {
        @Override
        public void run() {

            testSize = 24;
            payload = false;

            while (m_video_live_Running || m_video_play_Running || m_image_play_running) {
                parsData();
            }
        }
    }

    /**
     * Resets the shared buffers and counters before reading, so a restarted stream never parses
     * leftovers from the previous one. It then calls test2 while any video flag is set and the
     * session is open. On exit both thread references are cleared so that the start methods can
     * create new readers.
     */
    class RecvAVDataThread extends Thread {
        @Override
        public void run() {
            this.setPriority(9);
            mJpegFilter.reset();
            mBuffBean = new FrameBuffer();
            useMethod1 = false;
            readVideoBuffer.clear();
            bufferVideoList.clear();

            num = 1;
            readSize = 2048;
            appendSize = 0;
            head = null;

            while (m_video_live_Running || m_video_play_Running || m_image_play_running) {
                if (m_handleSession != -1) {
                    test2();
                }
            }


            m_threadRecvAVData = null;
            mThParsData = null;
            XMLog.log(2, "ThreadRecvAVData---> over");
        }
    }

    /**
     * Fixed 100 KB buffer fed in 512-byte packets by test3. writePos is where the next packet is
     * appended, readPos is where the current header starts, and pendingHeader holds a parsed
     * header whose payload is not complete yet.
     */
    class FrameBuffer {
        int writePos;
        AVStreamHeader pendingHeader;
        int readPos;
        final int packetSize = 512;
        final int ringSize = 100 * 1024;
        final int headerSize = 24;
        byte[] packetData = new byte[packetSize];
        int[] packetLength = new int[]{packetSize};
        final byte[] ringBuffer = new byte[ringSize];
        final byte[] headerBytes = new byte[headerSize];
        final byte[] scanBytes = new byte[4];

        /**
         * Copies data.length bytes from start, wrapping to index 0 at ringSize, and zeroes each
         * byte it copies.
         */
        private void readRing(byte[] data, int start) {

            int len = data.length;
            int i = 0, p = start;
            while (i < len) {
                if (p == ringSize) {
                    p = 0;
                }
                data[i] = ringBuffer[p];
                ringBuffer[p++] = 0;
                i++;
            }
        }

        /**
         * Copies the packet at writePos without wrapping, so writePos + packetLength[0] must stay
         * within ringSize.
         */
        public void appendPacket() {
            System.arraycopy(packetData, 0, ringBuffer, writePos, packetLength[0]);
            writePos += packetLength[0];
        }

        /**
         * Runs only when a header is pending and writePos reaches readPos + 24 + payload size. It
         * copies the payload, moves the bytes from readPos + m_PacketDataSize up to writePos to
         * the front, and sets readPos to 0 and writePos to the number of bytes moved. Then it
         * hands the frame to filterVideo. It returns false while data is still missing.
         */
        public boolean dispatchFrame() {

            if (pendingHeader != null && writePos >= (readPos + pendingHeader.m_PacketDataSize + headerSize)) {

                byte[] videoData = new byte[pendingHeader.m_PacketDataSize];
                int start = readPos + headerSize;
                readRing(videoData, start);
                start = readPos + pendingHeader.m_PacketDataSize;
                int pos = 0;
                do {
                    ringBuffer[pos++] = ringBuffer[start++];
                } while (start < writePos);
                writePos = pos;
                readPos = 0;

                filterVideo(pendingHeader, videoData);

                pendingHeader = null;
                return true;
            }
            return false;
        }

        /**
         * Scans from readPos for a 4-byte SIGN_APP or SIGN_DEV tag and returns its index, or -1.
         * It always returns -1 while a header is pending. Because readRing zeroes what it copies,
         * reading the 24 header bytes erases the tag just found, so the next scan from readPos
         * does not match it again.
         */
        public int findHeader() {

            if (pendingHeader != null) {
                return -1;
            }

            int index = -1;
            int pos = readPos;
            while (pos < ringSize - 5) {
                System.arraycopy(ringBuffer, pos, scanBytes, 0, 4);
                int tag = ByteUtil.bytesToInt(scanBytes);
                if (tag == PacketCodec.SIGN_APP || tag == PacketCodec.SIGN_DEV) {
                    index = pos;
                    break;
                }
                pos++;
            }
            if (index >= 0) {
                readRing(headerBytes, index);
                readPos = index;
            }
            return index;
        }

        /**
         * Replaces the read buffer and restores the length to 512, since PPCS_Read may have
         * changed it to the number of bytes read.
         */
        public void resetPacket() {
            packetData = new byte[packetSize];
            packetLength = new int[]{packetSize};
        }
    }


}
