/*
 * Holds app-wide constants: preference and message keys, name prefixes and storage paths built
 * from the external storage root plus the app_name string. The paths read that string through
 * MyApplication when this class loads, so it must not be loaded before MyApplication.onCreate has
 * run.
 */
package com.privavio.unity.wifi.sxufo.data;

import android.os.Environment;

import com.privavio.unity.wifi.sxufo.R;

public class AppData {
    public static final String AccountInfoList = "Panor_AccoutInfo";
    public static String DIR_SD = Environment.getExternalStorageDirectory() + "";
    public static final String Path_Photo_Video_Save = DIR_SD + "/" + MyApplication.getMyApplication().getString(R.string.app_name) + "/PhotoVideo";
    public static final String Path_H264_Save = DIR_SD + "/" + MyApplication.getMyApplication().getString(R.string.app_name) + "/H264/";
    /**
     * Same directory as Path_H264_Save.
     */
    public static final String Path_Temp_H264_ACC_Save = DIR_SD + "/" + MyApplication.getMyApplication().getString(R.string.app_name) + "/H264/";
    public static final String SP_SAVE_DINGGAO = "SP_SAVE_DINGGAO";
    public static final String SP_SAVE_NAME = "SP_SAVE_NAME";
    public static final String MSG_Back_Login_Main_Close = "MSG_Back_Login_Main_Close";

    public static final String[] WIFI_NAME_PRE_SKR = new String[]{"SKR", "IPCAM"};
    public static final String HN_SERVER_P2P_LIST = "deviceInfo";
}
