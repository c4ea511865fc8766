// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

/** Images and chapter audio, made from the request; uploaded pictures as they came; the app update's file. */
final class MediaEndpoints {
	private static final int IMAGE_SIZE = 96, RATE = 8000;

	private MediaEndpoints() {
	}

	static void register(final BackendServer s) {
		s.routeMatching("(?i).*\\.(png|jpe?g|gif)", r -> r.bytes("image/png", png(r.path.hashCode() & 0xFFFFFF)));
		s.routeMatching("/audio/\\d+\\.wav", r -> {
			JsonObject chapter = s.store.find("chapters", "chapterId", Integer.parseInt(r.path.replaceAll("\\D", "")));
			if (chapter == null)
				r.json(404, Replies.result(404, "没有这个章节"));
			else
				r.bytes("audio/wav", wav(Integer.parseInt(chapter.get("chapterLong").getAsString())));
		});
		// Uploaded pictures, served as they were uploaded (a path without an image extension, so the generated squares do not answer it).
		s.route("/UploadedImage", r -> {
			JsonObject stored = s.store.find("uploads", "imageId", r.intParam("imageId", 0));
			if (stored == null)
				r.json(404, Replies.result(404, "没有这张图片"));
			else
				r.bytes(stored.get("contentType").getAsString(), Base64.getDecoder().decode(stored.get("data").getAsString()));
		});
		// The app update's file: bytes that name it (nothing installs them here).
		s.routeMatching("/download/.*\\.apk", r -> r.bytes("application/vnd.android.package-archive", ("update " + r.path).getBytes(StandardCharsets.UTF_8)));
	}

	/** Keeps an uploaded picture as it came; returns the URL that serves it. */
	static String keep(Store st, Request.Upload u) {
		JsonObject stored = new JsonObject();
		stored.addProperty("imageId", st.nextId("uploads", "imageId"));
		stored.addProperty("contentType", u.contentType == null ? "application/octet-stream" : u.contentType);
		stored.addProperty("data", Base64.getEncoder().encodeToString(u.bytes));
		st.list("uploads").add(stored);
		return "http://img.audiobook.example/UploadedImage?imageId=" + stored.get("imageId").getAsInt();
	}

	/** A square PNG of one colour. */
	static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[IMAGE_SIZE * IMAGE_SIZE];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, IMAGE_SIZE, IMAGE_SIZE, pixels, 0, IMAGE_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A WAV of {@code seconds} of a quiet 440 Hz tone, mono 8 kHz 8-bit: 44 + seconds * 8000 bytes. */
	static byte[] wav(int seconds) {
		int n = seconds * RATE;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 32 * Math.sin(2 * Math.PI * 440 * i / RATE)));
		return b.array();
	}
}
