package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 *  Holds the rules that decide which files and messages are acceptable, and
 *  is the base of the filters that process files before an upload. This
 *  plain filter hands the files back as they are.
 *
 */
public class FileFilter implements ActionListener {
    /** the allowed file extensions, in lower case; null allows all */
    private static String[] allowedTypes = null;

    /** the configuration */
    protected Settings settings;
    /** folder the processed files are written under */
    protected String outputDir = newOutputDir();
    /** text shown in the progress window */
    protected String message = "";
    /** set by the progress window's Cancel button */
    protected boolean cancelled = false;
    /** parent of the progress window, also used as image observer */
    protected JComponent component;
    /** number of files processed so far */
    protected int processed = 0;
    /** file name to MIME type map */
    protected FileNameMap mimeTypes = URLConnection.getFileNameMap();
    /** the progress window */
    protected JDialog dialog;
    /** refreshes the count in the progress window */
    protected Timer monitor = new Timer(250, this);

    /**
     * Built once per filter and placed in the progress window the first time showProgress runs.
     */
    private JTextArea messageArea = new JTextArea();
    private JLabel countLabel = new JLabel();
    private JButton cancelButton = new JButton();

    /**
     *  sets the file extensions that are allowed, e.g. from the comma list
     *  "jpg,png"
     *
     *  @param types the extensions
     */
    public static void setAllowedTypes(String[] types) {
        // A fresh array is filled, so later changes to the caller's array leave the rule alone.
        // Each entry is trimmed and lower-cased, so " png" from "jpg, png" matches. The array must
        // not be null.
        allowedTypes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            allowedTypes[i] = types[i].trim().toLowerCase();
        }
    }

    /**
     *  checks a file against the allowed types
     *
     *  @param file the file to check
     *  @return true if no types were set or the file's extension is listed
     */
    public static boolean accepts(File file) {
        if (allowedTypes == null) {
            return true;
        }
        // The extension comes back lower-cased, so "B.PNG" matches an allowed "png".
        String ext = extensionOf(file.getName());
        // A null extension ends the loop at once, so once a list is set, a name without one is
        // refused. A file named "jpg" is refused even when "jpg" is allowed.
        for (int i = 0; ext != null && i < allowedTypes.length; i++) {
            if (allowedTypes[i].equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     *  a file outside the allowed types rejects the whole drop
     */
    public static boolean defaultRejects() {
        // accepts is per file; this makes a single refused file refuse every file of the drop.
        return true;
    }

    /**
     *  checks whether a text is a URL that <code>java.net.URL</code> can open
     */
    public static boolean isValidUrl(String text) {
        if (text == null) {
            return false;
        }
        try {
            // Building the URL only parses it and needs a known protocol handler; nothing is
            // opened. A plain sentence fails for lacking a protocol.
            new URL(text);
            return true;
        } catch (MalformedURLException exc) {
            return false;
        }
    }

    /**
     *  checks whether a message is a page address or holds HTML markup
     */
    public static boolean isHtml(String text) {
        // A tag needs a letter, '/' or '!' right after '<' and a closing '>'. So "<b>" and
        // "<!DOCTYPE" count but "size < limit" does not. (?s) lets a tag on any line match.
        return isValidUrl(text) || 
            (text != null && text.matches("(?s).*<[a-zA-Z/!][^>]*>.*"));
    }

    /**
     *  checks that a text is neither null nor blank
     */
    public static boolean isValidText(String text) {
        // trim removes spaces, tabs and line breaks, so a message of only those is blank.
        return text != null && text.trim().length() != 0;
    }

    /**
     *  true where the progress bars need the padded layout
     */
    public static boolean isCompact() {
        // Only this exact os.name value gets the padded layout; every other system keeps the
        // default.
        return "Mac OS X".equals(System.getProperty("os.name"));
    }

    /**
     *  returns the extension of a file name in lower case, or null if it has
     *  none
     */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // No dot or a trailing dot means no extension, e.g. "archive." gives null. "a.tar.gz"
        // gives "gz" and ".bashrc" gives "bashrc".
        if (dot == -1 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     *  keeps the configuration
     */
    public void configure(Settings settings) {
        this.settings = settings;
    }

    /**
     *  sets the component the progress window is shown over
     */
    public final void setParentComponent(JComponent component) {
        this.component = component;
    }

    /**
     *  processes the files before the upload
     *
     *  @param files the dropped files
     *  @return the files to upload, or null if the drop is rejected
     */
    public List process(List files) {
        return files;
    }

    /**
     *  returns the folder the outputs are named under
     */
    public final String getBasePath() {
        return outputDir;
    }

    /**
     *  returns the path under the output folder that mirrors a path or name
     */
    protected final String toOutputName(String name) {
        // The name is resolved against outputDir even when absolute. On Unix, "/home/u/a.txt.gz"
        // becomes "<outputDir>/home/u/a.txt.gz", so files from different folders keep apart.
        return new File(outputDir, name).getPath();
    }

    /**
     *  returns the file for an output path, with its parent folders made
     */
    protected final File createOutput(String path) {
        File file = new File(path);
        // Only the parent folders are made, so the caller can open a stream on the file directly;
        // the file itself is not created here.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     *  shows the progress window with the message, the count of processed
     *  files and a Cancel button
     */
    protected final void showProgress() {
        // The window is built and the Cancel listener added only once; later calls just refresh
        // the message and the count.
        if (dialog == null) {
            // Without a component the dialog has no owner window.
            dialog = new JDialog(component == null ? null : SwingUtilities.getWindowAncestor(component));
            messageArea.setEditable(false);
            messageArea.setOpaque(false);
            cancelButton.setText(Messages.getMessage("cancel"));
            cancelButton.addActionListener(this);
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.add(messageArea, BorderLayout.NORTH);
            panel.add(countLabel, BorderLayout.CENTER);
            panel.add(cancelButton, BorderLayout.SOUTH);
            dialog.getContentPane().add(panel);
        }
        messageArea.setText(message);
        // Shows the current count at once instead of after the first timer tick; a null event is
        // never taken for Cancel.
        actionPerformed(null);
        dialog.pack();
        dialog.setLocationRelativeTo(component);
        // A JDialog is modeless by default, so this returns and the caller goes on processing
        // while the window shows.
        dialog.setVisible(true);
    }

    /**
     *  Cancel stops the processing; the monitor's ticks refresh the count
     */
    public final void actionPerformed(ActionEvent evt) {
        // Both the monitor's ticks and the Cancel button arrive here. Only the button's event sets
        // cancelled; every call redraws the count.
        if (evt != null && evt.getSource() == cancelButton) {
            cancelled = true;
        }
        countLabel.setText(processed + " " + Messages.getMessage("completed"));
    }

    /**
     *  returns a new folder path under the temporary folder
     */
    private static String newOutputDir() {
        File dir;
        // Each instance computes its own folder, retrying until the name is unused. Nothing is
        // created here; createOutput makes the folders when a file is written.
        do {
            dir = new File(System.getProperty("java.io.tmpdir"), "upload" + Long.toHexString(System.nanoTime()));
        } while (dir.exists());
        return dir.getAbsolutePath();
    }
}
