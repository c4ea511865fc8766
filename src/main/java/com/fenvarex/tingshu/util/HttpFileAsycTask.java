/*
 * Sends form fields, bitmaps and GIF files in one multipart POST off the main thread, then acts on
 * the server's JSON reply on the main thread. doInBackground writes each field as a text part,
 * each bitmap as a JPEG part and each GIF as a file part, numbering the file fields in one
 * sequence, and returns the reply body or null. onPostExecute treats result code 100 as success
 * and finishes the activity; otherwise it shows the server's message and re-enables the post
 * button.
 */
package com.fenvarex.tingshu.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cynetec.jamendo.util.Helper;
import com.cynetec.jamendo.util.UploadUtil;
import com.fenvarex.tingshu.R;

/** Posts pictures and gif files as multipart/form-data to a URL and ends the posting activity on success. */
public class HttpFileAsycTask extends AsyncTask<String, Void, String> {
	/**
	 * Marks where each part ends, so it must not occur inside any part's content.
	 */
	private static final String BOUNDARY = "----MOWFormBoundary7d4a6d158c9";
	private List<Bitmap> bitmaps;
	private List<String> gifFiles;
	private Activity activity;
	private Map<String, String> params;

	public HttpFileAsycTask(List<Bitmap> bitmaps, List<String> gifFiles, Activity activity, Map<String, String> params) {
		this.bitmaps = bitmaps;
		this.gifFiles = gifFiles;
		this.activity = activity;
		this.params = params;
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			// Only the first URL argument is used.
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Each field is its own part, encoded as UTF-8 with CRLF line endings.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
						+ e.getValue() + "\r\n").getBytes("utf-8"));
			}
			int n = 0;
			for (Bitmap b : bitmaps) {
				ByteArrayOutputStream jpg = new ByteArrayOutputStream();
				// The JPEG is built in memory first so its bytes can be passed on as a stream.
				b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
				UploadUtil.writePart(out, BOUNDARY, "file" + n, "image" + n + ".jpg", "image/jpeg",
						new ByteArrayInputStream(jpg.toByteArray()));
				n++;
			}
			for (String path : gifFiles) {
				File f = new File(path);
				// Numbering carries on from the bitmaps: with two bitmaps the first GIF becomes
				// field file2.
				UploadUtil.writePart(out, BOUNDARY, "file" + n++, f.getName(), "image/gif", new FileInputStream(f));
			}
			// The closing delimiter, with a trailing --, ends the body.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
			out.close();
			return Helper.readString(conn.getInputStream());
		} catch (Exception e) {
			// Any network or I/O failure becomes null, which onPostExecute reports as a failure.
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String reply) {
		JSONObject json = null;
		try {
			// A null or non-JSON reply leaves json null.
			json = new JSONObject(reply);
		} catch (Exception e) {
		}
		if (json != null && json.optInt("result") == 100) {
			Toast.makeText(activity, "发帖成功", Toast.LENGTH_SHORT).show();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			// optString gives an empty string when the key is missing, which leads to the generic
			// failure text.
			String msg = json == null ? "" : json.optString("resultString");
			Toast.makeText(activity, msg.length() > 0 ? msg : "发帖失败", Toast.LENGTH_SHORT).show();
			// The activity's layout must contain this button.
			activity.findViewById(R.id.button_posttopic).setEnabled(true);
		}
	}
}
