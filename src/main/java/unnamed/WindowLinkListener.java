package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.net.URL;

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
		AdTransferWindow outer = window;
		AppletContext cx = ((Applet) null).getAppletContext();
		if (cx != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			cx.showDocument(url, "_blank");
		}
	}
}
