// Stand-in for PocketSphinx's RecognitionListener (the library is served by no registry here):
// the six callbacks PocketSphinxPlugin implements.
package edu.cmu.pocketsphinx;

/**
 * Called on the thread that called SpeechRecognizer.startListening.
 */
public interface RecognitionListener {

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
