/*
 * Stand-in for the RLM licence client library (Reprise License Manager), which is not served by
 * any registry. It stands for a licence server that refuses every checkout: the constructor always
 * throws RlmException, so no licence can be had from it. Tests use their own test double.
 */
package com.reprisesoftware.rlm;

public class RlmLicense {

	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
		throw new RlmException("no licence for " + product + " " + version + " at " + handle.getPath());
	}

	public String getProduct() {
		return null;
	}

	public String getVersion() {
		return null;
	}

	public String getExpiration() {
		return null;
	}

	public String getCustomer() {
		return null;
	}

	public String getContract() {
		return null;
	}

	public String getOptions() {
		return null;
	}

	public void checkin() {
	}
}
