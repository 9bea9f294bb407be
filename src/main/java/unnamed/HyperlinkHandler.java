package unnamed;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 *  This class is responsible for the basic GUI and interaction. It implements
 *  a listener to activate hyperlinks in the text displayed by the 
 *  <code>JEditorPane</code> that we use to display upload results.
 *
 */
public class HyperlinkHandler extends JApplet implements HyperlinkListener {
    /** version string */
    protected String title = "";
    /** vendor name */
    protected String vendor = "Sample Software Co.";
    /** the preview pane */
    protected FilePreview accessory;
    /** our upload handler */
    protected UploadPanel uploader;
    /** the file chooser object */
    protected JFileChooser fileChooser = null;
    /** set if the file chooser could not be created */
    protected boolean permissionDenied = false;
    /** the project host */
    protected String host = "upload.example/";
    /** 
     *  message to display if everything's gone okay
     */
    protected String messageUrl = "http://" + host + "demo/initdemo.php";
    /**
     * Both URLs are built from host during field initialization, so host must be declared above
     * them. Changing host later updates neither.
     */
    protected String uploadUrl = "http://" + host + "demo/upload.php";
    /** context menu */
    protected ContextMenu popupMenu = new ContextMenu(this);
    /** browse button listener */
    ActionListener browseListener = new BrowseListener(this);
    /** configuration handler */
    protected Settings settings = new Settings();
    /** messages handler */
    Messages messages = new Messages();
    /** name of the properties file */
    protected String propertiesFile = "thinupload.properties";
    /** button to open the file chooser dialog */
    protected JButton browseButton = new JButton();
    /** the <code>JComponent</code> we use to display messages */
    protected JComponent display;
    /** indicator if there is an simple click action pending */
    protected boolean clickPending = false;

    /** do we enable browse button during runtime? */
    protected boolean browseEnabled = false;

