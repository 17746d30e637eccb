/*
 * Receives video over UDP port 6666, rebuilds whole H.264 frames from fragmented datagrams, and
 * feeds them to one of three decoder setups, chosen by which initUDP overload ran. A background
 * thread started by initUDP does the receiving. Each complete frame goes through fengbao, either
 * straight to video_decode or, when setBufferNum set a buffer size beforehand, into a queue. A
 * Timer drains that queue through the handler at an adaptive 25, 33 or 40 ms rate. video_decode
 * holds back other frames until the first SPS and, while recording is on, appends frames to an
 * H.264 file that hn_socket_video later turns into an MP4, while short command packets go back to
 * the device from the same socket on their own threads.
 */
package com.privavio.hnsocketsingleframe.socket;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;
import com.privavio.hnsocketsingleframe.R;
import com.privavio.hnsocketsingleframe.decode.MediaCodePhoto;
import com.privavio.hnsocketsingleframe.decode.MediaCodePlay;
import com.privavio.hnsocketsingleframe.decode.MediaCodePlayOpenGL;
import com.privavio.hnsocketsingleframe.decode.MediaCodeSurface;
import com.privavio.hnsocketsingleframe.opengl.hsn.HsnGLSurfaceView;
import com.privavio.hnsocketsingleframe.opengl.hsn.HsnRender;
import com.privavio.hnsocketsingleframe.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * UDP SocketSingleFrame连接设备
 */
public class HNSocketSingleFrameUDP {

    /**
     * Single shared instance, created lazily by getHNSocketSingleFrameUDP; all the receive, decode
     * and recording state below belongs to it.
     */
    private static HNSocketSingleFrameUDP hnSocketSingleFrameUDP = null;
    private String TAG = "HNSocketSingleFrameUDP";

    private WifiManager manager;
    private WifiManager.MulticastLock lock;
    private DatagramSocket socket = null;
    private Context context;

    private SurfaceView surface;
    /**
     * isRev keeps the receive loop alive until hn_UDP_release; isplay, cleared by hn_UDP_Pause,
     * makes the loop drop video datagrams while the socket stays open.
     */
    private boolean isplay = true, isRev = true;

    private Handler msghandler;
    /**
     * Delay in ms before the first timer tick after initUDP or resume.
     */
    private int delay_time = 200;

    private Thread thread;
    private Timer timer;
    private TimerTask task;

    /**
     * Holds copies of complete frames waiting for timer ticks; stays null when no buffer size was
     * set, and then frames are decoded on the receive thread.
     */
    private Queue videoQueue = null;

    private String Path;

    /**
     * Becomes true at the first SPS; until then only SPS and PPS frames reach the decoders. Pause
     * and release reset it.
     */
    private boolean is_sps_pps_ready = false;

    /**
     * Set while recording is requested by hn_socket_video.
     */
    private boolean is_video_flag = false;
    /**
     * True once the recording file has been started at an SPS or PPS frame, so later frames may be
     * appended to it.
     */
    private boolean is_video_i_ready_flag = false;

    /**
     * Command bytes read by SendUDPThread; only the first three are used, and an array passed to
     * send_UDP_data must fit its ten slots.
     */
    private byte[] send_udp_state = new byte[10];

