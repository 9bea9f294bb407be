/*
 * Stand-in for the browser page's script bridge, which JDK 17 no longer has.
 * getWindow gives the page's window; a call is printed on standard output, as
 * the page would receive it, and returns null.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object... args) {
        StringBuffer line = new StringBuffer("javascript: " + methodName + "(");
        for (int i = 0; args != null && i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        System.out.println(line.append(")"));
        return null;
    }
}
