package com.zoho.bm.usecases

/**
 * A suspend callable that does nothing, for callers that require a lambda.
 */
class NoOpSuspendLambda {
    suspend operator fun invoke() {
        //Intentionally left blank
    }
}
