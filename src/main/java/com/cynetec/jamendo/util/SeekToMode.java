/*
 * Direction for OnSeekToListenerImp: EForward steps forward and a tap calls next; the other value
 * rewinds and a tap calls prev.
 */
package com.cynetec.jamendo.util;

/**
 * Direction of a held seek button.
 */
public enum SeekToMode {
	EForward, ERewind
}
