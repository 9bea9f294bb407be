/*
 * Stand-in for the browser that hosts the applet (the JDK no longer has an
 * applet viewer). It does the browser's part and no more: creates
 * unnamed.QueueApplet, answers its <param> values from name=value arguments,
 * takes the code base and document base from codebase=, prints the documents
 * the page would open, shows the applet in a frame of width= by height= and
 * calls init() and start(); closing the frame calls stop() and destroy().
 *
 *   java --limit-modules java.desktop -cp target/classes browser.AppletBrowser \
 *       codebase=http://127.0.0.1:8000/ queue=yes browse_button=yes
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import unnamed.QueueApplet;

public class AppletBrowser implements AppletStub, AppletContext {

    private Map params = new HashMap();
    private URL codeBase;

    AppletBrowser(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        codeBase = new URL(params.containsKey("codebase") ? (String)params.get("codebase") : "http://127.0.0.1:8000/");
    }

    public static void main(String[] args) throws Exception {
        final AppletBrowser browser = new AppletBrowser(args);
        final QueueApplet applet = new QueueApplet();
        applet.setStub(browser);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("QueueApplet");
                frame.getContentPane().add(applet);
                frame.setSize(browser.size("width"), browser.size("height"));
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        applet.stop();
                        applet.destroy();
                        System.exit(0);
                    }
                });
                applet.init();
                frame.setVisible(true);
                applet.start();
            }
        });
    }

    private int size(String name) {
        String value = getParameter(name);
        return value == null ? 300 : Integer.parseInt(value);
    }

    /**
     * Always true in this stub; in a real applet context it is true only from just before start()
     * until just before stop().
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Gives the code base here, whereas a browser gives the page's own address, which can differ.
     */
    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return (String)params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {}

    public void showDocument(URL url) {
        System.out.println("browser opens " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("browser opens " + url + " in " + target);
    }

    public void showStatus(String status) {}

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return new Vector().elements();
    }

    public void setStream(String key, InputStream stream) {}

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }
}
