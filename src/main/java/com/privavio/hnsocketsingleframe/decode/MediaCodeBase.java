/*
 * Wraps one MediaCodec H.264 decoder. startDecoder creates and starts it, onFrame feeds one frame
 * and drains every ready output buffer into onPicture, and release stops it. With a Surface the
 * codec draws each picture itself and onPicture stays a no-op; without one, subclasses get the raw
 * YUV buffer and turn it into a Bitmap with toBitmap. startDecoder, onFrame and release hold the
 * same object lock, so a frame is never fed while the codec is being stopped. mediaCodec is null
 * before a successful start and after release, and onFrame drops frames in those states.
 */
package com.privavio.hnsocketsingleframe.decode;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;
import com.privavio.hnsocketsingleframe.socket.HNSocketSingleFrameUDP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 四个解码器共用的部分：创建 H.264 解码器，送入一帧，取出解码后的画面
 */
public abstract class MediaCodeBase {

    private static final String MIME = "video/avc";
    /**
     * 配置解码器用的画面大小，实际大小以解码器输出格式为准
     */
    private static final int VIDEO_WIDTH = 640, VIDEO_HEIGHT = 480;
    /**
     * Microseconds onFrame waits for a free input buffer; if none frees up within 10 ms the frame
     * is not queued.
     */
    private static final long TIMEOUT_US = 10000;

    protected String TAG = getClass().getSimpleName();
    protected HNSingleFrameListener listener;

    private MediaCodec mediaCodec;
    /**
     * True only when configured with a Surface; passed to releaseOutputBuffer so that the codec
     * draws the buffer on that Surface instead of discarding it.
     */
    private boolean render;
    /**
     * Last format reported by INFO_OUTPUT_FORMAT_CHANGED; until then it is null,
     * getVideoWidth/Height return 0 and toBitmap has no layout to work from.
     */
    private MediaFormat outputFormat;
    /**
     * Counts queued frames to build increasing presentation timestamps.
     */
    private long frameIndex = 0;

    public MediaCodeBase(HNSingleFrameListener listener) {
        this.listener = listener;
    }

