package com.zennetor.hn_photovideo_ftp.base;

/**
 * 相册界面的基类，与应用的基类相同
 */
public class BaseActivity extends com.privavio.unity.wifi.sxufo.ui.activity.BaseActivity {
}
