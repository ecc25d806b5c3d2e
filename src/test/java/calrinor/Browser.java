/*
 * Sends test requests to a TestServer as one browser would, through HttpURLConnection. Each send
 * adds the extra headers and the stored cookies, writes any body, and stores the Set-Cookie values
 * from the reply. It then reads the status, Location and body into a Response. open, form, login
 * and at are built on send and get, so session cookies carry from one call to the next.
 */
package calrinor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A browser-like HTTP client of one user: it keeps its cookies and can follow redirects.
 */
public class Browser {
	private final TestServer server;
	/**
	 * Ordered by first arrival; a later Set-Cookie for the same name replaces the value in place.
	 */
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	/**
	 * Sent on every later request until removed, e.g. an Accept header put once by a test.
	 */
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public static class Response {
		public int status;
		public String location;
		public String body;
		public byte[] bytes;
		/**
		 * Kept so that header can read any reply header after the body is consumed.
		 */
		public HttpURLConnection connection;

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	static {
		// lets a test send a tenant's Host header (headers) while it connects to 127.0.0.1
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	Browser(TestServer server) {
		this.server = server;
	}

	public Response get(String path) throws IOException {
		return send("GET", path, null, null);
	}

	/** GET following redirects on this server, as a browser does. */
	public Response open(String path) throws IOException {
		Response response = get(path);
		for (int i = 0; i < 10 && response.status / 100 == 3; i++) {
			response = get(response.location.replaceFirst("^https?://[^/]+", ""));
		}
		return response;
	}

	public Response post(String path, String contentType, String body) throws IOException {
		return send("POST", path, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	/** POSTs a form of name, value pairs. */
	public Response form(String path, String... pairs) throws IOException {
		StringBuilder body = new StringBuilder();
		// pairs alternates name and value, so an odd count throws on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return post(path, "application/x-www-form-urlencoded", body.toString());
	}

	/** The Cookie header this browser sends. */
	public String cookie() {
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			// Entries a=1 and b=2 give "a=1; b=2".
			cookie.append(cookie.length() > 0 ? "; " : "").append(entry.getKey()).append('=').append(entry.getValue());
		}
		return cookie.toString();
	}

	/** A browser with this one's cookies on another server, as when a redirect leads there. */
	public Browser at(TestServer other) {
		Browser browser = new Browser(other);
		// The new browser gets its own map, so later cookies on either browser stay apart.
		browser.cookies.putAll(cookies);
		return browser;
	}

	/** Logs in through the login form; true when the server accepted the password. */
	public boolean login(String user, String password) throws IOException {
		get("/calrinor/server/login.jsp");
		Response response = form("/j_spring_security_check", "j_username", user, "j_password", password);
		// Success is a 302 whose Location lacks "error"; a failed login also answers 302, to an
		// error address.
		return response.status == 302 && !response.location.contains("error");
	}

	public Response send(String method, String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url(path)).openConnection();
		// Redirects are left to the caller, so tests can assert on a 302 and its Location.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setReadTimeout(60000);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		if (!cookies.isEmpty()) {
			// The Cookie header is set only when there are cookies, so a fresh browser sends none.
			connection.setRequestProperty("Cookie", cookie());
		}
		if (body != null) {
			connection.setDoOutput(true);
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			// The body must be written before getResponseCode, which sends the request.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Response response = new Response();
		response.connection = connection;
		response.status = connection.getResponseCode();
		response.location = connection.getHeaderField("Location");
		List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
		if (setCookies != null) {
			for (String setCookie : setCookies) {
				// Only the name=value part before the first ";" is kept. Attributes such as Domain
				// or Path are dropped, so every cookie is sent to whatever server this browser
				// targets.
				String pair = setCookie.split(";", 2)[0];
				int eq = pair.indexOf('=');
				cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		// For status 400 and above, getInputStream throws, so the error stream is read instead; it
		// may be null, which leaves the body empty.
		InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		response.bytes = bytes.toByteArray();
		// The body is always decoded as UTF-8, whatever charset the reply declares.
		response.body = new String(response.bytes, StandardCharsets.UTF_8);
		return response;
	}
}
