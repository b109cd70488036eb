// Stand-in for the AppsFlyer ad revenue module (not served).
package com.appsflyer.adrevenue;

import android.app.Application;

import androidx.core.util.Consumer;

import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdRevenueWrapperType;
import com.appsflyer.adrevenue.data.model.AppsFlyerAdEvent;

import java.util.Arrays;
import java.util.List;

public class AppsFlyerAdRevenue {
    /** The module as initialize() last received it. */
    public static AppsFlyerAdRevenue initialized;
    public final List<AppsFlyerAdRevenueWrapperType> networks;
    public final Consumer<AppsFlyerAdEvent> listener;

    private AppsFlyerAdRevenue(Builder builder) {
        networks = builder.networks;
        listener = builder.listener;
    }

    /**
     * Unlike the real module, which starts reporting revenue from the listed ad networks, this
     * only keeps the object in initialized for tests to read.
     */
    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        initialized = adRevenue;
    }

    public static class Builder {
        private List<AppsFlyerAdRevenueWrapperType> networks;
        private Consumer<AppsFlyerAdEvent> listener;

        public Builder(Application application) {
        }

        public Builder addNetworks(AppsFlyerAdRevenueWrapperType... types) {
            networks = Arrays.asList(types);
            return this;
        }

        public Builder adEventListener(Consumer<AppsFlyerAdEvent> listener) {
            this.listener = listener;
            return this;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(this);
        }
    }
}
