/*
 * Callback interface with three no-argument methods for a right fling, any fling and a fling at
 * the left edge.
 */
package com.veldenia.speech.camapp;

public interface OnFlingListener {
	public abstract void onFlingRight();
	public abstract void onFling();
	public abstract void onFlingLeftEdge();
}
