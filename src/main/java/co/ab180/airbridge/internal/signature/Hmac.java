/*
 * Computes a keyed MAC of a text payload with a named JCA algorithm and returns it as lowercase
 * hex.
 */
package co.ab180.airbridge.internal.signature;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Hmac {

    public static final Hmac instance = new Hmac();

    private Hmac() {}

    private final String toHex(byte[] code) {
        final Formatter formatter = new Formatter();

        for (byte value : code) {
            // Each byte becomes exactly two digits, read as unsigned, so the output is twice the
            // MAC length; byte 10 gives "0a" and byte -1 gives "ff".
            formatter.format("%02x", value);
        }

        return formatter.toString();
    }

    public static final String generate(String payload, String key, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        // An unknown algorithm name throws NoSuchAlgorithmException here, before any key is built.
        final Mac mac = Mac.getInstance(algorithm);
        final Charset charset = StandardCharsets.UTF_8;
        final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(charset), algorithm);
        mac.init(secretKey);
        final byte[] code = mac.doFinal(payload.getBytes(charset));

        return instance.toHex(code);
    }
}
