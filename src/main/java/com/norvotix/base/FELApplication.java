/*
 * Sets up app-wide state when the process starts: shared globals first, then an analytics session
 * and tracker with exception reporting and automatic activity tracking, and finally a Firebase
 * app-open event.
 */
package com.norvotix.base;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.Analytics;
import unnamed.AnalyticsSession;
import unnamed.AppGlobal;

public class FELApplication extends Application {
    @Override
    public void onCreate() {
        // load the AsyncTask class on the main thread first
        try {
            // Loading AsyncTask's class here binds its static handler to the main thread on older
            // platform releases; any failure is ignored and startup continues.
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable e) {
            // ignore
        }

        super.onCreate();

        AppGlobal.init(this);

        //initialize Analytics Tracker & FirebaseAnalytics
        Analytics.analytics = AnalyticsSession.getInstance(this);
        Analytics.tracker = Analytics.analytics.newTracker();
        Analytics.tracker.setExceptionReporting(true);
        Analytics.tracker.autoTracking = true;
        Analytics.tracker.setAutoActivityTracking(true);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Null passes no event parameters.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
    }
}
