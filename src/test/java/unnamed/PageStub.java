package unnamed;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

/** Test-side browser: hands the applet its params and records the documents it opens. */
class PageStub implements AppletStub {
    final Map<String, String> params = new HashMap<String, String>();
    final List<String> opened = new ArrayList<String>();
    /**
     * Every AppletContext call returns null except showDocument. That call records the URL, plus "
     * in " and the target when the two-argument form is used.
     */
    final AppletContext context = (AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {AppletContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("showDocument"))
                    opened.add(args[0] + (args.length > 1 ? " in " + args[1] : ""));
                return null;
            });

    /**
     * Arguments alternate name, value. An odd count throws on the last name.
     */
    PageStub(String... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
    }

    /** creates the applet as the browser does, in a shown frame */
    QueueApplet create() {
        QueueApplet applet = new QueueApplet();
        // The stub is set before init runs, so getParameter already answers during init.
        applet.setStub(this);
        JFrame frame = new JFrame();
        frame.getContentPane().add(applet);
        frame.setSize(500, 400);
        // The frame is shown so the applet's components are displayable before events are
        // dispatched to them.
        frame.setVisible(true);
        return applet;
    }

    /** creates the applet and calls init */
    QueueApplet init() {
        QueueApplet applet = create();
        applet.init();
        // validate lays out what init added, giving components real sizes before click coordinates
        // are used.
        applet.validate();
        return applet;
    }

    /** clicks a component with the given button mask at a point */
    static void click(final java.awt.Component c, final int button, final int x, final int y) throws Exception {
        // Only a MOUSE_CLICKED event is sent, with no press or release. invokeAndWait returns
        // after the listeners have run on the event thread.
        javax.swing.SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c,
                java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), button, x, y, 1, false)));
    }

    /** writes a temporary file and returns its URL */
    static String file(String name, String text) throws Exception {
        // Every file goes into one shared folder, so a repeated name overwrites the earlier file.
        File dir = new File(System.getProperty("java.io.tmpdir"), "pagestub");
        dir.mkdirs();
        File file = new File(dir, name);
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file.toURI().toURL().toString();
    }

    /** waits until the pane's text holds the given text */
    static String waitForText(javax.swing.JEditorPane pane, String text) throws Exception {
        String[] shown = new String[1];
        // This polls up to 100 times 100 ms, about 10 s. The last text is returned even when it
        // never matched, so the caller must check it.
        for (int i = 0; i < 100; i++) {
            try {
                javax.swing.SwingUtilities.invokeAndWait(() -> shown[0] = pane.getText());
            } catch (java.lang.reflect.InvocationTargetException e) {
                shown[0] = ""; // a page loading on its own thread was half written
            }
            if (shown[0].contains(text))
                break;
            Thread.sleep(100);
        }
        return shown[0];
    }

    public boolean isActive() { return true; }
    /**
     * The document base is the same loopback URL as the code base.
     */
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
        try {
            return new URL("http://127.0.0.1:1/");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return context; }
    public void appletResize(int width, int height) {}
}
