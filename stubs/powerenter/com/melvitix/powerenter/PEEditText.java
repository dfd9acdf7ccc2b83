// Stand-in for the secure keyboard vendor's PEEditText (a device-level component that can't be had): a masked
// EditText typed with the system keyboard instead of the vendor's native one.
package com.melvitix.powerenter;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

/**
 * What is typed after the keyboard opens (the field gains focus) is the password, in digits up to maxLength; text
 * the app puts in the field before that (a prompt) is not. getValue hands it on as "timeStamp:password" in Base64,
 * the form the bank's stand-in reads; the vendor's field hands on ciphertext made with the bank's key.
 */
public class PEEditText extends EditText {
    private PEEditTextAttrSet attr = new PEEditTextAttrSet();
    private boolean keyboardOpened;

    public PEEditText(Context context) {
        super(context);
    }

    public PEEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(PEEditTextAttrSet attr) {
        this.attr = attr;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && !keyboardOpened) {
            keyboardOpened = true;
            if (attr.clearWhenOpenKbd) {
                setText("");
            }
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            if (attr.maxLength > 0) {
                setFilters(new InputFilter[] {new InputFilter.LengthFilter(attr.maxLength)});
            }
        }
    }

    private String plaintext() {
        return keyboardOpened ? getText().toString() : "";
    }

    public void clear() {
        setText("");
    }

    /** The typed password for the bank, bound to the time stamp. */
    public String getValue(String timeStamp) {
        return Base64.encodeToString((timeStamp + ":" + plaintext()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** 0 when valid, -1 when nothing was typed, -2 when shorter than minLength. */
    public int validity_check() {
        int length = plaintext().length();
        if (length == 0) {
            return -1;
        }
        return length < attr.minLength ? -2 : 0;
    }

    public void onDestroy() {
        clear();
    }
}
