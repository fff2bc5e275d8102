package com.zoho.desk.platform.binder.core;

import com.zoho.desk.platform.binder.core.data.ZPDataItem;
import com.zoho.desk.platform.binder.core.handlers.ZPViewHandler;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
public interface ZPView extends ZPCoreBinder, ZPRendering {
    default void onViewHandler(ZPViewHandler viewHandler) {
    }

    default void prepareViewData(Function1<? super Function2<? super String, ? super ZPDataItem, Unit>, Unit> prepareDataItem) {
    }
}
