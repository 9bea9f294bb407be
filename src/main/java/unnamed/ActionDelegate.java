/*
 * Forwards each action event it receives to the owning transfer window's onCancel handler, passing
 * the event unchanged.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Delegates action events to a <code>TransferWindow</code> */
final class ActionDelegate implements ActionListener {
    private TransferWindow owner;

    ActionDelegate(TransferWindow owner) {
        this.owner = owner;
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        owner.onCancel(e);
    }
}
