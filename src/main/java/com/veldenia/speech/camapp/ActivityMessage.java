/*
 * Declares a fixed set of constants with no fields or methods; each value serves only as a label.
 */
package com.veldenia.speech.camapp;

// Messages sent to the MainActivity through the message handler.
public enum ActivityMessage {
	MSG_TRIGGER,
	MSG_SHUTTER_COUNTDOWN,
	MSG_BURST,
	MSG_SHUTTER,
	MSG_BURST_DONE,
	MSG_TIMEOUT,
	MSG_SHADE_OFF,
	MSG_SAVE_PIC_DONE;
}
