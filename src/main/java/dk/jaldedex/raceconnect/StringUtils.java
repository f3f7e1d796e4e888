/*
 * Static string helpers: a null-or-empty check and an MD5 hex digest.
 */
package dk.jaldedex.raceconnect;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Lower-case hex of the MD5 digest of the UTF-8 bytes, 32 characters with leading zeros.
     */
    public static String MD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the 16 digest bytes as an unsigned number, so no minus sign appears
            // even when the first byte's high bit is set.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
