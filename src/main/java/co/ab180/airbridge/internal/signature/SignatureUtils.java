package co.ab180.airbridge.internal.signature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class SignatureUtils {
    /**
     * Prepends '0' until the length is reached, so padLeft("7f", 4) gives "007f". Longer strings
     * come back unchanged.
     */
    public static final String padLeft(String receiver, int length) {
        String target = receiver;
        while (target.length() < length) {
            target = "0" + target;
        }
        return target;
    }

    // A valid signature is exactly 64 letters or digits
    public static final boolean isValidSignature(String receiver) {
        if (receiver.length() != 64) {
            return false;
        } else {
            int index = 0;
            int length = receiver.length();
            boolean valid;
            while (true) {
                if (index < length) {
                    final char it = receiver.charAt(index);
                    // isLetterOrDigit accepts any Unicode letter or digit, not only hex
                    // characters.
                    if (Character.isLetterOrDigit(it)) {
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

    /**
     * putLong writes 8 big-endian bytes at index 0, so byteSize below 8 throws. Extra bytes stay
     * zero at the end, and longToBytes(1, 8) gives seven zeros then 01.
     */
    public static final byte[] longToBytes(long receiver, int byteSize) {
        ByteBuffer target;
        long x = receiver;
        target = ByteBuffer.allocate(byteSize);
        target.putLong(0, x);
        return target.array();
    }

    public static final byte[] toUtf8Bytes(String receiver) {
        final byte[] returnValue = receiver.getBytes(StandardCharsets.UTF_8);

        return returnValue;
    }
}
