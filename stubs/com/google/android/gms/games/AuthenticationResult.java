// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

public class AuthenticationResult {

    private final boolean authenticated;

    public AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public String toString() {
        return "AuthenticationResult{isAuthenticated=" + authenticated + "}";
    }
}
