// Stand-in for the AppsFlyer SDK (an analytics service that must not be reached from here).
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
