/*
 * Binds MessageUserRelnVO rows into the shared ReplyHolder with the item_msg_reply layout. Each
 * row hands ReplyHolder.bind the user, a fixed liked-your-message text, the formatted operation
 * time and the liked message. Click handling is supplied per holder by an anonymous subclass that
 * forwards to the OnMessageUserClickListener.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welneto.maomao.R;
import com.welneto.maomao.model.MessageUserRelnVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * Likes on the user's messages: who liked which message, and when.
 */
public class MessageUserAdapter extends RecyclerView.Adapter<ReplyHolder> {

    public interface OnMessageUserClickListener {
        void onItemChildClick(View v, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<MessageUserRelnVO> relations;
    private OnMessageUserClickListener listener;

    public MessageUserAdapter(Context context, List<MessageUserRelnVO> relations) {
        this.context = context;
        this.relations = relations;
    }

    public void setOnMessageUserClickListener(OnMessageUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return relations.size();
    }

    @Override
    public ReplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ReplyHolder is extended here so onClick reaches this adapter's listener. The field is
        // read at click time, so a listener set after the rows exist is still used.
        return new ReplyHolder(LayoutInflater.from(context).inflate(R.layout.item_msg_reply, parent, false)) {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemChildClick(v, this);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(ReplyHolder holder, int position) {
        MessageUserRelnVO relation = relations.get(position);
        // The same text_liked_your_message string is used for every row; only the user, time and
        // message vary.
        holder.bind(context, relation.getUser(), context.getString(R.string.text_liked_your_message),
                AppUtils.formatPostTime(context, relation.getOperateDate()), relation.getMessage());
    }
}
