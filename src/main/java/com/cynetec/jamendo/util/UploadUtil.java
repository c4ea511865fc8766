/*
 * uploadFiles opens a POST, lets writePart copy the file as the single part, writes the closing
 * boundary, and then reads the reply through Helper.readString. writePart is static and takes the
 * boundary as an argument, so other code can build its own multipart bodies with it.
 */
package com.cynetec.jamendo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as multipart/form-data (part "file"), and writes the file parts of such bodies; blocking, so call it off the main thread.
 */
public class UploadUtil {

	/**
	 * This string separates the parts, and the body ends with it written between "--" and "--".
	 */
	private static final String BOUNDARY = "----TingShuUploadBoundary";

	/**
	 * @return the reply body, or null when the server does not answer 200
	 */
	public String uploadFiles(File file, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = connection.getOutputStream();
			// writePart closes the FileInputStream, even when copying fails.
			writePart(out, BOUNDARY, "file", file.getName(), "application/octet-stream", new FileInputStream(file));
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			// Closing the body sends the request, and getResponseCode then waits for the reply.
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return Helper.readString(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/** Writes one file part of a multipart/form-data body; reads data to its end and closes it. */
	public static void writePart(OutputStream out, String boundary, String name, String fileName, String type,
			InputStream data) throws IOException {
		// For name "file" and fileName "a.mp3", this writes the boundary line, the line
		// Content-Disposition: form-data; name="file"; filename="a.mp3", the Content-Type line,
		// and a blank line before the bytes.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = data.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			data.close();
		}
		// This ends the part's data, and the next boundary line follows it.
		out.write("\r\n".getBytes("UTF-8"));
	}
}
