/*
 * Application subclass that creates one Google Analytics tracker on first request and hands that
 * same cached instance to every later getTracker caller.
 */
package jp.co.jalmelin.sushi;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SushiApplication extends Application {

    Tracker m_tracker = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Obtain the shared Tracker instance.
    synchronized Tracker getTracker() {
        if(m_tracker != null)
            return m_tracker;

        m_tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
        m_tracker.enableAdvertisingIdCollection(true);
        return m_tracker;
    }
    private static final String PROPERTY_ID = "UA-00000000-0";

}
