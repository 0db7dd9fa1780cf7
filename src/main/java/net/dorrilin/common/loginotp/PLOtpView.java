package net.dorrilin.common.loginotp;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The passcode field: takes up to {@link #ITEM_COUNT} characters and tells its listener when all
 * are typed.
 */
public class PLOtpView extends EditText {

    public static final int ITEM_COUNT = 6;

    private PLOnOtpCompletionListener completionListener;

    public PLOtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setFilters replaces any filters set from XML. Input is capped at ITEM_COUNT characters
        // and letters are upper-cased.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(ITEM_COUNT), new InputFilter.AllCaps()});
    }

    /**
     * The background of the boxes, e.g. the normal or the error drawable.
     */
    public void setItemBackgroundResources(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    public void setOtpCompletionListener(PLOnOtpCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // This fires on every change that leaves exactly ITEM_COUNT characters, so replacing a
        // character in a full code fires again. Text shorter than that never fires.
        if (completionListener != null && text.length() == ITEM_COUNT) {
            completionListener.onOtpCompleted(text.toString());
        }
    }
}
