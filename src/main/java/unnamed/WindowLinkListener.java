/*
 * Opens a clicked hyperlink from the window's editor pane in a new browser window through the
 * hosting applet's context, and does nothing when no applet encloses the pane.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class WindowLinkListener implements HyperlinkListener {
	private AdTransferWindow window;

	WindowLinkListener(AdTransferWindow window) {
		this.window = window;
	}

	@Override
	public final void hyperlinkUpdate(HyperlinkEvent e) {
		URL url = e.getURL();
		// the applet that shows the window, when it is embedded in one
		Applet applet = (Applet) SwingUtilities.getAncestorOfClass(Applet.class, (Component) e.getSource());
		AppletContext cx = applet != null ? applet.getAppletContext() : null;
		// Only ACTIVATED events, meaning clicks, open the link; hover enter and exit events are
		// ignored.
		if (cx != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			cx.showDocument(url, "_blank");
		}
	}
}
