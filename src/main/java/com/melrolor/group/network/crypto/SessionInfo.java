/*
 * Immutable holder for the session id and session key taken from the handshake reply.
 */
package com.melrolor.group.network.crypto;

/**
 * baseInfo握手返回的会话信息
 */
public class SessionInfo {

    private final String sessionId;
    private final String sessionKey;

    /**
     * The third argument is accepted but not stored; only the id and key are kept.
     */
    public SessionInfo(String sessionId, String sessionKey, String extra) {
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