    /**
     *  init method
     */
    public void init() {
        // The base class never assigns uploader. loadProperties, as overridden, must assign it
        // before it is used below.
        super.init();
        System.out.println(title);
        System.out.println(vendor);
        System.out.println("http://" + host);
        /*
         *  load custom properties
         */
        loadProperties();
        if (permissionDenied == true) {
            /*
             *  here we'll try to load a custom page with instructions for
             *  installing a key and to reload the applet
             */
            String permdenied;
            // The custom page is used only if it passes FileFilter.isValidUrl. If loading it
            // fails, the error dialog is shown instead.
            if ((permdenied = settings.lookup("permission_denied")) != null &&
                    FileFilter.isValidUrl(permdenied) == true) {
                try {
                    JEditorPane permPane = new JEditorPane();
                    this.getContentPane().add(permPane);
                    permPane.setPage(permdenied);
                    return;
                } catch (IOException exc) {}
            }
            // Returning here leaves the uploader unconfigured; start() checks the same flag and
            // does nothing.
            JOptionPane.showMessageDialog(display, Messages.getMessage("err.noPerm"),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        /*
         *  register the html link listeners on the JEditorPane and pass the 
         *  configuration object to the uploader
         */
        uploader.setHyperlinkHandler(this);
        uploader.setSettings(settings);
        /*
         *  add the paste menu item to the popup menu and the components for
         *  the main window...
         */
        uploader.addPasteMenuItem(popupMenu);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(uploader.getScrollPane(), BorderLayout.CENTER);
        /*
         *  set the default message page
         */
        if (settings.lookup("message") != null) {
            // A "message" parameter replaces the default page that start() loads.
            messageUrl = settings.lookup("message");
        }
        /*
         *  pass the "chap" parameter on as the upload path
         */
        uploader.setPath(settings.lookup("chap"));
        /* 
         *  check for extended mode
         */
        if (settings.lookup("browse") != null) {
            // Any value of "browse" sets up the chooser. Click browsing additionally needs
            // isFlagSet("browse").
            setupBrowse();
        }
    }

    /**
     *  factored out the code to setup the browse functionality
     */
    protected void setupBrowse() {
        // An existing chooser is reused rather than replaced.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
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
        /*
         *  only display the button if the "browse_button" flag is set
         */
        if (settings.isFlagSet("browse_button") == true) {
            /*
             *  use the custom browse text if one is given
             */
            String brwstxt = settings.lookup("browse_text");
            // A missing or empty "browse_text" falls back to the localized "browse" text.
            if (brwstxt == null || brwstxt.equals("") == true) {
                browseButton.setText(Messages.getMessage("browse"));
            } else {
                browseButton.setText(brwstxt);
            }
            browseButton.addActionListener(browseListener);
            /*
             *  add the button to the bottom
             */
            getContentPane().add(browseButton, BorderLayout.SOUTH);
        } else if (settings.isFlagSet("browse") == true) {
            /* 
             *  without a button, browsing is triggered by a mouse click
             */
            browseEnabled = true;
        }
    }

    /**
     *  loads a properties file containing applet UI settings from a 
     *  predefined location
     */
    protected void loadProperties() {
        // The file named by "props_file" is loaded, otherwise propertiesFile under the code base.
        // A missing port becomes 80 explicitly. A failed load leaves only "UA" in props, which is
        // still installed.
        Properties props = new Properties();
        try {
            String props_file;
            if ((props_file = this.getParameter("props_file")) == null || 
                    props_file.equals("") == true) {
                URL url = getCodeBase();
                int port = url.getPort() == -1 ? 80 : url.getPort();
                String path = "http://" + url.getHost() + ":" + port + url.getPath();
                props_file = path + "/" + propertiesFile;
            }
            props.load(new URL(props_file).openStream());
        } catch (Exception exc) {
        }
        // "UA", the User-Agent, is always the title, over any "UA" in the file.
        props.put("UA", title);
        // Runs even after a failed load, so settings.properties is never null after this method.
        settings.applet = this;
        settings.properties = props;
    }

    /**
     *  handles the upload of currently selected files
     */
    protected final void uploadChosenFiles() {
        /*
         *  open the file selection dialog. if the user approves the current 
         *  selection then make an attempt to upload the files
         */
        int state = fileChooser.showDialog(display, Messages.getMessage("upload"));
        // Cancel or error uploads nothing.
        if (state != JFileChooser.APPROVE_OPTION) {
            return;
        }
        /*
         *  add the selected file(s) to the list
         */
        File[] files = fileChooser.getSelectedFiles();
        java.util.List uploadFiles = new ArrayList();
        // If the multi-selection comes back empty, fall back to the single selected file; nothing
        // is uploaded if that is null too.
        if (files == null || files.length == 0) {
            File file = fileChooser.getSelectedFile();
            if (file != null) {
                uploadFiles.add(file);
            }
        } else {
            for (int i = 0; i < files.length; i++) {
                uploadFiles.add(files[i]);
            }
        }
        /*
         *  ...then start the upload process, show a wait cursor during the
         *  upload process and restore the default cursor after upload
         */
        if (uploadFiles.size() > 0) {
            // The cursor is restored as soon as uploadFiles returns.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            uploader.uploadFiles(uploadFiles);
            setCursor(null);
        }
    }

    /**
     *  implements <code>HyperlinkListener</code>
     *
     *  @param  evt a link event
     */
    public void hyperlinkUpdate(HyperlinkEvent evt) {
        URL url = evt.getURL();
        // Only ACTIVATED is handled; entered and exited events are ignored.
        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            /*
             *  retrieve the origin of the request and load the corresponding
             *  attributes to check whether a target has been given in the 
             *  anchor tag
             */
            Element element = evt.getSourceElement();
            String targetIndicator = null;
            // The target is read from the "a" or "A" attribute set of the source element, in
            // either case. If several are found, the last one wins.
            if (element instanceof AbstractDocument.AbstractElement) {
                AbstractDocument.AbstractElement abtdoc = 
                    (AbstractDocument.AbstractElement)element;
                AttributeSet attrset = abtdoc.getAttributes();
                Enumeration enumerator = attrset.getAttributeNames();
                Object obj;
                while (enumerator.hasMoreElements()) {
                    if ((obj = enumerator.nextElement()).toString().equals("a") ||
                            obj.toString().equals("A") == true) {
                        AttributeSet anchorAttributes = (AttributeSet)abtdoc.getAttribute(obj);
                        Enumeration attributeEnumerator = anchorAttributes.getAttributeNames();
                        while (attributeEnumerator.hasMoreElements()) {
                            Object name;
                            if ((name = attributeEnumerator.nextElement()).toString().
                                    equals("target") || name.toString().equals("TARGET"))
                                targetIndicator = 
                                    anchorAttributes.getAttribute(name).toString();
                        }
                    }
                }
            }
            /*
             *  load the link target in another window or in the same one
             */
            if (targetIndicator != null) {
                // With a target, the document opens in the named frame or window. Without one, it
                // replaces the page.
                getAppletContext().showDocument(url, targetIndicator);
            } else {
                getAppletContext().showDocument(url);
            }
        }
    }

    /**
     *  (re)loads the message page each time the applet is started
     */
    public void start() {
        // When permission is denied, init skipped the setup, so nothing is loaded.
        if (permissionDenied == false) {
            super.start();
            if (display instanceof JEditorPane) {
                JEditorPane pane = (JEditorPane)display;
                /*
                 *  if the page can't be loaded, show the message URL as text
                 */
                try {
                    // The page is opened here first, since the pane drops a failed load silently.
                    new URL(messageUrl).openStream().close();
                    pane.setPage((new URL(messageUrl)));
                } catch (Exception exc) {
                    // If the page cannot be loaded, the URL itself is shown as text.
                    pane.setText(messageUrl);
                }
                display.repaint();
            }
            repaint();
        }
    }

    /**
     *  return the URL to upload to
     *
     *  @return the upload URL
     */
    public final String getUploadUrl() {
    	return uploadUrl;
    }

    /**
     *  return the browse button
     *
     *  @return the browse button
     */
    public final JButton getBrowseButton() {
    	return browseButton;
    }

    /**
    *  return the raw response data of the server and use this as an 
    *  indicator for a successful transfer
    *
    *  @return just as the name says, the raw response data
    */

    public String getResponse() {

    	// Callers always get a String, "" when no status exists.
    	if (uploader.getStatus() == null) {
    		return "";
    	} else {
    		return uploader.getStatus();
    	}
    }

    public int getUploadStatus() {
    	return uploader.getResponseCode();
    }
}
