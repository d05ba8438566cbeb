package de.milaro.core.pojop;

import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.SExpression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * simple socket server that provides interactive access through telnet
 * 
 * 
 */
public class TelnetServer extends SocketServer {
	/**
	 * One history is shared by all telnet sessions of this server, so every client's up-arrow
	 * shows lines entered by other clients too.
	 */
	private TelnetHistory telnetHistory = new TelnetHistory(1000);

	/**
	 * cyclic buffer to store last command strings
	 * 
	 * 
	 */
	private class TelnetHistory {
		/**
		 * storing list
		 */
		private ArrayList<byte[]> history;

		/**
		 * size = maximum number of stored entries
		 */
		private int size;

		/**
		 * next position to write to (= oldest element if buffer is full)
		 */
		private int curpos;

		/**
		 * number of elements stored in buffer (yet)
		 */
		private int anzelems;

		/**
		 * constructor
		 * 
		 * @param size
		 *            maximum size of buffer
		 */
		public TelnetHistory(int size) {
			// The list is pre-filled with nulls so set() can write any slot from 0 to size-1;
			// set() on an empty ArrayList would throw.
			history = new ArrayList<byte[]>(size);
			for (int i = 0; i < size; i++)
				history.add(null);
			this.size = size;
			this.curpos = 0;
			this.anzelems = 0;
		}

		/**
		 * add another command string to buffer (theoretically overwrites oldest
		 * element)
		 * 
		 * @param line
		 *            new command string
		 */
		public synchronized void addToHistory(byte[] line) {
			// Once the buffer is full, curpos points at the oldest entry, so this write drops it.
			// Example with size 3 after four adds: slot 0 holds the fourth line and curpos is 1.
			history.set(curpos, line);
			curpos = (curpos + 1) % size;
			if (anzelems < size)
				anzelems++;
		}

		/**
		 * retrieves historical command string from the given <code>pos</code>
		 * (if actually existing - at the beginning of the program execution,
		 * nothing is stored in this buffer)
		 * 
		 * @param pos
		 *            requested position
		 * @return stored command string (null if nothing has been stored at
		 *         this position)
		 */
		public synchronized byte[] getHistoryEntry(int pos) {
			// Out-of-range positions give null rather than an exception, the same result as a slot
			// that was never written.
			if ((pos < 0) || (pos >= size))
				return null;

			return history.get(pos);
		}
	}

	/**
	 * session hander implementation for telnet clients
	 * 
	 * 
	 */
	private class TelnetSessionHandler extends SocketSessionHandler {
		/**
		 * window width and height as received from telnet client
		 */
		private int width = 0, height = 0;

		/**
		 * current cursor position in 1 dimensional array after prompt string
		 */
		private int curpos = 0;

		/**
		 * current user input
		 */
		private ArrayList<Byte> curline = new ArrayList<Byte>();

		/**
		 * prompt string
		 */
		private static final String PROMPT = "> ";

		public TelnetSessionHandler(Socket socket, LoggingMode logmode,
				OutputStream logout) {
			super(socket, logmode, logout);
		}

		@Override
		public void outwrite(byte[] data) throws IOException {
			// Holding the stream lock for the whole array keeps the bytes of one call together
			// when other threads write too.
			synchronized (outstream) {
				for (int i = 0; i < data.length; i++) {
					outwrite(data[i]);
				}
			}

		}
		
		@Override
		public void outwrite(int data) throws IOException {

			synchronized (outstream) {
				// Telnet expects CR LF, so a bare '\n' gets a '\r' sent before it.
				if (data == '\n')
					outstream.write('\r');
				outstream.write(data);
				// Byte 255 is the telnet IAC byte, so it is doubled to send it as data. Example: a
				// payload byte 0xFF goes out as 0xFF 0xFF.
				if (data == 255) {
					outstream.write(data);
				}
			}
		}

