/*
 * Groups one session's statistics into five nested sections: test timings, video stream counters,
 * client device, log header and P2P connection. Each section is created eagerly, so a caller can
 * fill it through its getter without a null check. Field names are snake_case because Gson writes
 * field names as JSON keys, so renaming a field changes the uploaded JSON. Test alone gives a
 * getter and a setter for each field; the other sections are mostly set-only.
 */
package com.xm.xm_log_lib.statistics;

/**
 * Statistics of one P2P session, filled by P2PCameraClient and uploaded as JSON (Gson) once.
 */
public class LogP2PInfo {
    /**
     * Initialized here rather than lazily, so getTest never returns null and a fresh instance
     * serializes with each section present.
     */
    private Test test = new Test();
    private AvStreamDTO av_stream = new AvStreamDTO();
    private ClientDTO client = new ClientDTO();
    private HeaderDTO header = new HeaderDTO();
    private P2pDTO p2p = new P2pDTO();

    public Test getTest() {
        return test;
    }

    public AvStreamDTO getAv_stream() {
        return av_stream;
    }

    public ClientDTO getClient() {
        return client;
    }

    public HeaderDTO getHeader() {
        return header;
    }

    public P2pDTO getP2p() {
        return p2p;
    }

    public static class Test {
        /**
         * Starts false until setValid(true) is called.
         */
        private boolean valid;
        private long p2p_start_time;
        private long p2p_connected_time;
        private long p2p_end_time;
        private long p2p_stream_time;

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public long getP2p_start_time() {
            return p2p_start_time;
        }

        public void setP2p_start_time(long p2p_start_time) {
            this.p2p_start_time = p2p_start_time;
        }

        public long getP2p_connected_time() {
            return p2p_connected_time;
        }

        public void setP2p_connected_time(long p2p_connected_time) {
            this.p2p_connected_time = p2p_connected_time;
        }

        public long getP2p_end_time() {
            return p2p_end_time;
        }

        public void setP2p_end_time(long p2p_end_time) {
            this.p2p_end_time = p2p_end_time;
        }

        public long getP2p_stream_time() {
            return p2p_stream_time;
        }

        public void setP2p_stream_time(long p2p_stream_time) {
            this.p2p_stream_time = p2p_stream_time;
        }

        /** From the start of the connect to the first stream. */
        public long getIntervalTime() {
            // Plain subtraction with no check: start 1000 and stream 3400 give 2400, while a
            // stream time still at 0 gives a negative result.
            return p2p_stream_time - p2p_start_time;
        }
    }

    /**
     * v_stream_time and v_stream_first_consume have setters only. The totals also have getters, so
     * a caller can read and increment them, as in getV_stream_f_total() + 1.
     */
    public static class AvStreamDTO {
        private long v_stream_time;
        private long v_stream_total;
        private int v_stream_if_total;
        private int v_stream_f_total;
        private long v_stream_first_consume;

        public void setV_stream_time(long v_stream_time) {
            this.v_stream_time = v_stream_time;
        }

        public long getV_stream_total() {
            return v_stream_total;
        }

        public void setV_stream_total(long v_stream_total) {
            this.v_stream_total = v_stream_total;
        }

        public int getV_stream_if_total() {
            return v_stream_if_total;
        }

        public void setV_stream_if_total(int v_stream_if_total) {
            this.v_stream_if_total = v_stream_if_total;
        }

        public int getV_stream_f_total() {
            return v_stream_f_total;
        }

        public void setV_stream_f_total(int v_stream_f_total) {
            this.v_stream_f_total = v_stream_f_total;
        }

        public void setV_stream_first_consume(long v_stream_first_consume) {
            this.v_stream_first_consume = v_stream_first_consume;
        }
    }

    /**
     * The strings stay null until set, and with Gson's defaults they are then left out of the
     * JSON. network is an int and is always written, as 0 when unset.
     */
    public static class ClientDTO {
        private String model;
        private String mfr;
        private String app_id;
        private String system_ver;
        private String system;
        private int network;

        public void setModel(String model) {
            this.model = model;
        }

        public void setMfr(String mfr) {
            this.mfr = mfr;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public void setSystem_ver(String system_ver) {
            this.system_ver = system_ver;
        }

        public void setSystem(String system) {
            this.system = system;
        }

        public void setNetwork(int network) {
            this.network = network;
        }
    }

    /**
     * Set-only section: all four fields are strings that Gson omits while they are null.
     */
    public static class HeaderDTO {
        private String product;
        private String log_ver;
        private String sn;
        private String sdk_ver;

        public void setProduct(String product) {
            this.product = product;
        }

        public void setLog_ver(String log_ver) {
            this.log_ver = log_ver;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setSdk_ver(String sdk_ver) {
            this.sdk_ver = sdk_ver;
        }
    }

    /**
     * p2p_connect_consume is kept as given, not computed from the Test timings.
     */
    public static class P2pDTO {
        private int p2p_connect_status;
        private String p2p_platform;
        private String p2p_id;
        private long p2p_connect_consume;
        /**
         * Stays null until setP2p_info is called, and Gson omits null fields by default, so the
         * p2p_info key is absent from the JSON until then.
         */
        private P2pInfoDTO p2p_info;

        public void setP2p_connect_status(int p2p_connect_status) {
            this.p2p_connect_status = p2p_connect_status;
        }

        public void setP2p_platform(String p2p_platform) {
            this.p2p_platform = p2p_platform;
        }

        public void setP2p_id(String p2p_id) {
            this.p2p_id = p2p_id;
        }

        public void setP2p_connect_consume(long p2p_connect_consume) {
            this.p2p_connect_consume = p2p_connect_consume;
        }

        public void setP2p_info(P2pInfoDTO p2p_info) {
            this.p2p_info = p2p_info;
        }

        /**
         * Nested static class, so it is created on its own and attached with setP2p_info rather
         * than reached through a getter.
         */
        public static class P2pInfoDTO {
            private String remote_ip;
            private int model;

            public void setRemote_ip(String remote_ip) {
                this.remote_ip = remote_ip;
            }

            public void setModel(int model) {
                this.model = model;
            }
        }
    }
}
