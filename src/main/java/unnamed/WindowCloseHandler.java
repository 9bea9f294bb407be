/*
 * Handles closing of a transfer window only when no transfer is running: it then marks exit as
 * requested and hides the window. While a transfer runs, the close request is ignored.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Delegates window events to a <code>TransferWindow</code> */
final class WindowCloseHandler extends WindowAdapter {
    private TransferWindow owner;

    WindowCloseHandler(TransferWindow owner) {
        this.owner = owner;
    }
    
    @Override
    public final void windowClosing(WindowEvent e) {
        if (!owner.running) {
            owner.exitRequested = true;
            owner.setWindowVisible(false);
        }
    }
}
