/*
 * Shared base activity whose only addition is showToast, which shows a short Toast on this
 * activity.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import android.app.Activity;
import android.widget.Toast;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
