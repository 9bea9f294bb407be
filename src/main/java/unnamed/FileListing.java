package unnamed;

/**
 *  Marks the table models that list files for the user.
 *
 */
public interface FileListing {
}
