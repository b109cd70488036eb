/*
 * Checks the app's own signing certificate against a list of accepted fingerprints and ends the
 * app when none matches. The caller sets the list with setSha1RealCer before calling check. check
 * hashes the first signature with the algorithm given to the constructor, writes the digest as
 * colon-separated upper-case hex, and compares it case-insensitively with each trimmed entry.
 */
package com.code.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import com.solnevik.core.utils.LogUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Integrity check: compares the fingerprint of the app's signing certificate with the ones the
 * server sent, and ends the app when none matches.
 */
public class SignCheckUtil {
    private static final String TAG = "SignCheckUtil";
    private final Context context;
    private final String algorithm;
    /**
     * Starts empty, so check fails unless setSha1RealCer has supplied a matching entry.
     */
    private List<String> realCers = new ArrayList<>();

    public SignCheckUtil(Context context, String algorithm) {
        this.context = context;
        this.algorithm = algorithm;
    }

    public void setSha1RealCer(List<String> realCers) {
        this.realCers = realCers;
    }

    /** The fingerprint as keytool prints it: upper-case hex pairs joined by colons. */
    private String getCertificateFingerprint() {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // With no signature, as with any exception below, the fingerprint is empty, so check
            // can match only a list entry that trims to empty.
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) sb.append(':');
                // The 0xff mask keeps each byte to two digits: byte -1 becomes FF, not FFFFFFFF.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean check() {
        String fingerprint = getCertificateFingerprint();
        for (String cer : realCers) {
            if (cer.trim().equalsIgnoreCase(fingerprint)) {
                return true;
            }
        }
        LogUtils.e(TAG, "signature check failed: " + fingerprint);
        // killProcess runs for any context type; finishing happens only when the context is an
        // Activity.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Process.killProcess(Process.myPid());
        return false;
    }
}
