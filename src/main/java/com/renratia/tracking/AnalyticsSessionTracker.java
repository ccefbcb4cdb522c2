/*
 * Counts started activities that implement SessionTrackedActivity. It caches a session_start entry
 * in Tracker when the count leaves zero, and a session_end entry with the elapsed length when the
 * count returns to zero. init attaches one instance to an application's lifecycle callbacks; only
 * the start and stop callbacks do anything.
 */
package com.renratia.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.renratia.plugin.Tracker;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks sessions of SessionTrackedActivity activities: a session starts when the first of them
 * starts and ends when the last of them stops. Each start and end is cached in Tracker.
 */
public class AnalyticsSessionTracker implements Application.ActivityLifecycleCallbacks {
    private static Application registeredApplication;

    private int startedActivities;
    private long sessionStart;

    /** Registers the tracker with the activity's application, once per process. */
    public static synchronized void init(Activity activity) {
        Application application = activity.getApplication();
        // The last application registered is remembered, so calling init again for it adds no
        // second callback, which would count every start twice.
        if (application != registeredApplication) {
            registeredApplication = application;
            application.registerActivityLifecycleCallbacks(new AnalyticsSessionTracker());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starts compare the count before it rises and stops compare it after it falls. Starting A
        // then B takes the count 0→1 (session_start) then 1→2; stopping both takes it 2→1 then 1→0
        // (session_end). Untracked activities leave the count alone.
        if (activity instanceof SessionTrackedActivity && startedActivities++ == 0) {
            sessionStart = SystemClock.elapsedRealtime();
            cache(activity, "session_start", null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof SessionTrackedActivity && --startedActivities == 0) {
            cache(activity, "session_end", SystemClock.elapsedRealtime() - sessionStart);
        }
    }

    private static void cache(Activity activity, String event, Long length) {
        Map<String, Object> data = new HashMap<>();
        data.put("event", event);
        data.put("activity", activity.getClass().getSimpleName());
        // time is in wall-clock milliseconds, while length uses the elapsed clock, which changes
        // to the wall clock do not move.
        data.put("time", System.currentTimeMillis());
        if (length != null) {
            data.put("length", length);
        }
        Tracker.cacheData(activity, new JSONObject(data));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
