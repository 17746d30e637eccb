package com.zennetor.hn_photovideo_ftp.data;

/**
 * 相册使用应用的保存路径：Path_Photo_Video_Save 与应用的是同一个文件夹
 */
public class AppData extends com.privavio.unity.wifi.sxufo.data.AppData {
}
