/*
 * Creates the applet's file chooser as a privileged action; any failure is recorded in
 * permissionDenied, which the applet's init and property loading check before building the upload
 * interface.
 */
package unnamed;

import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

/**
 *  Privileged action used to create a new <code>JFileChooser</code> instance
 *
 */
final class ChooserCreator implements PrivilegedAction {

    private QueueApplet applet;

    ChooserCreator(QueueApplet applet) {
        this.applet = applet;
    }

    public final Object run() {
        try {
            applet.fileChooser = new JFileChooser();
        } catch (Exception exc) {
            exc.printStackTrace();
            // With this flag set, init shows the permission-denied page or an error dialog instead
            // of the upload view.
            applet.permissionDenied = true;
        }
        return null;
    }
}
