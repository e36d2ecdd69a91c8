/*
 * Binds PetShopCommentVO rows into item_petshop_comment. Clicks on the row, the avatar and the
 * name go, with the holder, to one OnItemViewClickListener. That listener can tell them apart by
 * view id and find the comment by position. The author is optional: a null user leaves the name
 * empty.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welneto.maomao.R;
import com.welneto.maomao.model.PetShopCommentVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * Comments on a pet shop: author, rating, text and time.
 */
public class PetShopCommentAdapter extends RecyclerView.Adapter<PetShopCommentAdapter.CommentHolder> {

    public interface OnItemViewClickListener {
        void onItemViewClick(View v, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<PetShopCommentVO> comments;
    private OnItemViewClickListener listener;

    public PetShopCommentAdapter(Context context, List<PetShopCommentVO> comments) {
        this.context = context;
        this.comments = comments;
    }

    public void setListener(OnItemViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentHolder(LayoutInflater.from(context).inflate(R.layout.item_petshop_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, int position) {
        PetShopCommentVO comment = comments.get(position);
        // showAvatar receives the user even when it is null.
        AppUtils.showAvatar(comment.getUser(), holder.avatar);
        holder.name.setText(comment.getUser() == null ? "" : comment.getUser().getNickname());
        holder.rating.setRating(comment.getRating());
        holder.content.setText(comment.getContent());
        // The time text comes from AppUtils.formatPostTime, the same helper the message lists use.
        holder.date.setText(AppUtils.formatPostTime(context, comment.getCommentDate()));
    }

    /**
     * An inner class, so clicks read the adapter's listener at click time; setListener can still
     * be called after the rows exist.
     */
    public class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView avatar;
        final TextView name;
        final RatingBar rating;
        final TextView content;
        final TextView date;

        CommentHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.imgview_user_avatar);
            name = (TextView) itemView.findViewById(R.id.txtview_poster_name);
            rating = (RatingBar) itemView.findViewById(R.id.petshop_comment_rating);
            content = (TextView) itemView.findViewById(R.id.txtview_comment_content);
            date = (TextView) itemView.findViewById(R.id.txtview_post_datetime);
            // The avatar and name get their own listeners, so their clicks reach the listener as
            // those views rather than as the row.
            itemView.setOnClickListener(this);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemViewClick(v, this);
            }
        }
    }
}
