/*
 * Runs fingerprint authentication through the platform FingerprintManager and turns each outcome
 * into a text message for MessageCallback. Callers check isAvailable first, then call
 * startListening, which opens a session on a fresh CancellationSignal; stopListening cancels it.
 * Each failed match cancels the session and opens a new one until five failures have been counted,
 * after which no session is reopened.
 */
package com.dalverex.simnote.utils;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerprintAuthHelper extends FingerprintManager.AuthenticationCallback {

    private final Context context;
    /**
     * Only ever incremented, so the five-try limit covers the helper's whole life, across
     * stopListening and success.
     */
    private int failedAttempts = 0;
    private final MessageCallback callback;
    private CancellationSignal cancelSignal;
    private final FingerprintManager fingerprintManager;

    public FingerprintAuthHelper(Context con, MessageCallback call) {
        context = con;
        callback = call;
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * The SDK check comes first because FingerprintManager exists only from API 23.
     */
    public static boolean isAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        // Not permitted to use fingerprint
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED)
            return false;
        // Check device support fingerprint
        FingerprintManager fingerprintManager = (FingerprintManager)
                context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected())
            return false;
        // Not enrolled fingerprint
        if (!fingerprintManager.hasEnrolledFingerprints())
            return false;
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Requires a secure lock screen
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    public void startListening() {
        // A cancelled signal stays cancelled, so every session needs a new one; it is created
        // before the permission check so that stopListening always has one to cancel after this
        // call.
        cancelSignal = new CancellationSignal();
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED)
            return;
        // No crypto object is passed, so a match only proves the user's presence and unlocks no
        // key.
        fingerprintManager.authenticate(null, cancelSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancelSignal != null)
            cancelSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A session ended by its own cancel signal (a failure's restart or stopListening) is not
        // reported as an error.
        if (callback != null && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            callback.onMessage("Authentication error\n" + errString);
    }

    @Override
    public void onAuthenticationFailed() {
        cancelSignal.cancel();
        failedAttempts++;
        // Failures 1 to 4 restart listening; on the 5th, failedAttempts reaches 5 and the session
        // stays cancelled, with the same message sent.
        if (failedAttempts < 5) {
            startListening();
            if (callback != null)
                callback.onMessage("Authentication failed.");
        } else {
            if (callback != null)
                callback.onMessage("Authentication failed.");
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        if (callback != null)
            callback.onMessage("Authentication help\n" + helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (callback != null)
            callback.onMessage("Authentication succeeded.");
    }

    public interface MessageCallback {
        void onMessage(String message);
    }

}
