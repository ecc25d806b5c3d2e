package calrinor.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The URL a client goes on to, as a REST reply body.
 */
@XStreamAlias("TargetPayload")
public class TargetPayload {
	private String url;

	/**
	 * Holds the url as given, with no check or encoding.
	 */
	public TargetPayload(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
