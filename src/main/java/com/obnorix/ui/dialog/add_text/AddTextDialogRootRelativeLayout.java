/*
 * Consumes the Back key release before the input method receives it, and dismisses the add-text
 * dialog that was handed in through setAddTextDialog. Back presses and all other keys go through
 * normal pre-IME dispatch.
 */
package com.obnorix.ui.dialog.add_text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.obnorix.custom.ALog;

public class AddTextDialogRootRelativeLayout extends RelativeLayout {

    private AddTextDialogFragment mAddTextDialog;

    public AddTextDialogRootRelativeLayout(Context context) {
        super(context);
    }

    public AddTextDialogRootRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddTextDialogRootRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        ALog.d("CustomRelativeLayout", "dispatchKeyEventPreIme(" + event + ")");
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            ALog.d("CustomRelativeLayout", "BACKKKK");
            if (state != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mAddTextDialog != null && mAddTextDialog.isShowing()) {
                        try {
                            mAddTextDialog.dismiss();
                        } catch (Exception e) {
                            ALog.d("CustomRelativeLayout", "Dismiss AddTextDialog exception");
                        }
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * May be null, in which case Back releases are still consumed but nothing is dismissed.
     */
    public void setAddTextDialog(AddTextDialogFragment addTextDialog) {
        mAddTextDialog = addTextDialog;
    }

}
