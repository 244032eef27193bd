package com.baidu.ufosdk;

/**
 * Settings of the feedback screen, set by the app through the facade.
 */
public class SdkConfig {
    /** App id reported with each event. */
    public static String appId = "";
    /** Id of this client at the feedback service; set by FeedbackService.init. */
    public static String clientId = "";
    /** When on, a send in a conversation the service has answered does not end the exchange. */
    public static boolean conversationMode = false;
    /** User name shown before the user's own messages. */
    public static String userName;
    /** The user's portrait as the app hands it over. */
    public static android.graphics.Bitmap userIcon;
}
