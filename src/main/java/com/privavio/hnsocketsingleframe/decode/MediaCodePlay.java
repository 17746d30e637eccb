/*
 * Decodes straight onto the Surface of a SurfaceView; the codec renders each picture and onPicture
 * keeps the base no-op.
 */
package com.privavio.hnsocketsingleframe.decode;

import android.view.SurfaceView;

import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;

/**
 * 解码到 SurfaceView 上显示
 */
public class MediaCodePlay extends MediaCodeBase {

    public MediaCodePlay(HNSingleFrameListener listener) {
        super(listener);
    }

    public void initDecoder(SurfaceView surfaceView) {
        startDecoder(surfaceView.getHolder().getSurface());
    }
}
