/*
 * Stand-in for the applications that the calrinor server launches (managed) or that connect to it
 * by themselves (unmanaged). It speaks the application protocol of the server and does real work
 * on what it receives:
 * - it echoes each client command on the client's connection;
 * - a command holding <StoreObject id="ID">text</StoreObject> also stores the text as object ID,
 *   which a RetrieveObject fetches (RemoveObject=true drops it; an unknown ID is answered with
 *   IsValid=false);
 * - a command holding <CreateShare>xml</CreateShare>, <InvalidateShare>xml</InvalidateShare> or
 *   <UnmanagedAppLogMessage>xml</UnmanagedAppLogMessage> sends that xml to the server as a system
 *   message of that name;
 * - system messages from the server (e.g. CreateShareCallback) are passed on to every connection;
 * - FlowControl is ignored, DisconnectSession forgets the connection, end of input ends it.
 *
 * Managed: started by SocketProcessFactory, it reads CALRINOR_APPID and CALRINOR_PORT and connects
 * to 127.0.0.1; its first argument is its application name (default "echo").
 * Unmanaged: java echoapp.EchoApplication HOST PORT [NAME [KEEPALIVE_MS]]; it connects with a fresh
 * appId, sends keep-alives until a user acquires it, serves, and connects again when a session ends.
 */
package echoapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EchoApplication {
	private static final Pattern STORE = Pattern.compile("<StoreObject id=\"([^\"]*)\">(.*?)</StoreObject>", Pattern.DOTALL);
	private static final Pattern SHARE = Pattern.compile("<(CreateShare|InvalidateShare|UnmanagedAppLogMessage)>(.*?)</\\1>", Pattern.DOTALL);

	private final InputStream in;
	private final OutputStream out;
	private final Map<String, String> objects = new HashMap<String, String>();
	private final Set<String> connections = new LinkedHashSet<String>();

	EchoApplication(Socket socket) throws IOException {
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	public static void main(String[] args) throws Exception {
		String appId = System.getenv("CALRINOR_APPID");
		if (appId != null) {
			Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getenv("CALRINOR_PORT")));
			EchoApplication app = new EchoApplication(socket);
			app.handshake(appId, args.length > 0 ? args[0] : "echo");
			app.serve();
			socket.close();
			return;
		}
		String name = args.length > 2 ? args[2] : "echo";
		long keepAlive = args.length > 3 ? Long.parseLong(args[3]) : 1000;
		while (true) {
			Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
			EchoApplication app = new EchoApplication(socket);
			app.handshake(UUID.randomUUID().toString(), name);
			if (app.keepAlive(keepAlive)) {
				app.serve();
			}
			socket.close();
		}
	}

	void handshake(String appId, String name) throws IOException {
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		write("Process-AppId: " + appId + "\r\nProcess-Name: " + name + "\r\nProcess-ID: " + pid + "\r\n\r\n");
	}

	/** Sends keep-alives until the server acquires this application: false when it is dropped. */
	boolean keepAlive(final long period) throws IOException {
		final boolean[] acquired = new boolean[1];
		Thread sender = new Thread() {
			public void run() {
				try {
					while (true) {
						synchronized (acquired) {
							if (acquired[0]) {
								write("Unmanaged-KeepAlive: false\r\n\r\n");
								return;
							}
							write("Unmanaged-KeepAlive: true\r\n\r\n");
							acquired.wait(period);
						}
					}
				} catch (Exception e) {
					// the server dropped this connection
				}
			}
		};
		sender.start();
		boolean first = readLine() != null;
		synchronized (acquired) {
			acquired[0] = true;
			acquired.notify();
		}
		return first && readLine() != null;
	}

	void serve() throws IOException {
		Map<String, String> headers;
		while ((headers = readHeaders()) != null) {
			byte[] body = readBody(Integer.parseInt(headers.get("Content-Length")));
			String text = new String(body, "UTF-8");
			String kind = headers.get("Content-Description");
			String connection = headers.get("Content-ConnectionId");
			if ("RetrieveObject".equals(kind)) {
				retrieve(headers.get("Content-Parameters"));
			} else if (!"ExecuteCommands".equals(kind)) {
				continue;
			} else if ("0".equals(connection)) {
				for (String id : connections) {
					respond(id, null, null, body);
				}
			} else if (text.contains("<__Type>DisconnectSession</__Type>")) {
				connections.remove(connection);
			} else {
				connections.add(connection);
				respond(connection, null, null, body);
				for (Matcher m = STORE.matcher(text); m.find();) {
					objects.put(m.group(1), m.group(2));
				}
				for (Matcher m = SHARE.matcher(text); m.find();) {
					respond("0", m.group(1), null, m.group(2).getBytes("UTF-8"));
				}
			}
		}
	}

	private void retrieve(String parameters) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : parameters.split(";")) {
			String[] split = pair.split("=", 2);
			values.put(split[0], split.length > 1 ? split[1] : "");
		}
		String id = values.get("ObjectId");
		String object = Boolean.parseBoolean(values.get("RemoveObject")) ? objects.remove(id) : objects.get(id);
		respond("0", values.get("ResponsePath"), object == null ? "IsValid=false" : null,
				(object == null ? "" : object).getBytes("UTF-8"));
	}

	private void respond(String connection, String description, String parameters, byte[] body) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("Response-ConnectionId: ").append(connection).append("\r\n");
		head.append("Content-Type: text/xml\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		if (description != null) {
			head.append("Content-Description: ").append(description).append("\r\n");
		}
		if (parameters != null) {
			head.append("Content-Parameters: ").append(parameters).append("\r\n");
		}
		synchronized (this) {
			out.write((head + "\r\n").getBytes("UTF-8"));
			out.write(body);
			out.write("\r\n".getBytes("UTF-8"));
			out.flush();
		}
	}

	private synchronized void write(String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	private Map<String, String> readHeaders() throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String line;
		while ((line = readLine()) != null && line.isEmpty() && headers.isEmpty()) {
			// skip blank lines between requests
		}
		while (line != null && !line.isEmpty()) {
			int colon = line.indexOf(": ");
			headers.put(line.substring(0, colon), line.substring(colon + 2));
			line = readLine();
		}
		return line == null ? null : headers;
	}

	private byte[] readBody(int length) throws IOException {
		byte[] body = new byte[length];
		for (int read = 0; read < length;) {
			int n = in.read(body, read, length - read);
			if (n < 0) {
				throw new IOException("end of input inside a request");
			}
			read += n;
		}
		return body;
	}

	/** A line without its CRLF, or null at the end of input. */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int previous = -1;
		for (int b; (b = in.read()) != -1; previous = b) {
			if (previous == '\r' && b == '\n') {
				byte[] bytes = line.toByteArray();
				return new String(bytes, 0, bytes.length - 1, "UTF-8");
			}
			line.write(b);
		}
		return null;
	}
}
