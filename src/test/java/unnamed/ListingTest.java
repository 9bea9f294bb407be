/*
 * Checks that ProbeFactory.create turns one directory-listing line into an EntryProvider whose
 * name, size, directory flag, permission bits and modification time match the line. The first test
 * reads Unix-style lines. The second sets the factory's static OS name to a Windows value, reads
 * DOS-style lines, and puts the name back in a finally block so later tests still get the Unix
 * reading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class ListingTest {

    /**
     * Year of a millisecond time, read in the default time zone.
     */
    static int year(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.YEAR);
    }

    @Test
    public void unixLinesWithSpacesLinksYearOrTime() {
        EntryProvider spaced = ProbeFactory.create("-rw-r--r--   1 owner group     1234 Mar  5  2021 my holiday photo.jpg");
        assertEquals("my holiday photo.jpg", spaced.getName());
        assertEquals(1234, spaced.getEntry().size);
        assertFalse(spaced.getEntry().directory);
        assertEquals(2021, year(spaced.getEntry().lastModified));

        EntryProvider link = ProbeFactory.create("lrwxrwxrwx 1 owner group 7 Mar 5 12:30 latest -> photo.jpg");
        assertEquals("latest", link.getName());
        // A line with a clock time instead of a year is expected to take the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), year(link.getEntry().lastModified));

        EntryProvider folder = ProbeFactory.create("drwxr-x--- 2 owner group 4096 Jan 10 09:15 pics");
        assertTrue(folder.getEntry().directory);
        // drwxr-x--- gives octal 0750: rwx is 7, r-x is 5 and --- is 0.
        assertEquals(0750, folder.getEntry().permissions);

        // A total line and a line with nothing after the year both give null.
        assertEquals(null, ProbeFactory.create("total 12"));
        assertEquals(null, ProbeFactory.create("-rw-r--r--  1 owner group 1234 Mar 5 2021"));
    }

    @Test
    public void windowsLinesWithDirAndSizes() {
        ProbeFactory.setOsName("215 Windows_NT");
        try {
            EntryProvider folder = ProbeFactory.create("03-05-21  02:30PM       <DIR>          My Folder");
            assertTrue(folder instanceof FtpListEntry);
            assertTrue(folder.getEntry().directory);
            assertEquals("My Folder", folder.getName());
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(folder.getEntry().lastModified);
            // 02:30PM is expected as hour 14 on the 24-hour clock.
            assertEquals(14, time.get(Calendar.HOUR_OF_DAY));

            EntryProvider file = ProbeFactory.create("03-05-21  12:30PM" + String.format("%21d", 1234567) + " report 1.txt");
            assertFalse(file.getEntry().directory);
            assertEquals(1234567, file.getEntry().size);
            assertEquals("report 1.txt", file.getName());
        } finally {
            ProbeFactory.setOsName("");
        }
    }
}
