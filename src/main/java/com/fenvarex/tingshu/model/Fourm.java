/*
 * Serializable, so a whole forum can go into an Intent extra. Getters only, so the fields keep
 * whatever they were filled with.
 */
package com.fenvarex.tingshu.model;

import java.io.Serializable;

/** A forum. */
public class Fourm implements Serializable {
	private int fourmId;
	private String fourmName;
	private String fourmDesc;
	private String fourmLogo;
	private int topicTotalCount;

	public int getFourmId() {
		return fourmId;
	}

	public String getFourmName() {
		return fourmName;
	}

	public String getFourmDesc() {
		return fourmDesc;
	}

	public String getFourmLogo() {
		return fourmLogo;
	}

	public int getTopicTotalCount() {
		return topicTotalCount;
	}
}
