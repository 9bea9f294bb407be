package unnamed;

import java.util.ResourceBundle;

/**
 *  This class provides functionality to internationalize the user interface
 *
 */
public final class Messages {
    /** the resource bundle */
    private static ResourceBundle messages = null;

    /**
     *  the default constructor. gets a handle to the resource bundle unless
     *  it has already been instanciated
     */
    public Messages() {
        // The bundle is static and loaded by the first instance only. The static getters
        // dereference it, so a Messages must have been constructed before they are called.
        if (messages == null) {
            messages = ResourceBundle.getBundle("res.messages");
        }
    }

    /**
     *  lookup a resource bundle value for the given key
     *
     *  @param  key a key
     *  @return a string from the resource bundle
     */
    public final static String getMessage(String key) {
        return messages.getString(key);
    }

    /**
     *  We need this to find out if we can deal with a localized HTML doc or not
     */
    public final static String getLanguage() {
        // This is the language of the bundle actually loaded, e.g. "fr", not necessarily the
        // requested locale.
        return messages.getLocale().getLanguage();
    }
}
