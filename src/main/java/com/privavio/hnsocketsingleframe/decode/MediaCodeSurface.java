/*
 * Decodes onto a caller-supplied Surface, such as the one HsnRender passes to its
 * OnSurfaceCreateListener, so the codec renders without any buffer copies.
 */
package com.privavio.hnsocketsingleframe.decode;

import android.view.Surface;

import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;

/**
 * 解码到 HsnRender 交出的 Surface 上
 */
public class MediaCodeSurface extends MediaCodeBase {

    public MediaCodeSurface(HNSingleFrameListener listener) {
        super(listener);
    }

    public void initDecoder(Surface surface) {
        startDecoder(surface);
    }
}
