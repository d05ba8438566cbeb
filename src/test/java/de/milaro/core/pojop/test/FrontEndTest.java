package de.milaro.core.pojop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.Server;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.pojop.test.intchanger.IntChanger;
import de.milaro.core.sexpression.Atom;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The telnet and HTTP front ends, logging, and the end of a socket session.
 */
public class FrontEndTest {
	static NetworkPublisher nwp;
	static Server telnetServer, httpServer, socketServer;
	/**
	 * Collects the socket server's DEBUG log, which loggingTest reads.
	 */
	static ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		nwp = new NetworkPublisher(new IntChanger(2), new Atom("IC1"));
		// port 0: each server listens on a free port of its own
		telnetServer = nwp.publish(NetworkPublisher.ServerType.Telnet, 0);
		httpServer = nwp.publish(NetworkPublisher.ServerType.HTTP, 0);
		socketServer = nwp.publish(NetworkPublisher.ServerType.Socket, 0, LoggingMode.DEBUG, log);
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		telnetServer.stopListening();
		httpServer.stopListening();
		socketServer.stopListening();
	}

	static Socket connect(Server server) throws Exception {
		Socket socket = new Socket("localhost", server.getPort());
		// A read that gets nothing for five seconds throws instead of hanging the test.
		socket.setSoTimeout(5000);
		return socket;
	}

	/**
	 * Reads until the text has come, the stream ends or 10000 characters came; gives all that was
	 * read.
	 */
	static String readUntil(InputStream in, String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		// Stops at the text, at 10000 characters or at the end of the stream. Each byte becomes
		// one char, which suits the ASCII used here.
		while (sb.indexOf(text) < 0 && sb.length() < 10000 && (c = in.read()) != -1)
			sb.append((char) c);
		return sb.toString();
	}

	@Test
	public void telnetTest() throws Exception {
		// a client may report the width 0 when it does not know it
		for (int width : new int[] { 80, 0 })
			try (Socket socket = connect(telnetServer)) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				// Discards the first 12 bytes the server sends before this client answers.
				in.readNBytes(12);
				// DO ECHO, DO SUPPRESS-GO-AHEAD, WILL NAWS, window width x 24, WONT NAWS
				out.write(new byte[] { (byte) 255, (byte) 253, 1, (byte) 255, (byte) 253, 3, (byte) 255, (byte) 251, 31,
						(byte) 255, (byte) 250, 31, 0, (byte) width, 0, 24, (byte) 255, (byte) 240, (byte) 255, (byte) 252, 31 });
				// Waits for the prompt so the command is not sent during negotiation.
				readUntil(in, "> ");
				out.write("(add 2 3)\r\n".getBytes());
				// The result stands on its own line between CRLFs.
				assertTrue(readUntil(in, "> ").contains("\r\n5\r\n"));
				out.write(":quit\r\n".getBytes());
				assertTrue(readUntil(in, "bye bye").endsWith("bye bye"));
			}
	}

	static String http(String path) throws Exception {
		try (Socket socket = connect(httpServer)) {
			// HTTP/1.0 makes the server close after its response, which readAllBytes waits for.
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(socket.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void httpTest() throws Exception {
		// Spaces in the call are sent as %20. The body starts after the blank line that ends the
		// headers.
		assertTrue(http("/call?(add%202%203)").endsWith("\r\n\r\n5\n"));
		String help = http("/");
		// The server answers with an HTTP/1.1 status line even to a 1.0 request.
		assertTrue(help.startsWith("HTTP/1.1 200 OK"));
		assertTrue(help.contains("Offering the following methods:"));
		assertTrue(help.contains("(add input:int change:int):int"));
	}

	@Test
	public void loggingTest() throws Exception {
		try (Socket socket = connect(socketServer)) {
			socket.getOutputStream().write("(add 2 3)\n".getBytes());
			assertEquals("5\n", readUntil(socket.getInputStream(), "\n"));
		}
		String logged = log.toString("UTF-8");
		assertTrue(logged, logged.contains("(add 2 3)"));
		assertTrue(logged, logged.contains("5"));
	}

	/**
	 * A client that half-closes its socket gets its answer, then the end of the stream.
	 */
	@Test
	public void endOfStreamTest() throws Exception {
		try (Socket socket = connect(socketServer)) {
			socket.getOutputStream().write("(add 2 3)\n".getBytes());
			socket.shutdownOutput();
			// No blank line ever comes, so getting exactly "5\n" shows the stream ended right
			// after the answer.
			assertEquals("5\n", readUntil(socket.getInputStream(), "\n\n"));
		}
	}
}
