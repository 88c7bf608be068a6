package co.ab180.airbridge;

import co.ab180.airbridge.internal.c0.Scheduler;
import co.ab180.airbridge.internal.d0.a.EventDatabase;

import android.database.DatabaseUtils;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import stubserver.TrackingServer;

import static org.junit.Assert.assertTrue;

/** Waits for the SDK's deliveries and reads what the stand-in tracking server received. */
public class Sent {
    /** Waits until the tasks handed to the SDK's scheduler so far have run. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The wait covers the earlier tasks only if the scheduler runs them in order, before this
        // marker.
        KoinJavaComponent.<Scheduler>get(Scheduler.class).execute(() -> {
            done.countDown();
            return Unit.INSTANCE;
        });
        // Fails the test after 30 seconds instead of hanging.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** The requests received on the path (after "/v1/app/NAME"), after draining. */
    public static List<JSONObject> on(String path) throws InterruptedException {
        drain();
        List<JSONObject> found = new ArrayList<>();
        // Reads received under its lock so the loop does not see the list change underneath it.
        synchronized (TrackingServer.received) {
            for (JSONObject request : TrackingServer.received) {
                if (request.optString("path").endsWith(path)) found.add(request);
            }
        }
        return found;
    }

    /** The body of the last event received whose category is the one given. */
    public static JSONObject event(String category) throws InterruptedException {
        JSONObject last = null;
        for (JSONObject request : on("/events")) {
            // Later matches replace earlier ones, so the most recent event with that category is
            // returned.
            if (request.optJSONObject("body").optString("category").equals(category)) last = request.optJSONObject("body");
        }
        assertTrue("no event " + category + " in " + TrackingServer.received, last != null);
        return last;
    }

    public static long rows() {
        return DatabaseUtils.queryNumEntries(KoinJavaComponent.<EventDatabase>get(EventDatabase.class).getReadableDatabase(), "event");
    }
}
