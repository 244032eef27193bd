package com.baidu.ufosdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the feedback screen. The app may replace some of them through the facade.
 */
public class SdkStrings {
    public static final Map<String, String> texts = new HashMap<String, String>();
    /** Put around the user's text before it is sent. */
    public static String contentPrefix = "";
    public static String contentSuffix = "";

    static {
        texts.put("0", "No app found to choose a picture");
        texts.put("21", "The pictures are too large to send");
        texts.put("back", "Back");
        texts.put("title", "Help & feedback");
        texts.put("hint", "Describe your problem or idea");
        texts.put("send", "Send");
        texts.put("empty", "Please type your feedback first");
        texts.put("failed", "Sending failed, please try again");
        texts.put("retry", "Loading failed, tap to retry");
        texts.put("solved", "Solved");
        texts.put("not_solved", "Not solved");
        texts.put("ask", "Was your problem solved?");
        texts.put("more", "Please tell us more about it");
        texts.put("thanks", "Thank you for your feedback");
        texts.put("remove", "x");
    }
}
