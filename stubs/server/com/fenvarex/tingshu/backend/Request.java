// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/** One request: its path, its parameters (query string, urlencoded body and multipart fields merged), its uploaded files, and the reply being built. */
public class Request {
	/** A multipart file. */
	public static class Upload {
		public final String name, contentType;
		public final byte[] bytes;

		Upload(String name, String contentType, byte[] bytes) {
			this.name = name;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private static final Pattern PART_TYPE = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)");

	public final String path;
	private final Map<String, String> params = new HashMap<String, String>();
	private final List<Upload> uploads = new ArrayList<Upload>();
	private int status = 200;
	private String contentType = "application/json; charset=utf-8";
	private byte[] body = new byte[0];

	Request(HttpExchange exchange) throws IOException {
		path = exchange.getRequestURI().getPath();
		parseForm(exchange.getRequestURI().getRawQuery());
		byte[] in = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			parseMultipart(in, type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
		else if (in.length > 0)
			parseForm(new String(in, StandardCharsets.UTF_8));
	}

	/** The parameter's value, or null when absent. */
	public String param(String name) {
		return params.get(name);
	}

	/** The parameter's value, or {@code def} when absent or empty. */
	public String param(String name, String def) {
		String v = params.get(name);
		return v == null || v.isEmpty() ? def : v;
	}

	/** The parameter as an int, or {@code def} when absent, empty or not a number. */
	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The first uploaded file of the field {@code name}, or null. */
	public Upload upload(String name) {
		for (Upload u : uploads)
			if (u.name.equals(name))
				return u;
		return null;
	}

	public List<Upload> uploads() {
		return uploads;
	}

	/** Replies 200 with this JSON object. */
	public void json(JsonObject reply) {
		json(200, reply);
	}

	public void json(int status, JsonObject reply) {
		bytes(status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Replies 200 with these bytes. */
	public void bytes(String contentType, byte[] body) {
		bytes(200, contentType, body);
	}

	public void bytes(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	void send(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void parseForm(String form) {
		if (form == null)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			else if (!pair.isEmpty())
				params.put(decode(pair), "");
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void parseMultipart(byte[] b, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(b, delim, start);
			int headEnd = indexOf(b, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				return;
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
			String name = headerAttr(head, "name"), filename = headerAttr(head, "filename");
			if (filename == null)
				params.put(name, new String(data, StandardCharsets.UTF_8));
			else {
				Matcher type = PART_TYPE.matcher(head);
				uploads.add(new Upload(name, type.find() ? type.group(1) : null, data));
			}
			pos = next;
		}
	}

	private static String headerAttr(String head, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
