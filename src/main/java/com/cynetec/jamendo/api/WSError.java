/*
 * A checked exception that carries the message of a failed backend request. LoadingDialog shows
 * that message in a toast.
 */
package com.cynetec.jamendo.api;

/**
 * A request to the backend that failed.
 */
public class WSError extends Exception {

	private static final long serialVersionUID = 1L;

	public WSError(String message) {
		super(message);
	}
}
