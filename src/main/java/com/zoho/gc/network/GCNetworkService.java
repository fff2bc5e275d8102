package com.zoho.gc.network;

import com.zoho.gc.usecases.ApiCallContinuation;
import com.zoho.gc.usecases.AttachmentProgressListener;

import java.io.File;
import java.util.HashMap;

/**
 * Methods returning Object with a trailing continuation are Kotlin suspend functions, so the
 * result may be the coroutine suspension marker.
 */
public interface GCNetworkService {

    Object fetchChatInfo(String botId, HashMap<String, Object> queryParams, HashMap<String, Object> headerMap, HashMap<String, Object> extra, ApiCallContinuation continuation);

    Object initiateChatSession(HashMap<String, Object> params, HashMap<String, Object> body, HashMap<String, Object> headerMap, InitiateChatSessionContinuation continuation);

    Object sendChatMessage(String sessionId, HashMap<String, Object> body, HashMap<String, Object> headerMap, SendChatMessageContinuation continuation);

    Object uploadAttachment(String sessionId, String attachmentId, File file, HashMap<String, Object> params, AttachmentProgressListener progressListener, HashMap<String, Object> headers, UploadAttachmentContinuation continuation);
}
