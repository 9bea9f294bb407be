/*
 * Transfer progress window that stacks a status line, a row with the progress bar and cancel
 * button, and a time-left row. It reports only the estimated time left and a fixed wait message,
 * never file names. The base constructor runs buildLayout before this constructor's body, so the
 * formats set here serve only later updates.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public final class AdTransferWindow extends SimpleTransferWindow {
  private javax.swing.JEditorPane linkPane;

  public AdTransferWindow() {
    super();
    // Shows a millisecond count as minutes and seconds; GMT keeps the Date from adding a local
    // offset, so 90,000 ms prints as 01min 30sec.
    timeFormat = new SimpleDateFormat("mm'min' ss'sec'");
    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    sizeFormat = NumberFormat.getInstance();
    sizeFormat.setMinimumFractionDigits(2);
    sizeFormat.setMaximumFractionDigits(2);
  }

  @Override
  public final boolean updateProgress(long bytesReceived) {
    super.updateProgress(bytesReceived);
    // Average bytes per second since setWindowVisible(true) set startMillis: 5,000,000 bytes after
    // 10,000 ms gives 500,000, and with 20,000,000 total the estimate is 15,000,000 * 1000 /
    // 500,000 = 30,000 ms.
    elapsedMillis = System.currentTimeMillis() - startMillis;
    // Skipped in the same millisecond as the start, which keeps the previous rate and avoids
    // dividing by zero.
    if (elapsedMillis != 0) {
      transferRate = (bytesDone * 1000L) / (elapsedMillis);
    }
    if (transferRate > 0) {
      remainingMillis = ((totalBytes - bytesDone) * 1000L) / transferRate;
    } else {
      remainingMillis = 0;
    }
    StringBuffer rem = new StringBuffer("<html><b>" + Messages.getMessage("mess.left") + "</b><html>: ");
    // Any nonzero estimate under a minute, such as the 30,000 ms above, shows as text; zero,
    // meaning no rate yet, shows 00min 00sec.
    if (remainingMillis != 0 && remainingMillis < 60000) {
      rem.append("Less than a minute");
    } else {
      // Negative estimates, which occur when bytesDone exceeds totalBytes, are clamped to zero.
      rem.append(timeFormat.format(new java.util.Date(remainingMillis < 0 ? 0 : remainingMillis)));
    }
    remainingLabel.setText(rem.toString());
    return running;
  }

  @Override
  public final void updateFileStatus(String fileName)
  {
    // Only the count advances; the status text is the same for every file.
    ++filesDone;
    statusLabel.setText("Please wait while your upload completes");
    contentPanel.revalidate();
  }

  @Override
  protected final void buildLayout()
  {
    linkPane = new javax.swing.JEditorPane();
    linkPane.setEditable(false);
    linkPane.setPreferredSize(new Dimension(330, 25));
    linkPane.setMaximumSize(new Dimension(330, 25));
    linkPane.setBorder(null);

    linkPane.setOpaque(false);
    linkPane.addHyperlinkListener(new WindowLinkListener(this));
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    Dimension panelSize = new Dimension(400, 180);
    contentPanel.setMaximumSize(panelSize);
    contentPanel.setMinimumSize(panelSize);
    contentPanel.setPreferredSize(panelSize);
    contentPanel.setOpaque(false);
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

    // Compact mode wraps the bar in its own panel with a 5-pixel top gap; otherwise the bar is
    // fixed at 210 by 25.
    if (FileFilter.isCompact()) {
      JPanel tight = new JPanel();
      tight.setLayout(new BoxLayout(tight, BoxLayout.X_AXIS));
      tight.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
      tight.add(progressBar);
      buttonPanel.add(tight);
    } else {
      progressBar.setMaximumSize(new Dimension(210, 25));
      progressBar.setMinimumSize(new Dimension(210, 25));
      progressBar.setPreferredSize(new Dimension(210, 25));
      progressBar.setFont(null);
      buttonPanel.add(progressBar);
    }
    buttonPanel.add(javax.swing.Box.createRigidArea(new Dimension(10, 0)));
    buttonPanel.add(cancelButton);
    buttonPanel.setOpaque(false);
    buttonPanel.setMaximumSize(new Dimension(330, 30));
    contentPanel.setAlignmentX(0.5f);
    statusLabel.setAlignmentX(0.5f);
    sizeLabel.setAlignmentX(0.5f);
    remainingLabel.setAlignmentX(0.5f);
    elapsedLabel.setAlignmentX(0.5f);
    buttonPanel.setAlignmentX(0.5f);
    linkPane.setAlignmentX(0.5f);
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0, 10)));
    contentPanel.add(statusLabel);
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0, 10)));
    contentPanel.add(buttonPanel);
    JPanel timePanel = new JPanel();
    timePanel.add(remainingTitleLabel);
    timePanel.add(remainingLabel);
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0, 10)));
    contentPanel.add(timePanel);

    frame.getContentPane().add(contentPanel);
    final Font f = contentPanel.getFont();
    contentPanel.setFont(f.deriveFont(Font.PLAIN, f.getSize() + 2));

     cancelButton.setFont(null);
     // Replaces the localized caption that the base constructor set.
     cancelButton.setText("Cancel");
    if (!FileFilter.isCompact()) {
      frame.setSize(400, 160);
    } else {
      frame.setSize(360, 145);
    }
  }

  @Override
  protected final String abbreviate(String full, int max) {
    // Names of 31 characters or more keep their first and last 12 characters around an ellipsis,
    // 27 characters in all.
    if (full.length() < 31) return full;
    StringBuffer abbr = new StringBuffer();
    abbr.append(full.substring(0, 12));
    abbr.append("...");
    abbr.append(full.substring(full.length() - 12, full.length()));
    return abbr.toString();
  }

  @Override
  protected final String formatSize(long size) {
    // Binary megabytes: 1,572,864 bytes gives 1.50Megs, with the decimal separator of the default
    // locale.
    float mbytes = size / 1048576f;
    return sizeFormat.format(mbytes) + "Megs";
  }
}
