/*
 * Stand-in for the RLM licence client library (Reprise License Manager), which is not served by
 * any registry. It stands for a licence server that refuses every checkout.
 */
package com.reprisesoftware.rlm;

public class RlmException extends Exception {
	private static final long serialVersionUID = 1L;

	public RlmException(String message) {
		super(message);
	}
}
