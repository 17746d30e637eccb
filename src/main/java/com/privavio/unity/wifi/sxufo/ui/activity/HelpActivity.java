/*
 * Shows help pages in a swipeable pager and closes when the back area is tapped. The pager adapter
 * receives the static LauncherActivity.Language as it stands when this screen is created. A
 * language picked later on the launcher therefore appears only when this screen is opened again.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.ui.adapter.HelpViewPagerAdapter;

public class HelpActivity extends BaseActivity implements View.OnClickListener{

    private ViewPager vp_bg_big;
    private RelativeLayout rl_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        rl_back = findViewById(R.id.rl_back);
        vp_bg_big = findViewById(R.id.vp_bg_big);

        HelpViewPagerAdapter adapter = new HelpViewPagerAdapter(this, LauncherActivity.Language);

        vp_bg_big.setAdapter(adapter);

        rl_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == rl_back){
            finish();
        }
    }
}
