package com.zoho.answerbot.network;

import com.zoho.answerbot.usecases.BotRequestContinuation;

import java.util.HashMap;

/**
 * Interface for dispatching requests to Bot. Methods in this interface defines the chat session methods like
 * initiating a new chat and send chat.
 */
public interface ZiaRequestDispatcher {

    Object fetchResources(String url, HashMap hashMap, ResourcesCallback callback);

    /**
     * The result is delivered through a BotRequestContinuation rather than a callback.
     */
    Object initiateChat(String url, HashMap hashMap, HashMap hashMap2, HashMap hashMap3, BotRequestContinuation continuation);

    /**
     * Unlike the other two methods, sendChat takes no url argument.
     */
    Object sendChat(HashMap hashMap, HashMap hashMap2, HashMap hashMap3, ChatCallback chatCallback);
}
