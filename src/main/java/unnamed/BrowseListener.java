package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *  Action listener which gets notified if the browse button is clicked
 *
 */
final class BrowseListener implements ActionListener {

    private HyperlinkHandler applet;

    BrowseListener(HyperlinkHandler applet) {
        this.applet = applet;
    }

    /** 
     *  Just call the upload method (implements ActionListener)
     */
    public final void actionPerformed(ActionEvent ae) {
        // uploadChosenFiles opens the chooser and uploads the approved selection.
        applet.uploadChosenFiles();
    }
}
