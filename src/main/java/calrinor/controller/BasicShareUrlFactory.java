/*
 * Builds a share link from the request's scheme, host and port plus the fixed path
 * /calrinor/share/ and the share key. The request's own path and query are dropped.
 */
package calrinor.controller;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.web.context.request.ServletWebRequest;

/**
 * The default url factory. Uses the scheme, host and port the share app is being hit on.
 */
public class BasicShareUrlFactory implements ShareUrlFactory
{
	public String generateShareUrlFromUri(URI requestUri, String uuid)
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(requestUri.getScheme());
		strBuilder.append("://");
		strBuilder.append(requestUri.getHost());
		int port = requestUri.getPort();
		if (port >= 0)
		{
			strBuilder.append(":");
			strBuilder.append(port);
		}
		strBuilder.append("/calrinor/share/");
		strBuilder.append(uuid);
		return strBuilder.toString();
	}

	@Override
	public String generateShareUrl(ServletWebRequest request, String uuid) throws URISyntaxException
	{
		return generateShareUrlFromUri(new URI(request.getRequest().getRequestURL().toString()), uuid);
	}
}
