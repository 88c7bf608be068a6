/*
 * Drives the plugin from the command line inside a Robolectric test. main runs Host through
 * JUnitCore, and Host sets up the SDK, an activity and a WebView, then groups the words into calls
 * and hands each one to perform. perform picks the owner, finds a public method by name and
 * argument count, converts the words with convert, invokes the method and prints the result
 * through describe. After every call, awaitReplies drains the AsyncTask serial executor, the SDK's
 * Scheduler and the main looper, so output follows the call that caused it.
 */
package com.dorlavia.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Browser;
import android.webkit.WebView;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeCallback;
import co.ab180.airbridge.AirbridgeConfig;
import co.ab180.airbridge.AirbridgeDeviceInfo;
import co.ab180.airbridge.AirbridgeUser;
import co.ab180.airbridge.OnSuccess;
import co.ab180.airbridge.internal.c0.Scheduler;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.R;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import stubserver.GameServer;
import stubserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does the game app's part, under Robolectric. Like an app it starts the
 * tracking SDK first, Airbridge.init with the example's config; then, as Unity does for the plugin,
 * it creates the game's activity, calls Plugin.setInit and Plugin.setOnSendMessage with a listener
 * that prints each message, and performs each call given on the command line:
 *
 * <pre>mvn -q test-compile exec:exec@example -Dcalls="Plugin.setUniqueUserID u1 Plugin.cacheSet k v 60 Plugin.cacheGet k"</pre>
 *
 * A call is an owner and a method, then its arguments. The owners: Plugin, Utils and Airbridge
 * (static methods, found as Unity's CallStatic finds them: by name and number of arguments), User
 * (Airbridge.getCurrentUser()) and Page (the object that Airbridge.setJavascriptInterface put on
 * the example's WebView, called as a page's script would). A String[] is given comma-separated, an
 * Intent as the link it views, a WebView is the example's, and a trailing listener or callback
 * parameter gets one that prints.
 */
public class Example {
    /**
     * The arguments are positional: log level DEBUG, no custom domains, SDK, auto-start tracking
     * and in-app purchase tracking on, and event-buffer reset off; both secrets are set, so
     * isSDKSignatureSecretEnabled is true.
     */
    static final AirbridgeConfig CONFIG = new AirbridgeConfig("example", "example-app-token", android.util.Log.DEBUG,
            Collections.<String>emptyList(), true, true, true, false, "example-secret-id", "example-secret-key");

    /**
     * Host.run hands this to setOnSendMessage, and convert passes it for every
     * OnSendMessageListener parameter, so messages from either route print the same way.
     */
    public static final OnSendMessageListener PRINTER = new OnSendMessageListener() {
        @Override
        public void onSendMessage(String objectName, String callback, String message) {
            System.out.println("listener: " + objectName + " " + callback + " " + message);
        }
    };

    /**
     * Host.run creates it before Plugin.setInit; perform reads its JavaScript interface for Page
     * calls, and convert passes it for the word webView.
     */
    static WebView webView;

    public static void main(String[] args) {
        // The test method takes no arguments, so the calls reach it as one system property with
        // one word per line.
        System.setProperty("example.calls", String.join("\n", args));
        int failed = 0;
        // Each failure's trace is printed, and the exit status is 1 if there was any failure, 0
        // otherwise.
        for (Failure failure : JUnitCore.runClasses(Host.class).getFailures()) {
            System.out.println(failure.getTrace());
            failed++;
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * PostingWebViewShadow becomes the shadow of every WebView in this test, which is what lets
     * showPopup extract it from the popup's WebView.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PostingWebViewShadow.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            GameServer.start();
            TrackingServer.start();
            Airbridge.init(RuntimeEnvironment.getApplication(), CONFIG);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            webView = new WebView(activity);
            Plugin.setInit(activity);
            Plugin.setOnSendMessage(PRINTER);
            // Lets the work that init and setInit queued finish first, so its output is not mixed
            // into the first call's.
            awaitReplies();

            List<String> call = new ArrayList<>();
            // The trailing Plugin.end is a sentinel: reaching it performs the last real call, and
            // it is itself added but never performed. With Plugin.a x Plugin.b y, the word
            // Plugin.b performs Plugin.a with [x], then Plugin.end performs Plugin.b with [y].
            for (String word : (System.getProperty("example.calls") + "\nPlugin.end").split("\n")) {
                // Any word of the form Owner.name with a known owner starts a new call, so an
                // argument written like User.id splits the call at that word.
                if (word.matches("(Plugin|Utils|Airbridge|User|Page)\\.\\w+") && !call.isEmpty()) {
                    perform(call.get(0), call.subList(1, call.size()));
                    call.clear();
                }
                call.add(word);
            }
        }
    }

    static void perform(String name, List<String> words) throws Exception {
        String ownerName = name.substring(0, name.indexOf('.'));
        // Page resolves to the object registered under AirbridgeNative on the WebView's shadow;
        // the static owners have no target and are invoked with null.
        Object target = ownerName.equals("User") ? Airbridge.getCurrentUser()
                : ownerName.equals("Page") ? shadowOf(webView).getJavascriptInterface("AirbridgeNative") : null;
        // An instance owner is searched on its runtime class, so public methods of the
        // implementing class are found too.
        Class<?> owner = target != null ? target.getClass() : ownerName.equals("Plugin") ? Plugin.class
                : ownerName.equals("Utils") ? Utils.class : Airbridge.class;
        String methodName = name.substring(name.indexOf('.') + 1);
        System.out.println("> " + name + " " + String.join(" ", words));
        Object[] args = null;
        Method method = null;
        // The first pass wants one extra listener-like interface parameter after the words, so an
        // overload with a trailing listener wins over one without; the second pass wants exactly
        // as many parameters as words.
        for (boolean withListener : new boolean[]{true, false}) {
            for (Method candidate : owner.getMethods()) {
                Class<?>[] types = candidate.getParameterTypes();
                int given = types.length - (withListener ? 1 : 0);
                // The method == null test keeps the first candidate whose words convert; among
                // overloads of one size this depends on getMethods order, which Java does not
                // specify.
                if (method == null && candidate.getName().equals(methodName) && given == words.size()
                        && (!withListener || types[given].isInterface() && types[given].getName().matches(".*(Listener|Callback|OnSuccess)"))) {
                    args = convert(types, words);
                    // A failed conversion leaves method null, so the search goes on to later
                    // candidates.
                    method = args == null ? null : candidate;
                }
            }
        }
        if (method == null) {
            System.out.println("no " + name + " takes these arguments");
            return;
        }
        // An exception thrown by the method arrives wrapped in InvocationTargetException and fails
        // the test.
        Object result = method.invoke(target, args);
        if (method.getReturnType() != void.class) {
            System.out.println("returned: " + describe(result));
        }
        awaitReplies();
        // Only methods whose names begin with open are taken to show a popup.
        if (methodName.startsWith("open")) {
            showPopup();
        }
    }

    /**
     * Device info and user get their fields spelled out; anything else, null included, prints as
     * String.valueOf gives it.
     */
    static String describe(Object result) {
        if (result instanceof AirbridgeDeviceInfo) {
            AirbridgeDeviceInfo device = (AirbridgeDeviceInfo) result;
            return "device uuid=" + device.getAirbridgeGeneratedUUID() + " aliases=" + device.getDeviceAlias();
        }
        if (result instanceof AirbridgeUser) {
            AirbridgeUser user = (AirbridgeUser) result;
            return "user id=" + user.getId() + " email=" + user.getEmail() + " phone=" + user.getPhone()
                    + " attributes=" + user.getAttributes() + " metadata=" + user.getMetadata();
        }
        return String.valueOf(result);
    }

    /** The arguments converted to the parameter types, or null where one does not convert. */
    static Object[] convert(Class<?>[] types, List<String> words) {
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                // A slot past the last word can only be the trailing listener slot, so its word is
                // null; a word given for a listener slot rejects the candidate.
                String word = i < words.size() ? words.get(i) : null;
                if (type == OnSendMessageListener.class) {
                    if (word != null) return null;
                    args[i] = PRINTER;
                } else if (type == AirbridgeCallback.class || type == OnSuccess.class) {
                    if (word != null) return null;
                    // Each callback is a proxy that prints its first argument and returns
                    // Unit.INSTANCE where the method is declared to return Unit, and null for
                    // other return types such as void.
                    args[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                        System.out.println("callback: " + a[0]);
                        return m.getReturnType() == Unit.class ? Unit.INSTANCE : null;
                    });
                } else if (type == String.class || type == Object.class) {
                    args[i] = word;
                } else if (type == int.class) {
                    // A non-numeric word throws NumberFormatException, an
                    // IllegalArgumentException, which the catch below turns into a rejected
                    // candidate.
                    args[i] = Integer.parseInt(word);
                } else if (type == long.class) {
                    args[i] = Long.parseLong(word);
                } else if (type == double.class || type == Number.class) {
                    args[i] = Double.parseDouble(word);
                } else if (type == boolean.class || type == Boolean.class) {
                    // Checked first because parseBoolean turns any word other than true into
                    // false.
                    if (!word.equals("true") && !word.equals("false")) return null;
                    args[i] = Boolean.parseBoolean(word);
                } else if (type == String[].class) {
                    // The -1 limit keeps empty entries, so a,,b, gives four strings, the second
                    // and last empty.
                    args[i] = word.split(",", -1);
                } else if (type == Intent.class) {
                    args[i] = new Intent(Intent.ACTION_VIEW, Uri.parse(word)).putExtra(Browser.EXTRA_APPLICATION_ID, "com.dorlavia.example");
                } else if (type == WebView.class) {
                    // Only the literal word webView converts, and it converts to the shared
                    // WebView.
                    if (!word.equals("webView")) return null;
                    args[i] = webView;
                } else if (type.isEnum()) {
                    // An unknown constant name throws IllegalArgumentException, which is caught
                    // below.
                    args[i] = Enum.valueOf(type.asSubclass(Enum.class), word);
                } else {
                    // Any other type rejects the candidate, including a listener-like interface
                    // other than the three handled above.
                    return null;
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return args;
    }

    /** Waits, at most 30 seconds each, until the requests sent so far have been answered. */
    static void awaitReplies() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this countdown runs only
        // after the AsyncTask work queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of await is ignored, so a timeout simply carries on.
        done.await(30, TimeUnit.SECONDS);
        Scheduler scheduler = KoinJavaComponent.getOrNull(Scheduler.class);
        // getOrNull gives null when Koin holds no Scheduler, and then this second wait is skipped.
        if (Airbridge.isSDKEnabled() && scheduler != null) {
            CountDownLatch sent = new CountDownLatch(1);
            scheduler.execute(() -> {
                sent.countDown();
                return Unit.INSTANCE;
            });
            sent.await(30, TimeUnit.SECONDS);
        }
        // Runs the tasks queued on the main looper so far.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    static void showPopup() {
        // Only the most recently created dialog is looked at; null means no dialog was made.
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup == null) {
            System.out.println("popup: none");
            return;
        }
        // The WebView is found by the plugin's resource id, and its shadow is cast to
        // PostingWebViewShadow, which Host's Config supplies.
        PostingWebViewShadow webView = Shadow.extract((WebView) popup.findViewById(R.id.dorlavia_webview));
        System.out.println("popup shows: " + popup.isShowing());
        // Both fields stay null if the popup's WebView never posted.
        System.out.println("popup posts: " + webView.postedUrl + " " + webView.postedBody);
        System.out.println("popup loads: " + webView.getLastLoadedUrl());
    }
}
