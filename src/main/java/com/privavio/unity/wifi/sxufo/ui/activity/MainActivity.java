/*
 * Flight screen. Every 50 ms it reads two joysticks and three trim bars, packs them into
 * CarProtocol and sends them through UDPManger, while HNSocketSingleFrameUDP plays video in
 * sfv_video and handles the photo and record buttons. SettingsActivity.isRight decides which stick
 * is throttle. The track view and speech results move the sticks the way a finger would, so the
 * next send carries them. Trim levels persist under left1, right1 and right2. The send loop runs
 * only between onResume and onPause, and video follows the activity's resume, pause and destroy.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.privavio.hnsocketsingleframe.Listener.HNSingleFrameListener;
import com.privavio.hnsocketsingleframe.socket.HNSocketSingleFrameUDP;
import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.data.AppData;
import com.privavio.unity.wifi.sxufo.data.MyApplication;
import com.privavio.unity.wifi.sxufo.spekers.PocketSphinxPlugin;
import com.privavio.unity.wifi.sxufo.udp.CarProtocol;
import com.privavio.unity.wifi.sxufo.udp.UDPManger;
import com.privavio.unity.wifi.sxufo.ui.view.DarwView;
import com.privavio.unity.wifi.sxufo.ui.view.Myctrlbar;
import com.privavio.unity.wifi.sxufo.ui.view.RockerButton;
import com.privavio.unity.wifi.sxufo.utils.SharedPreferencesUtil;
import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;
import com.zennetor.hn_photovideo_ftp.show_ftp_photo_video.ShowFtpPhotoActivity;

import java.io.File;

/**
 * 飞行界面：摇杆、微调、轨迹飞行、视频
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    /**
     * 控件图片的缩放比例，按 1280x720 的设计尺寸适配屏幕
     */
    public static float scale = 1;

    /**
     * 发送控制数据的周期（毫秒）
     */
    private static final int SEND_PERIOD = 50;
    /**
     * 微调每一档对应的数值
     */
    private static final int TRIM_STEP = 2;

    /**
     * UDPManger 每个进程只能初始化一次：第二次无法再绑定 5013 端口
     */
    private static boolean isUdpInit = false;
    /**
     * Static so that the speech recognizer is set up only once per process, even when the activity
     * is recreated.
     */
    private static boolean isVoiceSetup = false;

    private RockerButton rocker_left, rocker_right;
    private Myctrlbar bar_rudder, bar_aileron, bar_elevator;
    private DarwView darw_view;
    private SurfaceView sfv_video;
    private View btn_back, btn_track, btn_photo, btn_record, btn_voice, btn_gallery, btn_card;

    /**
     * Holds the last stick values; sendRunnable overwrites all four fields before each send.
     */
    private CarProtocol carProtocol = new CarProtocol();
    private Handler handler = new Handler();
    /**
     * Makes the stick and trim setup in onWindowFocusChanged run only once per activity instance.
     */
    private boolean isfirst = true;
    private boolean isRecording = false;
    private boolean isListening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 先算出缩放比例，控件在 setContentView 时按它测量
        MyApplication app = MyApplication.getMyApplication();
        // Taking the longer side against 1280 and the shorter against 720 makes the scale
        // independent of orientation. For example, 2400x1080 gives min(1.875, 1.5) = 1.5; a zero
        // screen size gives 0, which falls back to 1.
        float s = Math.min(Math.max(app.Swidth, app.Sheight) / 1280f, Math.min(app.Swidth, app.Sheight) / 720f);
        scale = s > 0 ? s : 1;
        setContentView(R.layout.activity_main);

        sfv_video = findViewById(R.id.sfv_video);
        rocker_left = findViewById(R.id.rocker_left);
        rocker_right = findViewById(R.id.rocker_right);
        bar_rudder = findViewById(R.id.bar_rudder);
        bar_aileron = findViewById(R.id.bar_aileron);
        bar_elevator = findViewById(R.id.bar_elevator);
        darw_view = findViewById(R.id.darw_view);
        btn_back = findViewById(R.id.btn_back);
        btn_track = findViewById(R.id.btn_track);
        btn_photo = findViewById(R.id.btn_photo);
        btn_record = findViewById(R.id.btn_record);
        btn_voice = findViewById(R.id.btn_voice);
        btn_gallery = findViewById(R.id.btn_gallery);
        btn_card = findViewById(R.id.btn_card);

        btn_back.setOnClickListener(this);
        btn_track.setOnClickListener(this);
        btn_photo.setOnClickListener(this);
        btn_record.setOnClickListener(this);
        btn_voice.setOnClickListener(this);
        btn_gallery.setOnClickListener(this);
        btn_card.setOnClickListener(this);

        // 微调档位：上次保存的值，重置后为 10
        bar_rudder.setcutnum((int) SharedPreferencesUtil.getData("left1", 10));
        bar_aileron.setcutnum((int) SharedPreferencesUtil.getData("right1", 10));
        bar_elevator.setcutnum((int) SharedPreferencesUtil.getData("right2", 10));

        // During track flight the drawn path drives the direction stick's angle, and stopping
        // re-centres it.
        darw_view.setListener(new DarwView.Listener() {
            @Override
            public void onSelected(double angle) {
                getDirectionStick().setange(angle);
            }

            @Override
            public void onmyStop() {
                centre(getDirectionStick());
            }
        });

        if (!isUdpInit) {
            UDPManger.getUdpManger().initUDP(this);
            isUdpInit = true;
        }

        // The save path must be set before any photo, because MediaCodeBase.savePhoto reads it
        // from this singleton.
        HNSocketSingleFrameUDP hnSocket = HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP();
        hnSocket.initUDP(this, handler, sfv_video, frameListener);
        hnSocket.setPath(AppData.Path_Photo_Video_Save);
        hnSocket.send_UDP_open_signalframe();
    }

    private HNSingleFrameListener frameListener = new HNSingleFrameListener() {
        @Override
        public void onPhotoSaved(final File file) {
            // Photos can be saved on the GL thread or on the decoding thread, so the toast is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(file.getName());
                }
            });
        }

        @Override
        public void onFrame(Bitmap bitmap) {
        }
    };

    /**
     * 右手模式下油门是右摇杆，否则是左摇杆
     */
    private RockerButton getThrottleStick() {
        return SettingsActivity.isRight ? rocker_right : rocker_left;
    }

    private RockerButton getDirectionStick() {
        return SettingsActivity.isRight ? rocker_left : rocker_right;
    }

    private void centre(RockerButton stick) {
        stick.setmOffsetx(0);
        stick.setmOffsety(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 控件测量后才有尺寸，摇杆模式和微调滑块位置在第一次获得焦点时设置
        if (isfirst) {
            isfirst = false;
            // 定高时油门松手回中，否则停在松手的位置
            getThrottleStick().sertype(!LauncherActivity.isDinggao);
            getDirectionStick().sertype(false);
            // 第一次测量把微调滑块放在中间，这里按档位重新放置
            bar_rudder.setcutnum(bar_rudder.getcutnum());
            bar_aileron.setcutnum(bar_aileron.getcutnum());
            bar_elevator.setcutnum(bar_elevator.getcutnum());
        }
    }

    /**
     * 摇杆值 0-256，加上微调后限制在一个字节内
     */
    private static byte toByte(int value) {
        // Clamped before the cast, so 260 becomes 255 (sent as byte 0xFF) and -4 becomes 0.
        return (byte) Math.max(0, Math.min(255, value));
    }

    private int trim(Myctrlbar bar) {
        // Level 10 is neutral: level 13 gives (13-10)*2 = +6 and level 7 gives -6.
        return (bar.getcutnum() - 10) * TRIM_STEP;
    }

    private void saveTrim(String key, Myctrlbar bar) {
        // Writes only when the level changed, so the 50 ms loop does not rewrite preferences on
        // every tick.
        if ((int) SharedPreferencesUtil.getData(key, 10) != bar.getcutnum()) {
            SharedPreferencesUtil.putData(key, bar.getcutnum());
        }
    }

    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // Sticks are looked up on every tick, so a change in hand mode takes effect on the
            // next send.
            RockerButton thrStick = getThrottleStick();
            RockerButton dirStick = getDirectionStick();
            carProtocol.thr = toByte(thrStick.getmOffsety());
            carProtocol.rudd = toByte(thrStick.getmOffsetx() + trim(bar_rudder));
            // 升降微调的档位从上往下数，滑块向上一档 ele 加一档
            carProtocol.ele = toByte(dirStick.getmOffsety() - trim(bar_elevator));
            carProtocol.ail = toByte(dirStick.getmOffsetx() + trim(bar_aileron));
            UDPManger.getUdpManger().SendData(carProtocol.Getdata(1));
            saveTrim("left1", bar_rudder);
            saveTrim("right1", bar_aileron);
            saveTrim("right2", bar_elevator);
            // Reschedules itself, so the loop runs until onPause removes it.
            handler.postDelayed(this, SEND_PERIOD);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP().hn_UDP_Resume();
        // The first send waits one period after video resumes.
        handler.postDelayed(sendRunnable, SEND_PERIOD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sending stops before video is paused.
        handler.removeCallbacks(sendRunnable);
        HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP().hn_UDP_Pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the track view's timer so it no longer moves a stick of a finished activity.
        darw_view.clancsendtimerTask();
        HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP().hn_UDP_release();
    }

    @Override
    public void onClick(View v) {
        if (v == btn_back) {
            finish();
        } else if (v == btn_track) {
            // 轨迹模式：显示画板；退出时隐藏画板、停止回放并让方向摇杆回中
            if (darw_view.getVisibility() == View.VISIBLE) {
                darw_view.setVisibility(View.GONE);
                darw_view.clancsendtimerTask();
                centre(getDirectionStick());
            } else {
                darw_view.setVisibility(View.VISIBLE);
            }
        } else if (v == btn_photo) {
            HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP().hn_socket_photo();
        } else if (v == btn_record) {
            if (isRecording) {
                HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP().hn_socket_video(0);
                isRecording = false;
            } else {
                // 还没收到 SPS 时不能录像
                isRecording = HNSocketSingleFrameUDP.getHNSocketSingleFrameUDP().hn_socket_video(1);
            }
        } else if (v == btn_voice) {
            PocketSphinxPlugin plugin = PocketSphinxPlugin.getInstance();
            // Set on every press so the plugin reports to this activity instance.
            plugin.setmCon(this);
            if (!isVoiceSetup) {
                plugin.runRecognizerSetup("command");
                isVoiceSetup = true;
            }
            if (isListening) {
                plugin.stop();
            } else {
                // 识别器在初始化任务之后才可用：排在同一个串行执行器上
                final PocketSphinxPlugin p = plugin;
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        p.startListening();
                    }
                });
            }
            // Toggles on every press, including the press that only queues startListening.
            isListening = !isListening;
        } else if (v == btn_gallery) {
            startActivity(new Intent(this, PhotoVideoChooseActivity.class));
        } else if (v == btn_card) {
            startActivity(new Intent(this, ShowFtpPhotoActivity.class));
        }
    }

    /**
     * 语音识别结果，像手指一样移动摇杆，下一帧控制数据带上它
     */
    public void OnSphinxResult(String result) {
        Log.d(TAG, "OnSphinxResult: " + result);
        RockerButton dirStick = getDirectionStick();
        RockerButton thrStick = getThrottleStick();
        // Unit offsets push a stick to full deflection in one direction; any result not listed
        // here is ignored.
        if ("forward".equals(result)) {
            dirStick.setmOffsety(-1f);
        } else if ("back".equals(result)) {
            dirStick.setmOffsety(1f);
        } else if ("left".equals(result)) {
            dirStick.setmOffsetx(-1f);
        } else if ("right".equals(result)) {
            dirStick.setmOffsetx(1f);
        } else if ("up".equals(result)) {
            thrStick.setmOffsety(-1f);
        } else if ("down".equals(result)) {
            thrStick.setmOffsety(1f);
        } else if ("stop".equals(result)) {
            centre(dirStick);
            centre(thrStick);
        }
    }
}
