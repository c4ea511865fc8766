/*
 * Thin wrappers around Gson that parse JSON into a generic type and serialize with or without null
 * fields.
 */
package com.fenvarex.tingshu.util;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/** Gson conversions. */
public class JsonUtils {
	public static <T> T fromJson(String json, TypeToken<T> token) {
		// The TypeToken carries the full generic type, such as a List of a given element type,
		// which a plain class argument would lose to erasure.
		return new Gson().fromJson(json, token.getType());
	}

	public static String toJson(Object target, Type type, boolean serializeNulls) {
		GsonBuilder builder = new GsonBuilder();
		if (serializeNulls) {
			// Without this, Gson leaves out fields whose value is null.
			builder.serializeNulls();
		}
		return builder.create().toJson(target, type);
	}
}
