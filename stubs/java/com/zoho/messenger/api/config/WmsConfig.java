package com.zoho.messenger.api.config;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in: what a messaging socket asks its server for (chat, presence); sent on connect. */
public class WmsConfig {
    private final Set<String> capabilities = new LinkedHashSet<>();

    public WmsConfig(int bufferSize) {
    }

    public void enableChat() {
        capabilities.add("chat");
    }

    public void enableChatPresence() {
        capabilities.add("chatpresence");
    }

    public void enableOrgPresence() {
        capabilities.add("orgpresence");
    }

    public void enablePersonalPresence() {
        capabilities.add("personalpresence");
    }

    public String capabilities() {
        return String.join(",", capabilities);
    }
}
