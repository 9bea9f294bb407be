/*
 * Unit tests for FileFilter's static checks: the extension rule, and the URL, HTML and plain-text
 * rules for messages.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class FileFilterTest {

    @Test
    public void typeRuleListsExtensionsIgnoringCase() throws Exception {
        // allowedTypes is private and static, with no way to clear it; reflection sets it to null
        // so the accept-all default applies here and no later test inherits the list.
        Field types = FileFilter.class.getDeclaredField("allowedTypes");
        types.setAccessible(true);
        types.set(null, null);
        assertTrue(FileFilter.accepts(new File("notes.txt")));

        // Splitting "jpg, png" gives " png", which setAllowedTypes trims and lower-cases, so
        // "B.PNG" matches.
        FileFilter.setAllowedTypes("jpg, png".split(","));
        assertTrue(FileFilter.accepts(new File("a.jpg")));
        assertTrue(FileFilter.accepts(new File("B.PNG")));
        assertFalse(FileFilter.accepts(new File("notes.txt")));
        // A name without a dot has no extension, so extensionOf returns null and accepts refuses
        // it.
        assertFalse(FileFilter.accepts(new File("jpg")));
        types.set(null, null);
    }

    @Test
    public void urlHtmlAndTextRules() {
        assertTrue(FileFilter.isValidUrl("http://127.0.0.1/denied.html"));
        assertFalse(FileFilter.isValidUrl("Please select just one file."));
        assertFalse(FileFilter.isValidUrl(null));

        assertTrue(FileFilter.isHtml("http://127.0.0.1/error.html"));
        assertTrue(FileFilter.isHtml("<b>Too large</b>"));
        // The HTML pattern needs a letter, '/' or '!' right after '<'; here a space follows it, so
        // the text is not HTML.
        assertFalse(FileFilter.isHtml("size < limit"));

        assertTrue(FileFilter.isValidText("x"));
        assertFalse(FileFilter.isValidText("  "));
        assertFalse(FileFilter.isValidText(null));
    }
}
