/*
 * Holds an album's publisher and publish time as the strings given, and never changes them.
 */
package com.cynetec.jamendo.api;

/**
 * Publishing details of an album.
 */
public class License {

	public final String publisher;
	public final String publishTime;

	public License(String publisher, String publishTime) {
		this.publisher = publisher;
		this.publishTime = publishTime;
	}
}
