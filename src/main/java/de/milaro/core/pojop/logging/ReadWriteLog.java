package de.milaro.core.pojop.logging;

import de.milaro.core.base.Toolbox;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging class for simultaneous, threadsafe logging of all reading/writing
 * access
 * 
 * 
 */
public class ReadWriteLog {
	/**
	 * time difference before logging new reading/writing access to same stream
	 * <p/>
	 * between two posts with the same stream, if these are nearby in time. So
	 * newly posting the same stream when the last post from the same stream was
	 * less than the given time ago, will be appended in the same line.
	 */
	private int threshold;

	/**
	 * stream index for next stream to be logged
	 */
	private long nextStreamIndex = 0;

	/**
	 * returns and set forward the {@link #nextStreamIndex} (synchronized because of nextStreamIndex)
	 * 
	 * @return next stream index to use
	 */
	private synchronized long getStreamIndex() {
		// Every wrapper stream gets a unique, increasing index under this lock, so log lines can
		// tell streams apart.
		long ret = nextStreamIndex;
		nextStreamIndex++;
		return ret;
	}

	/**
	 * logging output stream
	 */
	private OutputStream logOut;

	/**
	 * last time the logger has written something
	 */
	private Date lastWriteTime;

	/**
	 * last read/write stream ID been logged
	 */
	private long lastIndex;

	/**
	 * thread ID that has last been logged
	 */
	private long lastThreadID;

	/**
	 * date format for printing date and time
	 */
	private DateFormat df;

	/**
	 * internal {@link LoggingMode}
	 */
	private LoggingMode logmode;

	/**
	 * constructor using default threshold
	 * 
	 * @param filename
	 *            file to append the log to
	 * @param logmode
	 *            {@link LoggingMode} for control
	 * @throws IOException
	 */
	public ReadWriteLog(final String filename, final LoggingMode logmode)
			throws IOException {
		// The default threshold is 10 ms.
		this(filename, 10, logmode);
	}

	/**
	 * constructor
	 * 
	 * @param filename
	 *            file to append the log to
	 * @param threshold
	 *            time in milliseconds for refresing log line
	 * @param logmode
	 *            {@link LoggingMode} for control
	 * @throws IOException
	 */
	public ReadWriteLog(final String filename, int threshold,
			final LoggingMode logmode) throws IOException {
		OutputStream out = null;
		// With NONE no file is opened, so logOut stays null. Every public method therefore checks
		// NONE first.
		if (logmode != LoggingMode.NONE)
			out = new FileOutputStream(filename, true);

		initialize(out, threshold, logmode);
	}

	/**
	 * constructor using default threshold
	 * 
	 * @param out
	 *            {@link OutputStream} to write to
	 * @param logmode
	 *            {@link LoggingMode} for control
	 * @throws IOException
	 */
	public ReadWriteLog(final OutputStream out, final LoggingMode logmode)
			throws IOException {
		this(out, 10, logmode);
	}

	/**
	 * constructor
	 * 
	 * @param out
	 *            {@link OutputStream} to write to
	 * @param threshold
	 *            time in milliseconds for refresing log line
	 * @param logmode
	 *            {@link LoggingMode} for control
	 * @throws IOException
	 */
	public ReadWriteLog(final OutputStream out, int threshold,
			final LoggingMode logmode) throws IOException {
		initialize(out, threshold, logmode);
	}

	/**
	 * constructor initializer
	 * 
	 * @param out
	 *            {@link OutputStream} to write to
	 * @param threshold
	 *            time in milliseconds for refresing log line
	 * @param logmode
	 *            {@link LoggingMode} for control
	 */
	private void initialize(final OutputStream out, int threshold,
			final LoggingMode logmode) {
		this.logmode = logmode;

		if (logmode == LoggingMode.NONE)
			return;

		// out
		OutputStream logOut;
		// DEBUG writes straight to the stream without a buffer. NORMAL buffers, so log output may
		// lag until flush or close.
		if (logmode == LoggingMode.DEBUG)
			logOut = out;
		else
			logOut = new BufferedOutputStream(out);

		this.threshold = threshold;
		this.logOut = logOut;
		this.lastIndex = -1;
		this.lastWriteTime = new Date();
		this.lastThreadID = -1;
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
	}

	/**
	 * Type of access, if logging a read/write access
	 * 
	 * 
	 */
	private enum Type {
		Read, Write
	}

