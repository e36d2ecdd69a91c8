/*
 * Turns each @nickname in plain text into a highlighted link that opens UserDetailActivity with
 * that nickname. setText finds the mentions with a regular expression, puts a clickable span over
 * each one, and enables link movement only when at least one mention is found.
 */
package com.welneto.maomao.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import com.welneto.maomao.R;
import com.welneto.maomao.ui.UserDetailActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message text view: each "@nickname" in the text is highlighted and opens that user's page.
 */
public class BPTextView extends AppCompatTextView {
    private static final Pattern MENTION = Pattern.compile("@([^\\s@:：,，.。!！?？]+)");

    public BPTextView(Context context) {
        super(context);
    }

    public BPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BPTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text that already has spans, and null, passes through unchanged, so those spans are
        // neither replaced nor scanned.
        if (text == null || text instanceof Spanned) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = MENTION.matcher(text);
        boolean found = false;
        while (matcher.find()) {
            found = true;
            // Captured per match so that each span opens its own user.
            final String nickName = matcher.group(1);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(getContext(), UserDetailActivity.class);
                    intent.putExtra("com.welneto.maomao.extra_user_nickname", nickName);
                    getContext().startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Overriding without calling super sets only the highlight colour and skips
                    // ClickableSpan's default link colour and underline.
                    ds.setColor(ContextCompat.getColor(getContext(), R.color.at_highlight_blue));
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (found) {
            // Without a movement method the spans would not receive taps.
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Plain text with no mention is set as given.
        super.setText(found ? spannable : text, type);
    }
}
