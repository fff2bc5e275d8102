package com.zoho.answerbot.network;

import kotlin.coroutines.Continuation;

import java.util.HashMap;

/**
 * Interface for dispatching requests to Bot. Methods in this interface defines the chat session methods like
 * initiating a new chat and send chat.
 */
public interface ZiaRequestDispatcher {

    Object fetchResources(String url, HashMap<String, Object> hashMap, Continuation<Object> callback);

    /**
     * The result is delivered through a BotRequestContinuation rather than a callback.
     */
    Object initiateChat(String url, HashMap<String, Object> hashMap, HashMap<String, Object> hashMap2, HashMap<String, Object> hashMap3, Continuation<Object> continuation);

    /**
     * Unlike the other two methods, sendChat takes no url argument.
     */
    Object sendChat(HashMap<String, Object> hashMap, HashMap<String, Object> hashMap2, HashMap<String, Object> hashMap3, Continuation<Object> chatCallback);
}
