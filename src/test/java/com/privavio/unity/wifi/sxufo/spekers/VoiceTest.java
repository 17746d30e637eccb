package com.privavio.unity.wifi.sxufo.spekers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.ui.activity.FlightTest;
import com.privavio.unity.wifi.sxufo.ui.activity.MainActivity;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Words heard by the microphone stand-in reach the control frames through the voice button.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** The microphone hears words; the recognizer thread and then the UI thread run, the sticks redraw. */
    private void hear(String words) {
        SpeechRecognizer.hear(words);
        Thread recognizerThread = PocketSphinxPlugin.getInstance().mRecognizerThread;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() == recognizerThread) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.rocker_left, R.id.rocker_right}) {
            View stick = activity.findViewById(id);
            stick.draw(new Canvas(Bitmap.createBitmap(stick.getWidth(), stick.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The next control frame the flight screen sends: ail, ele, thr, rudd as "a e t r". */
    private static String nextFrame() throws InterruptedException {
        byte[] f = FlightTest.nextFrame();
        return (f[1] & 0xff) + " " + (f[2] & 0xff) + " " + (f[3] & 0xff) + " " + (f[4] & 0xff);
    }

    @Test
    public void heardCommandMovesTheFrame() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        activity.findViewById(R.id.btn_voice).performClick();
        // 初始化任务和开始监听排在同一个串行执行器上
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // 识别线程开始监听
        hear("");
        hear("hello");
        assertEquals("128 128 128 128", nextFrame());
        hear("forward");
        assertEquals("128 255 128 128", nextFrame());
        assertEquals("结束说话", ShadowToast.getTextOfLatestToast());
        // 每个结果之后继续监听
        hear("left");
        assertEquals("0 255 128 128", nextFrame());

        PocketSphinxPlugin.getInstance().cancel();
        hear("stop");
        assertEquals("0 255 128 128", nextFrame());
    }
}
