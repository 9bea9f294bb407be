package unnamed;

import java.io.IOException;

import javax.swing.text.Document;

/**
 *  runnable that shows the upload result and loads the status page
 */
final class CanceledUpdater implements Runnable {

    /** class that uses this */
    private UploadPanel owner;

    /**
     *  constructor
     *
     *  @param owner structure object
     */
    CanceledUpdater(UploadPanel owner) {
        this.owner = owner;
    }

    /**
     *  execution thread of this runnable
     */
    public final void run() {
        // The result is shown first, so text remains if status is not a valid URL or the page
        // fails to load.
        owner.showUploadResult();
        /*
         *  load the status page if it is a valid URL; failures are ignored
         */
        if (FileFilter.isValidUrl(owner.status) == true) {
            try {
                // A failed load is ignored and the result text stays.
                owner.editorPane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
                owner.editorPane.setPage(owner.status);
            } catch (IOException exc) {}
        }
    }    
}
