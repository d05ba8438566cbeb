/*
 * Shows a terminal-like Swing applet that talks over a socket to a line-based shell on the page's
 * host. A daemon thread reads the socket byte by byte and hands each character to the event
 * thread. There appendCharacter either prints it or collects an escape sequence, which
 * interpretBuffer turns into clearing the pane or into coloured text. When printed text ends in a
 * prompt, insertString moves the prompt into the input field. processDocumentEvent then undoes
 * edits inside the prompt, and Enter sends only the text after it.
 */
package info.collide.sqlspaces.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JApplet;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

public class TelnetApplet extends JApplet implements KeyListener, CaretListener, DocumentListener {

	private JEditorPane response;
	private JTextField input;
	private Socket socket;
	/**
	 * True while an escape sequence, or the coloured text after its opener, is being collected.
	 */
	private boolean parsing;
	/**
	 * Colour named by the last opener; applied when the reset sequence ends the coloured text.
	 */
	private Color parsedColor;
	private String parseBuffer;
	/**
	 * Text printed since the last newline, checked after each insert for a prompt.
	 */
	private String lastLine;
	/**
	 * Prompt currently in the input field; send and processDocumentEvent use its length as the
	 * protected prefix. It is empty until the first prompt.
	 */
	private String location;
	private String host;
	private int port;
	/**
	 * Set around the applet's own setText calls so that the document listeners ignore them.
	 */
	private boolean noProcession;
	/**
	 * Last accepted content of the input field, restored when an edit touches the prompt.
	 */
	private String oldInputString;

	private static final Color BLUE = Color.decode("#D7E1FF");
	private static final Color GREEN = Color.decode("#EEFFEC");

