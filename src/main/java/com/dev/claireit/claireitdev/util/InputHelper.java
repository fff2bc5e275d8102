/*
 * Hides the soft keyboard for the focused view of the given Activity context. It does nothing when
 * there is no context, no focused view or no window token.
 */
package com.dev.claireit.claireitdev.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class InputHelper {
    public static void closeKeyboardIfOpen(Context context) {
        if (context == null)
            return;

        try {
            // A Context that is not an Activity makes this cast throw, and the catch turns that
            // into a silent no-op.
            View focus = ((Activity) context).getCurrentFocus();

            if (focus == null)
                return;

            IBinder binder = focus.getWindowToken();

            if (binder == null)
                return;

            InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(
                binder,
                0
            );
        } catch (Exception ignored) { }
    }
}
