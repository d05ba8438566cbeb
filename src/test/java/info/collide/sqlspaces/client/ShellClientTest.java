/*
 * Starts the adapter with otherClients set. The shell and applet tests then reach the server over
 * the configured non-SSL port, not through main.port. The shell test feeds a command script
 * through byte streams and checks the output for ANSI-coloured fragments. The broken-connection
 * test checks that a shell whose input fails ends. The applet test types into the applet's Swing
 * field and is skipped without a display.
 */
package info.collide.sqlspaces.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.milaro.SQLSpaceAdapter.SQLSpaceAdapterMain;
import de.milaro.SQLSpaceAdapter.SQLSpaceAdapterMainTest;
import info.collide.sqlspaces.commons.Configuration;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shell and its applet against the server program run with --other-clients.
 */
public class ShellClientTest {
	static SQLSpaceAdapterMain main;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		main = new SQLSpaceAdapterMain();
		main.otherClients = true;
		main.port = SQLSpaceAdapterMainTest.freePort();
		main.port_telnet = 0;
		main.port_http = 0;
		main.publishAdapter();
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		main.stopAdapter();
	}

	@Test
	public void shellTest() throws Exception {
		// Two String;Integer tuples are written, so the listing, the query and the rm each report
		// 2. "lss" is an unknown command, and a bare "cd" draws the message that asks for a
		// parameter.
		String commands = "write String=lamp;Integer=3\nwrite String=lamp;Integer=4\nls\ncd default\nls\n"
				+ "ls String;Integer\nrm String;Integer\nps\nhealth\nlss\ncd\nexit\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The shell connects on the configured non-SSL port, not on main.port.
		new ShellClient(new ByteArrayInputStream(commands.getBytes()), out, "localhost",
				Configuration.getConfiguration().getNonSSLPort()).run();
		String s = out.toString();
		assertTrue(s, s.contains("# Tuple written with ID "));
		// Output uses ANSI colour escapes, and lines end in "\n\r".
		assertTrue(s.contains("# \u001b[94mdefault\u001b[0m\n\r"));
		assertTrue(s.contains("\u001b[94mString;Integer\u001b[0m (2 tuples)"));
		assertTrue(s.contains("\u001b[96mString=lamp\u001b[0m | \u001b[96mInteger=4\u001b[0m"));
		assertTrue(s.contains("Query returned 2 tuples"));
		assertTrue(s.contains("2 tuples deleted"));
		assertTrue(s.contains("127.0.0.1\u001b[96m ("));
		// health runs after rm has deleted both tuples, so the tuple count is 0.
		assertTrue(s.contains("\u001b[96mTuples\u001b[0m: 0"));
		assertTrue(s.contains("Command 'lss' not recognized"));
		assertTrue(s.contains("as a parameter!\n\rsqlspaces@"));
		assertTrue(s.contains("Bye bye! :)"));
	}

	/**
	 * A connection whose reads fail ends the session.
	 */
	@Test
	public void brokenConnectionTest() throws Exception {
		// Every read throws, so the shell's first read fails.
		ShellClient shell = new ShellClient(new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		}, new ByteArrayOutputStream(), "localhost", Configuration.getConfiguration().getNonSSLPort());
		// As a daemon, a shell that failed to end cannot keep the JVM alive. join waits at most 5
		// seconds before the liveness check.
		shell.setDaemon(true);
		shell.start();
		shell.join(5000);
		assertFalse(shell.isAlive());
	}

	static boolean waitFor(BooleanSupplier state) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 seconds. The state is then checked once more, so
		// a state reached during the last sleep still counts.
		for (int i = 0; i < 100 && !state.getAsBoolean(); i++)
			Thread.sleep(50);
		return state.getAsBoolean();
	}

	/** Types command as a user does: at the end of the field, once its prompt stands there, then Enter. */
	static void type(final TelnetApplet applet, final JTextField input, final String prompt, final String command)
			throws Exception {
		assertTrue(input.getText(), waitFor(() -> input.getText().endsWith(prompt)));
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The command goes after the prompt at the end of the document, and Enter is
				// passed straight to keyReleased. Both run inside invokeAndWait, so the Swing
				// document is only changed on the event thread.
				input.getDocument().insertString(input.getDocument().getLength(), command, null);
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
			applet.keyReleased(new KeyEvent(input, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	@SuppressWarnings("removal")
	@Test
	public void appletTest() throws Exception {
		// A JFrame needs a display, so the test is skipped on a headless machine.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final TelnetApplet applet = new TelnetApplet();
		applet.setStub(new TelnetAppletViewer(null));
		JFrame frame = new JFrame();
		frame.add(applet);
		applet.init();
		applet.start();
		// The input field and response pane are private, so they are read through reflection.
		java.lang.reflect.Field f = TelnetApplet.class.getDeclaredField("input");
		f.setAccessible(true);
		final JTextField input = (JTextField) f.get(applet);
		f = TelnetApplet.class.getDeclaredField("response");
		f.setAccessible(true);
		final JEditorPane response = (JEditorPane) f.get(applet);
		try {
			// The prompt is ":/# " at the root and ":/default# " after cd default. type waits for
			// the prompt each time, so each command follows the previous answer.
			type(applet, input, ":/# ", "ls");
			assertTrue(response.getText(), waitFor(() -> response.getText().contains("default")));
			type(applet, input, ":/# ", "cd default");
			type(applet, input, ":/default# ", "help");
			assertTrue(response.getText(), waitFor(() -> response.getText().contains("disconnect")));
		} finally {
			// The applet and frame are released even when an assertion fails.
			applet.destroy();
			frame.dispose();
		}
	}
}
