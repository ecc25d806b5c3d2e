/*
 * Parses process URLs with ProcessURL and FullDuplexProcessURL and checks the path elements, the
 * decoded app name and the re-encoded string form.
 */
package calrinor.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import calrinor.service.FullDuplexProcessURL;

public class ProcessURLTest {

	@Test
	public void readsConnectionUrlWithItsQuery() {
		ProcessURL url = new ProcessURL("http://host:8080/calrinor/app/D1/2/345/6?name=echo%20app&client=html5");
		assertEquals("D1", url.getDisplay());
		assertEquals("2", url.getSession());
		assertEquals("345", url.getProcessId());
		assertEquals("6", url.getConnectionId());
		assertEquals("echo app", url.getAppName());
		// toString re-encodes the query, so %20 in the input comes back as +.
		assertEquals("http://host:8080/calrinor/app/D1/2/345/6?name=echo+app&client=html5", url.toString());
	}

	@Test
	public void otherPathsHaveNoProcessElements() {
		// A URL whose path does not start with /calrinor/app gives null for the display and the
		// app name.
		ProcessURL url = new ProcessURL("http://host/other/app/D1/2/345/6");
		assertNull(url.getDisplay());
		assertNull(url.getAppName());
	}

	@Test
	public void fullDuplexUrlCopy() {
		FullDuplexProcessURL url = new FullDuplexProcessURL("http://host/calrinor/ws/app/D1/2/345/6");
		// The copy constructor keeps the connection ID of a /calrinor/ws/app URL.
		assertEquals("6", new FullDuplexProcessURL(url).getConnectionId());
	}
}
