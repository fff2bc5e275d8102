/*
 * Abstract base whose launch(Intent) does nothing unless a subclass overrides it.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Intent;

public abstract class MyActivityResultLauncher {
    public void launch(Intent input) {

    }
}
