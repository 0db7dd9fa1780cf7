package net.dorrilin.common.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import net.dorrilin.common.loginotp.PLButtonUtils;

public class PLTextWatcher {
    /**
     * @param editText is an edit text {@link EditText}
     * @param loginBtn is a submit button that enables or disables based on whether there is text in
     * the edit text
     * @return a {@link TextWatcher} that updates the button whenever the text changes
     */
    public static TextWatcher getTextWatcher(final EditText editText,
                                             final Button loginBtn) {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                buttonActions(s, loginBtn);
            }
        };
    }

    /**
     * Enables the button through {@link PLButtonUtils} when the text is not blank, disables it otherwise
     */
    private static void buttonActions(CharSequence s, Button loginBtn) {
        //Enable button
        if (!s.toString().trim().isEmpty()) {
            PLButtonUtils.enableButton(loginBtn, true);
        }
        //Disable button if field is empty as soon as deletion happens
        else if (s.toString().trim().isEmpty()) {
            PLButtonUtils.enableButton(loginBtn, false);
        }
    }
}
