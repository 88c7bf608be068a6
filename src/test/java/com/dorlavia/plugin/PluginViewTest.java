/*
 * Opens Plugin's popup pages, share chooser and image loader under Robolectric and checks what
 * they do. PostingWebViewShadow records the URL and body each WebView posts, so postedQuery can
 * check the signed query a page sends. Page results are checked by calling the WebViewClient
 * directly and reading UnityPlayer.lastMessage. Started activities are read from the
 * instrumentation of Plugin's activity, which lasts across tests, so anything a test changes there
 * is reset in a finally block.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlavia.example.PostingWebViewShadow;
import com.dorlavia.plugin.common.ImageLoader;
import com.dorlavia.plugin.common.Utils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The popup pages, the share chooser and ImageLoader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class PluginViewTest {
    Activity activity;

    @Before
    public void init() throws Exception {
        GameServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plugin.setInit(activity);
        Plugin.setUniqueUserID("player-1");
    }

    Dialog popup() {
        // ShadowDialog returns the most recently created dialog, which is the popup the last page
        // call opened.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup;
    }

    WebView webView(Dialog popup) {
        return popup.findViewById(R.id.dorlavia_webview);
    }

    /** The instrumentation of Plugin's activity, which is kept from the first test on. */
    Object instrumentation() {
        // mInstrumentation is read by reflection, and its Robolectric shadow is returned, which
        // queues started intents.
        return Shadow.extract(ReflectionHelpers.getField(Plugin.getActivity(), "mInstrumentation"));
    }

    Intent nextStarted() {
        // Each call takes the next started intent off the queue, so intents must be read in the
        // order they started.
        return ReflectionHelpers.callInstanceMethod(instrumentation(), "getNextStartedActivity");
    }

    /** The posted query, after checking that its hash signs the app, user and ts that it names. */
    String postedQuery(String url) {
        PostingWebViewShadow posted = Shadow.extract(webView(popup()));
        assertEquals(url, posted.postedUrl);
        // The regex keeps the digits between "&ts=" and the next '&'; if ts is missing or comes
        // last, replaceAll returns the whole body and the hash check below fails.
        String ts = posted.postedBody.replaceAll(".*&ts=(\\d+)&.*", "$1");
        // The signed text is the app ID, service key and user ID run together, then ts, as
        // "example-app" + "example-service-key" + "player-1" + ts, keyed with the secret key.
        String hash = Utils.Base64SHA256("example-appexample-service-keyplayer-1" + ts, GameServer.SECRET_KEY);
        // The hash is URI-encoded in the body, since Base64 output may hold '+', '/' and '='.
        assertTrue(posted.postedBody.contains("&hash=" + Uri.encode(hash)));
        return posted.postedBody;
    }

    @Test
    public void pagesPostTheSignedQuery() {
        Plugin.openBanner();
        // Banner and forum post to the same auth address and differ only in the service parameter.
        assertTrue(postedQuery("https://forum.dorlavia.com/example-app/bridge/auth_v4").endsWith("&service=home"));
        Plugin.openForum();
        assertTrue(postedQuery("https://forum.dorlavia.com/example-app/bridge/auth_v4").endsWith("&service=forum"));
        Plugin.openForumView("https://forum.dorlavia.com/a/1");
        // The article URL is percent-encoded into url, with ':' as %3A and '/' as %2F.
        assertTrue(postedQuery("https://forum.dorlavia.com/example-app/bridge/auth_v4")
                .endsWith("&service=forum_view&url=https%3A%2F%2Fforum.dorlavia.com%2Fa%2F1"));
        Plugin.setHelpDeskOptional("level", "7");
        Plugin.openHelpDesk();
        // The help desk posts to its own host, and each optional pair goes out as ext_keys[]=level
        // followed by ext_level=7.
        assertTrue(postedQuery("https://help.dorlavia.com/example-app/bridge/auth_v4")
                .endsWith("&service=support&ext_keys[]=level&ext_level=7"));
        // With no user name, the nickname parameter is left out; the finally block sets "unknown"
        // back for later tests.
        Plugin.setUserName(null);
        try {
            Plugin.openForum();
            assertFalse(postedQuery("https://forum.dorlavia.com/example-app/bridge/auth_v4").contains("nickname="));
        } finally {
            Plugin.setUserName("unknown");
        }
    }

    @Test
    public void pageResultsReachUnityAndClose() {
        Plugin.openBanner();
        Dialog popup = popup();
        WebViewClient client = shadowOf(webView(popup)).getWebViewClient();
        // A finished page whose URL has status=success and a token passes the token to Unity and
        // closes the popup, even a popup opened as a banner.
        client.onPageFinished(webView(popup), "https://forum.dorlavia.com/apple/done?status=success&token=T1");
        assertEquals("DorlaVia.OnSendMessageAppleID(T1)", UnityPlayer.lastMessage);
        assertFalse(popup.isShowing());

        Plugin.openForum();
        popup = popup();
        client = shadowOf(webView(popup)).getWebViewClient();
        // Any other page keeps the popup open; the popup callback URL sends its code and closes
        // it.
        client.onPageFinished(webView(popup), "https://forum.dorlavia.com/home");
        assertTrue("another page keeps the popup", popup.isShowing());
        client.onPageFinished(webView(popup), "dorlavia://popup/callback?code=C9");
        assertEquals("DorlaVia.OnPopupWindowCallbackCode(C9)", UnityPlayer.lastMessage);
        assertFalse(popup.isShowing());
    }

    @Test
    public void loadErrorShowsTheOfflinePageAndOtherSchemesLeave() throws Exception {
        Plugin.openForum();
        WebView webView = webView(popup());
        // A load error switches to the offline page bundled in the assets, which must exist.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://forum.dorlavia.com/x");
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("www/index.html"));

        // A non-web scheme is taken over and started as an intent, and the handler returns true.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("market://details?id=x", nextStarted().getDataString());
        // checkActivities(true) makes the instrumentation fail when no activity resolves the
        // intent; the handler still returns true, so that failure is caught. It is switched off
        // again in finally because the instrumentation persists.
        ReflectionHelpers.callInstanceMethod(instrumentation(), "checkActivities", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        try {
            assertTrue("no app handles it", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "unknown-app://x"));
        } finally {
            ReflectionHelpers.callInstanceMethod(instrumentation(), "checkActivities", ReflectionHelpers.ClassParameter.from(boolean.class, false));
        }
    }

    @Test
    public void closeButtonClosesThePopup() {
        Plugin.openBanner();
        Dialog popup = popup();
        // The close button dismisses the popup.
        popup.findViewById(R.id.dorlavia_webview_btn_close).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void shareOpensAChooserForPlainText() {
        Plugin.openShare("Subject", "Come play");
        // openShare starts a chooser whose wrapped intent is a plain-text ACTION_SEND with the
        // subject and text as extras.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come play", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageLoaderReportsLoadedAndFailedImages() throws Exception {
        final List<String> results = new ArrayList<>();
        ImageLoader loader = new ImageLoader(activity, 1, new ImageLoader.Listener() {
            @Override
            public void onImageLoaded(String key, Bitmap bm) {
                results.add("loaded " + key + " " + (bm != null));
            }

            @Override
            public void onImageFailedToLoad(String key) {
                results.add("failed " + key);
            }
        });
        loader.load("logo", "https://api.dorlavia.com/img/logo.png");
        loader.load("missing", "https://api.dorlavia.com/img/missing.gif");
        // Waits up to 150 rounds of 100 ms, about 15 s, idling the main looper each round so
        // callbacks posted to it run.
        for (int i = 0; i < 150 && results.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The logo yields a bitmap and the missing image a failure, and they are reported in that
        // order.
        assertEquals("[loaded logo true, failed missing]", results.toString());
        loader.shutdown();
    }
}
