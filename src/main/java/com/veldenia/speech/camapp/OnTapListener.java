/*
 * Callback interface with one no-argument method for a tap.
 */
package com.veldenia.speech.camapp;

public interface OnTapListener {
	public abstract void onTap();
}
