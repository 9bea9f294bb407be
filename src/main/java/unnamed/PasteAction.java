package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *  This class implements an action listener to paste the clip board content to
 *  the <code>JEditorPane</code>
 *
 */
final class PasteAction implements ActionListener {

    /** objects using this */
    private UploadPanel owner;

    /**
     *  A single constructor that needs the object to paste content to
     *
     *  @param owner    an object
     */
    PasteAction(UploadPanel owner) {
        this.owner = owner;
    }                

    /**
     *  Execution of the Paste action
     *
     *  @param ae action event to perform
     */
    public final void actionPerformed(ActionEvent ae) {
        // This goes through the pane's paste(), so a pane that overrides it, as UploadEditorPane
        // does, decides what pasting means.
        owner.editorPane.paste();
    }
}
