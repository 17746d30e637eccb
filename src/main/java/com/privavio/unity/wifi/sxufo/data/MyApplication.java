/*
 * Application subclass that publishes itself as a static singleton in onCreate, records the
 * default display's width and height in pixels, and creates the SharedPreferencesUtil instance
 * under AppData.SP_SAVE_NAME. getContext and getMyApplication return null until onCreate has run.
 */
package com.privavio.unity.wifi.sxufo.data;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import com.privavio.unity.wifi.sxufo.utils.SharedPreferencesUtil;

/**
 * Application
 */
public class MyApplication extends Application {
    String TAG = "MyApplication";
    public int Swidth;
    public int Sheight;
    //静态单例
    private static MyApplication myApplication;
    //hanlder
    public static Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that later code in this method, and any class reading
        // the singleton, gets this instance.
        myApplication = this;


        //获取屏幕的高度和宽度
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Swidth = wm.getDefaultDisplay().getWidth();
        Sheight = wm.getDefaultDisplay().getHeight();

        //生成配置文件类
        SharedPreferencesUtil.getInstance(this, AppData.SP_SAVE_NAME);
    }


    public static Context getContext() {
        return myApplication;
    }

    public static MyApplication getMyApplication() {
        return myApplication;
    }


}
