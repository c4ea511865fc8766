/*
 * One page of forums together with its Page paging numbers.
 */
package com.fenvarex.tingshu.model;

import java.util.List;

/** Reply of FourmIndex. */
public class FourmIndex {
	private Page page;
	private List<Fourm> fourms;

	public Page getPage() {
		return page;
	}

	public List<Fourm> getFourms() {
		return fourms;
	}
}
