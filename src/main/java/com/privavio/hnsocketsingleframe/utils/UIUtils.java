/*
 * Small helpers for the video code: hex-dumping bytes for logs, and deleting a file only when it
 * exists.
 */
package com.privavio.hnsocketsingleframe.utils;

import java.io.File;

/**
 * 视频模块的工具类
 */
public class UIUtils {

    /**
     * 字节数组转十六进制文本，用于日志
     *
     * @param buffer 数据
     * @return 如 "03 00 01 "
     */
    public static String byte2hex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            // & 0xff makes negative bytes print as two digits, so -1 becomes "FF " instead of a
            // sign-extended value.
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 删除文件，文件不存在时不做任何事
     *
     * @param path 文件路径
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
