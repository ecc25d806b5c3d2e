/*
 * Stand-in for the RLM licence client library (Reprise License Manager), which is not served by
 * any registry. A handle names where licences are looked for; nothing is opened.
 */
package com.reprisesoftware.rlm;

public class RlmHandle {
	private final String path;

	public RlmHandle(String path, String appPath, String license) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void close() {
	}
}
