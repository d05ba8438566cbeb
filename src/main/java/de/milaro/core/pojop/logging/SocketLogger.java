package de.milaro.core.pojop.logging;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * logging socket input and output stream
 * 
 */
public class SocketLogger {
	/**
	 * internal ReadWriteLog for logging purpose
	 */
	private ReadWriteLog log;

	/**
	 * chainable LoggingInputStream for socket input
	 */
	private ReadWriteLog.LoggingInputStream in;

	/**
	 * chainable LoggingOutputStream for socket output
	 */
	private ReadWriteLog.LoggingOutputStream out;

	public SocketLogger(Socket socket, LoggingMode logmode) throws IOException {
		// The file name holds the time of connection and the ports, so each connection appends to
		// its own file. Colons are left out of the time, which keeps the name valid on file
		// systems that forbid them.
		this(socket, new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS")
				.format(new Date())
				+ " (on port "
				+ socket.getLocalPort()
				+ " to host "
				+ socket.getInetAddress().getHostAddress()
				+ " port" + " " + socket.getPort() + ").log", 10, logmode);
	}

	/**
	 * change stream buffering for socket output to logger
	 * 
	 * @param socket
	 * @param logmode
	 * @param bufferedOutput
	 *            buffered output stream?
	 * @throws IOException
	 */
	public SocketLogger(Socket socket, LoggingMode logmode,
			boolean bufferedOutput) throws IOException {
		this(socket, new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS")
				.format(new Date())
				+ " (on port "
				+ socket.getLocalPort()
				+ " to host "
				+ socket.getInetAddress().getHostAddress()
				+ " port" + " " + socket.getPort() + ").log", 10, logmode, bufferedOutput);
	}

	public SocketLogger(Socket socket, String filename, LoggingMode logmode)
			throws IOException {
		this(socket, filename, 10, logmode);
	}

	/**
	 * change stream buffering for socket output to logger
	 * 
	 * @param socket
	 * @param filename
	 * @param logmode
	 * @param bufferedOutput
	 *            buffered output stream?
	 * @throws IOException
	 */
	public SocketLogger(Socket socket, String filename, LoggingMode logmode,
			boolean bufferedOutput) throws IOException {
		this(socket, filename, 10, logmode, bufferedOutput);
	}

	public SocketLogger(Socket socket, OutputStream out, LoggingMode logmode)
			throws IOException {
		this(socket, out, 10, logmode);
	}

	/**
	 * change stream buffering for socket output to logger
	 * 
	 * @param socket
	 * @param out
	 * @param logmode
	 * @param bufferedOutput
	 *            buffered output stream?
	 * @throws IOException
	 */
	public SocketLogger(Socket socket, OutputStream out, LoggingMode logmode,
			boolean bufferedOutput) throws IOException {
		this(socket, out, 10, logmode, bufferedOutput);
	}

	public SocketLogger(Socket socket, String filename, int threshold,
			LoggingMode logmode) throws IOException {
		OutputStream out = null;
		// No file is created when logging is off, and the null stream is never used because the
		// log returns early for NONE.
		if (logmode != LoggingMode.NONE)
			out = new FileOutputStream(filename, true);

		// The constructors without the flag default to a buffered socket output, so callers must
		// flush the output stream for data to reach the peer.
		initialize(socket, out, threshold, logmode, true);
	}

	/**
	 * change stream buffering for socket output to logger
	 * 
	 * @param socket
	 * @param filename
	 * @param threshold
	 * @param logmode
	 * @param bufferedOutput
	 *            buffered output stream?
	 * @throws IOException
	 */
	public SocketLogger(Socket socket, String filename, int threshold,
			LoggingMode logmode, boolean bufferedOutput) throws IOException {
		OutputStream out = null;
		if (logmode != LoggingMode.NONE)
			out = new FileOutputStream(filename, true);

		initialize(socket, out, threshold, logmode, bufferedOutput);
	}

	public SocketLogger(Socket socket, OutputStream out, int threshold,
			LoggingMode logmode) throws IOException {
		initialize(socket, out, threshold, logmode, true);
	}

	/**
	 * change stream buffering for socket output to logger
	 * 
	 * @param socket
	 * @param out
	 * @param threshold
	 * @param logmode
	 * @param bufferedOutput
	 *            buffered output stream?
	 * @throws IOException
	 */
	public SocketLogger(Socket socket, OutputStream out, int threshold,
			LoggingMode logmode, boolean bufferedOutput) throws IOException {
		initialize(socket, out, threshold, logmode, bufferedOutput);
	}

	/**
	 * internal initializer
	 * 
	 * @param socket
	 * @param out
	 * @param threshold
	 * @param logmode
	 * @param bufferedOutput
	 *            buffered output stream?
	 * @throws IOException
	 */
	private void initialize(Socket socket, OutputStream out, int threshold,
			LoggingMode logmode, boolean bufferedOutput) throws IOException {
		// Both wrappers share one log and one lock, so the logged reads and writes of a socket go
		// to one file in order.
		log = new ReadWriteLog(out, threshold, logmode);

		in = log.new LoggingInputStream(socket.getInputStream(), "SocketIn");
		this.out = log.new LoggingOutputStream(
				(!bufferedOutput ? socket.getOutputStream()
						: new BufferedOutputStream(socket.getOutputStream())), "SocketOut");

		// This startup line is written and flushed at once, so the log file shows the connection
		// even if no data follows.
		log.writeUTF8("start logging socket: "
				+ socket.getInetAddress().getHostAddress() + " to port "
				+ socket.getLocalPort());
	}

	/**
	 * logging input stream
	 * 
	 * @return the in
	 */
	public InputStream getInputStream() {
		return in;
	}

	/**
	 * logging output stream
	 * 
	 * @return the out
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * flush log
	 * 
	 * @throws IOException
	 */
	public void flush() throws IOException {
		log.flush();
	}

	/**
	 * close log
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Only the log is closed here. The socket and the wrapper streams are left for the caller
		// to close.
		log.close();
	}
}
