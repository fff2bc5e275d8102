package com.zoho.bm.util

import io.reactivex.functions.Consumer

/**
 * Supplying an error consumer keeps RxJava from passing errors to its global error handler.
 */
object NoOpErrorHandler : Consumer<Throwable?> {
    // Errors while observing the session are ignored
    override fun accept(throwable: Throwable?) {
    }
}
