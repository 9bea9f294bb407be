package unnamed;

import java.io.File;
import java.util.List;

/**
 *  this thread calls the upload method which probably will take some time
 */
final class UploadThread extends Thread {

    private UploadBase processor;
    private List files;
    private UploadPanel owner;

    /**
     *  constructor as usual
     *
     *  @param  owner      uploader
     *  @param  processor  the instance handling the upload process
     *  @param  files      a list of files to upload
     */ 
    UploadThread(UploadPanel owner, UploadBase processor, List files) {
        this.owner = owner;
        this.processor = processor;
        this.files = files;
    }

    /**
     *  execution thread of this object
     */
    public final void run() {
        /* 
         *  pass the first file to the processor
         */
        File file = (File)files.get(0);
        // files must not be empty; get(0) throws otherwise. uploadChosenFiles only uploads when
        // the list has entries.
        processor.addParentField(file);
        /*
         *  show the transfer monitor and start the upload
         */
        owner.finished = true;
        // The monitor is created and shown before the upload starts, so the processor has it from
        // the first file.
        TransferWindow transferWindow = owner.createMonitor();
        transferWindow.setTotalFiles(files.size());
        transferWindow.setWindowVisible(true);
        processor.setTransfer(transferWindow);
        // The upload runs on this thread, not on the thread that started it.
        processor.upload(files);
    }
}
