package unnamed;

import javax.swing.JEditorPane;

/**
 *  This class is the editor pane that displays the results of the upload
 *  attempt on the page.
 *
 */
final class UploadEditorPane extends JEditorPane {

    private UploadPanel owner;
    
    /**
     *  Just one and only constructor
     *
     *  @param owner    the object that uses this
     */
    UploadEditorPane(UploadPanel owner) {
        super();
        this.owner = owner;
    }

    /**
     *  Passes the clip board content to the owner's 
     *  <code>handleTransferable</code> method
     */
    public final void paste() {
        // The clipboard content is not inserted as text; it is handed to the owner. The argument
        // to getContents is only the requestor.
        owner.handleTransferable(getToolkit().getSystemClipboard().getContents(""));
    }
}
