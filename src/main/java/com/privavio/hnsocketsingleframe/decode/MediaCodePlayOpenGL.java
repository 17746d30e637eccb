/*
 * Decodes without a Surface, converts every picture to a Bitmap and hands it to listener.onFrame.
 * When photo_codec_flag is set, that same Bitmap is saved first and the flag is cleared, so one
 * photo is taken per request.
 */
package com.privavio.hnsocketsingleframe.decode;

import android.graphics.Bitmap;
import android.media.MediaCodec;

import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;

import java.nio.ByteBuffer;

/**
 * 调用者自己渲染：每幅画面转为 Bitmap 交给监听；置位 photo_codec_flag 后下一幅存为照片
 */
public class MediaCodePlayOpenGL extends MediaCodeBase {

    public boolean photo_codec_flag = false;

    public MediaCodePlayOpenGL(HNSingleFrameListener listener) {
        super(listener);
    }

    public void initDecoder() {
        startDecoder(null);
    }

    @Override
    protected void onPicture(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        Bitmap bitmap = toBitmap(buffer, info);
        if (photo_codec_flag) {
            savePhoto(bitmap, listener);
            photo_codec_flag = false;
        }
        listener.onFrame(bitmap);
    }
}