    /**
     * decode_time mirrors the current timer period for display; fps1 counts frames since the last
     * fps update and fps holds the last such count; cur counts frames since hn_UDP_release;
     * fps_sec_flag counts timer ticks.
     */
    private int decode_time = 33, fps = 0, fps1 = 0, cur = 0, fps_sec_flag = 0;
    /**
     * Target queue length from setBufferNum; zero disables the queue, and below 3 the adaptive
     * pacing is off.
     */
    private int frame_number = 0;
    /**
     * True while the timer runs at 25 or 40 ms instead of the normal 33 ms.
     */
    private boolean is_frame_time_flag = false;
    /**
     * Bound to the Looper of the thread that builds the singleton, so getHNSocketSingleFrameUDP
     * must first run on a thread with a Looper, normally the UI thread; timer ticks, label updates
     * and delayed commands all run here.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The timer task's message. Each tick updates the fps window, retunes the timer
                // period, decodes at most one queued frame and refreshes the display label.
                case 520756:
                    fps_sec_flag++;
                    // Every 30 ticks fps1 becomes the shown fps; the counter wraps at 6000, a
                    // multiple of 30, so the window stays aligned.
                    if (fps_sec_flag % 30 == 0) {
                        fps = fps1;
                        fps1 = 0;
                        if (fps_sec_flag == 6000)
                            fps_sec_flag = 0;
                    }
                    // Pacing keeps the queue near frame_number. With frame_number 5, a queue of 3
                    // or less slows ticks to 40 ms and a queue of 8 or more speeds them to 25 ms.
                    // Once adjusted, a queue of 6 or more restores 33 ms; the flag allows one
                    // switch away from 33 ms before returning.
                    if (videoQueue != null && videoQueue.size() != 0 && frame_number >= 3) {
                        if ((videoQueue.size() <= frame_number - 2) & (is_frame_time_flag == false)) {
                            // A cancelled Timer or TimerTask cannot be scheduled again, so
                            // stopTimer drops both and startTimer builds new ones.
                            stopTimer();
                            startTimer(0, 40);
                            is_frame_time_flag = true;
                            decode_time = 40;
                            Log.e("aaa", "handleMessage: 11111");
                        } else if ((videoQueue.size() >= frame_number + 3) & (is_frame_time_flag == false)) {
                            stopTimer();
                            startTimer(0, 25);
                            is_frame_time_flag = true;
                            decode_time = 25;
                            Log.e("aaa", "handleMessage: 22222");
                        } else if (is_frame_time_flag & (frame_number + 1 <= videoQueue.size())) {
                            stopTimer();
                            startTimer(0, 33);
                            is_frame_time_flag = false;
                            decode_time = 33;
                            Log.e("aaa", "handleMessage: 33333");
                        }
                    }
                    if (videoQueue != null && videoQueue.size() > 0) {
                        byte[] array = (byte[]) videoQueue.poll();
                        if (array != null){
                            // Decoding here spaces frames by the timer period rather than by their
                            // arrival times.
                            video_decode(array, array.length);
                            Log.d("aaa", "handleMessage: "+fps_sec_flag);
                        }
                    }
                    // Link RSSI and speed are read on every tick for the display label only.
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int rssi = wifiInfo.getRssi();
                    int speed = wifiInfo.getLinkSpeed();
                    if(tv_rev_display != null && videoQueue!=null){
                        tv_rev_display.setText("display cur=" + cur + "\tqueue.size:" + videoQueue.size()+"\twifiRssi:"+rssi+" decode_time:"+ decode_time +"ms speed:"+speed);
                    }else if(tv_rev_display != null){
                        tv_rev_display.setText("display cur=" + cur + "\tqueue.size:0\twifiRssi:"+rssi+" decode_time:"+ decode_time +"ms speed:"+speed);
                    }
                    break;
            }
        }
    };
    private MediaCodePlay mediaCodePlay;
    private MediaCodePhoto mediaCodePhoto;

    private MediaCodePlayOpenGL mediaCodePlayOpenGL;
    private MediaCodeSurface mediaCodeSurface;
    private HsnGLSurfaceView hsnGLSurfaceView;
    private TextView tv_rev_state, tv_rev_display;

    /**
     * 获取单例模式
     *
     * @return 返回HNSocketSingleFrameUDP单例模式
     */
    public static HNSocketSingleFrameUDP getHNSocketSingleFrameUDP() {
        // Creates the instance on the first call; later calls return the same object.
        if (hnSocketSingleFrameUDP == null)
            hnSocketSingleFrameUDP = new HNSocketSingleFrameUDP();
        return hnSocketSingleFrameUDP;
    }

