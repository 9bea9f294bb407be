package unnamed;

import java.util.EventObject;

/**
 *  The outcome of an upload, handed to the <code>UploadListener</code>s by
 *  the uploader it comes from.
 *
 */
public final class UploadResult extends EventObject {
    /** 1 done, 0 cancelled, -1 failed */
    int code;
    /** the reply page to show, null when there is none */
    String message;
    /** the reply is a page: the HTTP reply or the FTP listing */
    String contentType = "text/html";

    /**
     *  @param uploader the uploader the result comes from
     */
    UploadResult(UploadBase uploader) {
        // The uploader becomes the event source, which listeners get back through getSource().
        // code stays 0 until set.
        super(uploader);
    }
}
