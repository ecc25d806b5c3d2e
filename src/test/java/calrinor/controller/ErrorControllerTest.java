/*
 * Starts a licensed server, logs in as admin and checks the error page for a container 404, for an
 * exception thrown inside a handler, and for a reason containing a percent sign; the finally block
 * stops the server even when an assertion fails.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

public class ErrorControllerTest {

	@Test
	public void errorPageForAContainerErrorAndForAnException() throws Exception {
		TestServer server = TestServer.startLicensed();
		try {
			Browser browser = server.browser();
			assertTrue(browser.login("admin", "calrinor-admin"));
			// The encoded angle brackets must come back HTML-escaped in the URI line, with an
			// empty reason line.
			Browser.Response missing = browser.get("/%3Cb%3Emissing.html");
			assertEquals(404, missing.status);
			// (?s) lets .* span newlines; the date must start with day and month abbreviations.
			assertTrue(missing.body, missing.body.matches("(?s).*<h1>Error 404 Not Found</h1>\\s*<p>URI: /&lt;b&gt;missing.html</p>"
					+ "\\s*<p>Date: \\w{3} \\w{3} .*</p>\\s*<p>Reason: </p>\\s*<p>Type: calrinor.util.HttpException</p>.*"));
			// a negative size makes the bandwidth handler throw
			Browser.Response failed = browser.get("/calrinor/test/bandwidth/-1");
			assertEquals(500, failed.status);
			assertTrue(failed.body, failed.body.contains("<h1>Error 500 Internal Server Error</h1>")
					&& failed.body.contains("Reason: Request processing failed; nested exception is java.lang.ArrayIndexOutOfBoundsException")
					&& failed.body.contains("Type: org.springframework.web.util.NestedServletException"));
			// a reason with a bare percent sign
			Browser.Response unknown = browser.get("/calrinor/app?name=50%25off");
			assertEquals(404, unknown.status);
			assertTrue(unknown.body, unknown.body.contains("<h1>Error 404 Not Found</h1>") && unknown.body.contains("Reason: unknown application 50%off"));
		} finally {
			server.stop();
		}
	}
}
