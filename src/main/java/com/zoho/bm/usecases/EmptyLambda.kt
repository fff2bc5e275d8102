package com.zoho.bm.usecases

/**
 * A basic lambda function with no params and no return type.
 */
class EmptyLambda{

    /**
     * Does nothing; usable wherever a no-argument, no-result action is required.
     */
    operator fun invoke(){

    }
}
