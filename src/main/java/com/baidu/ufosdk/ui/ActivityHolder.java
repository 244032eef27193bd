package com.baidu.ufosdk.ui;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.baidu.ufosdk.SdkStrings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feedback screen's handler: runs the messages that its tasks send from worker threads on the
 * main thread.
 */
final class ActivityHolder extends Handler {
    /** What the tasks send. */
    static final int ECHO_TEXT = 1;
    static final int ECHO_IMAGE = 3;
    static final int SHOW_REPLIES = 5;
    static final int LOAD_FINISHED = 6;
    static final int EXCHANGE_DONE = 8;
    static final int SEND_FAILED = 9;
    static final int REPORT_SOLVED = 14;

    final FeedbackInputActivity activity;

    ActivityHolder(FeedbackInputActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
            case ECHO_TEXT:
                activity.addLine(FeedbackInputActivity.FROM_USER, (String) msg.obj);
                break;
            case ECHO_IMAGE:
                byte[] data = (byte[]) msg.obj;
                activity.addImage(BitmapFactory.decodeByteArray(data, 0, data.length));
                break;
            case SHOW_REPLIES:
                showReplies((String) msg.obj);
                break;
            case LOAD_FINISHED:
                if (activity.loadingView.getVisibility() == View.VISIBLE) {
                    activity.loadingView.setVisibility(View.GONE);
                    activity.errorView.setVisibility(View.VISIBLE);
                }
                break;
            case EXCHANGE_DONE:
                if (activity.confirmed) {
                    activity.confirmed = false;
                    activity.addLine(FeedbackInputActivity.FROM_SERVICE, SdkStrings.texts.get("thanks"));
                }
                activity.inputText.setText("");
                activity.resetImages();
                activity.locked = false;
                postDelayed(new ResetFlagTask(this), 500);
                break;
            case SEND_FAILED:
                Toast.makeText(activity, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
                activity.confirmed = false;
                activity.locked = false;
                postDelayed(new ResetFlagTask(this), 500);
                break;
            case REPORT_SOLVED:
                activity.executor.execute(new Handler14Task(this));
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the conversation from the service's answer and asks "solved?" when the last word is
     * a reply that nobody has rated yet.
     */
    private void showReplies(String json) {
        activity.loadingView.setVisibility(View.GONE);
        activity.errorView.setVisibility(View.GONE);
        try {
            JSONObject answer = new JSONObject(json);
            JSONArray list = answer.optJSONArray("list");
            activity.clearConversation();
            String lastFrom = null;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                lastFrom = item.optString("from");
                activity.addLine(lastFrom, item.optString("content"));
                if (FeedbackInputActivity.FROM_SERVICE.equals(lastFrom)) {
                    activity.conversationActive = true;
                }
            }
            if (answer.has("id")) {
                activity.feedbackId = answer.optString("id");
            }
            boolean unrated = answer.optInt("status") == 0;
            activity.resolvePanel.setVisibility(
                    FeedbackInputActivity.FROM_SERVICE.equals(lastFrom) && unrated ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            activity.errorView.setVisibility(View.VISIBLE);
        }
    }
}
