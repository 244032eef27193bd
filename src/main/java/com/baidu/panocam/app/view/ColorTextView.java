/*
 * Shows text with the first occurrence of a key phrase coloured. It falls back to plain text when
 * either string is null or empty, or when the key is absent.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class ColorTextView extends TextView {

    public ColorTextView(Context context) {
        super(context);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHighlightText(String text, String highlightTextKey, int color) {
        if (text != null && !text.isEmpty() && highlightTextKey != null && !highlightTextKey.isEmpty()) {
            ForegroundColorSpan highlightStpan = new ForegroundColorSpan(color);
            // indexOf finds only the first match, so later repeats of the key keep the default
            // colour; for example, text "a-b-a" with key "a" colours only index 0 to 1.
            int highlightStartIndex = text.indexOf(highlightTextKey);
            if (highlightStartIndex > -1) {
                int highlightEndIndex = highlightStartIndex + highlightTextKey.length();
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to characters inserted at
                // either end of the span.
                builder.setSpan(highlightStpan, highlightStartIndex, highlightEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                super.setText(builder);
                this.invalidate();
            } else {
                super.setText(text);
            }
        } else {
            super.setText(text);
        }
    }
}
