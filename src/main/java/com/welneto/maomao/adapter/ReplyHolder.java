/*
 * Holds the views of a reply row and fills them from a user, a reaction text, a time string and
 * the target message. Clicks on the row, avatar, name and quoted message all reach onClick. This
 * abstract class leaves onClick to each subclass, which tells the targets apart by the clicked
 * view.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneto.maomao.R;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;

/**
 * Row of someone's reaction to one of the user's messages: the user, what they did, when, and the
 * message itself. The adapter decides where clicks go.
 */
abstract class ReplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ImageView avatar;
    private final TextView name;
    private final TextView content;
    private final TextView date;
    private final TextView messageText;

    ReplyHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.imgview_user_avatar);
        name = (TextView) itemView.findViewById(R.id.txtview_poster_name);
        content = (TextView) itemView.findViewById(R.id.txtview_comment_content);
        date = (TextView) itemView.findViewById(R.id.txtview_post_datetime);
        messageText = (TextView) itemView.findViewById(R.id.fwd_message_text);
        itemView.setOnClickListener(this);
        avatar.setOnClickListener(this);
        name.setOnClickListener(this);
        // The quoted message container is the click target, while its text field only displays
        // content.
        itemView.findViewById(R.id.fwd_message).setOnClickListener(this);
    }

    /**
     * The time is shown as given, so callers format it; a null user gives an empty name and a null
     * message shows the deleted-message text.
     */
    void bind(Context context, UserVO user, String text, String time, MessageVO message) {
        name.setText(user == null ? "" : user.getNickname());
        AppUtils.showAvatar(user, avatar);
        content.setText(text);
        date.setText(time);
        messageText.setText(message == null ? context.getString(R.string.text_fwd_msg_deleted) : message.getContent());
    }
}
