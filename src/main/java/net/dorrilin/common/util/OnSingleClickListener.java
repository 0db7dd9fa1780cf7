/*
 * Lets a click handler run once per view until it is reset. onClick records the view and forwards
 * to onSingleClick, and later clicks on a recorded view are dropped until clearClicked removes it.
 * assignDialogToView ties that reset to a dialog being dismissed or cancelled. Recorded views stay
 * referenced by this listener until they are cleared.
 */
package net.dorrilin.common.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public abstract class OnSingleClickListener implements View.OnClickListener {

    private Set<View> clickedViews = new HashSet<>();

    public void clearClicked(View v) {
        clickedViews.remove(v);
    }

    public boolean isClicked(View v) {
        return clickedViews.contains(v);
    }

    public abstract void onSingleClick(View v);

    /**
     * Declared final so subclasses cannot skip the check; their work goes in onSingleClick. The
     * view is marked before onSingleClick runs, so a click re-entering from inside it is also
     * dropped.
     */
    @Override
    public final void onClick(View v) {
        if (isClicked(v)) {
            return;
        }
        setClicked(v);

        onSingleClick(v);
    }

    public void setClicked(View v) {
        clickedViews.add(v);
    }

    /**
     * Replaces any dismiss and cancel listeners already set on the dialog.
     */
    protected void assignDialogToView(Dialog dialog, final View v) {
        DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearClicked(v);
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                clearClicked(v);
            }
        };

        dialog.setOnDismissListener(onDismiss);
        dialog.setOnCancelListener(onCancel);
    }
}
