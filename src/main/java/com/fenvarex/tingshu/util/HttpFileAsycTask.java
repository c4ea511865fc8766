package com.fenvarex.tingshu.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import com.fenvarex.tingshu.R;

/** Posts pictures and gif files as multipart/form-data to a URL and ends the posting activity on success. */
public class HttpFileAsycTask extends AsyncTask<String, Void, String> {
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
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> e : params.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
						+ e.getValue() + "\r\n").getBytes("utf-8"));
			}
			int n = 0;
			for (Bitmap b : bitmaps) {
				ByteArrayOutputStream jpg = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
				writeFile(out, "file" + n, "image" + n + ".jpg", "image/jpeg", jpg.toByteArray());
				n++;
			}
			for (String path : gifFiles) {
				File f = new File(path);
				byte[] data = new byte[(int) f.length()];
				FileInputStream in = new FileInputStream(f);
				try {
					int off = 0, r;
					while (off < data.length && (r = in.read(data, off, data.length - off)) > 0) {
						off += r;
					}
				} finally {
					in.close();
				}
				writeFile(out, "file" + n++, f.getName(), "image/gif", data);
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
			out.flush();
			out.close();
			return Helper.readString(conn.getInputStream());
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void writeFile(DataOutputStream out, String name, String fileName, String type, byte[] data) throws Exception {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("utf-8"));
		out.write(data);
		out.write("\r\n".getBytes("utf-8"));
	}

	@Override
	protected void onPostExecute(String reply) {
		JSONObject json = null;
		try {
			json = new JSONObject(reply);
		} catch (Exception e) {
		}
		if (json != null && json.optInt("result") == 100) {
			Toast.makeText(activity, "发帖成功", Toast.LENGTH_SHORT).show();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			String msg = json == null ? "" : json.optString("resultString");
			Toast.makeText(activity, msg.length() > 0 ? msg : "发帖失败", Toast.LENGTH_SHORT).show();
			activity.findViewById(R.id.button_posttopic).setEnabled(true);
		}
	}
}
