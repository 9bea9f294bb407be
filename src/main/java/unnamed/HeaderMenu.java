package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

/**
 *  Implements a context menu for the file listing to manage the sorting methods
 *  and the direction of the sort
 *
 */
final class HeaderMenu extends ContextMenu {

    /**
     *  Constructor simply calls the super constructor
     *
     *  @param  applet  <code>JApplet</code> basis
     */
    HeaderMenu(QueueApplet applet) {
        super(applet);
    }

    /**
     *  Menu has an implementation for <code>mouseClicked</code> method. All 
     *  interactions that are not handled through sorting have to be passed to
     *  the super class
     *
     *  @param  evt mouse event
     */
    public final void mouseClicked(MouseEvent evt) {
        JTableHeader header;
        // Clicks on a table header only sort and never reach the popup or browse handling.
        if (evt.getSource() instanceof JTableHeader) {
            try {
                header = (JTableHeader)evt.getSource();
                FileTableModel model = 
                    (FileTableModel)header.getTable().getModel();
                // The clicked column is turned into the model's, since the user may have moved
                // columns. -1 outside any column is passed on unchanged.
                model.sortBy(header.getTable().convertColumnIndexToModel(
                    header.columnAtPoint(evt.getPoint())));
                model.fireTableDataChanged();
                return;
            } catch (ClassCastException cce) {
                return;
            }
        }
        // Every other source gets the ContextMenu behaviour.
        super.mouseClicked(evt);
    } 
}
