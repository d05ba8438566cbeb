/*
 * Stand-in for an applet viewer: does the host's part for TelnetApplet, since Java 17 has no applet
 * viewer and no browser runs applets (see README.md, "stubs/").
 */
package info.collide.sqlspaces.client;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Shows TelnetApplet in a window: java info.collide.sqlspaces.client.TelnetAppletViewer [PORT]
 */
@SuppressWarnings("removal")
public class TelnetAppletViewer implements AppletStub {
	private final String port;

	public TelnetAppletViewer(String port) {
		this.port = port;
	}

	public static void main(String[] args) {
		TelnetApplet applet = new TelnetApplet();
		applet.setStub(new TelnetAppletViewer(args.length > 0 ? args[0] : null));
		JFrame frame = new JFrame("Shell");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(640, 480);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	/** a document base with no host, so that the applet connects to 127.0.0.1 */
	@Override
	public URL getDocumentBase() {
		try {
			return new URL("file:/");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public URL getCodeBase() {
		return getDocumentBase();
	}

	@Override
	public String getParameter(String name) {
		return name.equals("port") ? port : null;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public AppletContext getAppletContext() {
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
	}
}
