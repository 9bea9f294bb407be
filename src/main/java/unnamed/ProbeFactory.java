package unnamed;

/**
 * Constructs and returns an EntryProvider implementation based on
 * the static factory <b>create</b> method.
 *
 */
public class ProbeFactory implements EntryProvider {

    protected ProbeFactory() { }

    private static String osName = "";
    private static String version = "";
    FileEntry info;
    String name;


    /**
     * Constructs and returns an EntryProvider implementaion based
     * on the type of line passed and the current os name.
     *
     * @param line sample directory listing line
     * @return the EntryProvider implementation as an object
     */

    public static EntryProvider create(String line) {
        // Returns null unless the chosen parser yields a name. On Windows hosts FtpListEntry is
        // tried first, then ListingLine; elsewhere "total" summary lines give null.
        EntryProvider probe = null;
        // Case-sensitive. osName starts empty, so before setOsName the non-Windows branch runs.
        boolean isWindows = osName.indexOf("MS") != -1 ||
               osName.indexOf("Windows") != -1;
        if (isWindows) {
            probe = new FtpListEntry(line);
            if (probe.getName() == null) {
                try {
                   probe = new ListingLine(line);
                } catch (Exception e) {
                    return null;
                }
            }
        } else if(!line.startsWith("total")) {
            probe = new ListingLine(line);
        }
        if (probe != null && probe.getName() != null)
           return probe;
        return null;
    }

    @Override
    public final String getName() {
        return name;
    }
    @Override
    public final FileEntry getEntry() {
        return info;
    }
    public static void setOsName(String str)  {
        osName = str;
    }
    public static void setVersion(String str)  {
        version = str;
    }
    public static boolean isWu2Version()
    {
        // True only when the version text contains "Version wu-2"; a null version gives false.
        if (version != null)   {
           if (version.indexOf("Version wu-2") != -1)   {
               return true;
           }
       }
       return false;
    }
}
