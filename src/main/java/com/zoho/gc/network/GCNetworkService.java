/*
 * Declares chat operations as Kotlin suspend functions: each takes a Continuation as its last
 * parameter and returns Object, either the result or a suspension marker. Together they cover the
 * session flow, from reading chat info through starting a session and sending messages to
 * uploading attachments.
 */
package com.zoho.gc.network;

import com.zoho.im.chat.network.FileRequestBody;
import com.zoho.im.chat.pojo.ZDGCSession;
import com.zoho.im.chat.pojo.ZDNewGCAttachment;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import kotlin.coroutines.Continuation;

import retrofit2.Response;

public interface GCNetworkService {

    /**
     * Unlike the others, the continuation's result type is untyped Object.
     */
    Object fetchChatInfo(String botId, HashMap<String, Object> queryParams, HashMap<String, Object> headerMap, HashMap<String, Object> extra, Continuation<Object> continuation);

    Object initiateChatSession(HashMap<String, Object> params, HashMap<String, Object> body, HashMap<String, Object> headerMap, Continuation<? super Response<ZDGCSession>> continuation);

    Object sendChatMessage(String sessionId, HashMap<String, Object> body, HashMap<String, Object> headerMap, Continuation<? super Response<Hashtable<String, Object>>> continuation);

    /**
     * The progress listener receives upload progress while the file body is written.
     */
    Object uploadAttachment(String sessionId, String attachmentId, File file, HashMap<String, Object> params, FileRequestBody.UploadProgressListener progressListener, HashMap<String, Object> headers, Continuation<? super Response<ZDNewGCAttachment>> continuation);
}
