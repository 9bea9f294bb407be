/*
 * Loads an icon from a classpath resource, printing the location and returning null when loading
 * fails.
 */
package unnamed;

import javax.swing.ImageIcon;

public final class ResourceIconLoader {

    public final ImageIcon loadIcon(String location) {
        try {
            return new ImageIcon(getClass().getResource(location));
        } catch (Exception e) {
            System.out.println("error loading " + location);
        }

        return null;
    }
}
