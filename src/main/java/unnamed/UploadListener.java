package unnamed;

import java.util.EventListener;

/**
 *  Receives the result of an upload from the uploader that ran it.
 *
 */
public interface UploadListener extends EventListener {
    /**
     *  called when an upload has ended, whether it succeeded or failed
     */
    void onUploadComplete(UploadResult result);

    /**
     *  called when an upload was cancelled
     */
    void onUploadCanceled(UploadResult result);
}
