package com.privavio.hnsocketsingleframe.Listener;

import android.graphics.Bitmap;

import java.io.File;

/**
 * 视频模块的回调
 */
public interface HNSingleFrameListener {

    /**
     * 拍照已保存
     *
     * @param file 照片文件
     */
    void onPhotoSaved(File file);

    /**
     * 解码出的一帧画面，仅 initUDP(context, listener) 由调用者自己渲染时回调
     *
     * @param bitmap 画面
     */
    void onFrame(Bitmap bitmap);
}
