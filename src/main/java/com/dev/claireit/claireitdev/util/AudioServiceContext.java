/*
 * Wraps a Context so that audio service lookups are answered by the application context, while
 * every other service name goes to the wrapped context as usual.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.content.ContextWrapper;

public class AudioServiceContext extends ContextWrapper {
    public static ContextWrapper getContext(Context base) {
        return new AudioServiceContext(base);
    }

    public AudioServiceContext(Context base) { super(base); }

    @Override
    public Object getSystemService(String name) {
        if ("audio".equals(name)) {
            return getApplicationContext().getSystemService(name);
        }

        return super.getSystemService(name);
    }
}
