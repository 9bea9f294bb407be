/*
 * Removes the selected files from the staged table and updates the count label, holding the table
 * model's lock throughout.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveRowsListener implements ActionListener
{
  private FileUploadPanel panel;

  RemoveRowsListener(FileUploadPanel panel)
  {
    super();
    this.panel = panel;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    synchronized(panel.tableModel)
    {
      int selectedRows [] = panel.fileTable.getSelectedRows();
      int selectedColumns [] = panel.fileTable.getSelectedColumns();
      int removed = 0;
      int columnCount = panel.fileTable.getColumnCount();

      if(selectedRows != null && selectedRows.length != 0)
      {
        // in the thumbnail view every selected cell is one file
        if(panel.tableModel.getViewMode() == 1)
        {
          // In the thumbnail view, cell (row, col) is file row * columnCount + col. Each removal
          // shifts later files down one place, so removed is subtracted: with 3 columns, cells
          // (0,1) and (1,2) are files 1 and 5, and after file 1 goes the second one is index 4.
          for(int idx = 0; idx < selectedRows.length; idx ++)
            if(selectedColumns != null && selectedColumns.length != 0)
              for(int col = 0; col < selectedColumns.length; col ++)
            {
              panel.tableModel.removeRow(selectedRows[idx] * columnCount + selectedColumns[col] - removed);
              removed ++;
            }
        }
        else
          panel.tableModel.removeRows(selectedRows);
        panel.tableModel.fireTableDataChanged();
      }

      panel.countLabel.setText(Integer.toString(panel.tableModel.getFiles().length));
    }
  }
}
