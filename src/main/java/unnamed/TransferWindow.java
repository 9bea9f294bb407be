/*
 * Abstract base for the transfer progress windows. It owns the frame, progress bar, cancel button,
 * status label and content panel, plus the counters and flags that subclasses read. A caller sets
 * the direction, totals and visibility, then feeds byte counts through updateProgress, whose
 * boolean result turns false once cancel or stop clears running. Showing the window starts the
 * clock used for rates. Hiding it either closes the frame or, when confirmation is on, switches to
 * the finished state, so that a click on the relabelled Exit button closes it.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public abstract class TransferWindow {
  protected JFrame frame;
  protected boolean downloading = false;
  protected long transferRate;
  protected long elapsedMillis;
  protected long remainingMillis;
  protected long startMillis;
  protected boolean panelRemoved;
  protected String totalText = "";
  long totalBytes;
  long bytesDone;

  protected long totalFiles;
  protected long filesDone;
  protected boolean confirmOnClose = false;
  protected boolean exitRequested = false;
  protected boolean cancelled = false;
  protected boolean running = true;
  protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  protected NumberFormat sizeFormat;
  protected JProgressBar progressBar = new JProgressBar();
  protected JLabel statusLabel = new JLabel("Gathering data ...");
  protected JPanel contentPanel = new JPanel();
  protected Messages messages = new Messages();
  protected int windowHeight;
  protected int windowWidth;
  protected JButton cancelButton = new JButton();
  protected JPanel buttonPanel = new JPanel();
  public abstract void begin(File file, String inTransitDirName);
  public abstract void setTotalBytes(long totalBytes);

  public TransferWindow() {
    frame = new JFrame();
    frame.setResizable(false);
    // Closing the frame does nothing by itself; the close event goes to the window listener
    // registered below.
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    cancelButton.setText(Messages.getMessage("cancel"));
    cancelButton.addActionListener(new ActionDelegate(this));
    frame.addWindowListener(new WindowCloseHandler(this));
    progressBar.setMaximumSize(new Dimension(200, 25));
    progressBar.setMinimumSize(new Dimension(200, 25));
    progressBar.setPreferredSize(new Dimension(200, 25));
    progressBar.setStringPainted(true);
    // Progress is kept in tenths of a percent, from 0 to 1000.
    progressBar.setMaximum(1000);
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * isRetry is not consulted; stopping only clears running, so the next updateProgress returns
   * false.
   */
  public void stop(boolean isRetry) {
    running = false;
  }

  /**
   * dir 0 is upload. dir 1 is download
   *
   * @param dir 1 for download, any other value for upload
   */
  public void setDirection(int dir) {
    if (dir == 1) {
      downloading = true;
      frame.setTitle(Messages.getMessage("title.download"));
    } else {
      frame.setTitle(Messages.getMessage("title.upload"));
    }
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  void onCancel(ActionEvent ae) {
    running = false;
    cancelled = true;
    // Exit is the command that showFinished puts on the button. Marking it lets setWindowVisible
    // hide the frame instead of showing the finished state again.
    if (ae.getActionCommand().equals("Exit")) {
      exitRequested = true;
    }
    setWindowVisible(false);
  }

  public void setTotalFiles(long totalFiles) {
    this.totalFiles = totalFiles;
  }

  public void setConfirmOnClose(boolean confirmOnClose) {
    this.confirmOnClose = confirmOnClose;
  }

  public boolean updateProgress(long bytesDone) {
    this.bytesDone = bytesDone;
    if (totalBytes > 0) {
      // For example, 250,000 of 1,000,000 bytes gives 250, shown as 25%. A zero total skips the
      // bar, and a zero result leaves the bar's previous value.
      int valuePct = (int) ((this.bytesDone * 1000) / totalBytes);
      if (valuePct > 0) {
        progressBar.setValue(valuePct);
      }
    }
    return running;
  }

  protected String formatSize(long size) {
    // Decimal megabytes above 10,000,000 bytes, binary kilobytes above 10,240, plain bytes
    // otherwise. For example, 15,000,000 gives 15, 20,480 gives 20 and 900 gives 900, each with
    // its unit word from Messages.
    if (size > 10000000) {
      return Long.toString((size / 1000000)) + Messages.getMessage("mb");
    } else if (size > 10240) {
      return Long.toString(size / 1024) + Messages.getMessage("kb");
    } else {
      return Long.toString(size) + " " + Messages.getMessage("bytes");
    }
  }

  public boolean isVisible() {
    if (frame != null && frame.isVisible()) {
      return true;
    } else {
      return false;
    }
  }

  public void setWindowVisible(boolean visible) {
    if (visible) {
      // After detachPanel the frame stays hidden, but the clock still restarts and the button goes
      // back to cancel.
      if (!panelRemoved) {
        frame.setVisible(visible);
      }
      startMillis = System.currentTimeMillis();
      exitRequested = false;
      cancelButton.setActionCommand("cancel");
    } else {
      // With confirmation on, the first hide shows the finished state and Exit button instead;
      // only an Exit click then hides the frame.
      if (confirmOnClose && !exitRequested) {
        showFinished();
      } else {
        frame.setVisible(visible);
      }
    }
  }

  public void showFinished() {
    StringBuffer text = new StringBuffer();
    text.append(Messages.getMessage(downloading ? "download" : "upload"));
    text.append(" ");
    if (running) {
      // On completion the bar is forced to full, 1000 of 1000.
      updateProgress(totalBytes);
      text.append(Messages.getMessage("completed"));
      statusLabel.setText(Messages.getMessage("completed"));
    } else {
      text.append(Messages.getMessage("cancelled"));
      statusLabel.setText(Messages.getMessage("cancelled"));
    }
    // Overwrites the single word set above with the combined direction and outcome text.
    statusLabel.setText(text.toString());
    cancelButton.setText(" " + Messages.getMessage("exit") + " ");
    cancelButton.setActionCommand("Exit");
    frame.setTitle(text.toString());
  }

  protected String abbreviate(String full, int max) {
    // Under 31 characters the name is unchanged; otherwise it becomes the first 14 characters, an
    // ellipsis and the last 14, 31 characters in total.
    if (full.length() < 31) {
      return full;
    }
    StringBuffer name = new StringBuffer();
    name.append(full.substring(0, 14));
    name.append("...");
    name.append(full.substring(full.length() - 14, full.length()));
    return name.toString();
  }

  public JPanel detachPanel() {
    if (frame != null) {
      // The panel is taken out so the caller can place it in another container.
      frame.getContentPane().remove(contentPanel);
    }
    panelRemoved = true;
    return contentPanel;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void positionWindow(String location) {
    Dimension dim = frame.getSize();
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Rectangle maxBounds = env.getMaximumWindowBounds();
    int x = 0;
    int y = 0;
    if (location == null) {
      return;
    }
    String ul = location.toUpperCase();
    // TL leaves the frame where it is; an unrecognized keyword falls through to position 0,0.
    if (ul.equals("TL")) {
      return;
    } else if (ul.equals("TR")) {
      // Right edge of the usable screen area, which getMaximumWindowBounds reduces by screen
      // insets.
      x = maxBounds.width - dim.width;
    } else if (ul.equals("BL")) {
      y = maxBounds.height - dim.height;
    } else if (ul.equals("BR")) {
      y = maxBounds.height - dim.height;
      x = maxBounds.width - dim.width;
    } else if (ul.toLowerCase().equals("center")) {
      Point p = env.getCenterPoint();
      x = p.x - dim.width / 2;
      y = p.y - dim.height / 2;
    } else if (ul.startsWith("(") && ul.endsWith(")")) {
      // A form like (100,200) gives x 100 and y 200. If parsing fails, any coordinate parsed
      // before the failure is kept and the rest stay 0, so (100) gives 100,0.
      try {
        String coords = ul.substring(1, ul.length() - 1);
        String[] coordArray = coords.split(",");
        x = Integer.parseInt(coordArray[0]);
        y = Integer.parseInt(coordArray[1]);
      } catch (Exception all) {
      }
    }
    frame.setLocation(x, y);
  }
}
