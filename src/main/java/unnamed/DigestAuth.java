/*
 * Computes an HTTP Digest response with MD5. computeHa1 hashes username:realm:password, and
 * computeResponse hashes that HA1 with the nonce, nonce count, client nonce, "auth" and ha2,
 * returning lowercase hex. realm, nonce and ha2 must be set before computeResponse is called. Both
 * methods share one MessageDigest, so calls on one instance must not overlap.
 */
package unnamed;

import java.security.MessageDigest;

public final class DigestAuth
{
  String username = "www";
  private String password = "PASSWORD_PLACEHOLDER";
  String ha2;
  String realm;
  private String ha1;
  String nonce;
  private String response;

  MessageDigest digest;

  String cnonce = "5c31a93c0125baa8";
  String nonceCount = "00000012";

  public DigestAuth()
  {
    try
    {
      digest = MessageDigest.getInstance("MD5");
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    }
  }

  public final String digestToHex()
  {
    // digest() completes the hash and resets the MessageDigest, so the next update starts a new
    // hash.
    byte [] digestBytes = digest.digest();
    StringBuffer buffer = new StringBuffer();
    int conversion;

    for (int i = 0; i < digestBytes.length; i++)
    {
      // Masking stops negative bytes from sign-extending: byte -1 becomes 255, which gives "ff".
      conversion = 0xFF & digestBytes[i];

      // Values below 16 give a single hex digit, so a zero is added: 10 gives "a" and becomes
      // "0a". A 16-byte MD5 hash always yields 32 characters.
      if( (Integer.toHexString(conversion)).length() == 1)
        buffer.append('0');

      buffer.append( Integer.toHexString(conversion));
    }

    return buffer.toString();
  }

  public final String computeHa1()
  {
    digest.update( (username + ":" + realm + ":" + password).getBytes());
    ha1 = digestToHex();
    digest.reset();
    return ha1;
  }

  public final String computeResponse()
  {
    // computeHa1 finishes and resets its own hash before this update, so the response hash starts
    // empty.
    digest.update(computeHa1().getBytes()); // this request requires the ha1 again
    digest.update(":".getBytes());

    digest.update(nonce.getBytes());
    digest.update(":".getBytes());

    digest.update(nonceCount.getBytes());
    digest.update(":".getBytes());

    digest.update(cnonce.getBytes());
    digest.update(":".getBytes());

    digest.update("auth".getBytes());
    digest.update(":".getBytes());

    // Hashed in the order HA1:nonce:nc:cnonce:auth:HA2, as RFC 2617 gives it for qop=auth.
    digest.update(ha2.getBytes());

    response = digestToHex();
    return response;
  }
}
