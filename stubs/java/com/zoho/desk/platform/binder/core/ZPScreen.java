package com.zoho.desk.platform.binder.core;

import android.os.Bundle;
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier;
import com.zoho.desk.platform.binder.core.data.ZPDataItem;
import com.zoho.desk.platform.binder.core.handlers.ZPScreenHandler;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
/** A screen binder: it says which segments to render and fills their views' data. */
public interface ZPScreen extends ZPCoreBinder, ZPRendering {
    /** Calls render for each segment the screen shows. */
    default void doRender(Function1<? super ZPScreenSegmentType, Unit> render) {
    }

    default void prepareScreenData(ZPScreenDataSource screenDataSource) {
    }

    default void prepareUIStateData(ZPUIStateType type,
            Function1<? super Function2<? super String, ? super ZPDataItem, Unit>, Unit> prepareDataItem) {
    }

    default void onScreenHandler(ZPScreenHandler screenHandler) {
    }

    default void onResultData(String requestKey, Bundle bundle) {
    }

    default void onSystemAction(ZPSystemActionNotifier actionNotifier) {
    }

    /** A binder that does not take the back press lets it go back (the renderer pops its screen). */
    default void onBackPressed(ZPBackPress backPress) {
        backPress.perform("", null);
    }

    default void resumeFromBackStack() {
    }
}
