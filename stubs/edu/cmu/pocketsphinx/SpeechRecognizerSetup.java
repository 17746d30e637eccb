// Stand-in for PocketSphinx's SpeechRecognizerSetup (the library is served by no registry here):
// only what PocketSphinxPlugin calls.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the decoder settings ("-hmm", "-dict", "-lm", ...) and builds the recognizer.
 */
public class SpeechRecognizerSetup {

    private final Map<String, String> config = new HashMap<String, String>();

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    private SpeechRecognizerSetup() {
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        return setString("-hmm", model.getPath());
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        return setString("-dict", dictionary.getPath());
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        return setString("-kws_threshold", String.valueOf(threshold));
    }

    public SpeechRecognizerSetup setString(String key, String value) {
        config.put(key, value);
        return this;
    }

    /**
     * Reads the dictionary (and the language model, if set) now, so a missing file fails here.
     */
    public SpeechRecognizer getRecognizer() throws IOException {
        // This stub stores -hmm and -kws_threshold but never reads them; the library's decoder
        // loads that acoustic model and uses that threshold.
        return new SpeechRecognizer(config);
    }
}
