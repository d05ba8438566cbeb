/*
 * Runs an interactive command shell for a tuple space server over a pair of text streams. run
 * prints a prompt, reads one line, takes its first space-separated word as a ShellCommand and
 * prints the string that execute builds for it. Responses use "\n\r" line ends and ANSI colour
 * sequences from ShellColour. Commands share the client's state: space is null at the root level
 * and set after cd, ts is replaced whenever a space is entered, and died ends the loop. The ps and
 * health commands, and the listing of signatures, go through remoteAdmin; tuple reads, writes and
 * removals go through ts.
 */
package info.collide.sqlspaces.client;

import info.collide.sqlspaces.commons.Configuration;
import info.collide.sqlspaces.commons.Field;
import info.collide.sqlspaces.commons.Space;
import info.collide.sqlspaces.commons.Tuple;
import info.collide.sqlspaces.commons.TupleID;
import info.collide.sqlspaces.commons.TupleSpaceException;
import info.collide.sqlspaces.commons.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

public class ShellClient extends Thread {

	/**
	 * Wraps text in an ANSI SGR sequence, ESC[code m, and ends it with ESC[0m to reset;
	 * RED.format("x") gives ESC[91m x ESC[0m. NONE returns the text unchanged. TelnetApplet
	 * recognises exactly these four openers and this reset.
	 */
	public enum ShellColour {
		NONE(null), RED("91"), GREEN("92"), CYAN("96"), BLUE("94");

		private String code;

		private ShellColour(String code) {
			this.code = code;
		}

		public String format(String string) {
			if (this == ShellColour.NONE)
				return string;
			return "\u001b[" + code + "m" + string + "\u001b[0m";
		}
	}

	/**
	 * A constant's name is its command word; run upper-cases the first word before valueOf, so
	 * "ls" and "LS" both match, and help lists the words in declaration order.
	 */
	public enum ShellCommand {
		HELP, DISCONNECT, EXIT, QUIT, LS, DIR, CD, RM, CLS, WRITE, HEALTH, TOP, PS;

		/**
		 * Returns the text to print instead of printing it, and may change the client's space, ts
		 * and died; params holds the words after the command word.
		 */
		public String execute(ShellClient client, String... params) throws TupleSpaceException {
			StringBuilder sb = new StringBuilder();
			switch (this) {
			case HELP:
				sb.append("Following commands are possible:");
				sb.append("\n\r");
				for (ShellCommand cmd : values()) {
					sb.append(ShellColour.GREEN.format(cmd.name().toLowerCase()));
					sb.append(" ");
				}
				sb.append("\n\r");
				break;
			case CLS:
				// The same reset sequence that run sends at start; TelnetApplet empties its pane
				// when it receives it.
				sb.append("\33c");
				break;
			case PS:
				// getConns returns one ", "-separated string. Each entry loses its first and last
				// character and is split at " (": "[a (b)]" becomes "a" and "b)", printed as "a"
				// followed by " (b)" in cyan.
				String connsString = client.remoteAdmin.getConns();
				String[] conns = connsString.split(", ");
				Arrays.sort(conns);
				for (String conString : conns) {
					String[] con = conString.substring(1, conString.length() - 1).split(" \\(");
					sb.append(con[0]);
					sb.append(ShellColour.CYAN.format(" (" + con[1]));
					sb.append("\n\r");
				}
				sb.append("\n\r");
				break;
			case HEALTH:
				String[] healthString = client.remoteAdmin.getHealth();
				for (String conString : healthString) {
					// Lines holding a colon, unless they begin with "*" after trimming, get the
					// label before the first colon in cyan: "Tuples: 5" prints "Tuples" coloured,
					// then ": 5" plain.
					if (conString.contains(":") && !conString.trim().startsWith("*")) {
						String startString = conString.substring(0, conString.indexOf(":"));
						String endString = conString.substring(conString.indexOf(":"));
						sb.append(ShellColour.CYAN.format(startString));
						sb.append(endString);
					} else {
						sb.append(conString);
					}
					sb.append("\n\r");
				}
				sb.append("\n\r");
				break;
			case EXIT:
			case QUIT:
			case DISCONNECT:
				// The loop in run stops after this response is printed and then disconnects ts.
				client.died = true;
				sb.append("Bye bye! :)");
				sb.append("\n\r");
				break;
			case DIR:
			case LS:
				// "." stands for the current level when no argument is given.
				String target = ".";
				if (params.length > 0)
					target = params[0];
				if (client.space == null) {
					// We are in the root folder at the moment!
					if (target.equals(".")) {
						printAllSpaces(client, sb);
					} else {
						Space[] spaces = client.ts.getAllSpaces();
						boolean found = false;
						for (Space sp : spaces) {
							if (sp.getName().equals(target)) {
								// A space with no versions is entered by reconnecting ts to it by
								// name, and the signatures shown are those of the first space the
								// new connection reports; client.space stays null, so the prompt
								// still shows the root.
								if (sp.getAllVersions().size() == 0) {
									// No version at the moment... Making this
									// space our home
									client.ts.disconnect();
									client.ts = new TupleSpace(new User("shell handler"), client.host, client.port,
											sp.getName());
									printSignatures(client, sb, client.ts.getSpaces()[0]);
								} else {
									printSignatures(client, sb, sp);
								}
								found = true;
							}
						}
						// Names are compared exactly; each space with a matching name is listed.
						if (!found) {
							sb.append(ShellColour.RED.format("There is no such space on this server!"));
							sb.append("\n\r");
						}
					}
				} else {
					if (target.equals(".")) {
						printSignatures(client, sb, client.space);
					} else {
						// Inside a space, any other target is parsed as an extended signature and
						// its matching tuples are listed.
						printTuplesWithSignature(client, sb, target);
					}
				}
				break;
			case CD:
				// ".." only clears space, so ts stays connected to the space just left. From the
				// root, any name reconnects ts and takes the first space it reports; inside a
				// space a further cd is refused.
				if (params.length == 0)
					sb.append("Please give the name of the desired space as a parameter!\n\r");
				else if (params[0].equals("..")) {
					client.space = null;
				} else if (client.space == null) {
					client.ts.disconnect();
					client.ts = new TupleSpace(new User("shell handler"), client.host, client.port, params[0]);
					client.space = client.ts.getSpaces()[0];
				} else {
					sb.append(ShellColour.RED.format("There is no level after the space!"));
					sb.append("\n\r");
				}
				break;
			case RM:
				if (params.length == 0) {
					sb.append("Please give the signature as a parameter!");
					sb.append("\n\r");
				} else {
					// Only the first word is used; since run splits the line at each space, a
					// signature containing spaces is cut at its first space.
					removeTuplesWithSignature(client, sb, params[0]);
				}
				break;
			case WRITE:
				if (params.length == 0) {
					sb.append("Please give the tuple as a parameter!");
					sb.append("\n\r");
				} else {
					// As with rm, a tuple text with spaces reaches writeTuple only up to its first
					// space.
					writeTuple(client, sb, params[0]);
				}
				break;
			// Reached by TOP, which has no case of its own.
			default:
				sb.append(ShellColour.RED.format("NOT IMPLEMENTED YET!"));
				sb.append("\n\r");
				break;
			}
			return sb.toString();
		}

