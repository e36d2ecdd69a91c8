/*
 * Binds MsgCommentVO rows into the shared ReplyHolder with the item_msg_reply layout.
 * ReplyHolder.bind receives the commenter, the comment text, its formatted time and the message
 * commented on. An anonymous ReplyHolder subclass per row forwards clicks, with the holder, to the
 * OnItemClickListener.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welneto.maomao.R;
import com.welneto.maomao.model.MsgCommentVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * Comments on the user's messages: the commenter, the comment and the message it is on.
 */
public class MsgCommentAdapter extends RecyclerView.Adapter<ReplyHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, RecyclerView.ViewHolder viewHolder);
    }

    private final Context context;
    private final List<MsgCommentVO> comments;
    private OnItemClickListener onItemClickListener;

    public MsgCommentAdapter(Context context, List<MsgCommentVO> comments) {
        this.context = context;
        this.comments = comments;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public ReplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener field is read when the click happens, so a listener set after the rows are
        // created is still used.
        return new ReplyHolder(LayoutInflater.from(context).inflate(R.layout.item_msg_reply, parent, false)) {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, this);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(ReplyHolder holder, int position) {
        MsgCommentVO comment = comments.get(position);
        // Unlike the like list, the text shown here is the comment's own content, so each row's
        // text differs.
        holder.bind(context, comment.getCommenter(), comment.getContent(),
                AppUtils.formatPostTime(context, comment.getCommentDate()), comment.getMessage());
    }
}
