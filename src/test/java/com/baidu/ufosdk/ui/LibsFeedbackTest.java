/*
 * Drives FeedbackInputActivity against FeedbackService as the receiving side: a message is sent, a
 * reply shows on the next visit, an empty or oversized send is refused, and a picked picture is
 * attached and removed. The tests reach into the activity's fields (inputText, conversationView,
 * images, imageRow, resolvePanel, msgId, busy, locked) rather than the layout's ids. Buttons are
 * found by their visible text taken from SdkStrings.texts, so changing those strings changes what
 * find matches.
 */
package com.baidu.ufosdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.ufosdk.SdkStrings;
import com.baidu.ufosdk.b_2;
import com.baidu.ufosdk.service.FeedbackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibsFeedbackTest {

    /**
     * setup() takes the new activity through create, start, resume and visible, so its views exist
     * when the test reads them.
     */
    private static FeedbackInputActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(FeedbackInputActivity.class, b_2.b(app)).setup().get();
    }

    /**
     * Searches depth first and returns the first view in child order whose whole text equals the
     * given string; null means no match, and a click on it then throws.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only the direct TextView children are read, so lines nested inside other groups are not
     * listed.
     */
    private static List<String> conversation(FeedbackInputActivity activity) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < activity.conversationView.getChildCount(); i++) {
            View line = activity.conversationView.getChildAt(i);
            if (line instanceof TextView) {
                lines.add(((TextView) line).getText().toString());
            }
        }
        return lines;
    }

    /**
     * The message is sent, then the server's reply is listed on a second visit; answering not
     * solved sets the message's status to 2 and hides the panel.
     */
    @Test
    public void sendStoresFeedbackAndReplyIsListedOnNextVisit() throws Exception {
        b_2.a("Thanks, we will follow up.");
        FeedbackInputActivity activity = open();
        activity.inputText.setText("The map does not load");
        find(activity.getWindow().getDecorView(), SdkStrings.texts.get("send")).performClick();
        LibsTestSupport.waitFor(() -> conversation(activity).contains("Thanks, we will follow up."));
        assertTrue(FeedbackService.received().contains("The map does not load"));
        assertTrue(conversation(activity).contains("The map does not load"));
        // The input is cleared after a send, and msgId is kept to address the reply.
        assertEquals("", activity.inputText.getText().toString());
        String msgId = activity.msgId;

        FeedbackService.reply(msgId, "Please update to the latest version");
        assertEquals("1", b_2.c());
        FeedbackInputActivity again = open();
        LibsTestSupport.waitFor(() -> conversation(again).contains("Please update to the latest version"));
        // The resolve panel shows on the visit that lists the reply.
        assertEquals(View.VISIBLE, again.resolvePanel.getVisibility());
        assertEquals("0", b_2.c());

        find(again.resolvePanel, SdkStrings.texts.get("not_solved")).performClick();
        LibsTestSupport.waitFor(() -> FeedbackService.status(msgId) == 2);
        assertEquals(View.GONE, again.resolvePanel.getVisibility());
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        FeedbackInputActivity activity = open();
        // Counts are compared before and after, so messages FeedbackService already holds do not
        // change the result.
        int before = FeedbackService.received().size();
        // Text of spaces only counts as empty: nothing is sent, the empty toast shows and busy
        // stays false.
        activity.inputText.setText("   ");
        find(activity.getWindow().getDecorView(), SdkStrings.texts.get("send")).performClick();
        assertEquals(before, FeedbackService.received().size());
        assertEquals(SdkStrings.texts.get("empty"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.busy);
    }

    @Test
    public void picturesTooLargeAreRefusedOnTheMainThread() throws Exception {
        FeedbackInputActivity activity = open();
        int before = FeedbackService.received().size();
        // A picture of 1600 * 1024 = 1,638,400 bytes is put first in images, ahead of what the
        // screen already holds.
        activity.images.add(0, new byte[1600 * 1024]);
        activity.inputText.setText("with a huge picture");
        find(activity.getWindow().getDecorView(), SdkStrings.texts.get("send")).performClick();
        // The refusal shows as the toast for key 21; the test waits for it and then checks that
        // nothing reached the service and locked is false.
        LibsTestSupport.waitFor(() -> SdkStrings.texts.get("21").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, FeedbackService.received().size());
        assertFalse(activity.locked);
    }
    @Test
    public void pickedPictureIsAttachedAndCanBeRemoved() throws Exception {
        FeedbackInputActivity activity = open();
        // The first child of imageRow opens a content picker for any image type; the test answers
        // it with a four-byte file from the cache directory.
        activity.imageRow.getChildAt(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picture = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // images grows from one entry to two with the picked bytes at index 0; after removal one
        // entry is left, and it is not a byte array.
        assertEquals(2, activity.images.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) activity.images.get(0));

        find(activity.imageRow, SdkStrings.texts.get("remove")).performClick();
        assertEquals(1, activity.images.size());
        assertFalse(activity.images.get(0) instanceof byte[]);
    }
}
