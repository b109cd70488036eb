/*
 * Reports sign-in results to the game object PottingMobile as JSON on its Login method. Success
 * stores the user's id as ApiManager's user id and sends Code 200 with the user under Data.
 * Failure sends Code -1 with the text under Msg.
 */
package com.solnevik.login;

import com.solnevik.api.ApiManager;
import com.solnevik.core.UnityPlayerBridge;

import org.json.JSONException;
import org.json.JSONObject;

/** Tells the game the outcome of a sign-in; type 2 is Play Games. */
public class LoginUtils {
    private static final String LOGIN = "Login";

    public static void getLoginSuccess(JSONObject user, int type) {
        ApiManager.mUserId = user.optString("id");
        send(200, type, "Data", user);
    }

    public static void getLoginError(String message, int type) {
        send(-1, type, "Msg", message);
    }

    private static void send(int code, int type, String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put("Code", code);
            json.put("Type", type);
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayerBridge.sendMsg("PottingMobile", LOGIN, json.toString());
    }
}
