/*
 * Sends the typed feedback, wrapped in the SdkStrings prefix and suffix, through the activity's
 * sendFeedback, together with the attached images as a JSON array of Base64 strings when any
 * exist. On success it echoes the text to the handler as message 1 and each sent image as message
 * 3, then posts message 8 unless conversation mode is on and a conversation is active.
 */
package com.baidu.ufosdk.ui;

import android.util.Base64;
import android.util.Log;

import com.baidu.ufosdk.SdkStrings;

import org.json.JSONArray;

final class SendFeedbackTask implements Runnable {
    final FeedbackInputActivity activity;

    SendFeedbackTask(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        int i = 0;
        // The last entry of the image list is the add-image placeholder and is not sent.
        if (activity.images.size() >= 2) {
            JSONArray jsonArray = new JSONArray();
            // Example: four entries send indices 0 to 2; flag 0 is Base64.DEFAULT, so the encoded
            // strings can contain line breaks.
            for (int index = 0; index < activity.images.size() - 1; index++) {
                jsonArray.put(Base64.encodeToString((byte[]) activity.images.get(index), 0));
            }
            // If the serialized array reaches 2,097,152 characters, nothing is sent, and
            // SEND_FAILED is posted with SdkStrings text "21".
            if (jsonArray.toString().length() < 2097152) {
                if (activity.sendFeedback(activity.getApplicationContext(), com.baidu.ufosdk.SdkConfig.clientId, activity.msgId, new StringBuilder(String.valueOf(SdkStrings.contentPrefix))
                        .append(activity.inputText.getText().toString()).append(SdkStrings.contentSuffix).toString(), jsonArray.toString(), activity.handler)) {
                    activity.handler.obtainMessage(1, activity.inputText.getText().toString()).sendToTarget();
                    // The counter starts at 0, so every image sent, and not the last entry, is
                    // echoed in list order.
                    while (i < activity.images.size() - 1) {
                        activity.handler.obtainMessage(3, activity.images.get(i)).sendToTarget();
                        i++;
                    }
                    if (com.baidu.ufosdk.SdkConfig.conversationMode && activity.conversationActive) {
                        return;
                    }
                    activity.handler.obtainMessage(8).sendToTarget();
                    return;
                }
                // A failed send with images posts nothing further from this task.
                return;
            }
            activity.handler.obtainMessage(ActivityHolder.SEND_FAILED, SdkStrings.texts.get("21")).sendToTarget();
        } else if (activity.sendFeedback(activity.getApplicationContext(), com.baidu.ufosdk.SdkConfig.clientId, activity.msgId,
                new StringBuilder(String.valueOf(SdkStrings.contentPrefix)).append(activity.inputText.getText().toString()).append(SdkStrings.contentSuffix).toString(), null, activity.handler)) {
            // On this path the image argument was null, so only the text was sent.
            Log.e("SendFeedback", "反馈发送成功！");
            activity.handler.obtainMessage(1, activity.inputText.getText().toString()).sendToTarget();
            if (!com.baidu.ufosdk.SdkConfig.conversationMode || !activity.conversationActive) {
                activity.handler.obtainMessage(8).sendToTarget();
            }
        } else {
            // A failed text-only send is only logged; no handler message is posted.
            Log.e("SendFeedback", "反馈发送失败！");
        }
    }
}
