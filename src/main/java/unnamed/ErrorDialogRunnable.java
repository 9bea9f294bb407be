package unnamed;

import java.io.IOException;
import java.net.URL;

import javax.swing.text.Document;

/**
 *  this runnable just notifies the user about any problems
 */
final class ErrorDialogRunnable implements Runnable {

    private String url;
    private UploadPanel owner;

    /**
     *  constructor
     *
     *  @param owner structure object
     *  @param url   location to open
     */
    ErrorDialogRunnable(UploadPanel owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    /**
     *  execution thread of this object
     */
    public final void run() {
        owner.showUploadResult();
        try {
            // A malformed url also ends in the catch, since MalformedURLException is an
            // IOException; the url is then shown as text.
            owner.editorPane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
            owner.editorPane.setPage(new URL(url));
        } catch (IOException exc) {
            owner.editorPane.setText(url);
            System.err.println("could not retrieve error page. message is " + url);
        }
        owner.editorPane.repaint();
    }    
}
