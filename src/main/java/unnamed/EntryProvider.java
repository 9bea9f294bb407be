/*
 * Gives a listed entry's name and its parsed file details.
 */
package unnamed;

public interface EntryProvider {
    String getName();
    FileEntry getEntry();
}
