/*
 * Checks Plugin's start-up state before any user ID is set: the values setInit reads, the stats
 * requests, the device ID, the refusal of user calls, and the invite, country and hash helpers.
 * Each test starts GameServer, clears its record of requests and calls setInit on a new activity,
 * so Replies.request sees only requests from that point on. Tests run in name order, so any static
 * state Plugin carries between them passes the same way on every run.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.dorlavia.plugin.common.Utils;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, before any user ID is set: setInit, the device ID, stats and the init gate. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginInitTest {
    Activity activity;

    @Before
    public void init() throws Exception {
        GameServer.start();
        // Clearing first makes the first /v4/stats/connect line the one setInit sends in this
        // test.
        GameServer.received.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plugin.setInit(activity);
    }

    @Test
    public void setInitReadsMetaDataAndSendsStatsIn() throws Exception {
        // These values come from the manifest meta-data that setInit reads.
        assertEquals("example-app", Plugin.getAppID());
        assertEquals(1, Plugin.getAppVersion());
        assertEquals("example-service-key", Plugin.getServiceKey());
        assertEquals("example-secret-key", Plugin.getSecretKey());
        Replies.request("/v4/stats/connect", "state=in");
    }

    @Test
    public void deviceIdIsKeptAndSent() throws Exception {
        // Until a device ID is set, Plugin reports "NONE".
        assertEquals("NONE", Plugin.getDeviceUniqueID());
        // The matched line is the stats request from setInit, sent while the ID was still NONE.
        assertFalse("device_id is left out while NONE", Replies.request("/v4/stats/connect").contains("device_id"));
        Plugin.setDeviceUniqueID("device-7");
        assertEquals("device-7", Plugin.getDeviceUniqueID());
        // statsExit sends state=out, statsAccess sends state=in, and stats passes its argument
        // through as the state; each carries the device ID now set.
        Plugin.statsExit();
        Replies.request("/v4/stats/connect", "state=out", "device_id=device-7");
        Plugin.statsAccess();
        Replies.request("/v4/stats/connect", "state=in", "device_id=device-7");
        Plugin.stats("pause");
        Replies.request("/v4/stats/connect", "state=pause");
    }

    @Test
    public void userCallBeforeUserIdIsRefusedAndNotSent() throws Exception {
        // Without a user ID, cacheSet and setHelpDeskOptional are refused, but statsExit below is
        // still sent.
        Plugin.cacheSet("k", "v", 60, new Replies());
        Plugin.setHelpDeskOptional("level", "3");
        Plugin.statsExit();
        Replies.request("state=out");
        // The refusals are logged under the plugin's tag, the first starting with "Check your
        // initialization", and the tag holds exactly two entries after these three calls.
        assertTrue(ShadowLog.getLogsForTag("DorlaViaPlugin").get(0).msg.startsWith("Check your initialization"));
        assertEquals(2, ShadowLog.getLogsForTag("DorlaViaPlugin").size());
        assertFalse(GameServer.received.toString().contains("/v4/cache/set"));
        // The refused optional pair was not stored.
        assertTrue(Plugin._optional.isEmpty());
    }

    @Test
    public void appleIdPageOpensWithoutUserId() {
        // The Apple ID page opens in the popup even with no user ID set.
        Plugin.openAppleID("https://forum.dorlavia.com/apple/start");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("https://forum.dorlavia.com/apple/start",
                shadowOf((android.webkit.WebView) popup.findViewById(R.id.dorlavia_webview)).getLastLoadedUrl());
    }

    @Test
    public void countryCodeIsUnknownWithoutNetworkCountry() {
        // With no network country available, countryCode gives "unknown".
        assertEquals("unknown", Plugin.countryCode());
    }

    @Test
    public void inviteParseNeedsExtrasAndData() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/i?ic=IC1&rc=RC1"));
        // Data alone isn't enough: without an extra the codes stay null, and after putExtra they
        // are read from ic and rc.
        Utils.inviteParse(link);
        assertNull(Plugin.getInviteCode());
        Utils.inviteParse(link.putExtra("from", "browser"));
        assertEquals("IC1", Plugin.getInviteCode());
        assertEquals("RC1", Plugin.getInviteUserRequestCode());
    }

    @Test
    public void hashesMatchKnownValues() {
        // MD5 and SHA256 return lowercase hex, while Base64SHA256 takes a key and returns Base64.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.SHA256("abc"));
        assertEquals("nBluMtwBdfhvSxy4konWYZ3mvuaZ5MN45oMJ7Zehpqs=", Utils.Base64SHA256("abc", "key"));
        // A key missing from the JSON gives an empty string, not null.
        assertEquals("", Utils.jsonValue("missing", "{\"value\": 1}"));
    }
}
