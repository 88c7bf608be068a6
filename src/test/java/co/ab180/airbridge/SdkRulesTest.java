/*
 * Pins down helper behaviour under the SDK: the signing helpers, the JSON parsers behind the
 * hybrid bridge, the reflection wrapper and the Kotlin default-argument path of the billing
 * interface. Each test feeds in literal inputs and compares the results against fixed expected
 * values, so a change in padding, validation, null handling or exception wrapping shows up here.
 */
package co.ab180.airbridge;

import co.ab180.airbridge.event.Event;
import co.ab180.airbridge.internal.billing.BillingClient;
import co.ab180.airbridge.internal.hybrid.parser.EventJsonParser;
import co.ab180.airbridge.internal.hybrid.parser.UserJsonParser;
import co.ab180.airbridge.internal.signature.Hmac;
import co.ab180.airbridge.internal.signature.SignatureUtils;
import co.ab180.airbridge.internal.util.reflection.ReflectionException;
import co.ab180.airbridge.internal.util.reflection.ReflectiveWrapper;

import com.android.billingclient.PlayBillingClient;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules under signing, the bridge's JSON, reflection and the billing client's defaults. */
public class SdkRulesTest {
    @Test
    public void signatureRules() throws Exception {
        // Hmac.generate takes the message, then the key, then the algorithm name, and returns the
        // digest as lowercase hex, 64 characters for HmacSHA256.
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                Hmac.generate("The quick brown fox jumps over the lazy dog", "key", "HmacSHA256"));
        // padLeft fills with '0' on the left up to the width but never truncates: "7f" at width 4
        // becomes "007f", while the five-character "12345" comes back unchanged.
        assertEquals("007f", SignatureUtils.padLeft("7f", 4));
        assertEquals("12345", SignatureUtils.padLeft("12345", 4));
        // A valid signature needs exactly 64 characters from an allowed set: 63 characters fail on
        // length, and 63 plus '-' fails even though the length is right.
        assertTrue(SignatureUtils.isValidSignature("a".repeat(64)));
        assertFalse(SignatureUtils.isValidSignature("a".repeat(63)));
        assertFalse(SignatureUtils.isValidSignature("a".repeat(63) + "-"));
        // The expected array puts the 1 at index 7 with a zero after it, so for a length of 9 the
        // value is not right-aligned in the buffer.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 0}, SignatureUtils.longToBytes(1, 9));
    }

    @Test
    public void bridgeJsonIsParsed() {
        // Both a JSON object without a category and text that isn't JSON at all give null, not an
        // event or an exception.
        assertNull(new EventJsonParser("{\"action\": \"tap\"}").toEvent());
        assertNull(new EventJsonParser("not json").toEvent());
        Event event = new EventJsonParser("{\"category\": \"page.view\", \"label\": \"home\", \"value\": 2,"
                + " \"customAttributes\": {\"ab\": \"b\"}}").toEvent();
        assertEquals("page.view", event.getCategory());
        // A key absent from the JSON comes back as null.
        assertNull(event.getAction());
        assertEquals("home", event.getLabel());
        assertEquals(2.0, event.getValue().doubleValue(), 0);
        assertEquals("b", event.getCustomAttributes().get("ab"));

        // hasX tells whether the key is present, not whether its value is non-null: phone and
        // attributes are present as JSON null, so hasPhone is true while getPhone is null, and the
        // absent email makes hasEmail false.
        UserJsonParser user = new UserJsonParser("{\"id\": \"u1\", \"phone\": null, \"attributes\": null, \"metadata\": {\"n\": 1}}");
        assertEquals("u1", user.getId());
        assertFalse(user.hasEmail());
        assertTrue(user.hasPhone());
        assertNull(user.getPhone());
        assertTrue(user.hasAttributes());
        assertNull(user.getAttributes());
        // The expected 1 is boxed as an Integer, so metadata numbers must come back as Integer,
        // not Long or Double.
        assertEquals(1, user.getMetadata().get("n"));
    }

    /**
     * Subclass that gives the test access to the wrapper's invoke and invokeWithArgs.
     */
    static class Wrapped extends ReflectiveWrapper {
        Wrapped(String className) throws ReflectionException {
            super(className);
        }

        Object call(String method, String arg) throws ReflectionException {
            // A null arg selects the no-argument method, so this helper can't pass null to a
            // method that takes one String.
            return arg == null ? invoke(method) : invokeWithArgs(method, new Class<?>[]{String.class}, new Object[]{arg});
        }
    }

    @Test
    public void reflectiveWrapperWrapsEachFailure() throws Exception {
        Wrapped builder = new Wrapped("java.lang.StringBuilder");
        // append changes the wrapped StringBuilder and toString then reads "ab", so every call
        // goes to the one instance the wrapper holds.
        builder.call("append", "ab");
        assertEquals("ab", builder.call("toString", null));
        // A failure surfaces as ReflectionException with the reflective exception as its cause:
        // ClassNotFoundException for the unknown class, NoSuchMethodException for the unknown
        // method.
        assertTrue(assertThrows(ReflectionException.class, () -> new Wrapped("no.such.Type")).getCause() instanceof ClassNotFoundException);
        assertTrue(assertThrows(ReflectionException.class, () -> builder.call("nothing", null)).getCause() instanceof NoSuchMethodException);
        // With the extra constructor argument 1, only the exception type is checked.
        assertThrows(ReflectionException.class, () -> new ReflectiveWrapper("java.lang.String", 1) {});
    }

    @Test
    public void billingDefaultsDropTheMaskedCallbacks() {
        List<String> calls = new ArrayList<>();
        PlayBillingClient client = new PlayBillingClient();
        // In Kotlin's DefaultImpls form, the int is the mask of defaulted parameters. Bit 1 marks
        // onReady as defaulted, so the lambda passed here is ignored: the client still becomes
        // ready, yet "ready" is never recorded.
        BillingClient.DefaultImpls.startConnection(client, result -> { calls.add("ready"); return null; }, null, 1, null);
        assertTrue(client.isReady());
        assertTrue(calls.isEmpty());
        // A non-null last argument makes the generated default method throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> BillingClient.DefaultImpls.startConnection(client, null, null, 0, new Object()));
    }
}
