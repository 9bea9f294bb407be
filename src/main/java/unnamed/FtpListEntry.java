/*
 * Parses one line of a fixed-column directory listing into a name and a FileEntry. Columns 24 to
 * 29 hold a <DIR> marker, columns 30 to 39 hold the size, the line start holds date and time, and
 * the name runs from column 39 to the end.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class FtpListEntry extends ProbeFactory {
    FtpListEntry() {
    }

    public FtpListEntry(String rawString) {
        info = new FileEntry();
        String size;

        // check for a <DIR> tag
        if (rawString.substring(24, 29).equals("<DIR>")) {
            info.directory = true;
        } else {
            if ((size = rawString.substring(30, 39)) == null)
                size = "0";
            // A size that is not a number ends the constructor here, before the date and name are
            // read.
            try {
                info.size = Long.parseLong(size.trim());
            } catch (Exception e) {
                return;
            }
        }

        Calendar cal = Calendar.getInstance();
        // Keeps one space between date and time, and the AM or PM marker, so it matches
        // "MM-dd-yy hh:mma".
        String dateStr = rawString.substring(0, 9) + rawString.substring(10, 17);
        SimpleDateFormat dateFmt = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);

        // A date that does not match the pattern leaves lastModified at zero.
        try {
            Date lastMod = dateFmt.parse(dateStr);
            info.lastModified = lastMod.getTime();
        } catch (ParseException pe) {}


        // Everything from column 39 on becomes the name, including any spaces inside it.
        name = rawString.substring(39, rawString.length());
    }
}
