/*
 * Starts a licensed server for a single test and checks two legacy servlets: text posted to
 * /feedback and the old acquire URL.
 */
package calrinor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

public class LegacyServletsTest {

	@Test
	public void feedbackIsAppendedToTheFeedbackLogAndOldAcquireUrlsRedirected() throws Exception {
		TestServer server = TestServer.startLicensed();
		try {
			Browser browser = server.browser();
			// nanoTime makes the text unique, so a match in the shared feedback.log comes from
			// this run.
			String feedback = "feedback " + System.nanoTime() + "\nsecond line\n";
			assertEquals(200, browser.post("/feedback", "text/plain", feedback).status);
			String log = new String(Files.readAllBytes(Paths.get(System.getProperty("catalina.home"), "logs", "feedback.log")),
					StandardCharsets.UTF_8);
			// (?s) lets .* span lines; the entry must be a Date line followed by the posted text
			// and one more newline.
			assertTrue(log, log.matches("(?s).*Date: [^\n]+\n" + feedback + "\n.*"));

			Browser.Response acquire = browser.get("/acquire?app=resmd");
			assertEquals(302, acquire.status);
			// The legacy app id resmd is redirected to the imageviewer flex client.
			assertEquals(server.url("/calrinor/app?name=imageviewer&client=flex"), acquire.location);
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
