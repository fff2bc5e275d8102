/*
 * Adapts ViewPager2 page-change events to two Kotlin function callbacks: each newly selected
 * position is passed to one, and the other runs whenever scrolling comes to rest.
 */
package com.zoho.desk.platform.sdk.ui.classic;

import androidx.viewpager2.widget.ViewPager2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PageChangeListener extends ViewPager2.OnPageChangeCallback {

    public final Function1<Integer, Unit> onPageSelectedCallback;
    public final Function0<Unit> onPageIdleCallback;

    public PageChangeListener(Function1<? super Integer, Unit> onPageSelectedCallback, Function0<Unit> onPageIdleCallback) {
        super();
        // The wildcard parameter is narrowed by an unchecked cast, which has no runtime effect
        // because generic types are erased.
        this.onPageSelectedCallback = (Function1<Integer, Unit>) onPageSelectedCallback;
        this.onPageIdleCallback = onPageIdleCallback;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        // State 0 is ViewPager2's idle scroll state, so dragging and settling changes are ignored.
        if (state == 0) {
            onPageIdleCallback.invoke();
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        onPageSelectedCallback.invoke(position);
    }
}
