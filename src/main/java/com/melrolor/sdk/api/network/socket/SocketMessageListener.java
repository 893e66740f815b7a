/*
 * Receives each text message the server pushes over the long-lived connection.
 */
package com.melrolor.sdk.api.network.socket;

/**
 * 长连接消息监听，消息为JSON文本，msgtype指明类型
 */
public interface SocketMessageListener {

    void onSocketMessage(String message);
}
