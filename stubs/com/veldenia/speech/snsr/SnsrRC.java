/*
 * Stand-in for the speech SDK's return codes (see Snsr).
 */
package com.veldenia.speech.snsr;

public enum SnsrRC {
    OK,
    STOP,
    INTERRUPTED,
    ERROR
}
