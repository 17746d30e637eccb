/*
 * Plays a demo video bundled with the app in a MyVideoView as soon as the screen is created, and
 * closes when the back text is tapped.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.ui.view.MyVideoView;

public class PlayVideoActivity extends BaseActivity implements View.OnClickListener{

    private MyVideoView sfv_ijk;
    private TextView tv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        sfv_ijk = findViewById(R.id.sfv_ijk);
        tv_back = findViewById(R.id.tv_back);

        tv_back.setOnClickListener(this);

        initIJK();
    }

    public void initIJK(){
        Log.d("BitmapUtils", "initIJK: ");
        // 播放打包在应用内的视频资源
        sfv_ijk.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.demo_video));
        // Focus is requested before start so the view can receive input.
        sfv_ijk.requestFocus();
        sfv_ijk.start();
    }

    @Override
    public void onClick(View v) {
        if (v == tv_back){
            finish();
        }
    }
}
