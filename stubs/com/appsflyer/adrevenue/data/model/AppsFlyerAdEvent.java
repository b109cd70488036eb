// Stand-in for the AppsFlyer ad revenue module (not served).
package com.appsflyer.adrevenue.data.model;

public class AppsFlyerAdEvent {
    private final String eventType;
    private final Object payload;
    private final String actionName;

    public AppsFlyerAdEvent(String eventType, Object payload, String actionName) {
        this.eventType = eventType;
        this.payload = payload;
        this.actionName = actionName;
    }

    public String getAdNetworkEventType() {
        return eventType;
    }

    public Object getAdNetworkPayload() {
        return payload;
    }

    public String getAdNetworkActionName() {
        return actionName;
    }
}
