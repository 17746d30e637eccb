/*
 * GLSurfaceView that asks for an OpenGL ES 2.0 context and installs an HsnRender built with this
 * view, so that the renderer can request redraws.
 */
package com.privavio.hnsocketsingleframe.opengl.hsn;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * OpenGL ES 2.0 的视频显示控件，由 HsnRender 绘制
 */
public class HsnGLSurfaceView extends GLSurfaceView {

    private HsnRender hsnRender;

    public HsnGLSurfaceView(Context context) {
        this(context, null);
    }

    public HsnGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer, which creates the GL thread with this client version.
        setEGLContextClientVersion(2);
        hsnRender = new HsnRender(this);
        setRenderer(hsnRender);
        // 有新画面时才绘制
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public HsnRender getHsnRender() {
        return hsnRender;
    }
}
