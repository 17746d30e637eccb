/*
 * Acts as the entry screen: it loads stored switch values into static fields shared with other
 * screens, requests runtime permissions, creates the media save folder and routes taps to the
 * display, settings, help and demo video screens. The static Language (0, 1 or 2) and isDinggao
 * are read outside this class. SettingsActivity's static flags are filled here from preferences,
 * so they hold stored values before that screen is ever opened. Two controls, the mRedinggao
 * background toggle and switch1, write the same preference key, and onResume brings both back in
 * line with isDinggao each time the screen returns.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.privavio.hnmjpeg.utils.UIUtils;
import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.data.AppData;
import com.privavio.unity.wifi.sxufo.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.Locale;

/**
 * 启动界面
 */
public class LauncherActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout a15s_display,ll_settings;
    private ImageView maginon_setting;
    private TextView tv_en, tv_de, tv_fr, tv_addhelp, tv_moresetting, select_language, tv_start, tv_connection;
    private ImageView maginon_youxi, maginon_help;
    public boolean isStart = false;
    private TextView iv_kaiguan1;
    private Switch switch1;

    RelativeLayout mRedinggao;

    Handler handler = new Handler();

    boolean isfirst = true;

    /**
     * Shared on/off state for the preference key AppData.SP_SAVE_DINGGAO. It defaults to true when
     * nothing is stored, and both mRedinggao and switch1 change it.
     */
    public static boolean isDinggao = false;

    //更改UI语言
    public static int Language = 0;//0:英文，1：德文，2：法文

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        mRedinggao = findViewById(R.id.swtichbtn);

        TextView verso_name = findViewById(R.id.verso_name);

        a15s_display = findViewById(R.id.a15s_display);
        ll_settings = findViewById(R.id.ll_settings);
        maginon_setting = findViewById(R.id.maginon_setting);
        tv_addhelp = findViewById(R.id.tv_addhelp);
        tv_moresetting = findViewById(R.id.tv_moresetting);
        tv_connection = findViewById(R.id.tv_connection);
        tv_en = findViewById(R.id.tv_en);
        tv_de = findViewById(R.id.tv_de);
        tv_fr = findViewById(R.id.tv_fr);
        select_language = findViewById(R.id.select_language);
        tv_start = findViewById(R.id.tv_start);

        maginon_youxi = findViewById(R.id.maginon_youxi);
        maginon_help = findViewById(R.id.maginon_help);
        switch1 = findViewById(R.id.switch1);

        iv_kaiguan1 = findViewById(R.id.iv_kaiguan1);

        mRedinggao.setOnClickListener(this);

        a15s_display.setOnClickListener(this);
        maginon_setting.setOnClickListener(this);
        ll_settings.setOnClickListener(this);
        tv_addhelp.setOnClickListener(this);
        tv_moresetting.setOnClickListener(this);
        tv_en.setOnClickListener(this);
        tv_de.setOnClickListener(this);
        tv_fr.setOnClickListener(this);

        maginon_youxi.setOnClickListener(this);
        maginon_help.setOnClickListener(this);
        switch1.setOnCheckedChangeListener(this);

        // Each cast assumes the key holds a Boolean, and the second argument is the value used
        // when the key is absent. So is720p starts true on a first launch even though
        // SettingsActivity declares it false.
        isDinggao = (boolean) SharedPreferencesUtil.getData(AppData.SP_SAVE_DINGGAO, true);
        SettingsActivity.isRight = (boolean) SharedPreferencesUtil.getData("isRight", false);
        SettingsActivity.isFangzhuan = (boolean) SharedPreferencesUtil.getData("isFangzhuan", false);
        SettingsActivity.is720p = (boolean) SharedPreferencesUtil.getData("is720p", true);

        // getVerName returns an empty string if the package lookup fails, and the label then reads
        // "Version: " alone.
        verso_name.setText("Version: " + getVerName());

        // requestPermissions only starts the system dialog, so createPath runs at once without
        // waiting for the user's answer.
        verifyStoragePermissions(this);
        createPath();

        //获取本地系统语言环境
        Locale locale = getResources().getConfiguration().locale;
        // Only the country code of the current locale is compared. A "CN" country sets Language to
        // 1, and any other country leaves Language at its current value, which is 0 in a fresh
        // process.
        String language = locale.getCountry();
        if (language.equals("CN")){
            Language = 1;
        }
        Log.d("ccc", "onCreate: " + locale.getCountry());
    }

    @Override
    public void onClick(View view) {
        if (view == mRedinggao) {
            // Flips the shared flag, swaps the background image and saves the new value. switch1
            // is not touched here and is only brought in line on the next onResume.
            isDinggao = !isDinggao;
            if (isDinggao) {
                mRedinggao.setBackgroundResource(R.mipmap.aiswtichopen);
                SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, true);
            } else {
                mRedinggao.setBackgroundResource(R.mipmap.aiswtichoclose);
                SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, false);
            }
        } else if (view == a15s_display) {
            // Starting another screen does not finish this one, so returning to it runs onResume
            // again.
            startActivity(new Intent(this, MainActivity.class));
        } else if (view == maginon_setting) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (view == tv_addhelp || view == maginon_help){
            startActivity(new Intent(this, HelpActivity.class));
        } else if (view == tv_moresetting){
        } else if (view == tv_en){
            // Each language branch sets Language, switches the resource locale, highlights the
            // chosen label and blacks out the other two, then reloads the five translated texts.
            // Strings already placed in views do not change when the configuration changes, so
            // they must be set again.
            Language = 0;
            setLanguage(Locale.ENGLISH);
            tv_en.setTextColor(Color.parseColor("#10B1E1"));
            tv_de.setTextColor(Color.parseColor("#000000"));
            tv_fr.setTextColor(Color.parseColor("#000000"));

            select_language.setText(getString(R.string.select_language));
            tv_addhelp.setText(getString(R.string.addhelp));
            tv_moresetting.setText(getString(R.string.moresetting));
            tv_start.setText(getString(R.string.functiondisplay));
            tv_connection.setText(getString(R.string.connectinformation));
        } else if (view == tv_de){
            Language = 1;
            setLanguage(new Locale("de"));
            tv_en.setTextColor(Color.parseColor("#000000"));
            tv_de.setTextColor(Color.parseColor("#10B1E1"));
            tv_fr.setTextColor(Color.parseColor("#000000"));

            select_language.setText(getString(R.string.select_language));
            tv_addhelp.setText(getString(R.string.addhelp));
            tv_moresetting.setText(getString(R.string.moresetting));
            tv_start.setText(getString(R.string.functiondisplay));
            tv_connection.setText(getString(R.string.connectinformation));
        } else if (view == tv_fr){
            Language = 2;
            setLanguage(Locale.FRANCE);
            tv_en.setTextColor(Color.parseColor("#000000"));
            tv_de.setTextColor(Color.parseColor("#000000"));
            tv_fr.setTextColor(Color.parseColor("#10B1E1"));

            select_language.setText(getString(R.string.select_language));
            tv_addhelp.setText(getString(R.string.addhelp));
            tv_moresetting.setText(getString(R.string.moresetting));
            tv_start.setText(getString(R.string.functiondisplay));
            tv_connection.setText(getString(R.string.connectinformation));
        } else if (view == maginon_youxi){
            startActivity(new Intent(this, PlayVideoActivity.class));
        }
    }

    /**
     * Changes the shared Configuration and pushes it back with updateConfiguration, so later
     * getString calls on these Resources resolve against the new locale. Nothing here saves the
     * choice, so a new process starts again from the device locale and the country check in
     * onCreate.
     */
    private void setLanguage(Locale locale) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, dm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStart = true;
        // The switch background and switch1 are set on every resume because isDinggao is static
        // and can change while this screen is hidden.
        if (isDinggao) {
            mRedinggao.setBackgroundResource(R.mipmap.aiswtichopen);
        } else {
            mRedinggao.setBackgroundResource(R.mipmap.aiswtichoclose);
        }
        // setChecked fires onCheckedChanged only when the checked state actually changes, and that
        // handler then writes the same value back to preferences.
        switch1.setChecked(isDinggao);

        // The connection hint is hidden when the current Wi-Fi name matches one of the listed name
        // fragments and shown otherwise, and the check repeats on every resume.
        if (isMjpeg(this)) {
            tv_connection.setVisibility(View.GONE);
        } else {
            tv_connection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matching is by case-sensitive substring, so any SSID that contains a fragment counts. For
     * example, "ABYD12" matches the fragment "YD".
     */
    private boolean isMjpeg(Context context) {
        String ssid = UIUtils.getConnectWifiSsid3(context);
        Log.d("ccc", "isMjpeg ssid: " + ssid);
        return ssid.contains("360-L Flight-z") || ssid.contains("SNAPTAIN-A15H-z") || ssid.contains("WiFi-720P-z")
                || ssid.contains("WiFi-UFO-z") || ssid.contains("WIFI-720P-UFO-z") || ssid.contains("CAM GEAR2PLAY-z")
                || ssid.contains("WiFi-1080-UFO-z") || ssid.contains("RAGU-1080-UFO-z") || ssid.contains("lucida-z")
                || ssid.contains("CAM GEAR 2 PLAY-z") || ssid.contains("SNAPTAIN-A15H-1080-z") || ssid.contains("KL_JIMU")
                || ssid.contains("HanZi") || ssid.contains("Maginon") || ssid.contains("YD") || ssid.contains("CORBY")
                || ssid.contains("drone-z");
    }

    @Override
    protected void onDestroy() {
        isStart = false;
        super.onDestroy();
    }

    // 获取 版本Name
    public String getVerName() {
        String verName = "";
        try {
            verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    //    ------------------------动态权限获取----------------------------------
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * All six permissions are asked for together in a single request, under request code
     * REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * 动态获取读写的权限
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            // Only write-storage is checked. If it is already granted, none of the six are
            // requested, even when location or audio permission is still missing.
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the save folder along with any missing parent folders. The boolean result of mkdirs
     * is ignored, so a failed create passes silently.
     */
    private void createPath(){
        File file = new File(AppData.Path_Photo_Video_Save);
        if (!file.exists()){
            file.mkdirs();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes the same key as the mRedinggao toggle in onClick, and updates isDinggao the same way.
        if (buttonView == switch1){
            isDinggao = isChecked;
            SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, isChecked);
        }
    }
}
