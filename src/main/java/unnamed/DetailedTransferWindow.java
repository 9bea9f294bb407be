/*
 * Shows a transfer dialog for one file at a time: a small preview of the current file beside
 * status, total-size and transferred labels, above a row holding the progress bar and cancel
 * button. The frame, panels, labels, progress bar, button and counters are inherited from
 * TransferWindow. The constructor fixes windowWidth and the frame size before calling jbInit,
 * because jbInit derives the button and content panel widths from windowWidth. While a transfer
 * runs, begin, setTotalBytes and updateProgress each refresh one part of the display.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class DetailedTransferWindow extends TransferWindow {
    /**
     * Preview bounds; begin scales each image to this width, and the icon label is held at this
     * size.
     */
    private Dimension iconSize = new Dimension(57, 57);
    private GridBagLayout mainLayout = new GridBagLayout();
    private JPanel mainPanel = new JPanel();
    private JLabel iconLabel = new JLabel();
    private GridBagLayout infoLayout = new GridBagLayout();
    private JLabel sizeLabel = new JLabel();
    private JLabel transferredLabel = new JLabel();
    private JPanel infoPanel = new JPanel();

    public DetailedTransferWindow() {
        // Window width depends on the language: 310 for anything other than English.
        windowWidth = Messages.getLanguage().equals("en") ? 300 : 310;
        windowHeight = 151;
        
        // The frame is sized here, before jbInit runs; the panel sizes in jbInit assume the width
        // chosen above.
        frame.setSize(windowWidth, windowHeight);
        
        jbInit();
    }
    
    /**
     * Builds the content panel as a two-row grid: mainPanel (icon plus info column) in row 0 and
     * buttonPanel in row 1. For English, windowWidth 300 gives a 295-pixel button row inside a
     * 288-pixel content panel, which matches mainPanel's fixed 288 width.
     */
    private void jbInit() {
        contentPanel.setLayout(mainLayout);
        buttonPanel.setMinimumSize(new Dimension(windowWidth - 5, 37));
        buttonPanel.setPreferredSize(new Dimension(windowWidth - 5, 37));
        contentPanel.setMinimumSize(new Dimension(windowWidth - 12, 97));
        contentPanel.setPreferredSize(new Dimension(windowWidth - 12, 97));
        iconLabel.setMinimumSize(iconSize);
        iconLabel.setPreferredSize(iconSize);
        iconLabel.setIconTextGap(0);
        statusLabel.setPreferredSize(new Dimension(200, 17));
        statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        sizeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        transferredLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        
        // The info column stacks the status, size and transferred labels in grid rows 0 to 2, each
        // with 3 pixels of space below.
        infoPanel.setLayout(infoLayout);
        infoPanel.setMinimumSize(new Dimension(220, 60));
        infoPanel.setPreferredSize(new Dimension(220, 60));
        mainPanel.setMinimumSize(new Dimension(288, 70));
        mainPanel.setPreferredSize(new Dimension(288, 70));
        
        contentPanel.add(buttonPanel,
                         new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0),
                                                0, 0));
        // The os.name value is compared exactly. On any other system the progress bar goes
        // straight into the button row without the extra top border.
        if (System.getProperty("os.name").equals("Mac OS X")) {
            // more padding makes this look nice
            JPanel ppanel = new JPanel();
            ppanel.setLayout(new BoxLayout(ppanel, BoxLayout.X_AXIS));
            ppanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            ppanel.add(progressBar);
            buttonPanel.add(ppanel);
        } else {
            buttonPanel.add(progressBar, null);
        }
        // The cancel button is added after the progress bar, so it sits to the bar's right in the
        // button row.
        buttonPanel.add(cancelButton, null);
        contentPanel.add(mainPanel,
                         new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0),
                                                0, 0));

        infoPanel.add(statusLabel,
                      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 3, 0),
                                             0, 0));
        infoPanel.add(sizeLabel,
                      new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 3, 0),
                                             0, 0));
        infoPanel.add(transferredLabel,
                      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 3, 0),
                                             0, 0));
        mainPanel.add(iconLabel, null);
        mainPanel.add(infoPanel, null);

        // The content panel is attached to the frame only after all of its children are in place.
        frame.getContentPane().add(contentPanel);
    }

    @Override
    public final void begin(File file, String action) {
        filesDone++;
        statusLabel.setText(Messages.getMessage("upload") + " " + abbreviate(file.getName(), 31));

        String fname = file.getAbsolutePath();

        // load the icon
        Image image;
        ImageIcon icon;

        // A height of -1 keeps the aspect ratio, so a 114x228 image becomes a 57x114 preview.
        icon = (image = frame.getToolkit().createImage(fname)) != null ?
               new ImageIcon(image.getScaledInstance(iconSize.width, -1,
                                                     0)) : null;

        if (icon != null && icon.getIconWidth() != -1) {
            iconLabel.setIcon(icon);
        } else {
            // clear the label
            iconLabel.setIcon(null);
            // Any child components of the label are also dropped, so no earlier preview remains.
            if (iconLabel.getComponentCount() > 0)
                iconLabel.removeAll();
        }
    }

     @Override
     public final boolean updateProgress(long bytes) {
         super.updateProgress(bytes);
         transferredLabel.setText(formatSize(bytesDone) + " " + Messages.getMessage("transferred"));
         return running;
     }
     
     @Override
     public final void setTotalBytes(long bytes) {
         totalBytes = bytes;
         sizeLabel.setText(formatSize(totalBytes) + " " + Messages.getMessage("total") + " ");
     }
}
