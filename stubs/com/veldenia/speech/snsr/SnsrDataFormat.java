/*
 * Stand-in for the speech SDK's model formats (see Snsr).
 */
package com.veldenia.speech.snsr;

public enum SnsrDataFormat {
    RUNTIME
}
