package net.dorrilin.common.loginotp;

/**
 * Called when every box of a {@link PLOtpView} holds a character.
 */
public interface PLOnOtpCompletionListener {

    /**
     * otp is the field's whole text, exactly ITEM_COUNT characters long.
     */
    void onOtpCompleted(String otp);
}
