// Stand-in for Firebase Analytics (an analytics service that must not be reached from here):
// keeps each logged event in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static class Event {
        public static final String LOGIN = "login";
        public static final String PURCHASE = "purchase";
    }

    public static class Logged {
        public final String name;
        public final Bundle params;

        Logged(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class Param {
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
    }

    public final List<Logged> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Every name is recorded as given in this stub, unlike Firebase Analytics, which checks event
     * names and drops invalid ones.
     */
    public void logEvent(String name, Bundle params) {
        events.add(new Logged(name, new Bundle(params)));
    }
}
