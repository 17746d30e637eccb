package com.zennetor.hn_photovideo_ftp.photovideo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privavio.unity.wifi.sxufo.ui.view.MyVideoView;
import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.base.BaseActivity;

/**
 * 手机相册：照片或视频三个一行，点开看大图或播放视频，可选择删除
 */
public class LookPhotoActivity extends BaseActivity implements View.OnClickListener {
    private static final String tag = "LookPhotoActivity";

    /**
     * 静态，PhotoVideoAdapter 点击时直接使用；每次 onCreate 重新赋值
     */
    public static ViewPager iv_bg_big;
    public static MyVideoView sfv_ijk;
    public static FrameLayout fl_big;
    public static PhotoViewPagerAdapter viewPagerAdapter;

    private LinearLayout ll_back;
    private LinearLayout ll_select;
    private LinearLayout ll_delete;
    private TextView tv_select;
    private ListView lv_photo;
    private PhotoVideoAdapter photoVideoAdapter;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_photo);
        ll_back = findViewById(R.id.ll_back);
        ll_select = findViewById(R.id.ll_select);
        ll_delete = findViewById(R.id.ll_delete);
        tv_select = findViewById(R.id.tv_select);
        lv_photo = findViewById(R.id.lv_photo);
        fl_big = findViewById(R.id.fl_big);
        iv_bg_big = findViewById(R.id.iv_bg_big);
        sfv_ijk = findViewById(R.id.sfv_ijk);
        ll_back.setOnClickListener(this);
        ll_select.setOnClickListener(this);
        ll_delete.setOnClickListener(this);
        fl_big.setOnClickListener(closeListener);

        photoVideoAdapter = new PhotoVideoAdapter(this, handler);
        lv_photo.setAdapter(photoVideoAdapter);
        viewPagerAdapter = new PhotoViewPagerAdapter(this, closeListener);
        iv_bg_big.setAdapter(viewPagerAdapter);
    }

    /**
     * 播放 PhotoVideoAdapter.playing_video_path
     */
    public static void initIJK() {
        Log.d(tag, "initIJK: " + PhotoVideoAdapter.playing_video_path);
        sfv_ijk.setVisibility(View.VISIBLE);
        sfv_ijk.setVideoPath(PhotoVideoAdapter.playing_video_path);
        sfv_ijk.requestFocus();
        sfv_ijk.start();
    }

    // 点击大图或视频区域，关闭
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sfv_ijk.stopPlayback();
            sfv_ijk.setVisibility(View.INVISIBLE);
            fl_big.setVisibility(View.GONE);
        }
    };

    @Override
    public void onClick(View view) {
        if (view == ll_back) {
            finish();
        } else if (view == ll_select) {
            // 选择模式开关，退出时清除选择
            if (PhotoVideoAdapter.isChoicing) {
                PhotoVideoAdapter.isChoicing = false;
                tv_select.setAlpha((float) 1);
                photoVideoAdapter.clearChoose();
                photoVideoAdapter.notifyDataSetChanged();
            } else {
                PhotoVideoAdapter.isChoicing = true;
                tv_select.setAlpha((float) 0.5);
            }
        } else if (view == ll_delete) {
            if (PhotoVideoAdapter.isChoicing) {
                photoVideoAdapter.showNormalDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sfv_ijk.stopPlayback();
    }
}
