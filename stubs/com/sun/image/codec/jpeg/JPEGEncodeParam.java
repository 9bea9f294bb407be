/*
 * Stand-in for the old JDK-internal JPEG codec's encoding parameters, which
 * JDK 17 no longer has: only the quality, from 0 to 1.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    float quality = 0.75f;

    /**
     * forceBaseline is ignored here, unlike the JDK codec.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
