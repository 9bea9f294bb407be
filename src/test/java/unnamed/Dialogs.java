/*
 * Test helper thread that polls the open windows every tenth of a second for a showing JDialog
 * whose content pane holds a JOptionPane as its first component. It keeps that dialog's title and
 * message and disposes the dialog, as a user closing it would. The constructor starts the thread,
 * so it is already watching before the test triggers the dialog; await then joins it and returns
 * the message, or null if no such dialog appeared in time.
 */
package unnamed;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Closes the next modal message dialog, as a user would, and keeps its title and message. */
class Dialogs extends Thread {
    /**
     * Written by this thread and read by the test thread.
     */
    volatile String message;
    volatile String title;
    private final int tenths;

    Dialogs() {
        // 200 tenths is 20 seconds, the same limit await waits in join.
        this(200);
    }

    /** waits at most that many tenths of a second */
    Dialogs(int tenths) {
        this.tenths = tenths;
        // As a daemon, a thread that never finds a dialog cannot keep the JVM running.
        setDaemon(true);
        start();
    }

    public void run() {
        for (int i = 0; i < tenths && message == null; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find((JDialog)w);
                    if (pane != null) {
                        title = ((JDialog)w).getTitle();
                        message = String.valueOf(pane.getMessage());
                        // Disposing the modal dialog releases the code that opened it and is
                        // waiting on it.
                        w.dispose();
                        return;
                    }
                }
            }
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
    }

    private static JOptionPane find(JDialog dialog) {
        return dialog.getContentPane().getComponentCount() > 0
                && dialog.getContentPane().getComponent(0) instanceof JOptionPane
                ? (JOptionPane)dialog.getContentPane().getComponent(0) : null;
    }

    String await() throws Exception {
        // Returns null when no matching dialog appeared within 20 seconds.
        join(20000);
        return message;
    }
}
