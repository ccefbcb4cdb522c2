/*
 * Checks end to end that session entries reach the tracking endpoint. A local JDK HTTP server
 * listens at the host, port and path of tracking_url and queues every request body. The tests
 * drive RenraTiaNativeActivity through Robolectric and read the delivered JSON arrays. They also
 * show that data is kept while no server answers.
 */
package com.renratia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renratia.R;
import com.renratia.activity.RenraTiaNativeActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ActivityController<RenraTiaNativeActivity> controller =
            Robolectric.buildActivity(RenraTiaNativeActivity.class);
    private HttpServer receiver;

    /** Starts a receiver at tracking_url that takes every body it is sent. */
    private void listen() throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.tracking_url));
        // A backlog of 0 leaves the connection queue length to the system.
        receiver = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        receiver.createContext(url.getPath(), exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends a reply without a body, which Tracker counts as delivered
            // because it is a 2xx status.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
    }

    /** The entries of the next body delivered; the newest entry is last. */
    private JSONArray delivered() throws Exception {
        // Sends run on Tracker's executor thread, so this waits up to ten seconds for a body.
        String body = received.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing delivered", body != null);
        return new JSONArray(body);
    }

    private static JSONObject newest(JSONArray entries, int back) throws Exception {
        // A back of 0 gives the last entry and 1 the one before it.
        return entries.getJSONObject(entries.length() - 1 - back);
    }

    @After
    public void stopListening() {
        // The server exists only in tests that called listen().
        if (receiver != null) {
            receiver.stop(0);
        }
    }

    @Test
    public void sessionStartAndEndAreDeliveredOnPause() throws Exception {
        listen();
        // Pausing after setup delivers the session_start cached when the activity started.
        controller.setup().pause();
        assertEquals("session_start", newest(delivered(), 0).getString("event"));

        // Advances Robolectric's clock by five seconds, which SystemClock.elapsedRealtime follows,
        // so the session length is at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.stop().restart().resume().pause();
        // stop ends the session and restart begins a new one, so the array ends with session_end
        // followed by the new session_start.
        JSONObject end = newest(delivered(), 1);
        assertEquals("session_end", end.getString("event"));
        assertTrue(end.getLong("length") >= 5000);
    }

    @Test
    public void dataStaysCachedUntilASendSucceeds() throws Exception {
        // No server listens yet, so the send fails and the entries stay cached.
        controller.setup().pause();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // The send runs on another thread, so the log is polled every 50 ms until the failure line
        // appears or ten seconds pass.
        while (ShadowLog.getLogsForTag("Tracker").stream().noneMatch(item -> item.msg.startsWith("Tracking data kept"))) {
            assertTrue("no failed send", System.nanoTime() < deadline);
            Thread.sleep(50);
        }

        listen();
        // Resume starts no new session, so a session_start delivered now was kept from the failed
        // send.
        controller.resume().pause();
        assertEquals("session_start", newest(delivered(), 0).getString("event"));
    }
}
