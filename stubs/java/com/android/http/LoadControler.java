// Stand-in for the RequestManager HTTP helper's request handle: cancel() stops its callbacks.
package com.android.http;

import com.android.volley.Request;

public class LoadControler {

	private final Request<?> request;

	LoadControler(Request<?> request) {
		this.request = request;
	}

	/** Cancels the request; called on the main thread, no callback of it follows. */
	public void cancel() {
		request.cancel();
	}
}
