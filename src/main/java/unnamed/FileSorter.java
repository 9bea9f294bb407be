package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 *  This class implements a sorter for <code>File</code> and entry objects;
 *  folders are ranked before files.
 *
 */
public final class FileSorter implements Comparator {
    /** value of the sort column */
    private int sortColumn = 0;

    /** value of the sort direction (ascending/desc.) */
    private int sortDirection = -1;

    /** parent directory */
    private File parentDirectory;

    /**
     *  default constructor
     */
    public FileSorter() {
    }

    /**
     *  returns the column number to sort on
     */
    public final int getSortColumn() { 
        return sortColumn;
    }

    /** 
     *  implements <code>Comparator</code>'s <code>compare</code> method
     */
    public final int compare(Object o1, Object o2) {
        // Only the sign of the result is meaningful; it is multiplied by sortDirection at the end.
        // Both arguments must be the same kind, because the second is cast by the type of the
        // first. Column 0 ranks folders, 1 compares names, 2 modification time and 3 size.
        int result;
        switch (sortColumn) {
            case 0:
                /*
                 *  folders first, file system roots after other folders
                 */
                int rank1 = 0;
                int rank2 = 0;
                if (o1 instanceof File) {
                    File f1 = (File)o1;
                    File f2 = (File)o2;
                    // Folder ranks 10000000 and file -10000000, so folder vs file gives 20000000.
                    // With the default direction of -1 that becomes -20000000, putting the folder
                    // first.
                    rank1 = (f1.isDirectory() == true ? 10000000 : -10000000);
                    rank2 = (f2.isDirectory() == true ? 10000000 : -10000000);
                    // A File without a parent (a root) gets 1000 more. This is far smaller than
                    // the folder/file gap, so it only reorders items of the same kind.
                    if (f1.getParent() == null) {
                        rank1 += 1000;
                    }
                    if (f2.getParent() == null) {
                        rank2 += 1000;
                    }
                    result = rank1 - rank2;
                } else {
                    EntryProvider f1 = (EntryProvider)o1; 
                    EntryProvider f2 = (EntryProvider)o2;
                    FileEntry e1 = f1.getEntry();
                    FileEntry e2 = f2.getEntry();
                    // Entries rank directory 2 and file 1, so the result is -1, 0 or 1 before the
                    // direction is applied.
                    result = (e1.directory == true ? 2 : 1) - (e2.directory == true ? 2 : 1);
                }
                break;
            case 1:
                /*
                 *  filename w/o path
                 */
                result = compareItems(o1, o2);
                break;
            case 2:
                /*
                 *  last modification time in seconds
                 */
                if (o1 instanceof File) {
                    File f1 = (File)o1;
                    File f2 = (File)o2;
                    // The millisecond difference is divided before narrowing to int. Times within
                    // the same second compare equal: 1500 vs 2400 gives -900 / 1000 = 0.
                    result = (int)((f1.lastModified() - f2.lastModified()) / 1000L);
                } else {
                    EntryProvider f1 = (EntryProvider)o1;
                    EntryProvider f2 = (EntryProvider)o2;
                    FileEntry e1 = f1.getEntry();
                    FileEntry e2 = f2.getEntry();
                    result = (int)((e1.lastModified - e2.lastModified) / 1000L);
                }
                break;
            case 3:
                /*
                 *  size in bytes
                 */
                if (o1 instanceof File) {
                    File f1 = (File)o1;
                    File f2 = (File)o2;
                    result = (f1.length() < Integer.MAX_VALUE && f2.length() < Integer.MAX_VALUE) ?
                        ((int)f1.length() - (int)f2.length()) : Long.signum( f1.length() - f2.length() );
                } else {
                    EntryProvider f1 = (EntryProvider)o1;
                    EntryProvider f2 = (EntryProvider)o2;
                    FileEntry e1 = f1.getEntry();
                    FileEntry e2 = f2.getEntry();
                    result = Long.signum(e1.size - e2.size);
                }
                break;
            // Any other column number makes all items compare equal.
            default:
                result = 0;
                break;
        }
        /*
         *  return the result depending on the sort direction
         */
        return result * sortDirection;
    }

    /** 
     *  compares the names of two files or entry objects
     */
    private int compareItems(Object o1, Object o2) {
        // The File that is the parent of parentDirectory is compared as FileTableModel.PARENT_NAME
        // instead of its own name. Any exception makes the pair equal. Objects that are neither
        // File nor EntryProvider also compare equal.
        if (o1 instanceof File) {
            /*
             *  the parent of the current directory is compared by the
             *  parent entry's display name
             */
            File f1 = (File)o1;
            File f2 = (File)o2;
            try {
                File parent;
                // Without a parentDirectory, or when it is a root, plain name order is used.
                if ((parentDirectory != null) && (parent = parentDirectory.getParentFile()) != null) {
                    if (f1.getAbsolutePath().equals(parent.getAbsolutePath())) {
                        return FileTableModel.PARENT_NAME.compareTo(f2.getName());
                    } else if (f2.getAbsolutePath().equals(parent.getAbsolutePath())) {
                        return f1.getName().compareTo(FileTableModel.PARENT_NAME);
                    }	
                }
                return f1.getName().compareTo(f2.getName());
            } catch (Exception ex) {
            }
            return 0; 
        } else if (o1 instanceof EntryProvider) { 
            EntryProvider f1 = (EntryProvider)o1;
            EntryProvider f2 = (EntryProvider)o2;
            return f1.getName().compareTo(f2.getName());
        }
        return 0;
    }

    /**
     *  sets the column number to sort on
     */
    public final void setSortColumn(int sortColumn) {
        /*
         *  if the sort column is currently set set and we click on it again,
         *  change the sort direction
         */
        if (this.sortColumn == sortColumn) {
            // Reselecting the current column flips the direction. The first reselect of the
            // initial column 0 turns -1 into 1.
            sortDirection = -sortDirection;
        }
        /*
         *  else keep the current sort direction
         */
        this.sortColumn = sortColumn;
    }

    /**
     *  sets the parent directory
     *
     *  @param  parentDirectory parent directory
     */
    public final void setParentDirectory(File parentDirectory) {
        // Only the name comparison of File objects reads this.
        this.parentDirectory = parentDirectory;
    }
}
