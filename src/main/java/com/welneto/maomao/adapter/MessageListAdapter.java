/*
 * Binds each MessageVO into an item_message row: poster, time, text, a thumbnail grid rebuilt on
 * each bind, an optional forwarded-message box and the three counters. The holder wires a fixed
 * set of child views to one click callback, so the ItemChildClickListener chooses the action from
 * the clicked view's id and finds the message through the holder's position. Long clicks on the
 * whole row go to a separate listener.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneto.maomao.R;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * Message list rows: poster, time, text, pictures, the forwarded message and the forward, comment
 * and like counts. Clicks on the row and its parts go to the ItemChildClickListener.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageHolder> {

    public interface ItemChildClickListener {
        void onItemChildClick(View v, RecyclerView.ViewHolder holder);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View v, RecyclerView.ViewHolder holder);
    }

    /**
     * Rows give access to their like count view, so a like can be shown before the list reloads.
     */
    public interface LikeCountProvider {
        TextView getLikeCountView();
    }

    private final Context context;
    /**
     * The caller's list itself is used. getItemCount and onBindViewHolder read it directly, so any
     * change to it needs a matching notify call on the adapter.
     */
    private final List<MessageVO> messages;
    private ItemChildClickListener itemChildClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public MessageListAdapter(Context context, List<MessageVO> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void setItemChildClickListener(ItemChildClickListener listener) {
        itemChildClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        MessageVO msg = messages.get(position);
        // The poster may be null. The name then shows empty, while showAvatar receives null.
        AppUtils.showAvatar(msg.getPoster(), holder.avatar);
        holder.posterName.setText(msg.getPoster() == null ? "" : msg.getPoster().getNickname());
        holder.postTime.setText(AppUtils.formatPostTime(context, msg.getPostedDate()));
        holder.text.setText(msg.getContent());
        // Rebuilt on every bind because the holder is reused across messages.
        showImages(msg.getImages(), holder.imageGrid);
        // The box is shown whenever the message has a forward id, even when the forwarded object
        // is missing. In that case the poster name is empty and text_fwd_msg_deleted stands in for
        // the text.
        if (msg.getFwMsgId() != null) {
            holder.fwdMessage.setVisibility(View.VISIBLE);
            MessageVO fwMsg = msg.getFwMsgVO();
            holder.fwdPosterName.setText(fwMsg == null || fwMsg.getPoster() == null ? "" : fwMsg.getPoster().getNickname());
            holder.fwdText.setText(fwMsg == null ? context.getString(R.string.text_fwd_msg_deleted) : fwMsg.getContent());
        } else {
            // Hidden explicitly so a reused holder does not keep the box from an earlier forward.
            holder.fwdMessage.setVisibility(View.GONE);
        }
        holder.forwardCount.setText(String.valueOf(msg.getForwardCount()));
        holder.commentCount.setText(String.valueOf(msg.getCommentCount()));
        holder.likeCount.setText(String.valueOf(msg.getLikeCount()));
        // Liked is a string flag. Only the exact value "true" activates the counter; null or any
        // other value leaves it inactive.
        holder.likeCount.setActivated("true".equals(msg.getLiked()));
    }

    private void showImages(List<ImageInfoVO> images, GridLayout grid) {
        // Clears the thumbnails of whichever message this grid showed before.
        grid.removeAllViews();
        if (AppUtils.isListEmpty(images)) {
            grid.setVisibility(View.GONE);
            return;
        }
        grid.setVisibility(View.VISIBLE);
        // One pixel size serves as width, height and the size passed to getResizedImageUrl, so
        // every thumbnail is square. For example, a 100 px dimension gives 100x100 cells and a URL
        // resized to 100 by 100.
        int size = context.getResources().getDimensionPixelSize(R.dimen.msg_thumbnail_size);
        for (ImageInfoVO image : images) {
            // Inflated against the grid without being attached, then added with fresh square
            // layout params that replace the layout's own.
            ImageView iv = (ImageView) LayoutInflater.from(context).inflate(R.layout.simple_imgview, grid, false);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            grid.addView(iv, lp);
            // Loads asynchronously with the default options set in the application, so the
            // placeholder shows until the thumbnail arrives.
            ImageLoader.getInstance().displayImage(AppUtils.getResizedImageUrl(image.getUri(), size, size), iv);
        }
    }

    /**
     * An inner class, so its clicks reach the adapter's current listeners.
     */
    public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener, LikeCountProvider {
        final ImageView avatar;
        final TextView posterName;
        final TextView postTime;
        final TextView text;
        final GridLayout imageGrid;
        final View fwdMessage;
        final TextView fwdPosterName;
        final TextView fwdText;
        final TextView forwardCount;
        final TextView commentCount;
        final TextView likeCount;

        MessageHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.imgview_user_avatar);
            posterName = (TextView) itemView.findViewById(R.id.txtview_poster_name);
            postTime = (TextView) itemView.findViewById(R.id.txtview_post_datetime);
            text = (TextView) itemView.findViewById(R.id.message_text);
            imageGrid = (GridLayout) itemView.findViewById(R.id.message_img_grid);
            fwdMessage = itemView.findViewById(R.id.fwd_message);
            fwdPosterName = (TextView) itemView.findViewById(R.id.fwd_txtview_poster_name);
            fwdText = (TextView) itemView.findViewById(R.id.fwd_message_text);
            forwardCount = (TextView) itemView.findViewById(R.id.txtview_forward_count);
            commentCount = (TextView) itemView.findViewById(R.id.txtview_comment_count);
            likeCount = (TextView) itemView.findViewById(R.id.txtview_like_count);
            // Every id here must exist in item_message, because each findViewById result has
            // setOnClickListener called on it. All of these views share this holder as their click
            // listener.
            int[] clickable = {R.id.message_item_container, R.id.imgview_user_avatar, R.id.txtview_poster_name,
                    R.id.imgview_msg_extra_action, R.id.fwd_message, R.id.frame_layout_forward,
                    R.id.frame_layout_comment, R.id.frame_layout_like};
            for (int id : clickable) {
                itemView.findViewById(id).setOnClickListener(this);
            }
            // Only the row root takes long clicks; the child views keep their own click handling.
            itemView.setOnLongClickListener(this);
        }

        @Override
        public TextView getLikeCountView() {
            return likeCount;
        }

        @Override
        public void onClick(View v) {
            if (itemChildClickListener != null) {
                itemChildClickListener.onItemChildClick(v, this);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, so the long press is not consumed.
            return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(v, this);
        }
    }
}
