package com.unity3d.player;

/**
 * STAND-IN for the Unity engine, which hosts the plugin in the game: UnitySendMessage prints the
 * message that would reach the named game object, and keeps the last one.
 */
public class UnityPlayer {
    public static String lastMessage;

    /**
     * Unity calls the named method on the game object; this only prints and keeps the message.
     */
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        lastMessage = objectName + "." + methodName + "(" + message + ")";
        System.out.println("UnitySendMessage " + lastMessage);
    }
}
