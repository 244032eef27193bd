package com.baidu.ufosdk;

/**
 * Settings of the feedback screen, set by the app through the facade.
 */
public class SdkConfig {
    /** App id reported with each event. */
    public static String appId = "";
    /** Id of this client at the feedback service; set by FeedbackService.init. */
    public static String clientId = "";
    /** When on, the screen stays in the conversation after a send instead of asking "solved?". */
    public static boolean conversationMode = false;
    /** User name and portrait shown beside the user's own messages. */
    public static String userName;
    public static android.graphics.Bitmap userIcon;
    /** Font size of the conversation, in sp; 0 keeps the default. */
    public static int textSize;
}
