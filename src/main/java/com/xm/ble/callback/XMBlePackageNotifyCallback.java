/*
 * Decodes notification bytes as text, logs them and parses them as JSON into BleData. Any cmd
 * other than XM_BLE_CMD_PROB_AES goes to the subclass hook; that cmd instead joins the manager's
 * code, a fixed string, the current device name and the payload's random value into a key string
 * for XMBleManager.setAES.
 */
package com.xm.ble.callback;

import com.google.gson.Gson;
import com.xm.ble.XMBleCmd;
import com.xm.ble.XMBleManager;
import com.xm.ble.bean.BleData;
import com.xm.ble.data.BleDevice;

public abstract class XMBlePackageNotifyCallback extends XMBleNotifyCallback {
    private Gson gson;
    public XMBlePackageNotifyCallback(){
        gson = new Gson();
    }
    @Override
    public void onBleSignalReception(byte[] data) {
        String all = "";
        try {

            // Uses the platform default charset.
            all = new String(data);

            XMBleManager.getInstance().log("收到消息："+all);

            BleData bleData = gson.fromJson(all, BleData.class);
            bleData.setMsg(all);
            int cmd = bleData.getCmd();
            if (cmd != XMBleCmd.XM_BLE_CMD_PROB_AES){
                onBleSignalReception(bleData);
            }else {
                //收到随机值, 拼接 key
                String code = XMBleManager.getInstance().getCode();
                BleDevice currentDevice = XMBleManager.getInstance().getCurrentDevice();
                String random = bleData.getPayload().getRandom();
                String keyStr = code + "salt-placeholder" + currentDevice.getName() + random;
                XMBleManager.getInstance().setAES(keyStr);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public abstract void onBleSignalReception(BleData bleData);

}
