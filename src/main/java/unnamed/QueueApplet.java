package unnamed;

import java.awt.BorderLayout;
import java.security.AccessController;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 *  This class gives an applet variant that can use an upload queue.
 *
 */
public class QueueApplet extends HyperlinkHandler {


    /**
     *  We need this as default constructor
     */
    public QueueApplet() {
        // title must be set here, before init prints it and loadProperties stores it as "UA".
        title = "Sample Queue Uploader. Version 0.99.0";
        // Replaces the ContextMenu from the field initializer before loadProperties registers the
        // menu on display.
        popupMenu = new HeaderMenu(this);
        // The chooser is created in a privileged block. Any failure sets permissionDenied, which
        // init, start and loadProperties check.
        AccessController.doPrivileged(new ChooserCreator(this));
    }

    /**
     *  sets up the browse functionality after the base initialization 
     *  unless that already did it
     */
    public void init() {
        super.init();
        // A null accessory means setupBrowse did not run, so the queue applet always ends up with
        // browsing set up.
        if (accessory == null && permissionDenied == false) {
            setupBrowse();
        }
    }

    /**
     *  sets up the browse functionality, optionally with a send button next
     *  to the browse button
     */
    protected final void setupBrowse() {
        // There is no null check on fileChooser. It exists whenever permissionDenied is false,
        // since ChooserCreator sets the flag only when creation fails.
        accessory = new FilePreview();
        /*
         *  allow multi selection of files
         */
        fileChooser.setMultiSelectionEnabled(true);
        /*
         *  keep the accept-all file filter
         */
        fileChooser.setAcceptAllFileFilterUsed(true);
        /*
         *  various operations carried out on the JFileChooser object...
         */
        fileChooser.setDialogTitle(Messages.getMessage("upload"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setAccessory(accessory);
        fileChooser.addPropertyChangeListener(accessory);
        // The side bar may show the button without "browse_button".
        browseButton.addActionListener(browseListener);
        /*
         *  only display the button if the "browse_button" flag is set
         */
        if (settings.isFlagSet("browse_button") == true) {
            /*
             *  if a send button is wanted and the uploader supports it, 
             *  display it besides the browse button
             */
            if (settings.isFlagSet("send_button") == true && 
                    uploader instanceof FileUploadPanel == true) {
                JPanel bpanel = new JPanel();
                bpanel.add(browseButton);
                bpanel.add(((FileUploadPanel)uploader).getSendButton());
                getContentPane().add(bpanel, BorderLayout.SOUTH);
            /*
             *  ...otherwise return a single browse button
             */
            } else {
                getContentPane().add(browseButton, BorderLayout.SOUTH);
            }
        } else if (settings.isFlagSet("browse") == true) {
            /* 
             *  without a button, browsing is triggered by a mouse click
             */
            browseEnabled = true;
        }
        // A missing or empty "browse_text" falls back to the localized "browse" text.
        String brwstxt = settings.lookup("browse_text");
        if (brwstxt == null || brwstxt.equals("") == true) {
            browseButton.setText(Messages.getMessage("browse"));
        } else {
            browseButton.setText(brwstxt);
        }
    }

    /**
     *  loads the properties and creates the uploader selected by the 
     *  "queue" parameter
     */
    protected final void loadProperties() {
        /*
         *  call parent implementation 1st, then test particularity of this 
         *  class' implementation
         */
        super.loadProperties();
        // With permission denied no uploader is created; base init returns before it would use
        // one.
        if (permissionDenied == true) {
            return;
        }
        try {
            /* 
             *  the "queue" parameter selects the queue uploader, otherwise
             *  the simple one is used
             */
            if (settings.lookup("queue") != null && 
                    settings.lookup("queue").equals("yes") == true) {
                // The classes are looked up by name at run time. "queue" must be exactly "yes",
                // with no trimming, unlike isFlagSet.
                uploader = (UploadPanel)Class.forName("unnamed.FileUploadPanel").newInstance();
            } else {
                uploader = (UploadPanel)Class.forName("unnamed.UploadHandler").newInstance();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // Any failure in the lookup or instantiation falls back to UploadHandler.
            uploader = new UploadHandler();
        }
        uploader.setMode(2);
        // getEditor must return a JEditorPane, otherwise this cast throws.
        display = (JEditorPane)uploader.getEditor();
        // The constructor has already replaced popupMenu, so the HeaderMenu is what gets
        // registered.
        display.addMouseListener(popupMenu);
    }

    /**
     *  adds a text field to be sent along with the upload; callable from
     *  JavaScript
     *
     *  @param fieldName    name attribute
     *  @param fieldValue   value attribute
     */
    public void jsAddTextField(String fieldName, String fieldValue) {
        // TextFieldAdder casts the uploader to FileUploadPanel, so this only works with the queue
        // uploader.
        AccessController.doPrivileged(new TextFieldAdder(this, fieldName, fieldValue));
    }
}
