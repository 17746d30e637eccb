// Stand-in for PocketSphinx's SpeechRecognizer and for the microphone (the library is served by
// no registry here): only what PocketSphinxPlugin calls, plus hear(), which stands for what the
// microphone hears.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recognises only words that are both in the dictionary and in the grammar of the search it
 * listens to. Callbacks are posted to the main thread, as the library delivers them.
 */
public class SpeechRecognizer {

    private static final String TAG = "SpeechRecognizer";

    // 麦克风只送给正在听的识别器
    private static volatile SpeechRecognizer sListening;

    private final Set<String> dictionary = new HashSet<String>();
    private final Map<String, Float> unigrams = new HashMap<String, Float>();
    private final Map<String, Set<String>> searches = new HashMap<String, Set<String>>();
    private final List<RecognitionListener> listeners = new ArrayList<RecognitionListener>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Set<String> search;
    private String utterance = "";

    SpeechRecognizer(Map<String, String> config) throws IOException {
        // 词典每行：词 音素...
        for (String line : readLines(new File(config.get("-dict")))) {
            String word = line.trim().split("\\s+")[0];
            if (word.length() > 0)
                dictionary.add(word);
        }
        // ARPA 模型只用 1-grams：log10 概率 词
        if (config.get("-lm") != null) {
            boolean inUnigrams = false;
            for (String line : readLines(new File(config.get("-lm")))) {
                String[] tokens = line.trim().split("\\s+");
                if (line.startsWith("\\"))
                    inUnigrams = line.trim().equals("\\1-grams:");
                else if (inUnigrams && tokens.length >= 2)
                    unigrams.put(tokens[1], Float.parseFloat(tokens[0]));
            }
        }
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    /**
     * Reads the words of the JSGF grammar's public rules (alternatives split by |).
     */
    public void addGrammarSearch(String name, File file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : readLines(file)) {
            text.append(line.replaceAll("//.*", "")).append('\n');
        }
        Set<String> words = new HashSet<String>();
        for (String statement : text.toString().split(";")) {
            statement = statement.trim();
            if (statement.startsWith("public") && statement.contains("=")) {
                for (String alternative : statement.substring(statement.indexOf('=') + 1).split("\\|")) {
                    for (String word : alternative.trim().split("\\s+")) {
                        if (word.length() > 0)
                            words.add(word);
                    }
                }
            }
        }
        searches.put(name, words);
    }

    /**
     * This stub returns nothing and replaces any search already being listened to, while the
     * library's startListening returns a boolean and gives false without starting when it already
     * listens.
     */
    public void startListening(String searchName) {
        Log.d(TAG, "startListening " + searchName);
        search = searches.get(searchName);
        utterance = "";
        sListening = this;
    }

    /**
     * Ends the utterance and posts onEndOfSpeech if words were heard, then onResult with them
     * (null if none).
     */
    public void stop() {
        // The library posts onEndOfSpeech when its voice detector hears silence; this stub posts
        // it only from stop, and its stop returns nothing where the library's returns a boolean.
        if (sListening != this)
            return;
        sListening = null;
        final Hypothesis hypothesis = hypothesis();
        utterance = "";
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hypothesis != null) {
                    for (RecognitionListener listener : listeners)
                        listener.onEndOfSpeech();
                }
                for (RecognitionListener listener : listeners)
                    listener.onResult(hypothesis);
            }
        });
    }

    /**
     * Drops the utterance without a result.
     */
    public void cancel() {
        if (sListening == this)
            sListening = null;
        utterance = "";
    }

    /**
     * Stands for the microphone: words (split by spaces) are what it hears now. Only a recognizer
     * that is listening hears them, on the main thread; otherwise they are lost.
     */
    public static void hear(final String words) {
        final SpeechRecognizer recognizer = sListening;
        if (recognizer == null) {
            Log.d(TAG, "nobody listens: " + words);
            return;
        }
        recognizer.handler.post(new Runnable() {
            @Override
            public void run() {
                for (String word : words.trim().split("\\s+")) {
                    recognizer.onWord(word);
                }
            }
        });
    }

    private void onWord(String word) {
        // 可能已经停止；词典或语法里没有的词识别不出
        if (sListening != this || search == null || !search.contains(word) || !dictionary.contains(word))
            return;
        if (utterance.length() == 0) {
            for (RecognitionListener listener : listeners)
                listener.onBeginningOfSpeech();
            utterance = word;
        } else {
            utterance = utterance + " " + word;
        }
        Hypothesis hypothesis = hypothesis();
        for (RecognitionListener listener : listeners)
            listener.onPartialResult(hypothesis);
    }

    private Hypothesis hypothesis() {
        if (utterance.length() == 0)
            return null;
        float prob = 0;
        for (String word : utterance.split(" ")) {
            if (unigrams.containsKey(word))
                prob += unigrams.get(word);
        }
        return new Hypothesis(utterance, prob);
    }

    private static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }
}
