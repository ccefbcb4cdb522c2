package com.renratia.tracking;

/**
 * Marks an activity whose time on screen counts towards a tracked session.
 */
public interface SessionTrackedActivity {
}
