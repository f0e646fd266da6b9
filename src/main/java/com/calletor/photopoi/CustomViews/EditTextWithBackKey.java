package com.calletor.photopoi.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextWithBackKey extends EditText {

    OnBackKeyEventListener backKeyListener;

    public static interface OnBackKeyEventListener {
        boolean onBackKey(View v);
    }

    public void setOnBackKeyEventListener(OnBackKeyEventListener listener) {
        backKeyListener = listener;
    }

    public EditTextWithBackKey(Context context) {
        super(context);
    }

    public EditTextWithBackKey(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public EditTextWithBackKey(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Only the release of Back goes to the listener, and it arrives before the input method
     * handles it, so the listener can act while the soft keyboard is still open. Without a
     * listener, false lets normal handling continue. Other keys keep the default pre-IME
     * handling, so they still reach the input method first.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(backKeyListener != null)
                return backKeyListener.onBackKey(EditTextWithBackKey.this);
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
