package calrinor.controller;

import java.net.URISyntaxException;

import org.springframework.web.context.request.ServletWebRequest;

/**
 * Generates the share URL for a shared session.
 */
public interface ShareUrlFactory {
    /**
     * Implementations build a URL embedding shareKey and throw URISyntaxException when the request
     * URL cannot be parsed.
     */
    public String generateShareUrl(ServletWebRequest request, String shareKey) throws URISyntaxException;
}
