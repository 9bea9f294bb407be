/*
 * Holds one listed file's time, size, type and permission details.
 */
package unnamed;

public final class FileEntry {
    public long lastModified;
    public long size;

    public boolean directory;

    boolean link;
    int permissions;
    int groupId;
}
