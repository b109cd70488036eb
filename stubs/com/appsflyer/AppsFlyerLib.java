// Stand-in for the AppsFlyer SDK (an analytics service that must not be reached from here): keeps
// what it is given in memory. Purchase validation is billing: it answers invalid unless a test sets
// purchasesValid.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public final List<Event> events = new ArrayList<>();
    /** The purchase data of each validation asked for. */
    public final List<String> validatedPurchases = new ArrayList<>();
    public String devKey;
    public AppsFlyerConversionListener conversionListener;
    /** What AppsFlyer would attribute this install to; with none, start() reports a failure. */
    public Map<String, Object> conversionData;
    public boolean purchasesValid;
    private String uid;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) return;
        final Map<String, Object> data = conversionData;
        main.post(() -> {
            if (data != null) {
                listener.onConversionDataSuccess(new HashMap<>(data));
            } else {
                listener.onConversionDataFail("conversion data not available");
            }
        });
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, new HashMap<>(eventValues)));
    }

    public String getAppsFlyerUID(Context context) {
        if (uid == null) uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
        return uid;
    }

    /**
     * The public key, signature, price, currency and extra parameters are ignored here, whereas
     * the real SDK sends them to AppsFlyer's servers to check the purchase.
     */
    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        validatedPurchases.add(purchaseData);
        final boolean valid = purchasesValid;
        main.post(() -> {
            if (validatorListener == null) return;
            if (valid) {
                validatorListener.onValidateInApp();
            } else {
                validatorListener.onValidateInAppFailure("purchase not validated");
            }
        });
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }
}
