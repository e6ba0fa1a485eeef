/*
 * Callback interface with a single method for pinch gestures.
 */
package com.veldenia.speech.camapp;

public interface OnPinchListener {
	// Pinch gesture for zooming, reported with its scale factor.
	public abstract void onPinch(float iFactor);
}
