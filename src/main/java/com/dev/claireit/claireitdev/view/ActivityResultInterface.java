/*
 * Declares one method that registers a launcher under a string identifier and returns a launcher.
 */
package com.dev.claireit.claireitdev.view;

import com.dev.claireit.claireitdev.util.MyActivityResultLauncher;

public interface ActivityResultInterface {
    public MyActivityResultLauncher registerActivityResult(String identifier, MyActivityResultLauncher launcher);
}
