package unnamed;

import java.security.PrivilegedAction;

/**
 *  Privileged action used to add additional <code>text</code> input fields to
 *  the upload
 *
 */
final class TextFieldAdder implements PrivilegedAction {

    private QueueApplet applet;
    private String fieldName;
    private String fieldValue;

    TextFieldAdder(QueueApplet applet, String fieldName, String fieldValue) {
        this.applet = applet;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * Runs inside doPrivileged. The cast throws ClassCastException unless the uploader is a
     * FileUploadPanel.
     */
    public final Object run() {
        ((FileUploadPanel)applet.uploader).textFields.put(fieldName, fieldValue);
        return null;
    }
}
