/*
 * Small transfer progress window that stacks status, a bar with an icon-only cancel button,
 * transferred size, elapsed time and time left, and rewrites each of those labels on every
 * progress update. The formats below are set after the base constructor has already run
 * buildLayout, so they apply from the first update onward.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

public final class CompactTransferWindow extends SimpleTransferWindow {
  public CompactTransferWindow() {
    super();
    timeFormat = new SimpleDateFormat("mm'min' ss'sec'");
    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    sizeFormat = NumberFormat.getInstance();
    sizeFormat.setMinimumFractionDigits(2);
    sizeFormat.setMaximumFractionDigits(2);
  }

  @Override
  public final boolean updateProgress(long bytesReceived) {
    super.updateProgress(bytesReceived);
    elapsedMillis = System.currentTimeMillis() - startMillis;
    // Elapsed time since the window was shown; for example, 75,000 ms reads 01min 15sec.
    elapsedLabel.setText(Messages.getMessage("mess.elapsed") + " " + timeFormat.format(new java.util.Date(elapsedMillis)));
    // Same estimate as the other windows: 5,000,000 bytes in 10,000 ms is 500,000 per second,
    // leaving 30,000 ms for 20,000,000 total. A zero interval keeps the previous rate.
    if (elapsedMillis != 0) {
      transferRate = (bytesDone * 1000L) / (elapsedMillis);
    }
    if (transferRate > 0) {
      remainingMillis = ((totalBytes - bytesDone) * 1000L) / transferRate;
    } else {
      remainingMillis = 0;
    }
    StringBuffer rem = new StringBuffer(Messages.getMessage("mess.left") + ": ");
    // Clamped at zero; with no rate yet it reads 00min 00sec.
    rem.append(timeFormat.format(new java.util.Date(remainingMillis < 0 ? 0 : remainingMillis)));
    remainingLabel.setText(rem.toString());
    StringBuffer sz = new StringBuffer(Messages.getMessage("status") + ": ");
    sz.append(formatSize(bytesDone));
    sz.append(" ");
    sz.append(Messages.getMessage("of"));
    sz.append(" ");
    // totalText stays empty until setTotalBytes has been called.
    sz.append(totalText);
    sizeLabel.setText(sz.toString());
    return running;
  }

  @Override
  protected final void buildLayout()
  {
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    Dimension panelSize = new Dimension(230, 115);
    contentPanel.setMaximumSize(panelSize);
    contentPanel.setMinimumSize(panelSize);
    contentPanel.setPreferredSize(panelSize);
    buttonPanel.add(progressBar, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.setOpaque(false);
    buttonPanel.setMaximumSize(new Dimension(230, 22));
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0,2)));
    contentPanel.add(statusLabel);
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0,2)));
    contentPanel.add(buttonPanel);
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0,2)));
    contentPanel.add(sizeLabel);
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0,2)));
    contentPanel.add(elapsedLabel);
    contentPanel.add(javax.swing.Box.createRigidArea(new Dimension(0,2)));
    contentPanel.add(remainingLabel);
    frame.getContentPane().add(contentPanel);
    final Font f = contentPanel.getFont();
    // One point smaller than the inherited font; the labels get a null font so each takes its font
    // from the panel.
    contentPanel.setFont(f.deriveFont(Font.PLAIN, f.getSize() - 1));
    statusLabel.setFont(null);
    sizeLabel.setFont(null);
    remainingLabel.setFont(null);
    elapsedLabel.setFont(null);
    statusLabel.setAlignmentX(0.5f);
    sizeLabel.setAlignmentX(0.5f);
    remainingLabel.setAlignmentX(0.5f);
    elapsedLabel.setAlignmentX(0.5f);
    cancelButton.setText("");
    // The icon is loaded from the classpath.
    cancelButton.setIcon(new ImageIcon(getClass().getResource("/images/x.jpg")));
    cancelButton.setMargin(new Insets(0, 0, 0, 0));
    progressBar.setForeground(java.awt.Color.blue);
    progressBar.setMaximumSize(new Dimension(180, 15));
    progressBar.setMinimumSize(new Dimension(180, 15));
    progressBar.setPreferredSize(new Dimension(180, 15));
    progressBar.setFont(null);
    frame.setSize(230, 120);
  }

  @Override
  protected final String abbreviate(String full, int max) {
    // Inputs of 31 characters or more become their first 12 characters, an ellipsis and their last
    // 12.
    if (full.length() < 31) return full;
    StringBuffer abbr = new StringBuffer();
    abbr.append(full.substring(0, 12));
    abbr.append("...");
    abbr.append(full.substring(full.length() - 12, full.length()));
    return abbr.toString();
  }

  @Override
  protected final String formatSize(long size) {
    // Binary megabytes: 1,048,576 bytes gives 1.00MB.
    float mbytes = size / 1048576f;
    return sizeFormat.format(mbytes) + "MB";
  }

  @Override
  public final void showFinished() {
    // The parent sets an Exit caption; clearing it keeps the button icon-only while its action
    // command is still Exit.
    super.showFinished();
    cancelButton.setText("");
  }
}