	/**
	 * log reading/writing access to a stream with the given name and
	 * streamIndex and Type
	 * 
	 * @param b
	 *            byte to post
	 * @param streamIndex
	 *            streamIndex to set for the reading/writing file (use
	 *            {@link #getStreamIndex()} if unknown)
	 * @param streamName
	 *            name of reading/writing file
	 * @param type
	 *            {@link Type} of access
	 * @throws IOException
	 */
	private synchronized void write(int b, long streamIndex,
			String streamName, Type type) throws IOException {
		if (logmode == LoggingMode.NONE)
			return;

		long curThreadID = Thread.currentThread().getId();
		Date now = new Date();

		// A new timestamped header line starts when the thread or the stream changes, or when more
		// than threshold ms have passed since the last logged byte. Otherwise the bytes go on the
		// current line.
		if ((curThreadID != lastThreadID) || (streamIndex != lastIndex)
				|| (now.getTime() - lastWriteTime.getTime() > threshold)) {
			logOut.write(Toolbox.toUTF8Bytes("\n" + df.format(now)));
			switch (type) {
			case Read:
				logOut.write(Toolbox.toUTF8Bytes(" reading (" + streamIndex
						+ ":" + streamName + " , thread "
						+ Thread.currentThread().getName() + "): "));
				break;

			case Write:
				logOut.write(Toolbox.toUTF8Bytes(" writing (" + streamIndex
						+ ":" + streamName + " , thread "
						+ Thread.currentThread().getName() + "): "));
				break;

			default:
				break;
			}
			logOut.flush();
		}

		// OutputStream.write(int) keeps only the low 8 bits, so the -1 that comes with end of
		// stream is logged as a 0xFF byte.
		logOut.write(b);

		// debug mode writes every byte through immediately
		if (logmode == LoggingMode.DEBUG)
			logOut.flush();

		lastIndex = streamIndex;
		lastWriteTime = now;
		lastThreadID = curThreadID;
	}

	/**
	 * logging output stream to post arrays (will be converted to string with
	 * UTF-8 encoding; post the byte itself is more efficient)
	 * 
	 * @param line
	 *            string
	 * @throws IOException
	 */
	public synchronized void writeUTF8(String line) throws IOException {
		if (logmode == LoggingMode.NONE)
			return;

		logOut.write(Toolbox.toUTF8Bytes("\n" + df.format(new Date()) + ": " + line));
		flush();
	}

	/**
	 * flush log
	 * 
	 * @throws IOException
	 */
	public synchronized void flush() throws IOException {
		if (logmode == LoggingMode.NONE)
			return;

		logOut.flush();
		// Resetting lastIndex makes the next logged byte start a new header line.
		lastIndex = -1;
	}

	/**
	 * close log
	 * 
	 * @throws IOException
	 */
	public synchronized void close() throws IOException {
		if (logmode == LoggingMode.NONE)
			return;

		flush();
		logOut.close();
	}

	/**
	 * InputStream wrapper class for logging purpose
	 * 
	 * 
	 */
	public class LoggingInputStream extends InputStream {
		/**
		 * source to read
		 */
		private InputStream srcIn;

		/**
		 * stream index for logging
		 */
		private final long index;

		/**
		 * stream name
		 */
		private String name;

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * constructor
		 * 
		 * @param in
		 *            InputStream to read to
		 * @param name
		 *            of stream
		 */
		public LoggingInputStream(InputStream in, String name) {
			this.name = name;
			this.index = getStreamIndex();
			srcIn = in;
		}

		@Override
		public int read() throws IOException {
			int b = srcIn.read();

			// The byte is logged after the read, so a blocking read logs nothing until data
			// arrives; the end of the stream logs nothing.
			if (b != -1)
				write(b, index, name, Type.Read);

			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int ret = srcIn.read(b, off, len);

			// A return of -1 skips the loop, so end of stream logs nothing here.
			for (int i = 0; i < ret; i++) {
				write(b[off + i], index, name, Type.Read);
			}

			return ret;
		}

		/**
		 * close input stream
		 * 
		 * @throws IOException
		 */
		public void close() throws IOException {
			srcIn.close();
		}
	}

	/**
	 * OutputStream wrapper class for logging purpose
	 * 
	 * 
	 */
	public class LoggingOutputStream extends OutputStream {
		/**
		 * source to write to
		 */
		private OutputStream srcOut;

		/**
		 * stream index for logging
		 */
		private final long index;

		/**
		 * stream name
		 */
		private String name;

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * constructor
		 * 
		 * @param out
		 *            OutputStream to write to
		 * @param name
		 *            of stream
		 */
		public LoggingOutputStream(OutputStream out, String name) {
			this.name = name;
			this.index = getStreamIndex();
			srcOut = out;
		}

		@Override
		public void write(int b) throws IOException {
			srcOut.write(b);
			// Data goes to the socket first, so a failed log write does not stop the data from
			// being sent.
			ReadWriteLog.this.write(b, index, name, Type.Write);
		}

		@Override
		public void write(byte[] buf) throws IOException {
			srcOut.write(buf);

			for (int i = 0; i < buf.length; i++) {
				ReadWriteLog.this.write(buf[i], index, name, Type.Write);
			}
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			srcOut.write(buf, off, len);

			for (int i = 0; i < len; i++) {
				ReadWriteLog.this.write(buf[i + off], index, name, Type.Write);
			}
		}

		@Override
		public void flush() throws IOException {
			srcOut.flush();
			// Flushing the socket also flushes the shared log and starts a new log line.
			ReadWriteLog.this.flush();
		}

		@Override
		public void close() throws IOException {
			// Only the underlying stream is closed. The log stays open until ReadWriteLog.close.
			srcOut.close();
		}
	}
}
