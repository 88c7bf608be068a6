package com.dorlavia.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Browser;
import android.webkit.WebView;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.R;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does Unity's part for the plugin, under Robolectric. It creates the game's
 * activity, calls Plugin.setInit and Plugin.setOnSendMessage with a listener that prints each
 * message, then performs each call given on the command line, as Unity's CallStatic does:
 *
 * <pre>mvn -q test-compile exec:exec@example -Dcalls="Plugin.setUniqueUserID u1 Plugin.cacheSet k v 60 Plugin.cacheGet k"</pre>
 *
 * A call is a class (Plugin, or Utils for inviteParse with a link) and a static method, then its
 * arguments: a String[] is given comma-separated, an Intent as the link it views, and a trailing
 * OnSendMessageListener parameter gets the printing listener.
 */
public class Example {
    public static final OnSendMessageListener PRINTER = new OnSendMessageListener() {
        @Override
        public void onSendMessage(String objectName, String callback, String message) {
            System.out.println("listener: " + objectName + " " + callback + " " + message);
        }
    };

    public static void main(String[] args) {
        System.setProperty("example.calls", String.join("\n", args));
        int failed = 0;
        for (Failure failure : JUnitCore.runClasses(Host.class).getFailures()) {
            System.out.println(failure.getTrace());
            failed++;
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PostingWebViewShadow.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            GameServer.start();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Plugin.setInit(activity);
            Plugin.setOnSendMessage(PRINTER);

            List<String> call = new ArrayList<>();
            for (String word : (System.getProperty("example.calls") + "\nPlugin.end").split("\n")) {
                if (word.matches("(Plugin|Utils)\\.\\w+") && !call.isEmpty()) {
                    perform(call.get(0), call.subList(1, call.size()));
                    call.clear();
                }
                call.add(word);
            }
        }
    }

    static void perform(String name, List<String> words) throws Exception {
        Class<?> owner = name.startsWith("Plugin.") ? Plugin.class : Utils.class;
        String methodName = name.substring(name.indexOf('.') + 1);
        System.out.println("> " + name + " " + String.join(" ", words));
        Object[] args = null;
        Method method = null;
        for (boolean withListener : new boolean[]{false, true}) {
            for (Method candidate : owner.getMethods()) {
                Class<?>[] types = candidate.getParameterTypes();
                int given = types.length - (withListener ? 1 : 0);
                if (method == null && candidate.getName().equals(methodName) && given == words.size()
                        && (!withListener || types[given] == OnSendMessageListener.class)) {
                    args = convert(types, words);
                    method = args == null ? null : candidate;
                }
            }
        }
        if (method == null) {
            System.out.println("no " + name + " takes these arguments");
            return;
        }
        Object result = method.invoke(null, args);
        if (method.getReturnType() != void.class) {
            System.out.println("returned: " + result);
        }
        awaitReplies();
        if (methodName.startsWith("open")) {
            showPopup();
        }
    }

    /** The arguments converted to the parameter types, or null where one does not convert. */
    static Object[] convert(Class<?>[] types, List<String> words) {
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                String word = i < words.size() ? words.get(i) : null;
                if (type == OnSendMessageListener.class) {
                    if (word != null) return null;
                    args[i] = PRINTER;
                } else if (type == String.class) {
                    args[i] = word;
                } else if (type == int.class) {
                    args[i] = Integer.parseInt(word);
                } else if (type == long.class) {
                    args[i] = Long.parseLong(word);
                } else if (type == double.class) {
                    args[i] = Double.parseDouble(word);
                } else if (type == boolean.class || type == Boolean.class) {
                    if (!word.equals("true") && !word.equals("false")) return null;
                    args[i] = Boolean.parseBoolean(word);
                } else if (type == String[].class) {
                    args[i] = word.split(",", -1);
                } else if (type == Intent.class) {
                    args[i] = new Intent(Intent.ACTION_VIEW, Uri.parse(word)).putExtra(Browser.EXTRA_APPLICATION_ID, "com.dorlavia.example");
                } else {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return args;
    }

    /** Waits, at most 30 seconds, until the requests sent so far have been answered. */
    static void awaitReplies() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void showPopup() {
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup == null) {
            System.out.println("popup: none");
            return;
        }
        PostingWebViewShadow webView = Shadow.extract((WebView) popup.findViewById(R.id.dorlavia_webview));
        System.out.println("popup shows: " + popup.isShowing());
        System.out.println("popup posts: " + webView.postedUrl + " " + webView.postedBody);
        System.out.println("popup loads: " + webView.getLastLoadedUrl());
    }
}
