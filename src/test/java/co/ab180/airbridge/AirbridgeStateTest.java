/*
 * Checks the SDK's lifecycle and state through its public calls. Each test calls init itself, with
 * a config whose last two values are the token "secret-id" and the key "secret-key".
 * Name-ascending order runs a_ first, so its calls come before any init in this class. Later tests
 * cover disabling and enabling, the tracking switches, device info, the current user, request
 * signing and log filtering.
 */
package co.ab180.airbridge;

import android.content.ContentValues;
import android.util.Log;

import co.ab180.airbridge.internal.AirbridgeTracker;
import co.ab180.airbridge.internal.Logger;
import co.ab180.airbridge.internal.d0.a.EventDatabase;
import co.ab180.airbridge.internal.d0.b.SdkInfoStoreImpl;
import co.ab180.airbridge.internal.signature.DelegatingSigner;
import co.ab180.airbridge.throwable.AirbridgeSDKNotInitializedException;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The SDK's state, with a config that resets the event buffer and has a signature secret. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AirbridgeStateTest {
    static void init() {
        Airbridge.init(RuntimeEnvironment.getApplication(), new AirbridgeConfig("state-app", "state-token", Log.INFO,
                Collections.<String>emptyList(), true, true, false, true, "secret-id", "secret-key"));
    }

    @Test
    public void a_callsBeforeInitThrowThenInitResetsTheEventBuffer() throws Exception {
        // Before init, both setters and getters must throw.
        assertThrows(AirbridgeSDKNotInitializedException.class, Airbridge::startTracking);
        assertThrows(AirbridgeSDKNotInitializedException.class, Airbridge::isSDKEnabled);
        assertThrows(AirbridgeSDKNotInitializedException.class, () -> Airbridge.trackEvent("early"));
        assertThrows(AirbridgeSDKNotInitializedException.class, Airbridge::getDeviceInfo);
        // A row is written straight into the event table before init; the config's buffer reset
        // must leave no rows after init.
        ContentValues row = new ContentValues();
        row.put("body", "{}");
        new EventDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("event", null, row);

        init();
        assertEquals(0, Sent.rows());
        assertTrue(Airbridge.isSDKEnabled());
        assertTrue(Airbridge.isTrackingEnabled());
        assertFalse(Airbridge.isInAppPurchaseTrackingEnabled());

        // The second init has a different config and must change nothing: the SDK stays enabled.
        Airbridge.init(RuntimeEnvironment.getApplication(), new AirbridgeConfig("other", "other-token", Log.INFO,
                Collections.<String>emptyList(), false));
        assertTrue("a second init is ignored", Airbridge.isSDKEnabled());
    }

    @Test
    public void b_disableClosesAndUnloadsAndEnableLoadsAgainTwice() throws Exception {
        init();
        AirbridgeTracker tracker = KoinJavaComponent.get(AirbridgeTracker.class);
        // Disabling twice must not fail. The tracker taken beforehand is closed, and Koin no
        // longer holds one.
        Airbridge.disableSDK();
        Airbridge.disableSDK();
        assertFalse(Airbridge.isSDKEnabled());
        assertFalse("closed", tracker.isTracking());
        assertNull("unloaded", KoinJavaComponent.getOrNull(AirbridgeTracker.class));
        assertFalse(Airbridge.isTrackingEnabled());
        // While disabled, device info and user are the null implementations.
        // fetchAirbridgeGeneratedUUID returns false and never calls back; the throwing callback
        // would fail the test if it did.
        assertTrue(Airbridge.getDeviceInfo() instanceof AirbridgeDeviceInfoNullImpl);
        assertTrue(Airbridge.getCurrentUser() instanceof AirbridgeUserNullImpl);
        assertFalse(Airbridge.fetchAirbridgeGeneratedUUID(uuid -> { throw new AssertionError(uuid); }));
        // startTracking has no effect while the SDK is disabled.
        Airbridge.startTracking();
        assertFalse(Airbridge.isTrackingEnabled());

        // Enabling starts tracking again and loads a new tracker rather than the closed one.
        Airbridge.setSDKEnabled(true);
        Airbridge.enableSDK();
        assertTrue(Airbridge.isSDKEnabled());
        assertTrue("auto start", Airbridge.isTrackingEnabled());
        assertNotSame(tracker, KoinJavaComponent.get(AirbridgeTracker.class));
    }

    @Test
    public void c_trackingStartsAndStops() throws Exception {
        init();
        Airbridge.stopTracking();
        assertFalse(Airbridge.isTrackingEnabled());
        // With tracking stopped, the event is not buffered, and the first TrackingSDK log entry
        // says it was ignored.
        Airbridge.trackEvent("while.stopped");
        assertEquals(0, Sent.rows());
        assertTrue(ShadowLog.getLogsForTag("TrackingSDK").get(0).msg.contains("ignored"));
        Airbridge.startTracking();
        assertTrue(Airbridge.isTrackingEnabled());
    }

    @Test
    public void d_inAppPurchaseTrackingStartsAndStops() {
        init();
        Airbridge.startInAppPurchaseTracking();
        assertTrue(Airbridge.isInAppPurchaseTrackingEnabled());
        Airbridge.stopInAppPurchaseTracking();
        assertFalse(Airbridge.isInAppPurchaseTrackingEnabled());
    }

    @Test
    public void e_deviceInfoKeepsTheUuidAndTheAliases() {
        init();
        AirbridgeDeviceInfo device = Airbridge.getDeviceInfo();
        String uuid = device.getAirbridgeGeneratedUUID();
        // Thirty-six characters: a random UUID's 32 hex digits plus four hyphens. SdkInitializer
        // stores it, so a fresh SdkInfoStoreImpl reads back the same value.
        assertEquals(36, uuid.length());
        assertEquals("kept for the next start", uuid, new SdkInfoStoreImpl().getGeneratedUUID());
        AtomicReference<String> fetched = new AtomicReference<>();
        assertTrue(Airbridge.fetchAirbridgeGeneratedUUID(fetched::set));
        assertEquals(uuid, fetched.get());

        // Two aliases are set and team is removed, which leaves only level 3; clearDeviceAlias
        // then leaves none.
        Airbridge.setDeviceAlias("team", "blue");
        Airbridge.setDeviceAlias("level", "3");
        Airbridge.removeDeviceAlias("team");
        assertEquals(Collections.singletonMap("level", "3"), Airbridge.getDeviceInfo().getDeviceAlias());
        Airbridge.clearDeviceAlias();
        assertTrue(Airbridge.getDeviceInfo().getDeviceAlias().isEmpty());
    }

    @Test
    public void f_currentUserKeepsWhatIsSet() {
        init();
        AirbridgeUser user = Airbridge.getCurrentUser();
        user.setId("member-1");
        user.setEmail("m@example.com");
        user.setAttribute("tier", "gold");
        // The metadata keeps the boxed Integer 4, so the equality check below compares Integers.
        user.setMetadata("visits", 4);
        AirbridgeUser again = Airbridge.getCurrentUser();
        assertEquals("member-1", again.getId());
        assertEquals("m@example.com", again.getEmail());
        assertEquals("gold", again.getAttributes().get("tier"));
        assertEquals(4, again.getMetadata().get("visits"));
        // Both handles from getCurrentUser show one state, so clearing through again also empties
        // user's attributes.
        again.clearAttributes();
        assertTrue(user.getAttributes().isEmpty());
    }

    @Test
    public void g_requestsAreSignedWithTheConfigSecret() throws Exception {
        // The expected value is a fixed signature for method POST at time stamp 1700000000000
        // under the config's secret. The 13-digit stamp is padded to 16 characters before signing.
        init();
        assertEquals("secret-id", DelegatingSigner.instance.getToken());
        assertEquals("3f40c38414e3e279de12ba46e6159fdb99ad0cda9a3c86a962052fffff64a16e",
                DelegatingSigner.instance.sign("POST", 1700000000000L));
        // Started here because this class has no @Before method.
        TrackingServer.start();
        Airbridge.trackEvent("signed");
        Sent.event("signed");
        JSONObject request = Sent.on("/events").get(0);
        assertEquals("secret-id", request.getString("token"));
        // The request's own timestamp field is signed again and compared, so the check holds
        // whatever time the request was sent.
        assertEquals(DelegatingSigner.instance.sign("POST", request.getLong("timestamp")), request.getString("signature"));
    }

    @Test
    public void h_loggerFiltersByLevel() {
        // At level INFO the message is written; at WARN the next one is filtered out, so the tag
        // has exactly one entry.
        Logger.INSTANCE.setLevel(Log.INFO);
        Logger.INSTANCE.log("shown");
        Logger.INSTANCE.setLevel(Log.WARN);
        Logger.INSTANCE.log("hidden");
        assertEquals(1, ShadowLog.getLogsForTag("TrackingSDK").size());
        assertEquals("shown", ShadowLog.getLogsForTag("TrackingSDK").get(0).msg);
    }
}
