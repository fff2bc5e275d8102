package com.zoho.desk.platform.binder.core;

import com.zoho.desk.platform.binder.core.action.ZPActionHandler;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
public interface ZPCoreBinder extends ZPBaseBinder {
    /** The binder loads its data and reports to the initializer; by default it is ready at once. */
    default void initialize(ZPInitializer initializer) {
        initializer.success();
    }

    /** An action of a view (tap, long press) named by its action key. */
    default void doPerform(ZPActionHandler actionHandler) {
    }
}
