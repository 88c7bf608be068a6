/*
 * Static helpers for signature handling: zero-padding on the left, a shape check on a signature
 * string, conversion of a long to bytes and UTF-8 encoding.
 */
package co.ab180.airbridge.internal.signature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class SignatureUtils {
    /**
     * Prepends '0' until the target length is reached, and a value already that long is returned
     * unchanged; padLeft("7f", 4) gives "007f".
     */
    public static final String padLeft(String value, int length) {
        String padded = value;
        while (padded.length() < length) {
            padded = "0" + padded;
        }
        return padded;
    }

    // A valid signature is exactly 64 letters or digits
    public static final boolean isValidSignature(String signature) {
        if (signature.length() != 64) {
            return false;
        } else {
            int index = 0;
            int length = signature.length();
            boolean valid;
            while (true) {
                if (index < length) {
                    final char character = signature.charAt(index);
                    // Character.isLetterOrDigit accepts any Unicode letter or digit, not only hex
                    // characters.
                    if (Character.isLetterOrDigit(character)) {
                        index++;
                    } else {
                        valid = false;
                        break;
                    }
                } else {
                    valid = true;
                    break;
                }
            }
            return valid;
        }
    }

    public static final byte[] longToBytes(long value, int byteSize) {
        ByteBuffer buffer = ByteBuffer.allocate(byteSize);
        // putLong writes 8 big-endian bytes at index 0, so a byteSize below 8 throws
        // IndexOutOfBoundsException and bytes past the eighth stay zero; value 1 with size 8 gives
        // seven zero bytes, then 1.
        buffer.putLong(0, value);
        return buffer.array();
    }

    public static final byte[] toUtf8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
