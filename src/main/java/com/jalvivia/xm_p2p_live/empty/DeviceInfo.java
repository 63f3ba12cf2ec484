/*
 * Plain data holder describing one device: identity strings and a numeric type at the top level,
 * plus a nested Codec for audio and video parameters and a nested Platform for P2P connection
 * settings. Every member is a getter or setter that stores or returns the field as given, with no
 * validation or conversion. Unset strings and nested objects stay null and unset ints stay 0, so
 * callers must check before use. The product id pair is named unevenly: it is read through
 * getProductId but written through setProduct_id.
 */
package com.jalvivia.xm_p2p_live.empty;

public class DeviceInfo {
    

    private int device_type;
    private String product_id;
    private String device_sn;
    private String name;
    private String device_model;
    private Codec codec;
    /**
     * Nested P2P settings; null until setPlatform is called, so getPlatform can return null.
     */
    private Platform mPlatform;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    public String getProductId() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public Codec getCodec() {
        return codec;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public void setPlatform(Platform mPlatform) {
        this.mPlatform = mPlatform;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    /**
     * Audio and video format description; channel_count and sample_rate are plain ints that read 0
     * when never set, and the codec names are free-form strings.
     */
    public static class Codec{

        private String video_codec;

        private int channel_count;
        private int sample_rate;
        private String audio_codec;

        public String getVideo_codec() {
            return video_codec;
        }

        public void setVideo_codec(String video_codec) {
            this.video_codec = video_codec;
        }

        public int getChannel_count() {
            return channel_count;
        }

        public void setChannel_count(int channel_count) {
            this.channel_count = channel_count;
        }

        public int getSample_rate() {
            return sample_rate;
        }

        public void setSample_rate(int sample_rate) {
            this.sample_rate = sample_rate;
        }

        public String getAudio_codec() {
            return audio_codec;
        }

        public void setAudio_codec(String audio_codec) {
            this.audio_codec = audio_codec;
        }
    }

    /**
     * P2P connection settings for the device: its DID, an int p2p_connect value, the P2P password
     * and a service string, each stored exactly as passed.
     */
    public static class Platform{
        private String device_did;
        private int p2p_connect;
        private String p2p_password;
        private String service_string;

        public String getService_string() {
            return service_string;
        }

        public void setService_string(String service_string) {
            this.service_string = service_string;
        }

        public String getDevice_did() {
            return device_did;
        }

        public void setDevice_did(String device_did) {
            this.device_did = device_did;
        }

        public int getP2p_connect() {
            return p2p_connect;
        }

        public void setP2p_connect(int p2p_connect) {
            this.p2p_connect = p2p_connect;
        }

        public String getP2p_password() {
            return p2p_password;
        }

        public void setP2p_password(String p2p_password) {
            this.p2p_password = p2p_password;
        }
    }
}
