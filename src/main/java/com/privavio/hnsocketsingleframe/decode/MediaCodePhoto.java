/*
 * Decodes without a Surface so every picture arrives as a YUV buffer. While photo_codec_flag is
 * clear, pictures are discarded. Setting the flag makes the next picture be converted and saved,
 * then the flag is cleared, so each request yields one photo.
 */
package com.privavio.hnsocketsingleframe.decode;

import android.media.MediaCodec;

import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;

import java.nio.ByteBuffer;

/**
 * 拍照用的解码器，只收到关键帧；置位 photo_codec_flag 后下一幅画面存为照片
 */
public class MediaCodePhoto extends MediaCodeBase {

    public boolean photo_codec_flag = false;

    public MediaCodePhoto(HNSingleFrameListener listener) {
        super(listener);
    }

    public void initDecoder() {
        startDecoder(null);
    }

    @Override
    protected void onPicture(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (photo_codec_flag) {
            savePhoto(toBitmap(buffer, info), listener);
            photo_codec_flag = false;
        }
    }
}