		@Override
		public void run() {
			try {
				init();

				// introduction
				// IAC WILL ECHO, IAC WILL SUPPRESS_GOAHEAD, IAC DO NAWS,
				// IAC DONT NAWS
				final byte options[] = { (byte) 255, (byte) 251, (byte) 1,
						(byte) 255, (byte) 251, (byte) 3, (byte) 255,
						(byte) 253, (byte) 31, (byte) 255, (byte) 254,
						(byte) 31 };

				// The raw socket stream is written here, so these bytes bypass the doubling in
				// outwrite and reach the client as real telnet commands.
				outstream.write(options);
				outstream.flush();

				// expected answer: IAC DO ECHO, IAC DO SUPPRESS_GOAHEAD,
				// IAC WILL NAWS, IAC SB NAWS <width> <height> IAC SE,
				// IAC WONT NAWS
				if (instream.read() != 255) {
					// The reply must match byte by byte in this exact order. Any other order, any
					// extra negotiation or end of stream (-1) ends the session as "not a telnet
					// client".
					keepAnswering = false;
				} else if (instream.read() != 253) {
					keepAnswering = false;
				} else if (instream.read() != 1) {
					keepAnswering = false;
				} else if (instream.read() != 255) {
					keepAnswering = false;
				} else if (instream.read() != 253) {
					keepAnswering = false;
				} else if (instream.read() != 3) {
					keepAnswering = false;
				} else if (instream.read() != 255) {
					keepAnswering = false;
				} else if (instream.read() != 251) {
					keepAnswering = false;
				} else if (instream.read() != 31) {
					keepAnswering = false;
				} else if (instream.read() != 255) {
					keepAnswering = false;
				} else if (instream.read() != 250) {
					keepAnswering = false;
				} else if (instream.read() != 31) {
					keepAnswering = false;
				} else {
					// The window size comes as two 16-bit big-endian values. Example: bytes 0, 80,
					// 0, 24 give width 80 and height 24. A 255 inside them is read as is, without
					// undoing IAC doubling.
					width = instream.read() * 256;
					width += instream.read();
					// a width of 0 means the client does not know it; 80 columns are assumed
					if (width == 0)
						width = 80;
					height = instream.read() * 256;
					height += instream.read();

					if (instream.read() != 255) {
						keepAnswering = false;
					} else if (instream.read() != 240) {
						keepAnswering = false;
					} else if (instream.read() != 255) {
						keepAnswering = false;
					} else if (instream.read() != 252) {
						keepAnswering = false;
					} else if (instream.read() != 31) {
						keepAnswering = false;
					}
				}

				if (keepAnswering) {
					stdout("Start telnet communication with "
							+ socket.getInetAddress() + ":" + socket.getPort());
				} else {
					stdout("connected client ("
							+ socket.getInetAddress()
							+ ":"
							+ socket.getPort()
							+ ") did not answer as expected, no valid telnet client, closing connection");
					outwrite("\n\nyou are not using a valid telnet client. try to connect to raw socket server instead\n\n");
					outflush();
				}

				if (keepAnswering) {
					// start printing current content
					outwrite("Type \":help\" for a list of available commands");
					newLine();
					outwrite("Type \":quit\" to stop communication");
					newLine();
					if (genericObserver != null) {
						outwrite("Type \":observe\" to observe object");
						newLine();
					}

					System.out.println("Window size: " + width + "x" + height);

					// print first prompt
					outwrite(PROMPT);
					outflush();

					boolean newline = false;
					int c = instream.read();

					// select current history position to -1 (no position
					// selected)
					int curHistoryPosition = -1;

					// -1 (end of stream) and keepAnswering both end the loop. keepAnswering can
					// also be changed by answer handling in the superclass.
					while (keepAnswering && (c != -1)) {
						// ignore '\n', if directly after '\r'. Here \0 should
						// be ignored as well
						if (((c == 0) || (c == '\n')) && (newline)) {
							// A CR is followed by LF or NUL under telnet rules. Only that one
							// following byte is skipped, so the next line starts clean.
							newline = false;
							c = instream.read();
						} else {
							if (c == '\r') {
								newLine();
								newline = true;

								answer(curline);

								// print prompt
								outwrite(PROMPT);

								outflush();

								// The line is cleared only after answer() has copied it into a new
								// array, so the history entry does not change with the next line.
								curline.clear();
								curpos = 0;

								// reset history position
								curHistoryPosition = -1;

								c = instream.read();
								continue;
							} else if (c == 27) { // ESC
								// Arrow and delete keys arrive as ESC '[' <letter> or ESC '[' '3'
								// '~'. On an unknown byte the code uses continue and keeps that
								// byte, which the loop then handles again as new input.
								c = instream.read();
								if (c == 91) { // '['
									c = instream.read();
									if (c == 'D') { // left
										cursorLeft();
									} else if (c == 'A') { // up
										// select current history position, if
										// not set yet
										if (curHistoryPosition == -1) {
											// Starting at curpos, which is one past the newest
											// entry, means the first "up" steps back to the newest
											// line.
											if (telnetHistory.anzelems > 0)
												curHistoryPosition = telnetHistory.curpos;
										}

										// go to previous entry
										if (((curHistoryPosition != -1)
												&& ((telnetHistory.curpos
														- curHistoryPosition + telnetHistory.size) % telnetHistory.size < telnetHistory.anzelems)))
											curHistoryPosition = (curHistoryPosition
													+ telnetHistory.size - 1)
													% telnetHistory.size;

										// set to this mode
										setToHistory(curHistoryPosition);
									} else if (c == 'B') { // down
										// go to next entry, if current
										// position is selected
										if (curHistoryPosition != -1) {
											curHistoryPosition = (curHistoryPosition + 1)
													% telnetHistory.size;

											// Reaching curpos again means the user went past the
											// newest entry, so the line goes back to empty.
											if (curHistoryPosition == telnetHistory.curpos) {
												// last element -> unselect
												// position
												curHistoryPosition = -1;
											}

											// set entry
											setToHistory(curHistoryPosition);
										}
									} else if (c == 'C') { // right
										cursorRight();
									} else {
										// unknown sequence: handle this byte
										// as regular input
										continue;
									}
								} else if (c == 0x33) {
									c = instream.read();
									if (c == 0x7E) { // delete
										if (curpos < curline.size()) {
											removeByte();
										}
									} else {
										continue;
									}
								} else {
									continue;
								}

							} else if (c == 127) { // delete
								// Byte 127 (backspace) deletes the character before the cursor.
								// The ESC '[' '3' '~' branch above deletes the one under it.
								if (curpos > 0) {
									cursorLeft();
									removeByte();
								}
							}

							else if (c == 255) {
								// IAC IAC is a literal 255 data byte. Any other IAC command byte
								// is kept in c and handled again by the loop as input.
								c = instream.read();
								if (c == 255) {
									addByte(c);
								} else {
									continue;
								}
							} else {
								addByte(c);
							}

							outflush();

							c = instream.read();
						}
					}

					outwrite("bye bye\n");
					outflush();
				}

				// The socket is closed here and then again through close() in finally, so close()
				// must cope with a socket that is already closed.
				if ((socket != null) && (!socket.isClosed()))
					socket.close();
				stdout("Telnet communication with " + socket.getInetAddress()
						+ ":" + socket.getPort() + " ended");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}

		/**
		 * restores the curHistoryPosition's command string and prints it to the
		 * user
		 * 
		 * @param curHistoryPosition
		 *            history position
		 * @throws IOException
		 */
		private void setToHistory(int curHistoryPosition) throws IOException {
			// reset curpos
			revertToPosition(0);

			// delete current line
			for (int i = 0; i < curline.size(); i++) {
				// Spaces overwrite the old text on screen. Each writeByte moves curpos forward, so
				// the second revertToPosition(0) is needed.
				writeByte(' ');
			}

			revertToPosition(0);

			curline.clear();

			if (curHistoryPosition != -1) {
				// there is a position selected

				byte[] data = telnetHistory
						.getHistoryEntry(curHistoryPosition);

				// An entry inside the stored range is never null, because the up/down logic stays
				// within anzelems filled slots.
				for (int i = 0; i < data.length; i++) {
					addByte(data[i]);
				}
			}
		}

		/**
		 * adds a new byte to the current line
		 * 
		 * @param c
		 *            byte to add
		 * @throws IOException
		 */
		private void addByte(int c) throws IOException {
			// The byte is inserted at the cursor, and then the rest of the line is redrawn after
			// it. writeByte moves curpos, which ends the loop, and the cursor goes back to just
			// after the new byte.
			curline.add(curpos, (byte) c);
			writeByte(c);

			int temppos = curpos;
			while (curpos < curline.size()) {
				writeByte(curline.get(curpos));
			}

			revertToPosition(temppos);
		}

		/**
		 * removes a byte from the current line
		 * 
		 * @throws IOException
		 */
		private void removeByte() throws IOException {
			curline.remove(curpos);

			int temppos = curpos;
			while (curpos < curline.size()) {
				writeByte(curline.get(curpos));
			}

			// The space blanks the last character cell, which the shorter line no longer covers.
			writeByte(' ');

			revertToPosition(temppos);
		}

		/**
		 * sets current position to new position with least effort
		 * 
		 * @param temppos
		 *            new position
		 * @throws IOException
		 */
		private void revertToPosition(int temppos) throws IOException {
			if (temppos < curpos) {
				// Whole screen rows are crossed with up/down first, so a jump across wrapped lines
				// needs fewer escape codes than going one column at a time.
				while (curpos - temppos >= width)
					cursorUp();
				while (curpos > temppos)
					cursorLeft();
			} else {
				while (temppos - curpos >= width)
					cursorDown();
				while (curpos < temppos)
					cursorRight();
			}
		}

		/**
		 * writes a new byte to current position
		 * 
		 * @param c
		 *            byte to write
		 * @throws IOException
		 */
		private void writeByte(int c) throws IOException {
			outwrite(c);

			curpos++;
			// The prompt width is counted so the wrap matches the screen column. Example with
			// width 80: the wrap happens when curpos reaches 78.
			if ((curpos + PROMPT.length()) % width == 0) {
				newLine();
			}
		}

		/**
		 * moves curser down (to next line)
		 * 
		 * @throws IOException
		 */
		private void cursorDown() throws IOException {
			// Moving down is refused unless a full row of text lies below the cursor, which keeps
			// curpos within the line.
			if (curpos <= curline.size() - width) {
				outwrite(27);
				outwrite('[');
				outwrite('B');
				curpos += width;
			}
		}

		/**
		 * moves curser up (to previous line)
		 * 
		 * @throws IOException
		 */
		private void cursorUp() throws IOException {
			if (curpos >= width) {
				outwrite(27);
				outwrite('[');
				outwrite('A');
				curpos -= width;
			}
		}

		/**
		 * moves curser right
		 * 
		 * @throws IOException
		 */
		private void cursorRight() throws IOException {
			if (curpos < curline.size()) {
				curpos++;
				if ((curpos + PROMPT.length()) % width == 0)
					newLine();
				else {
					outwrite(27);
					outwrite('[');
					outwrite('C');
				}
			}
		}

		/**
		 * moves curser left
		 * 
		 * @throws IOException
		 */
		private void cursorLeft() throws IOException {
			if (curpos > 0) {
				// At column 0 of a wrapped row, the cursor goes up one row and width-1 columns
				// right to land at the end of the row above.
				if ((curpos + PROMPT.length()) % width == 0) {
					outwrite(27);
					outwrite('[');
					outwrite('A');

					for (int i = 1; i < width; i++) {
						outwrite(27);
						outwrite('[');
						outwrite('C');
					}

				} else {
					outwrite(27);
					outwrite('[');
					outwrite('D');
				}
				curpos--;
			}
		}

		/**
		 * writes a new line (may set the curpos to the beginning without
		 * starting a new line -> newline just reflects the <newline> character
		 * itself, not the logic)
		 * 
		 * @throws IOException
		 */
		private void newLine() throws IOException {
			outwrite("\n");
		}

		/**
		 * evaluates (reads) the finished line
		 * 
		 * @param curline
		 *            current command string
		 * @throws IOException
		 */
		private void answer(ArrayList<Byte> curline) throws IOException {
			// Byte copy of the line as typed. Escape sequences never reach curline.
			byte data[] = new byte[curline.size()];
			for (int i = 0; i < data.length; i++)
				data[i] = curline.get(i);

			// put into telnet history
			telnetHistory.addToHistory(data);

			// transform to sexpression
			SExpression answer = answerRequest(new ByteArrayInputStream(data));

			// print answer
			outwrite(answer);
		}
	}

	/**
	 * constructor
	 * 
	 * @param port
	 *            socket port to open
	 * @param objectDescriptor
	 *            {@link ObjectDescriptor} of server object (for conversion)
	 * @param id
	 *            id {@link SExpression} passed on to the socket server
	 * @param logmode
	 *            {@link LoggingMode} for reading/writing sockets
	 * @param logout
	 *            {@link OutputStream} to write log to
	 * @param simulation
	 *            true, if server should be run within simulation mode
	 * @throws IOException
	 */
	public TelnetServer(int port, ObjectDescriptor objectDescriptor, SExpression id,
			LoggingMode logmode, OutputStream logout, boolean simulation)
			throws IOException {
		super(port, objectDescriptor, id, logmode, logout, simulation);
	}

	@Override
	public SessionHandler createSessionHandler(Socket socket,
			LoggingMode logmode, OutputStream logout) {
		return new TelnetSessionHandler(socket, logmode, logout);
	}
}
