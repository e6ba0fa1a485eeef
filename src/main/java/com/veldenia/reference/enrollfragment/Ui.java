/*
 * Callbacks an enrollment run uses to report audio level, outcome, progress and prompts.
 */
package com.veldenia.reference.enrollfragment;

interface Ui {

    void onEnergyEvent(int vol);

    void onFail(String guidance_str);

    void onPass();

    void onProgress(double percent);

    void onAdapted();

    void prompt(String text);
}