		/**
		 * Any exception, from parsing or from the write, is reported as "Invalid signature!".
		 */
		private void writeTuple(ShellClient client, StringBuilder sb, String tupleString) {
			try {
				Tuple template = Tuple.createFromExtendedSignature(tupleString);
				TupleID id = client.ts.write(template);
				sb.append("Tuple written with ID ");
				sb.append(id.getID());
				sb.append("\n\r");
			} catch (Exception e) {
				sb.append(ShellColour.RED.format("Invalid signature!"));
				sb.append("\n\r");
			}
		}

		private void removeTuplesWithSignature(ShellClient client, StringBuilder sb, String signature) {
			try {
				Tuple template = Tuple.createFromExtendedSignature(signature);
				// takeAll removes every matching tuple; only their count is printed.
				Tuple[] tuples = client.ts.takeAll(template);
				sb.append(tuples.length);
				sb.append(" tuples deleted");
				sb.append("\n\r");
			} catch (Exception e) {
				sb.append(ShellColour.RED.format("Invalid signature!"));
				sb.append("\n\r");
			}
		}

		private void printTuplesWithSignature(ShellClient client, StringBuilder sb, String signature) {
			try {
				Tuple template = Tuple.createFromExtendedSignature(signature);
				// Each tuple prints as "ID n | field | field | " with fields in cyan, followed by
				// a line giving the count.
				Tuple[] tuples = client.ts.readAll(template);
				for (Tuple t : tuples) {
					sb.append("ID ");
					sb.append(t.getTupleID().getID());
					sb.append(" | ");
					for (Field f : t.getFields()) {
						sb.append(ShellColour.CYAN.format(f.toString()));
						sb.append(" | ");
					}
					sb.append("\n\r");
				}
				sb.append("Query returned ");
				sb.append(tuples.length);
				sb.append(" tuples");
				sb.append("\n\r");
			} catch (Exception e) {
				sb.append(ShellColour.RED.format("Invalid signature!"));
				sb.append("\n\r");
			}
		}

		private void printSignatures(ShellClient client, StringBuilder sb, Space space) {
			// Each entry is expected as "signature,count": "a,3" prints "a" in blue followed by "
			// (3 tuples)". Only the first two comma-separated parts are used.
			String[] tupleProps = client.remoteAdmin.getTupleProps(space.getId(), space.getVersion().getVersion());
			for (String tp : tupleProps) {
				String[] props = tp.split(",");
				sb.append(ShellColour.BLUE.format(props[0]) + " (" + props[1] + " tuples)" + "\n\r");
			}
		}

