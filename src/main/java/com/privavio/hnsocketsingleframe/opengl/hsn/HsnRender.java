/*
 * Renderer that gives a video decoder a Surface backed by an external OES texture, then redraws
 * whenever that Surface receives a frame. onSurfaceCreated builds the texture, shader program,
 * SurfaceTexture and Surface, and passes the Surface to OnSurfaceCreateListener, so that listener
 * must be set before the GL surface is created. Each decoded frame triggers onFrameAvailable, then
 * requestRender, then onDrawFrame, which latches the frame and draws it full-screen only when
 * renderType is 2. talkPhoto sets a flag on the caller's thread; the next onDrawFrame reads back
 * the framebuffer and saves it through MediaCodeBase.savePhoto, reporting to the
 * HNSingleFrameListener set here.
 */
package com.privavio.hnsocketsingleframe.opengl.hsn;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;
import com.privavio.hnsocketsingleframe.decode.MediaCodeBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * HsnGLSurfaceView 的渲染器：解码器画到 OES 纹理上，渲染类型为 2 时把纹理画满控件
 */
public class HsnRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "HsnRender";

    /**
     * Passes the position through unchanged and multiplies the texture coordinate by the
     * SurfaceTexture transform, which corrects the orientation and cropping of the decoder's
     * output.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * External OES textures need this extension and the samplerExternalOES type; a plain sampler2D
     * cannot read them.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // x, y, s, t
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};

    public interface OnSurfaceCreateListener {
        void onSurfaceCreate(Surface surface);
    }

    private GLSurfaceView glSurfaceView;
    private HNSingleFrameListener listener;
    private OnSurfaceCreateListener onSurfaceCreateListener;
    /**
     * Only 2 draws the picture; any other value clears the view and just consumes frames.
     */
    private int renderType = 0;
    private int textureId, program;
    private SurfaceTexture surfaceTexture;
    private FloatBuffer quad;
    private float[] texMatrix = new float[16];
    private int viewWidth, viewHeight;
    /**
     * volatile because talkPhoto writes it on the caller's thread and onDrawFrame reads it on the
     * GL thread.
     */
    private volatile boolean isPhoto = false;
    /**
     * Target photo size; 0 or less means the view size is used.
     */
    private int photoWidth, photoHeight;

    public HsnRender(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        // glVertexAttribPointer reads native memory, so it needs a direct buffer in native byte
        // order: 16 floats * 4 bytes = 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures only allow clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        // Created on the GL thread so it binds to this context's texture; updateTexImage must
        // later run on the same thread.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        // The Surface is handed out only here; if no listener is set yet, no decoder ever gets it.
        if (onSurfaceCreateListener != null)
            onSurfaceCreateListener.onSurfaceCreate(surface);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        Log.d(TAG, "loadShader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // 取走最新的画面，否则解码器会被堵住
        surfaceTexture.updateTexImage();
        if (renderType == 2) {
            surfaceTexture.getTransformMatrix(texMatrix);
            GLES20.glUseProgram(program);
            int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
            int aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            quad.position(0);
            // Stride 16 bytes is one vertex (4 floats); position 0 reads x,y and position 2 reads
            // s,t from the same buffer.
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(aPosition);
            quad.position(2);
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(aTexCoord);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        // Checked after drawing and before the buffer swap, so glReadPixels gets the frame just
        // drawn.
        if (isPhoto) {
            isPhoto = false;
            savePixels();
        }
    }

    /**
     * 读出刚画好的一帧，上下翻转并缩放到视频大小后存为照片
     */
    private void savePixels() {
        // The RGBA read-back takes 4 bytes per pixel; a 1280x720 view needs 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        // ARGB_8888 bitmaps store bytes in R,G,B,A order, so the GL_RGBA bytes copy over
        // unchanged.
        bitmap.copyPixelsFromBuffer(pixels);
        // 还没有视频大小时按控件大小保存
        Matrix matrix = new Matrix();
        // glReadPixels returns rows bottom-up, so the negative y scale flips the image while
        // resizing it. Example: a 1280x720 view and a 640x480 video give scales 0.5 and -0.667,
        // which produce a 640x480 upright photo.
        matrix.postScale(photoWidth > 0 ? (float) photoWidth / viewWidth : 1f,
                photoHeight > 0 ? -(float) photoHeight / viewHeight : -1f);
        MediaCodeBase.savePhoto(Bitmap.createBitmap(bitmap, 0, 0, viewWidth, viewHeight, matrix, true), listener);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Called whenever the decoder posts a frame; with RENDERMODE_WHEN_DIRTY this is what makes
        // onDrawFrame run.
        glSurfaceView.requestRender();
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    public void setHNSingleFrameListener(HNSingleFrameListener listener) {
        this.listener = listener;
    }

    public void setOnSurfaceCreateListener(OnSurfaceCreateListener onSurfaceCreateListener) {
        this.onSurfaceCreateListener = onSurfaceCreateListener;
    }

    /**
     * 拍照：下一次绘制后读出像素
     *
     * @param width  视频宽
     * @param height 视频高
     */
    public void talkPhoto(int width, int height) {
        photoWidth = width;
        photoHeight = height;
        isPhoto = true;
        // Forces a draw even if no new video frame arrives, so the photo is taken promptly.
        glSurfaceView.requestRender();
    }
}
