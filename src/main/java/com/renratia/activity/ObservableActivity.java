package com.renratia.activity;

/**
 * An activity that reports its results to an ActivityObserver.
 */
public interface ObservableActivity {
    /**
     * Sets the observer that the activity passes its results on to.
     */
    void setActivityObserver(ActivityObserver observer);
}
