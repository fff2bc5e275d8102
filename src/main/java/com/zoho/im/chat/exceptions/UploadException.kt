/*
 * Subtype of java.util.concurrent.CancellationException that carries only the given message.
 */
package com.zoho.im.chat.exceptions

import java.util.concurrent.CancellationException

class UploadException(message: String?, messageId: String): CancellationException(message)
