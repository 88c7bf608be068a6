/*
 * Implements OnSendMessageListener by queuing each message as one string for tests to take in
 * order, and offers a polling wait for the requests GameServer records.
 */
package com.dorlavia.plugin;

import com.dorlavia.plugin.common.OnSendMessageListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.GameServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Collects the plugin's messages as "TAG callback message", and waits for the server's requests. */
public class Replies implements OnSendMessageListener {
    /**
     * Thread-safe and unbounded, since replies may come from threads other than the test's.
     */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    @Override
    public void onSendMessage(String objectName, String callback, String message) {
        queue.add(objectName + " " + callback + " " + message);
    }

    public String next() throws InterruptedException {
        // Waits up to 15 s; each call consumes one reply.
        String reply = queue.poll(15, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }

    /** The first request received whose line contains each of the parts, waiting for it. */
    public static String request(String... parts) throws InterruptedException {
        // Polls up to 150 times, 100 ms apart, about 15 s in all; the list is locked while read
        // because the server appends to it.
        for (int i = 0; i < 150; i++) {
            synchronized (GameServer.received) {
                for (String line : GameServer.received) {
                    boolean all = true;
                    // Plain substring matching: a line qualifies if it contains every part
                    // anywhere in it, and the first such line is returned.
                    for (String part : parts) all &= line.contains(part);
                    if (all) return line;
                }
            }
            Thread.sleep(100);
        }
        fail("no request with " + String.join(", ", parts) + " in " + GameServer.received);
        return null;
    }
}
