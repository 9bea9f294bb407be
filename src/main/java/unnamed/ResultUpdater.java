package unnamed;

/**
 *  This runnable calls the <code>showUploadResult</code> method to update the
 *  text displayed by the <code>JEditorPane</code> after an upload attempt
 *
 */
final class ResultUpdater implements Runnable {

    private UploadPanel owner;

    /**
     *  Simply calls the parent's method to update the displayed text
     */
    public final void run() {
        // This only refreshes the displayed text; unlike CanceledUpdater, it loads no page.
        owner.showUploadResult();
    }

    /**
     *  constructor
     *
     *  @param owner structure object
     */
    ResultUpdater(UploadPanel owner) {
        this.owner = owner;
    }
}
