/*
 * Wraps a PocketSphinx SpeechRecognizer for command recognition and forwards each final hypothesis
 * to MainActivity.OnSphinxResult. The singleton starts a looper thread in its constructor, and
 * startListening, stop and cancel post messages that this thread turns into recognizer calls. The
 * caller must first set the Activity with setmCon and then call runRecognizerSetup, which copies
 * the assets in the background and builds the recognizer; until that finishes, the recognizer
 * field is null. Partial results restart listening, and onResult hands the text to the Activity.
 */
package com.privavio.unity.wifi.sxufo.spekers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.privavio.unity.wifi.sxufo.ui.activity.MainActivity;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

/**
 * PocketSphinx 调用
 */
public class PocketSphinxPlugin implements RecognitionListener {


    /**
     * Message codes handled by the RecognizerThread handler.
     */
    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    /**
     * Search name passed to startListening; it must equal the name given to addGrammarSearch in
     * setupRecognizer.
     */
    private static final String command = "command";
    private static final int MSG_CANCEL = 2;

    private static final String TAG = PocketSphinxPlugin.class.getSimpleName();

    private static PocketSphinxPlugin mPlugin;

    private static String unityObject;
    private static String unityOnBeginningOfSpeech = "OnBeginningOfSpeech";
    private static String unityOnEndOfSpeech = "OnEndOfSpeech";
    private static String unityOnPartialResult = "OnPartialResult";
    private static String unityOnResult = "OnResult";
    private static String unityOnError = "OnError";
    private static String unityOnTimeout = "OnTimeout";
    private static String unityOnSetup = "OnSetup";

    private SpeechRecognizer recognizer;
    private String startspekstr;
    /**
     * Activity used for asset access, toasts and result delivery; onResult casts it to
     * MainActivity, so any other Activity type fails there.
     */
    Activity mCon;

    public Activity getmCon() {
        return mCon;
    }

    public void setmCon(Activity mCon) {
        this.mCon = mCon;
    }

    /**
     * Lazy and unsynchronized; the first call creates the instance and starts the recognizer
     * thread.
     */
    public static PocketSphinxPlugin getInstance() {
        if (mPlugin == null) {
            mPlugin = new PocketSphinxPlugin();
        }

        return mPlugin;
    }

    private PocketSphinxPlugin() {
        mRecognizerThread = new RecognizerThread();
        mRecognizerThread.start();
    }

    /**
     * Syncs the bundled assets to local storage with Assets(mCon) and builds the recognizer off
     * the main thread. The name argument is the subdirectory of the synced assets that holds the
     * model files. An IOException is only printed, which leaves recognizer null.
     */
    public void runRecognizerSetup(final String name) {
        // Recognizer initialization is a time-consuming and it involves IO,
        // so we execute it in async task
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    Assets assets = new Assets(mCon);
                    File assetDir = assets.syncAssets();
                    setupRecognizer(assetDir, name);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result != null) {
                    result.printStackTrace();
                } else {
                    Log.d(TAG, "PocketSphinx初始化成功");
                }
            }
        }.execute();
    }

    /**
     * Expects command.dic, command.lm and command.gram inside assetsDir/name, with the acoustic
     * model in that same directory. The language model is passed through the raw -lm option, and
     * the grammar is registered as the search named command, which is the one MSG_START activates.
     */
    private void setupRecognizer(File assetsDir, String name) throws IOException {
        File modelsDir = new File(assetsDir, name);

        File dict = new File(modelsDir, "command.dic");
        // The recognizer can be configured to perform multiple searches of
        // different kind and switch between them
        recognizer = SpeechRecognizerSetup.defaultSetup().setAcousticModel(modelsDir)
                .setDictionary(dict).setString("-lm", new File(modelsDir, "command.lm").getAbsolutePath())
                .setKeywordThreshold(1e-20f)
                .getRecognizer();
        // Registers this object for the RecognitionListener callbacks below.
        recognizer.addListener(this);
        // Create a grammar-based search for the command words
        File menuGrammar = new File(modelsDir, "command.gram");
        recognizer.addGrammarSearch("command", menuGrammar);
    }

    RecognizerThread mRecognizerThread;

    @SuppressLint("HandlerLeak")
    private class RecognizerThread extends Thread {

        /**
         * Set only inside run after Looper.prepare, so it stays null until the thread has reached
         * that point.
         */
        public Handler mHandler;

        @Override
        public void run() {
            Log.d(TAG, "开始运行识别线程");
            // Gives this thread a Looper so that the Handler below binds to it and the recognizer
            // calls run here, not on the caller's thread.
            Looper.prepare();

            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_START:
                            recognizer.startListening(command);
                            break;
                        case MSG_STOP:
                            recognizer.stop();
                            break;
                        case MSG_CANCEL:
                            recognizer.cancel();
                            break;
                    }
                }

            };
            Looper.loop();
        }
    }

    /**
     * mHandler must already be set when this is called, and recognizer must exist by the time the
     * message is handled.
     */
    public void startListening() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_START);
    }

    public void stop() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Cancel ends listening without delivering a final result, unlike stop.
     */
    public void cancel() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_CANCEL);
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, "onBeginningOfSpeech");
        Toast.makeText(mCon, "开始说话", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, "onEndOfSpeech");
        Toast.makeText(mCon, "结束说话", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;

        Log.d(TAG, "onPartialResult " + hypothesis.getHypstr() + " "
                + hypothesis.getProb());

        // Any partial hypothesis ends the utterance: stop makes the recognizer deliver the final
        // result to onResult, and listening then restarts on the command search for the next
        // phrase.
        recognizer.stop();
        recognizer.startListening(command);
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;

        Log.d(TAG, "onResult " + hypothesis.getHypstr());

        // Delivers the final text to MainActivity, which relies on mCon being a MainActivity.
        GetNewActivity().OnSphinxResult(hypothesis.getHypstr());
    }

    @Override
    public void onError(Exception e) {
        Log.d(TAG, "onError");
    }

    @Override
    public void onTimeout() {
        Log.d(TAG, "onTimeout");
    }

    public MainActivity GetNewActivity() {
        return (MainActivity) getmCon();
    }


}
