/*
 * Runs the one-time passcode step of login. The user types the code sent for the login text taken
 * from the launching intent, and a background task checks it with the server. A ten-minute
 * countdown shows the time left and offers a resend when it runs out. A resend link appears 30
 * seconds after each start or restart. Server replies are sorted by status code into success,
 * expiry or a remaining-attempts warning, and a success goes to the inherited login handling and
 * then to the subclass's push setup. Destroying the screen sends a RESET value through the same
 * verify path.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.innovattic.font.FontButton;
import com.innovattic.font.FontTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.dorrilin.common.loginotp.PLButtonUtils;
import net.dorrilin.common.loginotp.PLOnOtpCompletionListener;
import net.dorrilin.common.loginotp.PLOtpView;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginOTPBase extends LoginBase implements View.OnClickListener, PLOnOtpCompletionListener {
    private PLOtpView otpView;
    private FontTextView resendView;
    private FontTextView inputView;
    private FontTextView timerView;
    private FontButton loginBtn;
    private LinearLayout resendOTPLayout;
    private FontTextView incorrectPasscodeView;
    /**
     * Set by resendOTP and read by resetViews. It is true only for a resend chosen from the expiry
     * dialog, so only that path restarts the countdown.
     */
    protected boolean isResetTimer = false;
    private CountDownTimer mCountDownTimer;
    /**
     * Ten minutes in milliseconds, counted down one second at a time.
     */
    private static final long COUNT_DOWN_DURATION = 600000;
    private static final long COUNT_DOWN_INTERVAL = 1000;

    private static final long RESEND_OTP_INTERVAL = 30000; // 30 seconds
    /**
     * Login text from the launching intent, reused as-is by every resend request.
     */
    private String mInputLogin;

    /**
     * The most recent verify task. The loading dialog's cancel listener cancels whichever task
     * this field holds when the dialog is cancelled.
     */
    protected OTPVerifyTask otpVerifyTask;
    /**
     * Shown in the expiry text once the countdown finishes.
     */
    private static final String COUNT_DOWN_FORMAT = "0:00";
    private static final String RESET_OTP = "RESET";
    private String mOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_otp_screen);
        // Views must be looked up before listeners and timers use them. The countdown and the
        // resend delay both start when the screen is created.
        initializeUi();
        setListeners();
        initTimer();
        initResendOTP();
        resendView.setPaintFlags(resendView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The intent must carry extras with the login text, because getExtras() returns null when
        // an intent has none.
        mInputLogin = getIntent().getExtras().getString("inputText");
        inputView.setText(mInputLogin);
    }

    private void initializeUi() {
        // The district switch is hidden when PLUtil.isBranded() is true or when the screen was
        // opened from the home screen.
        hideChangeDistrict = PLUtil.isBranded() || getIntent().getBooleanExtra("fromHomeScreen", false);
        otpView = (PLOtpView) findViewById(R.id.otp_view);
        resendView = (FontTextView) findViewById(R.id.ftv_resend_otp);
        inputView = (FontTextView) findViewById(R.id.ftv_input);
        timerView = (FontTextView) findViewById(R.id.ftv_timer);
        loginBtn = (FontButton) findViewById(R.id.fbtn_log_in);
        resendOTPLayout = (LinearLayout) findViewById(R.id.ll_resend_otp);
        incorrectPasscodeView = (FontTextView) findViewById(R.id.ftv_incorrect_view);
        otpView.setItemBackgroundResources(R.drawable.bg_otp_item);
        if (PLUtil.validateString(PLUtil.getOrgName())) {
            ((TextView) findViewById(R.id.header_district_name)).setText(PLUtil.getOrgName());
        }
        otpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit disables login, and only onOtpCompleted turns it back on.
                PLButtonUtils.enableButton(loginBtn, false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void initTimer() {
        // Cancelling first stops an old countdown from running alongside the new one. Both would
        // write to timerView, and the old one would still raise the expiry dialog.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = new CountDownTimer(COUNT_DOWN_DURATION, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                NumberFormat minutesFormat = new DecimalFormat("0");
                NumberFormat secondsFormat = new DecimalFormat("00");
                // Example: 545000 ms left gives min = 545000 / 60000 = 9 and sec = 545 % 60 = 5,
                // shown as 9:05. Minutes have no leading zero, and seconds always have two digits.
                long min = (millisUntilFinished / (60 * 1000)) % 60;
                long sec = (millisUntilFinished / 1000) % 60;
                String time = minutesFormat.format(min) + ":" + secondsFormat.format(sec);
                timerView.setText(getString(R.string.Expires_In, time));
            }

            @Override
            public void onFinish() {
                // No dialog is raised while the activity is closing.
                if (isFinishing()) {
                    mCountDownTimer.cancel();
                } else {
                    timerView.setText(getString(R.string.Expires_In, COUNT_DOWN_FORMAT));
                    showOTPExpiredDialog();
                }
            }
        }.start();
    }

    private void showOTPExpiredDialog() {
        showOTPExpiredDialog(getString(R.string.Password_Expired_Title),
                getString(R.string.Password_Expired_Message),
                getString(R.string.cancel),
                getString(R.string.Resend_OTP));
    }

    private void initResendOTP() {
        // The main looper makes the change run on the UI thread. The posted task is never removed,
        // so each call queues one more reveal 30 seconds later.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resendOTPLayout.setVisibility(View.VISIBLE);
            }
        }, RESEND_OTP_INTERVAL);
    }

    protected void showOTPExpiredDialog(String title, String msg, String negativeBtn, String positiveBtn) {
        // The loading dialog is dismissed so it does not cover the expiry choice.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        PLUtil.getAlertDialogBuilder(LoginOTPBase.this)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel closes the passcode screen.
                        finish();
                    }
                })
                .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // reset time here and send request to resend otp
                        resendOTP(true);
                    }
                })
                .show();
    }

    @Override
    public void onClick(View view) {
        // Login submits the code in upper case. The resend link resends without restarting the
        // countdown.
        if (view.getId() == R.id.fbtn_log_in) {
            verifyOTPRequest(otpView.getText().toString().toUpperCase());
        } else if (view.getId() == R.id.ftv_resend_otp) {
            resendOTP(false);
        }
    }

    protected void verifyOTPRequest(String otp) {
        // Input that PLUtil.validateString rejects shows an error dialog and sends no request.
        if (PLUtil.validateString(otp)) {
            // The flag stays set for the request; onPostExecute clears it.
            PLUtil.setOTPRequest(true);
            if (otpVerifyTask != null) {
                // cancel(false) does not interrupt a request that is already running. A cancelled
                // AsyncTask never gets onPostExecute, so its result is dropped and only the new
                // task's result is shown.
                otpVerifyTask.cancel(false);
            }
            otpVerifyTask = new OTPVerifyTask();
            otpVerifyTask.execute(otp);
        } else {
            showErrorDialog("Please provide valid input");
        }
    }

    /**
     * The result is an Object: a String is an error message to show, and a JSONObject is the
     * server reply to process.
     */
    protected class OTPVerifyTask extends AsyncTask<String, Void, Object> {
        protected OTPVerifyTask() {
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    otpVerifyTask.cancel(false);
                }
            });
            loadingDialog.setMessage("Validating ... ");
            loadingDialog.show();
        }

        @Override
        protected Object doInBackground(String... otp) {
            // Reachability is checked first, so an unreachable host gets its own message instead
            // of the generic failure.
            if (!PLUtil.isHostReachable(PLUtil.getVirtualHost())) {
                return "Unable to contact virtual host. Please check the host and try again.";
            }
            try {
                // getOrNull blocks this background thread until the reply arrives. A null reply
                // becomes the generic loading error.
                Object obj = Api.VerifyOTPInfo(otp[0], new VolleyFuture<JSONObject>()).getOrNull();
                return obj == null ? getString(R.string.loading_error) : obj;
            } catch (Exception e) {
                // A failure caused by AuthFailureError is reported as invalid login. Every other
                // failure gets the generic loading error.
                if (e.getCause() instanceof AuthFailureError) {
                    return getString(R.string.invalid_login_info);
                } else {
                    return getString(R.string.loading_error);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The flag is cleared before the destroyed check, so it is reset even when nothing is
            // shown.
            PLUtil.setOTPRequest(false);
            // The RESET sent from onDestroy ends here with nothing shown on the destroyed screen.
            if (isDestroyed()) {
                return;
            }
            loadingDialog.dismiss();
            // Removing the listener stops a later cancel of the shared dialog from reaching this
            // finished task.
            loadingDialog.setOnCancelListener(null);

            String error = null;
            if (result == null) {
                error = getString(R.string.loading_error);
            } else if (result instanceof String) {
                error = (String) result;
            } else {
                JSONObject json = (JSONObject) result;
                processOTPVerification(json);
            }

            if (error != null) {
                showErrorDialog(error);
            }
        }
    }

    /**
     * Replies without status_code are ignored. Codes other than 200, 410 and 401 fall through the
     * switch with no visible effect.
     */
    private void processOTPVerification(JSONObject response) {
        if (response.has("status_code")) {
            try {
                int status_code = response.getInt("status_code");
                switch (status_code) {
                    case 200:
                        // optBoolean defaults to false, so a reply without canLoginToCommunityApp
                        // counts as no access.
                        if (!response.optBoolean("canLoginToCommunityApp")) {
                            String errorMsg;
                            JSONArray roleTypes = response.optJSONArray("roleTypes");
                            // With a roleTypes array, any ADMIN entry picks the admin wording.
                            // With no array, the reply is treated as bad credentials.
                            if (roleTypes != null) {
                                Boolean isAdmin = false;
                                for (int i = 0; i < roleTypes.length(); i++) {
                                    if ("ADMIN".equals(roleTypes.optString(i))) {
                                        isAdmin = true;
                                    }
                                }
                                errorMsg = getString(isAdmin ? R.string.no_access_admin : R.string.no_access);
                                PLUtil.analyticsTrackEvent(this, "Invalid role type");
                            } else {
                                errorMsg = getString(R.string.invalid_login_info);
                                PLUtil.analyticsTrackEvent(this, "Invalid credentials");
                            }

                            showErrorDialog(errorMsg);
                            break;
                        }
                        // Proceed with successful login
                        super.processSuccessfulLogin(response);
                        // Reached only when access is allowed. The inherited login handling runs
                        // first, then the subclass sets up push from the same reply.
                        setupPushNotifications(response);
                        break;
                    case 410:
                        // OTP Expired
                        showOTPExpiredDialog();
                        break;
                    case 401:
                        // OTP Invalid
                        int attemptedCount = 0, totalAttemptCount = 0;
                        otpView.setItemBackgroundResources(R.drawable.bg_otp_item_error);
                        // Both counts must be present. If either is missing, both stay 0, 0 < 0 is
                        // false, and the reply is handled as expired.
                        if (response.has("attempted") && response.has("total_attempt_count")) {
                            attemptedCount = response.getInt("attempted");
                            totalAttemptCount = response.getInt("total_attempt_count");
                        }
                        if (attemptedCount < totalAttemptCount) {
                            // Example: attempted 2 of 5 puts the remaining count 3 into the
                            // message.
                            String message = String.format(getResources().getString(R.string.Incorrect_Pass_Code), totalAttemptCount - attemptedCount);
                            incorrectPasscodeView.setText(message);
                            incorrectPasscodeView.setVisibility(View.VISIBLE);
                        } else {
                            showOTPExpiredDialog();
                        }
                        break;
                }
            } catch (JSONException e) {
                // A malformed field leaves the screen unchanged apart from the printed stack
                // trace.
                e.printStackTrace();
            }
        }
    }

    private void setListeners() {
        loginBtn.setOnClickListener(this);
        resendView.setOnClickListener(this);
        // The completion listener is what re-enables login after the text watcher has disabled it.
        otpView.setOtpCompletionListener(this);
    }

    @Override
    public void onOtpCompleted(String otp) {
        loginBtn.setBackgroundColor(Color.parseColor("#6FC96B"));
        loginBtn.setEnabled(true);
    }

    protected void showOTPSentDialog() {
        PLUtil.getAlertDialogBuilder(LoginOTPBase.this)
                .setTitle(getString(R.string.One_Time_Password_Sent_Title))
                .setMessage(getString(R.string.One_Time_Password_Sent_Message))
                .setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Called after a successful verify with the server reply, once the inherited login handling
     * has run.
     */
    protected abstract void setupPushNotifications(JSONObject response);

    /**
     * Records whether the countdown should restart, marks the request as a reload and a resend,
     * then sends the login request again for the same login text.
     */
    private void resendOTP(boolean shouldResetTimer) {
        isResetTimer = shouldResetTimer;
        isReload = true;
        PLUtil.setResendOTP(true);
        attemptOTPRequest(mInputLogin);
    }

    protected void resetViews() {
        // Clears the entered code and the error styling that a 401 reply sets.
        otpView.setText("");
        otpView.setItemBackgroundResources(R.drawable.bg_otp_item);
        // The countdown restarts only for a resend from the expiry dialog. A resend from the link
        // keeps the current deadline.
        if (isResetTimer) {
            initTimer();
        }
        // The link is hidden now and queued to reappear 30 seconds after this call.
        initResendOTP();
        resendOTPLayout.setVisibility(View.GONE);
        incorrectPasscodeView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped first, so onFinish cannot fire on the destroyed screen.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // Sends the RESET value through the normal verify path as the activity is destroyed (Api
        // turns it into the reset flag); its result is not shown.
        verifyOTPRequest(RESET_OTP);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing, and only Yes finishes the screen.
        cancelAlert();
    }

    private void cancelAlert() {
        PLUtil.getAlertDialogBuilder(LoginOTPBase.this)
                .setTitle(getString(R.string.Are_You_Sure))
                .setMessage(getString(R.string.Are_You_Sure_You_Would_Like_To_Cancel))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                })
                .show();
    }
}
