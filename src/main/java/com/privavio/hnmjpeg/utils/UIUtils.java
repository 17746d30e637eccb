/*
 * Reads the SSID of the current Wi-Fi connection through the application context's WifiManager. It
 * returns an empty string when the manager, the connection info or the SSID is missing or unknown,
 * and otherwise strips every double quote from the SSID.
 */
package com.privavio.hnmjpeg.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class UIUtils {

    /**
     * 当前连接的WiFi名称，去掉引号；没有连接时返回""
     */
    public static String getConnectWifiSsid3(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            return "";
        }
        return wifiInfo.getSSID().replace("\"", "");
    }
}
