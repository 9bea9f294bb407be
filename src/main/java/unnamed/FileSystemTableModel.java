package unnamed;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Table model which accesses the native filesystem directly
 * 
 */
public final class FileSystemTableModel extends FileTableModel
implements FileListing
{
	/**
	 * Construct a new model rooted at the user's home directory
	 */
	public FileSystemTableModel()
	{
		super();
		this.windowsStyle =  System.getProperty("os.name")
                 .indexOf("Windows") != -1;
		this.root = new File(System.getProperty("user.home"));
		this.reloadFiles();
	}
	
	/**
	 * Refreshes the date format, sorts the files again and notifies listeners
	 * @return always true
	 */
	private boolean reloadFiles()
	{
		this.dateFormat = FileTableModel.createDateFormat();
		
		// Setting a different key first makes the sorter treat the later call as a change to
		// sortMode, so the current order is applied again.
		int sortMode = sorter.getSortColumn();
		sorter.setSortColumn(100);
		sortBy(sortMode);
		fireTableDataChanged();
		
		return true;
	}
	
	/**
	 * Returns the value contained at the specified position in the table. This
	 * can be a bit confusing, as the datatype is based on the view type. For
	 * example, in icon view, a thumbnail panel or the file name is returned.
	 * In four column view, an icon or a String is returned
	 */
	@Override
	public final Object getValueAt(int row, int column)
	{
		if (viewMode == 1)
		{
			// In thumbnail view the cells fill row by row: with 4 columns, row 2 column 1 is file
			// 9. Cells past the end show an empty string.
			int index = row * columnCount + column;
			if (index < files.length)
			{
				// create a thumbnail for the image loaded
				JPanel component = (JPanel)thumbnails[index];
				if (component == null)
				{
					component = new JPanel();
					component.setLayout(new BorderLayout());
					File f = (File) files[index];
					ImageIcon icon = new ImageIcon(f.getAbsolutePath());
					// Files that do not load as images show only their name and are not cached, so
					// they are tried again on each call.
					if (icon.getIconWidth() > 0)
					{
						component.add(new JLabel(icon), BorderLayout.CENTER);
						component.add(new JLabel(f.getName()),
                                BorderLayout.SOUTH);
						thumbnails[index] = component;
						return thumbnails[index];
					}
					else
					{
						return f.getName();
					}
				} else
				{
					return component;
				}
			}
			else return "";
		}
		else
		{
			File file;
			file = (File) this.files[row];
			switch (column)
			{
			
			case 0:
				{   // return folder icon for directories
					if (file != null && file.isDirectory())
					{
						// A directory whose name is ".." gets the up icon. This depends on column
						// 1 returning the name.
						if (getValueAt(row, 1).equals(
								".."))
						{
							return upIcon;
						}
						else
						{
							return folderIcon;
						}
					}
					else
					{
						return fileIcon;
					}
				}
				
			case 1:
				if (file == null) return null;
				return file.getName();
				
			case 2:
				return this.dateFormat.format(new Date(file
						.lastModified()));
				
			// if a local directory, return nothing for size (windows
			// conventions)
			case 3:
				// Directory sizes are blank only on Windows. Elsewhere the length File reports is
				// shown.
				if (windowsStyle && file.isDirectory() && isWindowsStyle())
				{
					return "";
				}
				return formatSize(file.length());
			}
			return null;
		}
	}
	
	/**
	 * Remove rows having the given indices from the model. This is done using
	 * by taking the rows to delete and asking the model to delete those rows.
	 * 
	 * @param indices the row indices to delete
	 */
	public final boolean removeRows(int[] indices)
	{
		// Indices must be sorted ascending with no duplicates. Each earlier removal shifts later
		// rows down by one, so {2,5} removes 2, then index 4, which was the old 5.
		if (indices.length > files.length ||
                indices.length <= 0)
		{
			return false;
		}
		List toRemove;
		toRemove = new ArrayList(Arrays.asList(this.files));
		
		for (int i = 0; i < indices.length; i++)
		{
			toRemove.remove((indices[i]-i));
		}
		files = toRemove.toArray();
		// Cached thumbnails are tied to indices, so they are all discarded after rows move.
		thumbnails = new Object[files.length];
		return true;

	}
	
	/**
	 * Remove a single row with the given index from the model
	 * 
	 * @param index the index to remove
	 * @return true if the row was found and removed
	 */
	public final boolean removeRow(int index)
	{
		if (index < 0 ||
                index >= files.length)
		{
			return false;
		}
		List toRemove;
		toRemove = new ArrayList(Arrays.asList(this.files));
		
		toRemove.remove(index);
		files = toRemove.toArray();
		thumbnails = new Object[files.length];
		return true;
	}
	
	/**
	 * Add a list of file dirs to the model
	 * 
	 * @param l the list of files
	 */
	public final void addFiles(List l)
	{
		HashSet merge;
        if (l == null) return;
        if (this.files != null)
        {
            // Merging through a set drops duplicates, but it also loses the order. The re-sort in
            // reloadFiles restores the order.
            merge = new HashSet(Arrays.asList(this.files));
            merge.addAll(l);
            this.files = merge.toArray();
        }
        else
        {
        	this.files = l.toArray();
        }
        reloadFiles();
        // Thumbnails are reset after reloadFiles, so the listeners that reloadFiles notifies see
        // the old cache, which may be smaller than the new array.
        thumbnails = new Object[files.length];
	}
	
	/**
	 * return the list of files for reading 
	 * 
	 * @return list of contained files
	 */
	public final Object[] getFiles()
	{
		return this.files;
	}

	/**
	 * clear all files from the model
	 */
	@Override
	public final void clear()
	{
		files = null;
		// After this, files is null. Row count then returns 0, but getFiles returns null.
		this.reloadFiles();
	}
	
	/**
	 * no editing in this model is allowed
	 */
	@Override
	public final boolean isCellEditable(int row, int column)
	{
		return false;
	}
}
