/*
 * Stand-in for the old JDK-internal JPEG codec, which JDK 17 no longer has:
 * hands out encoders that write through ImageIO's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
