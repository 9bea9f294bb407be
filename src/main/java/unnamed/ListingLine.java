package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses a line describing a file from an ftp listing like that resulting
 * from the ls command
 */
public final class ListingLine extends ProbeFactory {
    /**
     * Create a listing line representing a bad line in an ftp listing
     */
    ListingLine() {
    }

    /**
     * Parse out the file details from a directory listing line
     */
    public ListingLine(String line) {
        String dateText = "";
        int nTok = 0;
        String[] tokens = line.split(" ");
        Calendar today = Calendar.getInstance();
        
        // Fewer than eight space-separated pieces cannot hold the permission, count, owner, size,
        // date and name fields, so the line is treated as bad and the name stays null.
        if (tokens.length < 8) {
            this.name = null;
            return;
        }
        
        for (int i = 0; i < tokens.length; i++) {
            // Runs of spaces split into empty tokens; skipping them keeps nTok counting real
            // fields only, while i still indexes the raw array.
            if (tokens[i].trim().equals("")) {
                continue;
            }
            switch (nTok) {
            case 0:
                // file info
                info =new FileEntry();
                info.directory = tokens[i].charAt(0) == 'd';
                info.link = tokens[i].charAt(0) == 'l'; 
                // Builds the octal permission value three bits per class, so "rwxr-x---" yields 7,
                // then 5, then 0, giving 0750 (488 decimal). The token must have at least ten
                // characters or charAt throws.
                info.permissions =
                    tokens[i].charAt(1) == 'r' ? info.permissions | 4 : info.permissions;
                info.permissions =
                    tokens[i].charAt(2) == 'w' ? info.permissions | 2 : info.permissions; 
                info.permissions =
                    tokens[i].charAt(3) == 'x' ? info.permissions | 1 : info.permissions;
                // Shifting before the group and others bits moves the previous group up one octal
                // digit.
                info.permissions  <<= 3;
                info.permissions =
                    tokens[i].charAt(4) == 'r' ? info.permissions | 4 : info.permissions;
                info.permissions =
                    tokens[i].charAt(5) == 'w' ? info.permissions | 2 : info.permissions;
                info.permissions =
                    tokens[i].charAt(6) == 'x' ? info.permissions | 1 : info.permissions;
                info.permissions <<= 3;
                info.permissions =
                    tokens[i].charAt(7) == 'r' ? info.permissions | 4 : info.permissions;
                info.permissions =
                    tokens[i].charAt(8) == 'w' ? info.permissions | 2 : info.permissions;
                info.permissions =
                    tokens[i].charAt(9) == 'x' ? info.permissions | 1 : info.permissions;
                break;
            case 1:
                // number of links
                try {
                    Integer.parseInt(tokens[i]);
                } catch (NumberFormatException nfe1) {
                    
                }
                break;
            case 2:
                // uid
                try {
                    Integer.parseInt(tokens[i]);
                } catch (NumberFormatException nfe1) {
                    
                }
                break;
            case 3:
                // gid; set to 0 when it is not a number
                try {
                    // Owner and group are parsed only for validation; the fourth field is kept in
                    // groupId so a failed size parse can reuse it.
                    info.groupId = Integer.parseInt(tokens[i]);
                } catch (NumberFormatException nfe) {
                    info.groupId = 0;
                }
                break;
            case 4:
                // try to get the size
                try {
                    info.size = Long.parseLong(tokens[i]);
                } catch (NumberFormatException nfe1) {
                   // size parse failed; optionally take the previous token as the size
                   if (isWu2Version()) {
                       info.size = info.groupId;
                       info.groupId = 0;
                       // back up one to try month again
                       i--;
                   }
                }
                break; 
            case 5:
                // Looks two tokens ahead, so the line must have a token there; this check has no
                // effect and control falls through into the day case.
                if (tokens[i+2].indexOf(":") == -1) {
                    
                }
            case 6:
                dateText+= tokens[i] + " ";
                break;
            case 7:
                dateText += tokens[i];
                try {
                    SimpleDateFormat fmt;
                    // A time such as "12:30" in place of a year means a recent file, so the
                    // current year is prefixed to "MMM dd HH:mm".
                    if (tokens[i].indexOf(":") != -1) {
                        fmt = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.US); 
                        dateText = today.get(Calendar.YEAR) + " " + dateText;
                    } else {
                        fmt = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                    }
                    Date d = fmt.parse(dateText);
                    info.lastModified = d.getTime();
                    
                } catch (Exception pe) {
                    // A bad date leaves lastModified unchanged and parsing goes on with the name.
                    System.err.println("unparsable data for " + line);
                }
                break;
            case 8:
                this.name = tokens[i]==null?"":tokens[i];
                break;
            case 9:
                // Names with spaces are joined back from the remaining tokens. For a link,
                // everything from "->" onward is dropped, which leaves only the link name.
                if (i > 8) { 
                    while ( i < tokens.length) {
                        if (info.link && tokens[i].trim().equals("->")) {
                            i++;
                            break;
                        }
                        this.name += " " + tokens[i++];
                    } 
                }
                break;         
            }
            nTok++;
        }
        // A line whose fields end before the name keeps a null name, which marks it bad.
        if (this.name != null)
            this.name = this.name.trim();

    }

}
