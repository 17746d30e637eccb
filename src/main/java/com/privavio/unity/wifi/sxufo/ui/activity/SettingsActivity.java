/*
 * Lets the user toggle two stored switches, isSave and isRight, and reset three stored numbers to
 * 10. Each switch is a container holding a knob text view. A tap moves the knob by rewriting its
 * margins, sets its label to ON or OFF and saves the flag. The knobs are placed from stored values
 * in the first onWindowFocusChanged rather than in onCreate, because the margins depend on
 * measured view sizes. The public static flags are shared with other screens, and LauncherActivity
 * fills isRight, isFangzhuan and is720p before this screen opens.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.utils.SharedPreferencesUtil;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{

    LinearLayout mback;

    RelativeLayout mRedinggao1,mRedinggao4;
    TextView mbutton;

    private TextView iv_kaiguan1,iv_kaiguan2;


    boolean isfirst = true;

    public static boolean isSave = false;
    public static boolean isRight = false;

    public static boolean isFangzhuan = false;
    public static boolean is720p = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mback = findViewById(R.id.settings_back);
        mRedinggao1 = findViewById(R.id.swtichbtn);
        mRedinggao4 = findViewById(R.id.swtichbtn4);
        iv_kaiguan1 = findViewById(R.id.iv_kaiguan1);
        iv_kaiguan2 = findViewById(R.id.iv_kaiguan2);
        mbutton = findViewById(R.id.surebtn);

        mback.setOnClickListener(this);
        mRedinggao1.setOnClickListener(this);
        mRedinggao4.setOnClickListener(this);
        mbutton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mback) {
            finish();
        } else if (v == mRedinggao1) {
                    // The flip starts from the current static value. Because isSave is loaded only
                    // in onWindowFocusChanged, a tap before that flips whatever the static held,
                    // which is false by default.
                    isSave = !isSave;
                    if (isSave) {
                        // The new params are built from the knob's current ones, so they keep its
                        // width and height, and the margins set next position it.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                        // ON sits at the right: container width minus knob width minus 5 leaves a
                        // 5 px gap, e.g. 120 − 50 − 5 = 65. topMargin centres the knob vertically,
                        // e.g. (60 − 40) / 2 = 10.
                        params.leftMargin = mRedinggao1.getWidth() - iv_kaiguan1.getWidth() - 5;
                        params.topMargin = (mRedinggao1.getHeight() - iv_kaiguan1.getHeight()) / 2;
                        iv_kaiguan1.setLayoutParams(params);
                        iv_kaiguan1.setText("ON");
                        SharedPreferencesUtil.putData("isSave", isSave);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                        // OFF uses a fixed 5 px inset from the left edge, mirroring the gap on the
                        // ON side.
                        params.leftMargin = 5;
                        params.topMargin = (mRedinggao1.getHeight() - iv_kaiguan1.getHeight()) / 2;
                        iv_kaiguan1.setLayoutParams(params);
                        iv_kaiguan1.setText("OFF");
                        SharedPreferencesUtil.putData("isSave", isSave);
                    }
        } else if (v == mRedinggao4) {
            // This branch checks isRight before setting it, unlike the isSave branch, but the
            // effect is the same toggle. The value is saved under "isRight", the key
            // LauncherActivity reads at start.
            if (isRight) {
                isRight = false;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = 5;
                params.topMargin = (mRedinggao4.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("OFF");
                SharedPreferencesUtil.putData("isRight", isRight);
            } else {
                isRight = true;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = mRedinggao4.getWidth() - iv_kaiguan2.getWidth() - 5;
                params.topMargin = (mRedinggao4.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("ON");
                SharedPreferencesUtil.putData("isRight", isRight);
            }
        } else if (v == mbutton) {
            // Writes 10 under each of the three keys and confirms with a toast. Neither switch is
            // changed.
            SharedPreferencesUtil.putData("left1", 10);
            SharedPreferencesUtil.putData("right1", 10);
            SharedPreferencesUtil.putData("right2", 10);
            showToast(getString(R.string.resetsuccess));
        }

    }

    int movewith = 0;
    int heiht = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first call, whether focus was gained or lost. By then the containers
        // have been measured, while in onCreate getWidth and getHeight still return 0 and the knob
        // margins would be wrong.
        if (isfirst){
            movewith = mRedinggao4.getWidth();
            heiht = mRedinggao4.getWidth();
            isfirst = false;
            // Reloads isRight from preferences, replacing the value LauncherActivity set, then
            // places the knob with the same margin rules as onClick.
            isRight = (boolean) SharedPreferencesUtil.getData("isRight", false);
            if (isRight){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = mRedinggao4.getWidth() - iv_kaiguan2.getWidth() - 5;
                params.topMargin = (mRedinggao4.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("ON");
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = 5;
                params.topMargin = (mRedinggao4.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("OFF");
            }

            isSave = (boolean) SharedPreferencesUtil.getData("isSave", false);
            if (isSave){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                params.leftMargin = mRedinggao1.getWidth() - iv_kaiguan1.getWidth() - 5;
                params.topMargin = (mRedinggao1.getHeight() - iv_kaiguan1.getHeight()) / 2;
                iv_kaiguan1.setLayoutParams(params);
                iv_kaiguan1.setText("ON");
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                params.leftMargin = 5;
                params.topMargin = (mRedinggao1.getHeight() - iv_kaiguan1.getHeight()) / 2;
                iv_kaiguan1.setLayoutParams(params);
                iv_kaiguan1.setText("OFF");
            }

            // These two are only brought in line with preferences here, because no control on this
            // screen changes them.
            isFangzhuan = (boolean) SharedPreferencesUtil.getData("isFangzhuan", false);
            is720p = (boolean) SharedPreferencesUtil.getData("is720p", true);
        }
    }
}
