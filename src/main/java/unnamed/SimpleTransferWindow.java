/*
 * Default progress window built on TransferWindow: a grid of title and value labels for direction
 * and file, size, elapsed time and time left, above a row holding the progress bar and cancel
 * button. The constructor calls buildLayout, which subclasses override to build their own layout
 * from the same protected labels. It runs before any subclass constructor body or subclass field
 * initializer. begin and updateFileStatus drive the file line, and updateProgress refreshes the
 * time and size lines. setTotalBytes should come first so the size line has its total.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SimpleTransferWindow extends TransferWindow {
    private GridBagLayout gridLayout = new GridBagLayout();
    /**
     * Holds the localized download or upload word written by setDirection.
     */
    private JLabel directionLabel = new JLabel();
    protected JLabel elapsedLabel = new JLabel();
    protected JLabel remainingLabel = new JLabel();
    protected JLabel sizeLabel = new JLabel();
    protected JLabel remainingTitleLabel = new JLabel();
    private JLabel statusTitleLabel = new JLabel();
    private JLabel elapsedTitleLabel = new JLabel();

    /**
     * The labels above are initialized before this body runs, so buildLayout can use them. A
     * subclass field assigned in buildLayout must have no initializer, because the initializer
     * would run afterwards and overwrite it.
     */
    public SimpleTransferWindow() {
        buildLayout();
    }

    public void updateFileStatus(String fileName) {
        // The count is raised before formatting, so with totalFiles 3 the first file reads as name
        // (1 of 3).
        ++filesDone;
        StringBuffer status = new StringBuffer();
        status.append(abbreviate(fileName, 31));
        status.append(" (");
        status.append(filesDone);
        status.append(" " + Messages.getMessage("of") + " ");
        status.append(totalFiles);
        status.append(")");
        statusLabel.setText(status.toString());
    }

    @Override
    public final void setDirection(int dir) {
        // 1 means download and any other value means upload, matching the base class.
        if (dir == 1) {
            directionLabel.setText(Messages.getMessage("download") + ":");
        } else {
            directionLabel.setText(Messages.getMessage("upload") + ":");
        }
        super.setDirection(dir);
    }

    @Override
    public final void begin(File item, String containingDirectory) {
        // Only the file name is shown; the containing directory is not used.
        updateFileStatus(item.getName());
    }

    @Override
    public boolean updateProgress(long bytesReceived) {
        super.updateProgress(bytesReceived);
        elapsedMillis = System.currentTimeMillis() - startMillis;
        // Rate and estimate: 5,000,000 bytes in 10,000 ms gives 500,000 per second and 30,000 ms
        // left for 20,000,000 total. A zero interval keeps the previous rate.
        if (elapsedMillis != 0) {
            transferRate = (bytesDone * 1000L) / (elapsedMillis);
        }
        if (transferRate > 0) {
            remainingMillis = ((totalBytes - bytesDone) * 1000L) / transferRate;
        } else {
            remainingMillis = 0;
        }
        // With the base HH:mm:ss format in GMT, 3,725,000 ms reads 01:02:05; subclasses replace
        // the format.
        elapsedLabel.setText(timeFormat.format(new java.util.Date(elapsedMillis)));
        StringBuffer rem = new StringBuffer();
        rem.append(timeFormat.format(new java.util.Date(remainingMillis < 0 ? 0 : remainingMillis)));
        rem.append(" ( at ");
        // The rate passes through formatSize, so 500,000 bytes per second reads as 488 with the kb
        // word.
        rem.append(formatSize(transferRate));
        rem.append("/s )");
        remainingLabel.setText(rem.toString());
        StringBuffer sz = new StringBuffer();
        sz.append(formatSize(bytesDone));
        sz.append(" of ");
        sz.append(totalText);
        sizeLabel.setText(sz.toString());
        return running;
    }

    protected void buildLayout()
    {
        // Column 0 holds right-aligned titles and column 1 the values. Rows 0 to 3 are direction
        // and file, status and size, elapsed, and time left. Row 5 holds the button panel spanning
        // both columns.
        contentPanel.setLayout(gridLayout);
        Dimension panelSize = new Dimension(340, 150);
        contentPanel.setMaximumSize(panelSize);
        contentPanel.setPreferredSize(panelSize);
        directionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        directionLabel.setHorizontalTextPosition(JLabel.RIGHT);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.setPreferredSize(new Dimension(125, statusLabel.getHeight()));
        sizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sizeLabel.setHorizontalTextPosition(JLabel.LEFT);
        elapsedTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        elapsedTitleLabel.setHorizontalTextPosition(JLabel.RIGHT);
        elapsedTitleLabel.setText(Messages.getMessage("mess.elapsed")+":");
        remainingTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        remainingTitleLabel.setHorizontalTextPosition(JLabel.RIGHT);
        remainingTitleLabel.setText(Messages.getMessage("mess.left")+":");
        elapsedLabel.setHorizontalAlignment(SwingConstants.LEFT);
        elapsedLabel.setHorizontalTextPosition(JLabel.LEFT);
        remainingLabel.setHorizontalAlignment(SwingConstants.LEFT);
        remainingLabel.setHorizontalTextPosition(JLabel.LEFT);
        statusTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        statusTitleLabel.setHorizontalTextPosition(JLabel.RIGHT);
        statusTitleLabel.setText(Messages.getMessage("status") + ":");
        contentPanel.add(statusLabel, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(directionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 0, 4), 0, 0));
        contentPanel.add(sizeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        // Compact mode wraps the bar in a panel with a 5-pixel top gap.
        if (FileFilter.isCompact()) {
            JPanel tight = new JPanel();
            tight.setLayout(new BoxLayout(tight, BoxLayout.X_AXIS));
            tight.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            tight.add(progressBar);
            buttonPanel.add(tight);
        } else {
            buttonPanel.add(progressBar, null);
        }

        buttonPanel.add(cancelButton, null);
        buttonPanel.setOpaque(false);
        contentPanel.add(elapsedTitleLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
        contentPanel.add(remainingTitleLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
        contentPanel.add(elapsedLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(remainingLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, 
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(statusTitleLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(4, 0, 0, 4), 0, 0));
        contentPanel.setOpaque(false);
        frame.getContentPane().add(contentPanel);
        frame.setSize(375, 161);
    }


    @Override
    public final void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
        // The trailing space belongs to the total text; for example, 20,480,000 bytes becomes 20
        // with the mb word and a space.
        totalText = formatSize(totalBytes) + " ";
    }

    @Override
    public void showFinished() {
        super.showFinished();
        // Clears the time-left title and reuses its value label for the file count, such as 3
        // File(s) Transferred.
        remainingTitleLabel.setText("");
        remainingLabel.setText(filesDone + " File(s) Transferred");
    }

}