    /**
     * 创建并启动解码器
     *
     * @param surface 输出的 Surface，为 null 时画面留在输出缓冲区
     */
    protected synchronized void startDecoder(Surface surface) {
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(MIME);
            codec.configure(MediaFormat.createVideoFormat(MIME, VIDEO_WIDTH, VIDEO_HEIGHT), surface, null, 0);
            codec.start();
            // mediaCodec is assigned only after start succeeds, so onFrame never sees a
            // half-configured codec; on any exception it stays null.
            render = surface != null;
            mediaCodec = codec;
        } catch (Exception e) {
            Log.e(TAG, "initDecoder: " + e);
        }
    }

    /**
     * 送入一帧（起始码开头），并取出所有已解码的画面
     *
     * @param frame  视频帧
     * @param offset 开始下标
     * @param length 长度
     */
    public synchronized void onFrame(byte[] frame, int offset, int length) {
        // 解码器还没创建或已释放，丢弃这一帧
        if (mediaCodec == null)
            return;
        try {
            int inIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(inIndex);
                input.clear();
                input.put(frame, offset, length);
                // Timestamps are frameIndex * 33000 microseconds, so frames 0, 1 and 2 get 0,
                // 33000 and 66000.
                mediaCodec.queueInputBuffer(inIndex, 0, length, frameIndex++ * 33000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A timeout of 0 polls without blocking; the loop drains every ready output and ends
            // at INFO_TRY_AGAIN_LATER, while other negative codes just lead to the next dequeue.
            int outIndex = mediaCodec.dequeueOutputBuffer(info, 0);
            while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = mediaCodec.getOutputFormat();
                } else if (outIndex >= 0) {
                    try {
                        onPicture(mediaCodec.getOutputBuffer(outIndex), info);
                    } finally {
                        // Runs in finally so the buffer goes back to the codec even if onPicture
                        // throws; otherwise the codec would run out of output buffers and stall.
                        mediaCodec.releaseOutputBuffer(outIndex, render);
                    }
                }
                outIndex = mediaCodec.dequeueOutputBuffer(info, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "onFrame: " + e);
        }
    }

    /**
     * 一幅解码后的画面，输出到 Surface 时 buffer 为 null
     */
    protected void onPicture(ByteBuffer buffer, MediaCodec.BufferInfo info) {
    }

    public synchronized void release() {
        if (mediaCodec == null)
            return;
        try {
            mediaCodec.stop();
            mediaCodec.release();
        } catch (Exception e) {
            Log.e(TAG, "release: " + e);
        }
        // Cleared even when stop or release threw, so later onFrame calls return early.
        mediaCodec = null;
    }

    public int getVideoWidth() {
        MediaFormat f = outputFormat;
        if (f == null)
            return 0;
        // The crop rectangle is inclusive: crop-left 0 and crop-right 639 give 640. Without crop
        // keys it falls back to KEY_WIDTH.
        return f.containsKey("crop-right") ? f.getInteger("crop-right") - f.getInteger("crop-left") + 1 : f.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getVideoHeight() {
        MediaFormat f = outputFormat;
        if (f == null)
            return 0;
        return f.containsKey("crop-bottom") ? f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1 : f.getInteger(MediaFormat.KEY_HEIGHT);
    }

    /**
     * YUV420 画面（平面 I420 或半平面 NV12）转为 Bitmap
     */
    protected Bitmap toBitmap(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        MediaFormat f = outputFormat;
        int width = getVideoWidth(), height = getVideoHeight();
        // stride is the byte distance between rows and sliceHeight is the row count of the luma
        // plane; both can exceed the visible size, so they, not width and height, locate the
        // chroma data.
        int stride = f.containsKey("stride") ? f.getInteger("stride") : f.getInteger(MediaFormat.KEY_WIDTH);
        int sliceHeight = f.containsKey("slice-height") ? f.getInteger("slice-height") : f.getInteger(MediaFormat.KEY_HEIGHT);
        boolean planar = f.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                && f.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        // The chroma data starts right after the luma plane: with stride 640 and sliceHeight 480,
        // uStart = info.offset + 307200.
        int uStart = info.offset + stride * sliceHeight;
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int u, v;
                if (planar) {
                    // In I420 each 2x2 block shares one U byte in a half-width plane, with the V
                    // plane following (stride/2)*(sliceHeight/2) bytes later. Example with stride
                    // 640, sliceHeight 480 and pixel (x=3, y=5): U is at uStart + 2*320 + 1 and V
                    // is 76800 bytes further on.
                    int c = uStart + (y / 2) * (stride / 2) + x / 2;
                    u = buffer.get(c) & 0xff;
                    v = buffer.get(c + (stride / 2) * (sliceHeight / 2)) & 0xff;
                } else {
                    // In NV12 one full-stride row holds interleaved U,V pairs for two luma rows; x
                    // & ~1 picks the even byte (U) and +1 the V. Pixel (3,5) reads uStart + 2*640
                    // + 2.
                    int c = uStart + (y / 2) * stride + (x & ~1);
                    u = buffer.get(c) & 0xff;
                    v = buffer.get(c + 1) & 0xff;
                }
                // Luma is one byte per pixel at row y*stride, so the padding past width is
                // skipped.
                colors[y * width + x] = yuv2rgb(buffer.get(info.offset + y * stride + x) & 0xff, u, v);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    // BT.601
    private static int yuv2rgb(int y, int u, int v) {
        // Integer BT.601 studio-range conversion scaled by 256, with +128 for rounding. For y=16,
        // u=v=128, c=d=e=0 gives black. For y=235, c=65262, and (65262+128)>>8 = 255 gives white.
        int c = 298 * (y - 16), d = u - 128, e = v - 128;
        int r = clamp((c + 409 * e + 128) >> 8);
        int g = clamp((c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((c + 516 * d + 128) >> 8);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }

    /**
     * 保存为 <毫秒>.jpeg 到 HNSocketSingleFrameUDP 的存储地址，并通知监听
     */
    public static void savePhoto(Bitmap bitmap, HNSingleFrameListener listener) {
        // The directory comes from the HNSocketSingleFrameUDP singleton, and the file is named by
        // the current time in milliseconds.
        File file = new File(HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP().getPath(), System.currentTimeMillis() + ".jpeg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Log.d("MediaCodeBase", "savePhoto: " + file);
            // Called on whatever thread ran savePhoto, only after the file has been written and
            // closed.
            listener.onPhotoSaved(file);
        } catch (IOException e) {
            Log.e("MediaCodeBase", "savePhoto: " + e);
        }
    }
}
