/*
 * Shows one mixed list under a message, choosing the row kind from each item's class.
 * getItemViewType maps comments, messages and anything else to three view types, and
 * onCreateViewHolder picks a layout for each type. onBindViewHolder casts the item again to fill
 * the name, avatar, text and time. Clicks on a row, its avatar or its name are passed, with the
 * holder, to the ItemClickListener.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneto.maomao.R;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.MsgCommentVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * The list under a message: its comments (view type 401), forwards (402) or likers (403),
 * whichever kind the list currently holds.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ItemHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder viewHolder);
    }

    private final Context context;
    /**
     * Every item must be a MsgCommentVO, a MessageVO or a UserVO, because anything else is cast to
     * UserVO when it is bound.
     */
    private final List<Object> items;
    private ItemClickListener itemClickListener;

    public MessageAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof MsgCommentVO) {
            return 401;
        } else if (item instanceof MessageVO) {
            return 402;
        }
        return 403;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 401 and 402 both use the item_msg_comment layout.
        int layout = viewType == 403 ? R.layout.item_like_user : R.layout.item_msg_comment;
        return new ItemHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Object item = items.get(position);
        UserVO user;
        if (item instanceof MsgCommentVO) {
            MsgCommentVO comment = (MsgCommentVO) item;
            user = comment.getCommenter();
            String content = comment.getContent();
            // A comment aimed at another user goes through text_reply_to, with that user's
            // nickname and the comment text as the format arguments.
            if (comment.getCommentOnUser() != null) {
                content = context.getString(R.string.text_reply_to, comment.getCommentOnUser().getNickname(), content);
            }
            holder.content.setText(content);
            holder.date.setText(AppUtils.formatPostTime(context, comment.getCommentDate()));
        } else if (item instanceof MessageVO) {
            MessageVO forward = (MessageVO) item;
            user = forward.getPoster();
            holder.content.setText(forward.getContent());
            holder.date.setText(AppUtils.formatPostTime(context, forward.getPostedDate()));
        } else {
            // Likers carry no text or time, so only the name and avatar are set for this row kind.
            user = (UserVO) item;
        }
        // A missing user shows an empty name, and showAvatar is still called with null.
        holder.name.setText(user == null ? "" : user.getNickname());
        AppUtils.showAvatar(user, holder.avatar);
    }

    /**
     * An inner, non-static class, so that clicks read the adapter's current itemClickListener.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView avatar;
        final TextView name;
        final TextView content;
        final TextView date;

        ItemHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.imgview_user_avatar);
            name = (TextView) itemView.findViewById(R.id.txtview_poster_name);
            content = (TextView) itemView.findViewById(R.id.txtview_comment_content);
            date = (TextView) itemView.findViewById(R.id.txtview_post_datetime);
            itemView.setOnClickListener(this);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, this);
            }
        }
    }
}
