// Stand-in for PocketSphinx's Hypothesis (the library is served by no registry here): only what
// PocketSphinxPlugin calls.
package edu.cmu.pocketsphinx;

/**
 * What the recognizer made of the heard words so far.
 */
public class Hypothesis {

    private final String hypstr;
    private final float prob;

    Hypothesis(String hypstr, float prob) {
        this.hypstr = hypstr;
        this.prob = prob;
    }

    public String getHypstr() {
        return hypstr;
    }

    /**
     * log10 probability of the words in the language model (0 without one).
     */
    public float getProb() {
        return prob;
    }
}
