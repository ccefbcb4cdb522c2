/*
 * Holds JSON tracking entries in a static in-memory list and posts them to the URL named by the
 * string resource tracking_url. cacheData appends an entry and remembers the application context.
 * sendCachedData reads the URL and queues send on a single-thread executor. send snapshots the
 * list, posts it as one JSON array and removes the sent entries only on a 2xx reply. The list and
 * the context are read and written under the class lock.
 */
package com.renratia.plugin;

import android.content.Context;
import android.util.Log;

import com.renratia.utils.ResourceUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps tracking data until it is sent to the endpoint that the string resource "tracking_url"
 * names. Data is dropped only once the endpoint has taken it.
 */
public final class Tracker {
    private static final String TAG = "Tracker";
    private static final List<String> cachedData = new ArrayList<>();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static Context appContext;

    private Tracker() {
    }

    public static synchronized void cacheData(Context context, JSONObject data) {
        appContext = context.getApplicationContext();
        cachedData.add(data.toString());
    }

    /** Sends the cached data off the calling thread, as one JSON array. */
    public static void sendCachedData() {
        final String url;
        synchronized (Tracker.class) {
            // With nothing cached the method returns before touching appContext, which is set only
            // once cacheData has run.
            if (cachedData.isEmpty()) {
                return;
            }
            url = appContext.getString(ResourceUtil.getResourceIdentifier(appContext, "tracking_url", ResourceUtil.DefType.string));
        }
        sender.execute(() -> send(url));
    }

    private static void send(String url) {
        List<String> batch;
        synchronized (Tracker.class) {
            // The copy is taken under the lock, so the network write below runs without holding
            // it.
            batch = new ArrayList<>(cachedData);
        }
        if (batch.isEmpty()) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("[" + String.join(",", batch) + "]").getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps the hundreds digit: 204 gives 2 and succeeds, while 301 or
            // 500 give 3 or 5 and throw, so the batch stays cached.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            // Sends run one at a time on the executor, and cacheData only appends, so the snapshot
            // is still the list's first batch.size() entries. For example, with 3 sent and 2 added
            // during the post, the list holds 5 and the 2 newest remain.
            synchronized (Tracker.class) {
                // Only the delivered entries go; data cached meanwhile stays after them.
                cachedData.subList(0, batch.size()).clear();
            }
            Log.i(TAG, "Sent " + batch.size() + " tracking entries");
        } catch (IOException e) {
            Log.w(TAG, "Tracking data kept for a later send: " + e);
        }
    }
}
