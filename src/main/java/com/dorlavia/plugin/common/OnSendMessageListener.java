package com.dorlavia.plugin.common;

/**
 * Receives each result as the game does: the object name (the api's tag), the callback
 * ("success" or "fail") and the message.
 */
public interface OnSendMessageListener {
    void onSendMessage(String objectName, String callback, String message);
}
