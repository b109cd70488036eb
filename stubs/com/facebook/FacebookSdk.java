// Stand-in for the Facebook SDK (an analytics service that must not be reached from here).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static String applicationId;
    public static boolean initialized;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        initialized = applicationId != null;
    }
}
