// Stand-in for the feedback SDK's server: keeps each conversation in memory, stores what is sent and answers with the replies it holds.
package com.baidu.ufosdk.service;

import android.content.Context;

import com.baidu.ufosdk.SdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedbackService {
    /** One conversation: its feedback id, its messages in order and how the user rated it. */
    private static class Conversation {
        String feedbackId;
        final JSONArray list = new JSONArray();
        int status; // 0 unrated, 1 solved, 2 not solved
        int unread;
    }

    private static final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private static final List<String> received = new ArrayList<String>();
    private static int counter;

    /** Registers this client once: gives it an id when it has none. */
    public static synchronized void init(Context context) {
        if (SdkConfig.clientId == null || SdkConfig.clientId.length() == 0) {
            SdkConfig.clientId = "client-" + Long.toHexString(System.nanoTime());
        }
    }

    /**
     * Stores one feedback in its conversation (a new one when msgId is empty or unknown).
     * Returns {"msgid", "id"}, or null when there is nothing to store.
     */
    public static synchronized String send(String clientId, String msgId, String content, String imagesJson) {
        if (content == null || content.trim().length() == 0) {
            return null;
        }
        Conversation conversation = msgId == null ? null : conversations.get(msgId);
        if (conversation == null) {
            counter++;
            msgId = "msg" + counter;
            conversation = new Conversation();
            conversation.feedbackId = "fb" + counter;
            conversations.put(msgId, conversation);
        }
        try {
            JSONObject item = new JSONObject().put("from", "user").put("content", content)
                    .put("client", clientId);
            if (imagesJson != null) {
                item.put("images", new JSONArray(imagesJson).length());
            }
            conversation.list.put(item);
            conversation.status = 0;
            received.add(content);
            return new JSONObject().put("msgid", msgId).put("id", conversation.feedbackId).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The whole conversation with its replies, or null for an unknown one. */
    public static synchronized String fetchReplies(Context context, String msgId) {
        Conversation conversation = msgId == null ? null : conversations.get(msgId);
        if (conversation == null) {
            return null;
        }
        conversation.unread = 0;
        try {
            return new JSONObject().put("msgid", msgId).put("id", conversation.feedbackId)
                    .put("status", conversation.status).put("list", conversation.list).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The service's side: answers a conversation. */
    public static synchronized boolean reply(String msgId, String text) {
        Conversation conversation = conversations.get(msgId);
        if (conversation == null) {
            return false;
        }
        try {
            conversation.list.put(new JSONObject().put("from", "service").put("content", text));
        } catch (JSONException e) {
            return false;
        }
        conversation.unread++;
        return true;
    }

    public static synchronized void reportSolved(Context context, String feedbackId) {
        rate(feedbackId, 1);
    }

    public static synchronized boolean reportNotSolved(String feedbackId, String reason) {
        return rate(feedbackId, 2);
    }

    private static boolean rate(String feedbackId, int status) {
        for (Conversation conversation : conversations.values()) {
            if (conversation.feedbackId.equals(feedbackId)) {
                conversation.status = status;
                return true;
            }
        }
        return false;
    }

    /** Replies not fetched yet, over all conversations. */
    public static synchronized int unreadCount() {
        int count = 0;
        for (Conversation conversation : conversations.values()) {
            count += conversation.unread;
        }
        return count;
    }

    /** Every text received, oldest first. */
    public static synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** The rating of a conversation: 0 unrated, 1 solved, 2 not solved; -1 when unknown. */
    public static synchronized int status(String msgId) {
        Conversation conversation = conversations.get(msgId);
        return conversation == null ? -1 : conversation.status;
    }
}