	@Override
	public void init() {
		try {
			host = getDocumentBase().getHost();
			// An empty host, as when the page comes from a local file, falls back to 127.0.0.1.
			if (host.length() == 0)
				host = "127.0.0.1";
			if (getParameter("port") == null || getParameter("port").length() == 0)
				port = 2540;
			else
				port = Integer.parseInt(getParameter("port"));
			// The components and the socket are built on the event thread, and init waits for
			// them. The reader thread starts only after response exists, so queued characters
			// always have a pane to go to.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					try {
						setLayout(new BorderLayout());
						getRootPane().setBackground(GREEN);
						getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
						response = new JEditorPane("text/html", "");
						response.setEditable(false);
						// A StyledEditorKit gives the pane a DefaultStyledDocument, the type that
						// insertString casts to.
						response.setEditorKit(new StyledEditorKit());
						response.setFont(new Font("Monospaced", Font.PLAIN, 12));
						response.setBackground(GREEN);
						JScrollPane pane = new JScrollPane(response);
						pane.setBorder(null);
						input = new JTextField();
						input.addKeyListener(TelnetApplet.this);
						input.addCaretListener(TelnetApplet.this);
						input.getDocument().addDocumentListener(TelnetApplet.this);
						input.setFont(new Font("Monospaced", Font.PLAIN, 12));
						input.requestFocus();
						input.setBackground(BLUE);
						input.setBorder(null);
						add("Center", pane);
						add("South", input);
						// If connecting fails, the trace is printed, socket stays null and no
						// reader thread is started.
						socket = new Socket(host, port);
						location = "";
						startListeningThread(socket.getInputStream());
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on the event thread for each character read. ESC switches to collecting characters in
	 * parseBuffer until interpretBuffer finishes the sequence.
	 */
	private void appendCharacter(char character) {
		if (parsing) {
			parseBuffer = parseBuffer + character;
			interpretBuffer();
		} else {
			switch (character) {
			// Only ESC starts a sequence; every other character, newline included, is printed
			// plain.
			case '\33':
				parsing = true;
				parseBuffer = String.valueOf(character);
				break;
			default:
				insertString(Character.toString(character), null);
				break;
			}
		}
	}

	/**
	 * Appends text at the end of the pane, in the given colour or in the default style when colour
	 * is null, and keeps the caret at the end so the pane scrolls.
	 */
	private void insertString(String string, Color color) {
		try {
			SimpleAttributeSet attributeSet = new SimpleAttributeSet();
			DefaultStyledDocument styledDoc = (DefaultStyledDocument) response.getDocument();
			if (color != null) {
				StyleConstants.setForeground(attributeSet, color);
				StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_JUSTIFIED);
			}
			styledDoc.insertString(styledDoc.getLength(), string, attributeSet);
			response.setCaretPosition(styledDoc.getLength());
			if (!string.endsWith("\n")) {
				lastLine += string;
				// A line ending in "#" that matches the prompt pattern is removed from the pane
				// and put into the input field with a trailing space. location records it before
				// the field shows it, so that send can strip it; the applet's own setText is no
				// edit inside the prompt.
				if (lastLine.endsWith("#") && lastLine.trim().matches(".*sqlspaces@.*#")) {
					lastLine = lastLine.trim();
					// Removes the trimmed prompt from the end of the pane. For a 15-character
					// prompt, the last 15 characters are deleted.
					response.getDocument().remove(response.getDocument().getLength() - lastLine.length(), lastLine.length());
					location = lastLine;
					oldInputString = lastLine;
					noProcession = true;
					input.setText(lastLine + " ");
					noProcession = false;
					// Runs after the pending events, so the caret ends up after the prompt's
					// trailing space and the field has focus.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							input.select(input.getText().length(), input.getText().length());
							input.requestFocus();
						}
					});
				}
			} else {
				lastLine += string;
				// A newline starts a fresh line for prompt detection.
				lastLine = "";
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after each collected character and compared against the whole buffer. A colour opener
	 * empties the buffer but keeps parsing, so the following characters collect as the coloured
	 * text. A buffer ending in the reset then prints its text in that colour. For ESC[92m, "help",
	 * ESC[0m, the buffer empties after the opener, grows to "help" plus the reset, and prints
	 * "help" in green.
	 */
	private void interpretBuffer() {
		if (parseBuffer.equals("\33c")) {
			response.setText("");
			parsing = false;
		} else if (parseBuffer.equals("\33[91m")) {
			parsedColor = Color.RED;
			parseBuffer = "";
		} else if (parseBuffer.equals("\33[92m")) {
			parsedColor = Color.GREEN.darker();
			parseBuffer = "";
		} else if (parseBuffer.equals("\33[96m")) {
			parsedColor = Color.CYAN;
			parseBuffer = "";
		} else if (parseBuffer.equals("\33[94m")) {
			parsedColor = Color.BLUE;
			parseBuffer = "";
		} else if (parseBuffer.endsWith("\33[0m") && parseBuffer.length() > 4) {
			insertString(parseBuffer.substring(0, parseBuffer.length() - 4), parsedColor);
			parseBuffer = "";
			parsedColor = null;
			parsing = false;
		} else if (parsedColor != null) {
			return;
		}
	}

	private void startListeningThread(final InputStream in) {
		Thread t = new Thread() {
			@Override
			public void run() {
				int recvd = 0;
				try {
					// Each byte becomes one char, so multi-byte characters arrive split. The
					// characters are handled on the event thread, as the typed keys are.
					while ((recvd = in.read()) != -1) {
						final char character = (char) recvd;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								appendCharacter(character);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// As a daemon the reader does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void destroy() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			try {
				// Puts a newline into the pane to end the current line before sending.
				appendCharacter('\n');
				send();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	}

	/**
	 * Strips the prompt by its length, trims, and sends one line ended by "\n" in the default
	 * charset. For input "sqlspaces@h:/# ls" with location "sqlspaces@h:/#" this sends "ls". The
	 * field is not cleared here; the next prompt's setText replaces its content.
	 */
	private void send() throws IOException {
		String text = input.getText();
		text = text.substring(location.length()).trim();
		socket.getOutputStream().write(text.getBytes());
		socket.getOutputStream().write("\n".getBytes());
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void caretUpdate(CaretEvent e) {

	}

	/**
	 * An edit at an offset inside the prompt is undone by restoring oldInputString plus a space.
	 * The restore is queued with invokeLater because a Swing document may not be changed from
	 * inside its own listener. Any other edit makes the whole field text the new accepted content.
	 */
	private void processDocumentEvent(DocumentEvent e) {
		if (e.getOffset() < location.length()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					noProcession = true;
					input.setText(oldInputString + " ");
					noProcession = false;
				}
			});
		} else {
			try {
				oldInputString = e.getDocument().getText(0, e.getDocument().getLength());
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// All three listener methods skip the changes the applet makes itself while noProcession
		// is set.
		if (!noProcession) {
			processDocumentEvent(e);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		if (!noProcession) {
			processDocumentEvent(e);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		if (!noProcession) {
			processDocumentEvent(e);
		}
	}

}