		private void printAllSpaces(ShellClient client, StringBuilder sb) throws TupleSpaceException {
			Space[] spaces = client.ts.getAllSpaces();
			for (Space sp : spaces) {
				sb.append(ShellColour.BLUE.format(sp.getName()) + "\n\r");
			}
		}

	}

	/**
	 * Line end used for all shell output: newline followed by carriage return.
	 */
	public static final String LFCR = "\n\r";

	/**
	 * args[0] is the host, and an optional args[1] is parsed as the port. The connections are made
	 * in the constructor, before the thread starts, and main returns once the shell thread is
	 * running.
	 */
	public static void main(String[] args) throws IOException, TupleSpaceException {
		if (args.length == 0) {
			System.err.println("Please pass the hostname as parameter to the shellclient!");
			return;
		}
		ShellClient client;
		if (args.length > 1)
			client = new ShellClient(System.in, System.out, args[0], Integer.parseInt(args[1]));
		else
			client = new ShellClient(System.in, System.out, args[0]);
		client.start();
	}

	private BufferedReader in;
	private OutputStream out;
	/**
	 * host is used for connecting; hostname is used only in the prompt.
	 */
	private String host;
	private Space space;
	/**
	 * Set by exit, quit and disconnect, by the end of input, or by a read or write error; checked
	 * once per prompt.
	 */
	private boolean died;
	private TupleSpace ts;
	private RemoteAdminAccessClient remoteAdmin;
	private String hostname;
	private int port;

	public ShellClient(InputStream in, OutputStream out, String host) throws IOException, TupleSpaceException {
		// Without a port, the configuration's non-SSL port is used.
		this(in, out, host, Configuration.getConfiguration().getNonSSLPort());
	}

	public ShellClient(InputStream in, OutputStream out, String host, int port) throws IOException, TupleSpaceException {
		this.in = new BufferedReader(new InputStreamReader(in));
		this.out = out;
		this.host = host;
		this.port = port;
		this.died = false;
		// A loopback address is shown in the prompt as the local machine's canonical name.
		if (host.equals("localhost") || host.startsWith("127."))
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		else
			hostname = host;
		// The shell starts on the space named "default", but space stays null, so commands begin
		// at the root level.
		ts = new TupleSpace(new User("shell handler"), host, port, "default");
		remoteAdmin = new RemoteAdminAccessClient(null, host, RemoteAdminAccessClient.AdminMode.INVESTIGATOR);
	}

	@Override
	public void run() {
		String buffer = null;
		try {
			// Clear the screen
			printToStream("\33c");
			printToStreamLn("Welcome to the SQLS Shell!");
			printToStreamLn("If you need help just type '" + ShellColour.GREEN.format("help") + "'!");
			// The prompt reads "sqlspaces@host:/space# "; TelnetApplet spots a line ending in "#"
			// that matches this pattern and moves it into its input field.
			while (!died) {
				try {
					printToStream("sqlspaces@");
					printToStream(hostname);
					printToStream(":/");
					if (space != null)
						printToStream(space.getName());
					printToStream("# ");
					out.flush();
					buffer = in.readLine();
					// readLine returns null at end of input, which ends the shell.
					if (buffer == null)
						this.died = true;
					else {
						try {
							// Splitting a line of only spaces gives an empty array, and a leading
							// space gives an empty first word; both cases print the "No command
							// given" line.
							String[] args = buffer.split(" ");
							if (args.length == 0 || args[0].length() == 0)
								printToStreamLn(ShellColour.RED.format("No command given. Type 'help' for list of all commands."));
							else {
								// valueOf throws IllegalArgumentException for an unknown word. Any
								// IllegalArgumentException thrown from execute lands in the same
								// catch and prints the same message.
								ShellCommand cmd = ShellCommand.valueOf(args[0].toUpperCase());
								String response = cmd.execute(this, Arrays.copyOfRange(args, 1, args.length));
								printToStream(response);
							}
						} catch (IllegalArgumentException e) {
							printToStreamLn(ShellColour.RED.format("Command '" + buffer
									+ "' not recognized. Type 'help' for list of all commands."));
						} catch (TupleSpaceException e) {
							printToStreamLn(ShellColour.RED.format("Command '" + buffer + "' threw the following error:"));
							// The stack trace goes to the shell's own output stream, so the remote
							// user sees it.
							e.printStackTrace(new PrintStream(out));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					this.died = true;
				}
			}
			// Reached once died is set. Errors from here go to standard error, not to the user.
			ts.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TupleSpaceException e) {
			e.printStackTrace();
		}
	}

	private void printToStream(String string) throws IOException {
		// getBytes uses the platform default charset. Flushing after every write makes the prompt
		// appear before readLine blocks.
		out.write(string.getBytes());
		out.flush();
	}

	private void printToStreamLn(String string) throws IOException {
		out.write(string.getBytes());
		out.write(LFCR.getBytes());
		out.flush();
	}
}