    /**
     * 初始化UDP连接模块
     *
     * @param context 上下文
     * @param msghandler    信息处理类
     * @param surface 显示界面
     * @param onFrameResult   回调监听
     */
    public void initUDP(Context context, Handler msghandler, SurfaceView surface, HNSingleFrameListener onFrameResult) {
        this.context = context;
        this.surface = surface;
        this.msghandler = msghandler;
        // Default storage root under external storage, named after the app; setPath can replace
        // it, and recordings and the H264 folder live beneath it.
        Path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name);
        mediaCodePlay = new MediaCodePlay(onFrameResult);
        mediaCodePhoto = new MediaCodePhoto(onFrameResult);
        // Decoder setup is deferred 100 ms through msghandler, while the receiver and timer start
        // at once below.
        msghandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mediaCodePlay.initDecoder(surface);
                mediaCodePhoto.initDecoder();
            }
        }, 100);
        initUDP();
    }

    /**
     * 初始化UDP连接模块
     * 独立添加渲染器
     *
     * @param context 上下文
     * @param onFrameResult   回调监听
     */
    public void initUDP(Context context, HNSingleFrameListener onFrameResult) {
        this.context = context;
        Path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name);
        // Decoder with no view of its own; the renderer is attached separately through
        // setHsnGLSurfaceView.
        mediaCodePlayOpenGL = new MediaCodePlayOpenGL(onFrameResult);
        mediaCodePlayOpenGL.initDecoder();
        initUDP();
    }

    /**
     * 初始化UDP连接模块
     *
     * @param context 上下文
     * @param hsnGLSurfaceView parent
     * @param onFrameResult   回调监听
     */
    public void initUDP(Context context, HsnGLSurfaceView hsnGLSurfaceView, HNSingleFrameListener onFrameResult) {
        this.context = context;
        this.hsnGLSurfaceView = hsnGLSurfaceView;
        Path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name);
        mediaCodeSurface = new MediaCodeSurface(onFrameResult);
        hsnGLSurfaceView.getHsnRender().setHNSingleFrameListener(onFrameResult);
        // The decoder needs the renderer's Surface, so its setup waits for this callback.
        hsnGLSurfaceView.getHsnRender().setOnSurfaceCreateListener(new HsnRender.OnSurfaceCreateListener() {
            @Override
            public void onSurfaceCreate(Surface surface) {
                // Skipped when a SurfaceView was set by the first overload, so the SurfaceView
                // decoders keep their surface.
                if(HNSocketSingleFrameUDP.this.surface == null){
                    hsnGLSurfaceView.getHsnRender().setRenderType(2);
                    mediaCodeSurface.initDecoder(surface);
                    Log.d(TAG, "onSurfaceCreate: ");
                }
            }
        });
        initUDP();
    }

    /**
     * 初始化UDP
     */
    private void initUDP() {
        // setBufferNum must run before this for the queue to exist; with zero, fengbao decodes
        // each frame on the receive thread.
        if (frame_number != 0)
            videoQueue = new ConcurrentLinkedQueue();
        manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Held only around each receive and send; the tag string is just a label.
        lock = manager.createMulticastLock("test wifi");
        File f = new File(Path + "/H264");
        if (!f.exists()) {
            f.mkdirs();
        }
        Runnable run = new Runnable() {

            @Override
            public void run() {
                // offset counts the bytes gathered in temp for the current frame, and last_flag is
                // the index of the last fragment taken.
                int offset = 0;
                int last_flag = 0;
                // message holds one datagram of up to 64000 bytes; temp holds one rebuilt frame of
                // up to 512000 bytes.
                byte[] message = new byte[64 * 1000], temp = new byte[1024 * 500];
                isRev = true;
                isplay = true;
                try {
                    // Bound to local port 6666; SendUDPThread sends through this same socket and
                    // returns early while it is still null.
                    socket = new DatagramSocket(6666);
                } catch (Exception e1) {
                    // Without a socket (port 6666 taken) there is nothing to receive, so the
                    // thread ends.
                    e1.printStackTrace();
                    return;
                }
                DatagramPacket packet = new DatagramPacket(message, message.length);
                // Ends after hn_UDP_release clears isRev and closes the socket, which makes a
                // blocked receive throw.
                while (isRev) {
                    try {
                        lock.acquire();
                        try {
                            // 使用阻塞函数
                            socket.receive(packet);
                            message = packet.getData();
                        } finally {
                            lock.release();
                        }
                        byte[] array = new byte[20];
                        System.arraycopy(message, 0, array, 0, 20);
                        Log.d("fff", "video_decode: " + UIUtils.byte2hex(array));
                        // A first byte of 0x03 marks a video fragment. The nine-byte header
                        // carries the fragment index at byte 3 and the fragment count at byte 4,
                        // and the payload follows it.
                        if (message[0] == 0x03 && isplay) {
                            // Datagrams shorter than the header are skipped.
                            int payload_len = packet.getLength() - 9;
                            if (payload_len < 0) {
                                continue;
                            }
                            // Index 0 starts a new frame and discards any half-built one.
                            if ((message[3] & 0xff) == 0) {
                                last_flag = 0;
                                offset = 0;
                                if (payload_len > temp.length) {
                                    continue;
                                }
                                System.arraycopy(message, 9, temp, 0, payload_len);
                                offset = payload_len;
                            } else if (offset > 0 && (message[3] & 0xff) == (last_flag + 1)) {
                                if (payload_len > temp.length - offset) {
                                    // 帧数据超出缓冲区，丢弃当前帧
                                    last_flag = 0;
                                    offset = 0;
                                    continue;
                                }
                                last_flag = message[3] & 0xff;
                                System.arraycopy(message, 9, temp, offset,
                                        payload_len);
                                offset = offset + payload_len;
                            } else {
                                // 分包序号不连续或前面的分包没收到，丢弃当前帧
                                last_flag = 0;
                                offset = 0;
                                continue;
                            }
                            // 收到最后一个分包后提交整帧
                            if ((message[4] & 0xff) == (last_flag + 1)) {
                                // Frames of 4 bytes or less are dropped, since video_decode reads
                                // byte 4.
                                if (offset > 4) {
                                    fengbao(temp, offset);
                                }
                                last_flag = 0;
                                offset = 0;
                            }
                        } else {
                            continue;
                        }

                    } catch (Exception e) {
                        // Any failure, including the one caused by closing the socket, is logged,
                        // and the loop then checks isRev again.
                        e.printStackTrace();
                    }
                }
            }
        };
        thread = new Thread(run);
        thread.start();

        // First tick after delay_time (200 ms), then one every 33 ms.
        startTimer(delay_time, 33);
    }

    /**
     * 视频数据赋值封装
     *
     * @param frame  视频帧数据
     * @param length 视频帧长度
     */
    public void fengbao(byte[] frame, final int length) {
        // Runs on the receive thread. fps1 feeds the fps shown every 30 ticks, and cur feeds the
        // display label and hn_UDP_Resume's 20-frame check.
        fps1++;
        cur++;

        if (videoQueue != null) {
            // temp is reused for the next frame, so the queue gets its own copy.
            final byte[] array = new byte[length];
            System.arraycopy(frame, 0, array, 0, length);
            videoQueue.add(array);
        } else
            video_decode(frame, length);

        // Byte 1 of the rebuilt frame is shown as flag; the label update is posted because views
        // may only be changed on the handler's thread.
        final int flag = (frame[1]) & 0xff;
        handler.post(new Runnable() {
            public void run() {
                if (tv_rev_state != null) {
                    tv_rev_state.setText("接受数据：len=" + length + "  flag=" + flag + " fps=" + fps);
                }
            }
        });
        Log.d("aaa", "run: rev socket接受数据：len=" + length + "  flag=" + flag + " fps=" + fps);
    }

    /**
     * 视频数据解码
     *
     * @param frame  视频帧
     * @param length 视频帧数据长度
     */
    public  void video_decode(byte[] frame, int length) {
        Log.d("ccc", "video_decode: " + length);
        // Byte 4 is the NAL header after a four-byte start code; its low five bits give the H.264
        // unit type, 7 for SPS and 8 for PPS. The first SPS opens playback.
        if (((frame[4] & 0x1f) == 7) && (!is_sps_pps_ready)) {
            // One output path runs: the OpenGL decoder if that overload was used, else the Surface
            // decoder, else the SurfaceView play and photo pair.
            if (mediaCodePlayOpenGL != null)
                mediaCodePlayOpenGL.onFrame(frame, 0, length);
            else if(mediaCodeSurface != null)
                mediaCodeSurface.onFrame(frame,0,length);
            else {
                mediaCodePlay.onFrame(frame, 0, length);
                mediaCodePhoto.onFrame(frame, 0, length);
            }
            is_sps_pps_ready = true;
        } else if (((is_sps_pps_ready) && ((frame[4] & 0x1f) == 7)) || ((frame[4] & 0x1f) == 8)) {
            if (mediaCodePlayOpenGL != null)
                mediaCodePlayOpenGL.onFrame(frame, 0, length);
            else if(mediaCodeSurface != null)
                mediaCodeSurface.onFrame(frame,0,length);
            else {
                mediaCodePlay.onFrame(frame, 0, length);
                mediaCodePhoto.onFrame(frame, 0, length);
            }
            if (is_video_flag) {
                if (!is_video_i_ready_flag) {
                    UIUtils.deleteFile(Path + "/H264/abc.h264");
                    UIUtils.deleteFile(Path + "/abc.mp4");
                    write(Path + "/H264/abc.h264", frame, 0, length);
                    is_video_i_ready_flag = true;
                } else
                    write(Path + "/H264/abc.h264", frame, 0, length);
            }
            Log.d("ccc", "run: is_sps_pps_read:" + is_sps_pps_ready);
        } else if (is_sps_pps_ready) {

            // Other frames are decoded only once an SPS has been seen, and they are written only
            // after the recording file has been started.
            if (mediaCodePlayOpenGL != null)
                mediaCodePlayOpenGL.onFrame(frame, 0, length);
            else if(mediaCodeSurface != null)
                mediaCodeSurface.onFrame(frame,0,length);
            else {
                // In SurfaceView mode only the play decoder gets these frames; the photo decoder
                // receives SPS and PPS frames alone.
                mediaCodePlay.onFrame(frame, 0, length);
            }

            if (is_video_flag && is_video_i_ready_flag) {
                write(Path + "/H264/abc.h264", frame, 0, length);
            }
        }
    }

    private SendUDPThread sendUDPThread;

    /**
     * 使用UDP的方式发送指令
     *
     * @param i 指令数据
     */
    public void send_UDP_data(byte[] i) {
        // Copies each given byte; more than ten bytes throws ArrayIndexOutOfBoundsException before
        // any thread starts.
        for (int m = 0; m < i.length; m++) {
            send_udp_state[m] = i[m];
        }
        sendUDPThread = null;
        // Each call sends one packet from a new thread, which keeps the network send off the
        // calling thread.
        sendUDPThread = new SendUDPThread();
        sendUDPThread.interrupt();
        sendUDPThread.start();
    }

    /**
     * 使用UDP的方式发送指令
     *
     * @param i 指令类型 0、1、2
     */
    public void send_UDP_data(int i) {
        // Other values of i leave the buffer unchanged and resend the last command.
        if (i == 0) {
            send_udp_state[0] = 0x01;
            send_udp_state[1] = 0x01;
            send_udp_state[2] = 0x10;
        } else if (i == 1) {
            send_udp_state[0] = 0x02;
            send_udp_state[1] = 0x01;
            send_udp_state[2] = 0x20;
        } else if (i == 2) {
            send_udp_state[0] = 0x02;
            send_udp_state[1] = 0x00;
            send_udp_state[2] = 0x20;
        }
        // Five threads each send one copy of the same command.
        for (int m = 0; m < 5; m++) {
            sendUDPThread = null;
            sendUDPThread = new SendUDPThread();
            sendUDPThread.interrupt();
            sendUDPThread.start();
        }
    }

    /**
     * 依次发送指令0和指令1
     */
    public void send_UDP_open_signalframe() {
        // Posted at 100 and 200 ms on the handler, so command 0 is set and sent before command 1
        // overwrites the shared buffer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send_UDP_data(0);
            }
        }, 100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send_UDP_data(1);
            }
        }, 200);
    }

    /**
     * 初始化定时器
     *
     * @param delay  延迟加载视频的时间
     * @param period 每次重新加载的时间
     */
    private void startTimer(long delay, long period) {
        // Reuses an existing Timer or task; after stopTimer both are null and are created fresh.
        if (timer == null)
            timer = new Timer();
        if (task == null) {
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 520756;
                    handler.sendMessage(message);
                }
            };
        }
        // Each tick only posts one message, so decoding runs on the handler thread, not on the
        // Timer thread.
        timer.schedule(task, delay, period);
    }

    /**
     * 关闭定时器
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * 设置解码缓冲帧数
     *
     * @param val 缓冲帧数，非0时启用帧队列
     */
    public void setBufferNum(int val) {
        // Takes effect on the queue only if called before initUDP, and it also sets the target
        // length for pacing.
        frame_number = val;
    }

    /**
     * 拍照
     */
    public void hn_socket_photo() {
        // The OpenGL decoder takes the request as a flag. In SurfaceView mode the photo decoder's
        // flag is set unless one is already pending; otherwise, when a GL view is set, the
        // renderer captures at the decoded video size.
        if(mediaCodePlayOpenGL != null)
            mediaCodePlayOpenGL.photo_codec_flag  = true;
        else {
            if(mediaCodePhoto != null && !mediaCodePhoto.photo_codec_flag)
                mediaCodePhoto.photo_codec_flag = true;
            else if(hsnGLSurfaceView != null){
                hsnGLSurfaceView.getHsnRender().talkPhoto(mediaCodeSurface.getVideoWidth(),mediaCodeSurface.getVideoHeight());
            }
        }
    }

    /**
     * 设置OpenGL渲染器宿主
     *
     * @param hsnGLSurfaceView 渲染器宿主
     */
    public void setHsnGLSurfaceView(HsnGLSurfaceView hsnGLSurfaceView) {
        this.hsnGLSurfaceView = hsnGLSurfaceView;
    }

    /**
     * 录像
     *
     * @param cur 录像状态 1开始，0停止
     * @return 是否已收到SPS/PPS
     */
    public boolean hn_socket_video(final int cur) {
        // Before the first SPS nothing can be recorded, and false is returned.
        if (is_sps_pps_ready) {
            File f = new File(Path + "/H264");
            if (!f.exists()) {
                f.mkdirs();
            }
            // The parameter cur shadows the frame counter. Stopping resets both flags so the next
            // recording starts a new file, then converts abc.h264 50 ms later on the handler
            // thread into an MP4 named by the current time in ms.
            if (is_video_flag && cur == 0) {
                is_video_flag = false;
                is_video_i_ready_flag = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        H264toMP4(Path + "/" + System.currentTimeMillis() + ".mp4", Path + "/H264/abc.h264", "", false);
                    }
                }, 50);
            } else if (cur == 1) {
                // Only requests recording; video_decode starts the file at the next SPS or PPS.
                is_video_flag = true;
            }
            return is_sps_pps_ready;
        } else
            return false;
    }

    /**
     * 设置本地存储地址
     *
     * @param val 本地存储地址
     */
    public void setPath(String val) {
        // Replaces the storage root for later recordings and creates its H264 folder.
        Path = val;
        File f = new File(Path + "/H264");
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * 获取本地存储地址
     *
     * @return 本地存储地址
     */
    public String getPath() {
        return Path;
    }

    /**
     * 软件的恢复状态
     */
    public void hn_UDP_Resume() {
        // Resume applies only to the SurfaceView decoders. Right after initUDP (timer running, fewer
        // than 20 frames) there is nothing to restore; after a pause, or once 20 frames have come
        // since the last release, the decoders are rebuilt 50 ms later.
        if ((cur < 20 && timer != null) || mediaCodePlayOpenGL != null || mediaCodeSurface != null)
            return;
        if (mediaCodePlay != null)
            mediaCodePlay.release();
        if (mediaCodePhoto != null)
            mediaCodePhoto.release();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mediaCodePlay.initDecoder(surface);
                mediaCodePhoto.initDecoder();
                isplay = true;
            }
        }, 50);
        if (timer == null)
            startTimer(delay_time, 33);
        Log.d("aaa", "run: onResume111111");
    }

    /**
     * 软件的暂停状态
     */
    public void hn_UDP_Pause() {
        // Pause applies only to the SurfaceView decoders.
        if (mediaCodePlayOpenGL != null || mediaCodeSurface != null)
            return;
        isplay = false;
        // Clearing this makes decoding after resume wait for a new SPS.
        is_sps_pps_ready = false;
        // The receive thread keeps running, but with isplay false it drops video datagrams.
        stopTimer();
    }

    /**
     * 软件的销毁状态
     */
    public void hn_UDP_release() {
        // Resets the frame count, so hn_UDP_Resume's 20-frame check starts over.
        cur = 0;
        // The receive loop exits after the close below makes its blocked receive throw.
        isRev = false;
        is_sps_pps_ready = false;
        if (mediaCodePlay != null)
            mediaCodePlay.release();
        if (mediaCodePhoto != null)
            mediaCodePhoto.release();
        if (mediaCodePlayOpenGL != null)
            mediaCodePlayOpenGL.release();
        if(mediaCodeSurface != null)
            mediaCodeSurface.release();
        stopTimer();
        // The queue is discarded; only another initUDP, with a buffer size set, creates a new one.
        if (videoQueue != null) {
            videoQueue.clear();
            videoQueue = null;
        }
        if (socket != null)
            socket.close();
    }

    /**
     * 写视频数据到本地
     *
     * @param path   本地视频的存储地址
     * @param data   视频原始数据
     * @param offset 开始下标
     * @param count  写入长度
     */
    public void write(String path, byte[] data, int offset, int count) {
        try {
            // Nothing is written when external storage is not mounted; errors are only logged.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File out1 = new File(path);
                if (!out1.exists())
                    out1.createNewFile();

                try (RandomAccessFile raf = new RandomAccessFile(out1, "rw")) {
                    // Seeking to the end appends, so successive frames build one raw H.264 stream.
                    raf.seek(out1.length());
                    raf.write(data, offset, count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * H.264转换为MP4
     *
     * @param outputpath  输出转换成MP4数据地址
     * @param h264path    输入H.264数据地址
     * @param aacpath     输入AAC音频地址
     * @param hasSound 判断是否有音频
     */
    public void H264toMP4(String outputpath, String h264path, String aacpath,
                          boolean hasSound) {
        FileOutputStream fos = null;
        H264TrackImpl h264Track = null;
        AACTrackImpl aacTrack = null;
        try {
            // Parses the whole raw file as one H.264 track; a missing file throws, and the error
            // is only logged.
            h264Track = new H264TrackImpl(new FileDataSourceImpl(h264path));

            Movie mp4movie = null;
            // aacpath is read only when hasSound is true.
            if (hasSound) {
                aacTrack = new AACTrackImpl(new FileDataSourceImpl(aacpath));
                mp4movie = new Movie();
                mp4movie.addTrack(h264Track);
                mp4movie.addTrack(aacTrack);
            } else {
                mp4movie = new Movie();
                mp4movie.addTrack(h264Track);
            }

            // Builds the MP4 box tree from the movie and writes it through the file channel.
            Container out = new DefaultMp4Builder().build(mp4movie);
            fos = new FileOutputStream(outputpath);
            out.writeContainer(fos.getChannel());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The tracks are read while the MP4 is written, so their files are closed only now.
            try {
                if (h264Track != null)
                    h264Track.close();
                if (aacTrack != null)
                    aacTrack.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Labels for receive stats and display stats; a null label skips its updates.
     */
    public void setTEXT(TextView tv_rev_state, TextView tv_rev_display) {
        this.tv_rev_state = tv_rev_state;
        this.tv_rev_display = tv_rev_display;
    }

    /**
     * Each instance sends one four-byte command packet through the shared receive socket.
     */
    public class SendUDPThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                if (socket == null) {
                    Log.e("aaa", "send_udp: socket=null");
                    return;
                }
                // The destination host comes from a system property with a fixed default.
                InetAddress desAddress = InetAddress
                        .getByName(System.getProperty("drone.camera.host", "192.168.39.1"));
                // Packet layout: the two first command bytes, their byte-wrapped sum, then the
                // third command byte. For command 0, the bytes 01 01 10 become 01 01 02 10.
                byte[] state = new byte[4];
                // 定义用来发送数据的DatagramPacket实例
                DatagramPacket packet = new DatagramPacket(
                        state, 4, desAddress, 6666);
                state[0] = send_udp_state[0];
                state[1] = send_udp_state[1];
                for (int m = 0; m < 2; m++) {
                    // state[2] starts at zero, so this adds state[0] and state[1], wrapping on
                    // byte overflow.
                    state[2] += state[m];
                }
                state[3] = send_udp_state[2];
                // Sent from the receiving socket on port 6666 to port 6666 of the camera
                // address.
                Log.d("aaa", "send_udp: " + UIUtils.byte2hex(state));
                packet.setData(state);
                lock.acquire();
                try {
                    socket.send(packet);
                } finally {
                    lock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
