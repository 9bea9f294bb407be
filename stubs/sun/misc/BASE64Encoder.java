/*
 * Stand-in for the old JDK-internal Base64 encoder, which JDK 17 no longer has;
 * the encoding is done by java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    public String encodeBuffer(byte[] data) {
        // No line breaks every 76 characters, unlike the JDK encoder.
        return Base64.getEncoder().encodeToString(data) + "\n";
    }
}
