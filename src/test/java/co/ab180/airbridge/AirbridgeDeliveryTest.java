/*
 * Runs the SDK end to end under Robolectric against TrackingServer and checks what reaches it
 * through the public calls. Before each test the server is started, its received list is cleared,
 * and init runs with a config that has only an app name and a token, so requests carry no
 * signature. Each test name begins with a letter, so name-ascending order runs them from a_ to i_.
 */
package co.ab180.airbridge;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import co.ab180.airbridge.event.Event;
import co.ab180.airbridge.event.StandardEventCategory;
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface;

import com.android.billingclient.PlayBillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the SDK delivers to the stand-in tracking server, with a config that has no secret. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AirbridgeDeliveryTest {
    @Before
    public void init() throws Exception {
        TrackingServer.start();
        // Cleared before each test, so counts such as one event on /events cover only the current
        // test's requests.
        TrackingServer.received.clear();
        Airbridge.init(RuntimeEnvironment.getApplication(), new AirbridgeConfig("delivery-app", "delivery-token"));
    }

    @Test
    public void a_foregroundStartsOneSessionAndDisabledCallbacksAreOff() throws Exception {
        // Two activity set-ups must give a single event, the session start, because
        // SessionTrackerImpl sends only while its flag is clear.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, Sent.on("/events").size());
        Sent.event("session.start");
        first.pause().stop();

        // An activity set up while the SDK is disabled, followed by enabling it again, must not
        // add an event: the count stays at one.
        Airbridge.disableSDK();
        Robolectric.buildActivity(Activity.class).setup();
        Airbridge.enableSDK();
        assertEquals(1, Sent.on("/events").size());
    }

    @Test
    public void b_eachTrackEventFormIsSentWithDeviceAndUserThenDeleted() throws Exception {
        // The user id and the device alias are set first, so they appear in the sent event's user
        // and device objects.
        Airbridge.getCurrentUser().setId("member-1");
        Airbridge.setDeviceAlias("team", "blue");
        // Three trackEvent forms: an Event object, a standard category with action and value, and
        // a plain category string with a semantic attribute map.
        Airbridge.trackEvent(new Event("form.event", "tap"));
        Airbridge.trackEvent(StandardEventCategory.SIGN_UP, "email", null, 1, null, null);
        Airbridge.trackEvent("form.string", "buy", "gem", 3, Collections.singletonMap("currency", "USD"), null);

        JSONObject event = Sent.event("form.event");
        assertEquals("tap", event.getString("action"));
        assertEquals("USER", event.getString("source"));
        assertEquals("member-1", event.getJSONObject("user").getString("id"));
        assertEquals(Airbridge.getDeviceInfo().getAirbridgeGeneratedUUID(), event.getJSONObject("device").getString("uuid"));
        assertEquals("blue", event.getJSONObject("device").getJSONObject("aliases").getString("team"));
        // SIGN_UP goes out under the category user.sign_up.
        assertEquals("email", Sent.event("user.sign_up").getString("action"));
        assertEquals("USD", Sent.event("form.string").getJSONObject("semanticAttributes").getString("currency"));
        // No rows stay buffered once each event has been sent.
        assertEquals(0, Sent.rows());
        assertFalse("no secret, no signature", Sent.on("/events").get(0).has("signature"));
    }

    @Test
    public void c_aFailedSendStaysForTheNextTry() throws Exception {
        // While the server refuses, the event stays as one buffered row. Once the server accepts
        // again, the next send delivers the kept event as well, and the table empties.
        TrackingServer.refusing = true;
        Airbridge.trackEvent("kept.event");
        Sent.drain();
        assertEquals(1, Sent.rows());
        TrackingServer.refusing = false;
        Airbridge.trackEvent("next.event");
        Sent.event("kept.event");
        Sent.event("next.event");
        assertEquals(0, Sent.rows());
    }

    @Test
    public void d_pushTokenIsSentWhileNotTracking() throws Exception {
        // With tracking stopped, the plain event is dropped but the push token still goes out, so
        // exactly one event reaches /events; tracking is started again at the end.
        Airbridge.stopTracking();
        Airbridge.trackEvent("dropped.event");
        Airbridge.registerPushToken("push-1");
        assertEquals("push-1", Sent.event("push_token").getString("label"));
        assertEquals(1, Sent.on("/events").size());
        Airbridge.startTracking();
    }

    @Test
    public void e_expiredUserIsNotSent() throws Exception {
        Airbridge.getCurrentUser().setId("member-2");
        // After expireUser, the id reads null, and a later event's user object lacks the id key
        // entirely.
        Airbridge.expireUser();
        assertNull(Airbridge.getCurrentUser().getId());
        Airbridge.trackEvent("after.expiry");
        assertFalse(Sent.event("after.expiry").getJSONObject("user").has("id"));
    }

    @Test
    public void f_deeplinkReachesTheCallback() {
        AtomicReference<Uri> link = new AtomicReference<>();
        // The intent's data URI must reach the callback unchanged.
        Airbridge.getDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/deep?x=1")), link::set);
        assertEquals("https://example.com/deep?x=1", link.get().toString());
    }

    @Test
    public void g_clickIsReportedThenOpensTheLinkAndImpressionIsReported() throws Exception {
        AtomicReference<Boolean> opened = new AtomicReference<>();
        // No activity handles an https VIEW intent yet, so the callback must get false.
        Airbridge.click("https://example.com/sale", opened::set);
        assertFalse("nothing can open it", opened.get());
        // CATEGORY_DEFAULT is needed because startActivity resolves implicit intents only to
        // activities that declare it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        Application app = KoinJavaComponent.get(Application.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With the browser activity registered, the same click now opens the link and reports
        // true.
        Airbridge.click("https://example.com/sale", opened::set);
        assertTrue(opened.get());
        // The started intent is read from the shadowed Instrumentation of the main thread, which
        // is reached by reflection on the base context.
        Object thread = ReflectionHelpers.getField(app.getBaseContext(), "mMainThread");
        Object started = Shadow.extract(ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation"));
        Intent view = ReflectionHelpers.callInstanceMethod(started, "getNextStartedActivity");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/sale", view.getDataString());
        Airbridge.impression("https://example.com/banner");

        // The click body must carry the link, isFirstSession false and the same device uuid as the
        // device info.
        JSONObject click = Sent.on("/placement/click").get(0).getJSONObject("body");
        assertEquals("https://example.com/sale", click.getString("link"));
        assertFalse(click.getBoolean("isFirstSession"));
        assertEquals(Airbridge.getDeviceInfo().getAirbridgeGeneratedUUID(), click.getJSONObject("device").getString("uuid"));
        assertEquals("https://example.com/banner", Sent.on("/placement/impression").get(0).getJSONObject("body").getString("link"));
    }

    @Test
    public void h_pageBridgeSetsTheUserAndTracksWebEvents() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The bridge is registered on the WebView under the name AirbridgeNative, which the next
        // line looks up.
        Airbridge.setJavascriptInterface(webView, "web-token");
        AirbridgeJavascriptInterface page = (AirbridgeJavascriptInterface) shadowOf(webView).getJavascriptInterface("AirbridgeNative");
        assertEquals("web-token", page.getWebToken());
        // The page's user JSON goes through UserJsonParser, whose attribute values become text,
        // here tier gold.
        page.setUser("{\"id\": \"page-user\", \"attributes\": {\"tier\": \"gold\"}}");
        assertEquals("page-user", Airbridge.getCurrentUser().getId());
        assertEquals("gold", Airbridge.getCurrentUser().getAttributes().get("tier"));
        // The page's event JSON goes through EventJsonParser. It is sent with source WEB_SDK and
        // carries the user the page set.
        page.trackEvent("{\"category\": \"page.view\", \"label\": \"home\"}");
        JSONObject event = Sent.event("page.view");
        assertEquals("WEB_SDK", event.getString("source"));
        assertEquals("page-user", event.getJSONObject("user").getString("id"));
        // clearUser leaves the current user with no id.
        page.clearUser();
        assertNull(Airbridge.getCurrentUser().getId());
    }

    @Test
    public void i_purchasesAreSentWhileInAppPurchaseTracking() throws Exception {
        // The purchase is added before tracking starts, so the query made when the billing
        // connection opens finds it. PurchaseSourceImpl maps productId to action, orderId to label
        // and currency into the semantic attributes.
        PlayBillingClient.addPurchase(new AirbridgeInAppPurchase("gem_pack", "order-1", 1.99, "USD", 1));
        Airbridge.startInAppPurchaseTracking();
        JSONObject purchase = Sent.event(StandardEventCategory.ORDER_COMPLETE.getCategory());
        assertEquals("IN_APP_PURCHASE", purchase.getString("eventType"));
        assertEquals("gem_pack", purchase.getString("action"));
        assertEquals("order-1", purchase.getString("label"));
        assertEquals("USD", purchase.getJSONObject("semanticAttributes").getString("currency"));
    }
}
