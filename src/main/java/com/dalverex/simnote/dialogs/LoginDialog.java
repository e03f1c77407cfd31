package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.utils.FingerprintAuthHelper;

/**
 * Full-screen lock dialog. listener and passwordField are package-visible so the listener classes
 * in this package can reach them.
 */
public class LoginDialog extends Dialog {

    /** Interface */
    public interface LoginResultListener {

        /**
         * True if successfully entered the password.
         *
         * @param result True or False.
         */
        void onLoginResult(boolean result);
    }

    /** callback */
    final LoginResultListener listener;
    /** stored password */
    final String storedPassword;
    /** editText for password */
    EditText passwordField;
    /** fingerprint listening, stopped when the dialog is dismissed */
    private FingerprintAuthHelper helper;


    /**
     * Constructor.
     *
     * @param context
     *          The parent activity.
     * @param storedPassword
     *          Saved password.
     * @param listener
     *          Callback.
     */
    public LoginDialog(Context context, String storedPassword, LoginResultListener listener) {
        super(context);
        this.storedPassword = storedPassword;
        this.listener = listener;
    }

    /**
     * Shows Unlocked (open) lock icon.
     */
    final void playUnlockAnimation() {

        // Both fades start together. The 600 ms fade-in outlasts the 400 ms fade-out, so success
        // is reported only after the closed lock is gone.
        final ImageView lockIcon = findViewById(R.id.iv_login_Lock);
        final ImageView unlockIcon = findViewById(R.id.iv_login_Unlock);

        // Fades out the closed lock icon.
        Animation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(400);
        fadeOutAnimation.setAnimationListener(new FadeOutListener(this, lockIcon));
        lockIcon.startAnimation(fadeOutAnimation);

        // Fades in the open lock icon.
        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setDuration(600);
        fadeInAnimation.setAnimationListener(new UnlockFadeInListener(this));
        // The open-lock icon must be visible before its animation starts, or the fade-in would not
        // show.
        unlockIcon.setVisibility(View.VISIBLE);
        unlockIcon.startAnimation(fadeInAnimation);
    }

    /**
     * This runs even with setCancelable(false): back reports a failed login and closes the dialog
     * instead of being ignored.
     */
    @Override
    public void onBackPressed() {

        // User tries to go back, so dismiss the dialog.
        listener.onLoginResult(false);
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize values of user interface elements.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before this call; Android throws once content has been
        // added.
        setContentView(R.layout.activity_login);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Touches outside the dialog and the default back handling cannot close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // If lock mode is "FingerPrint", then authenticate finger.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean useFingerPrint = prefs.getBoolean("fingerPrintEnabled", false);
        // The fingerprint path needs API 23 (M); older devices skip it and rely on the password
        // field.
        if (useFingerPrint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ImageView image = findViewById(R.id.iv_login_FingerPrint);
            // The icon is hidden when FingerprintAuthHelper.isAvailable returns false.
            image.setVisibility(FingerprintAuthHelper.isAvailable(getContext()) ? View.VISIBLE : View.GONE);
            helper = new FingerprintAuthHelper(getContext(),
                    message -> {
                        // Success is matched on this exact message text; any other message counts
                        // as a failure and animates the icon.
                        if ("Authentication succeeded.".equals(message)) {
                            // Successfully authenticated.
                            passwordField.setEnabled(false);
                            playUnlockAnimation();
                        } else {
                            // Failed to authenticate.
                            MainActivity.animateSlideX(image, true, 1);
                        }
                    });
            helper.startListening();
        }

        // EditText for password. Listens to the digited text of user.
        passwordField = findViewById(R.id.et_login_Password);
        passwordField.addTextChangedListener(new PasswordWatcher(this));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Adjusts the window height and background color.
        if (getWindow() != null) {
            // onStart runs on each show, so the full-screen size and background are reapplied
            // every time.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark)));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed (unlocked or backed out), so the sensor stops listening.
        if (helper != null)
            helper.stopListening();
    }
}
