// Stand-in for the RequestManager HTTP helper on Volley: GET requests whose UTF-8 reply or error comes back on the main thread.
package com.android.http;

import java.io.UnsupportedEncodingException;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

public class RequestManager {

	public interface RequestListener {
		void onSuccess(String response, String url, int actionId);

		void onError(String errorMsg, String url, int actionId);

		void onRequest();
	}

	private static RequestManager instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private RequestQueue queue;

	public static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	private synchronized RequestQueue queue() {
		if (queue == null) {
			queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
			queue.start();
		}
		return queue;
	}

	/** Sends a GET; onRequest() and then onSuccess or onError are posted to the main thread. */
	public LoadControler get(final String url, final RequestListener listener, final int actionId) {
		final Request<String> request = new Request<String>(Request.Method.GET, url,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(String.valueOf(error), url, actionId);
					}
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					return Response.success(new String(response.data, "UTF-8"), null);
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}

			@Override
			protected void deliverResponse(String response) {
				listener.onSuccess(response, url, actionId);
			}
		};
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!request.isCanceled()) {
					listener.onRequest();
					queue().add(request);
				}
			}
		});
		return new LoadControler(request);
	}
}
