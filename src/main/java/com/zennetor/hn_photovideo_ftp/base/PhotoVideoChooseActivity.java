/*
 * Phone gallery entry screen. Choosing photos or videos sets the static isphoto flag and then
 * opens LookPhotoActivity, so the flag must be written before the activity starts. The back button
 * simply finishes.
 */
package com.zennetor.hn_photovideo_ftp.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.photovideo.LookPhotoActivity;

/**
 * 手机相册入口：选择看照片还是看视频
 */
public class PhotoVideoChooseActivity extends BaseActivity implements View.OnClickListener {
    private String tag = "PhotoVideoChooseActivity";

    /**
     * true: 照片 false: 视频，PhotoVideoAdapter 按它筛选文件
     */
    public static boolean isphoto = true;

    private LinearLayout ll_back;
    private TextView tv_photo;
    private TextView tv_video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_video_choose);
        ll_back = findViewById(R.id.ll_back);
        tv_photo = findViewById(R.id.tv_photo);
        tv_video = findViewById(R.id.tv_video);
        ll_back.setOnClickListener(this);
        tv_photo.setOnClickListener(this);
        tv_video.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == ll_back) {
            finish();
        } else if (view == tv_photo || view == tv_video) {
            // The flag is true only for tv_photo; tv_video sets it false before the same gallery
            // screen opens.
            isphoto = view == tv_photo;
            Log.d(tag, "onClick: isphoto = " + isphoto);
            startActivity(new Intent(this, LookPhotoActivity.class));
        }
    }
}
