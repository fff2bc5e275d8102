/*
 * Pairs an id with one callback for success and one for suspension.
 */
package com.zoho.im.chat

data class Request(val id: String, val onRequestSuccess: suspend () -> Unit, val onRequestSuspended: suspend () -> Unit)
