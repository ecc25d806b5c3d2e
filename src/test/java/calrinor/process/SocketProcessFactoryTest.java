/*
 * Connects a socket pair over loopback and checks that closing a
 * SocketProcessFactory.SocketOutputStream delivers the bytes written before the close.
 */
package calrinor.process;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The application's socket as its output stream; not reachable through the web application, whose
 * request writer flushes after each request.
 */
public class SocketProcessFactoryTest {

	@Test
	public void closingTheOutputSendsWhatWasWritten() throws Exception {
		// Port 0 picks a free port and a backlog of 1 is enough for the single client; all three
		// sockets close when the try ends.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(listener.getInetAddress(), listener.getLocalPort());
				Socket application = listener.accept()) {
			OutputStream out = new SocketProcessFactory.SocketOutputStream(socket);
			out.write("last request".getBytes("UTF-8"));
			// No flush is called, so the text can reach the peer only through close.
			out.close();
			InputStream in = application.getInputStream();
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			// Reading until -1 also shows that close ended the stream, not just that the data
			// arrived.
			for (int b; (b = in.read()) != -1;) {
				read.write(b);
			}
			assertEquals("last request", read.toString("UTF-8"));
		}
	}
}
