/*
 * Binds users to user_info_cardview rows, filling the avatar, nickname, description, four counters
 * and a follow button. The follow button is hidden on the current user's own card and shown
 * selected when the user is already followed. Taps on the four counters and the follow button go
 * to one listener with the clicked view and the holder, which leaves the action to the listener.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * Rows of a follow or fan list: each user's card with the follow button and the counters that open
 * their posts, pets, follows and fans.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserHolder> {

    /**
     * Receives the clicked child view, so the receiver can switch on its id, and the holder, which
     * gives the position.
     */
    public interface OnItemChildClickListener {
        void onItemChildClick(View v, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<UserVO> users;
    private OnItemChildClickListener listener;

    /**
     * @param listOwner the user whose follows or fans are listed
     */
    public UserListAdapter(Context context, List<UserVO> users, UserVO listOwner) {
        this.context = context;
        this.users = users;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserHolder(LayoutInflater.from(context).inflate(R.layout.user_info_cardview, parent, false));
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        UserVO user = users.get(position);
        AppUtils.showAvatar(user, holder.avatar);
        holder.nickName.setText(user.getNickname());
        holder.desc.setText(user.getDesc());
        // Each count goes through its own format string, so the label around the number comes from
        // resources.
        holder.posts.setText(context.getString(R.string.user_info_posts, user.getMessageCount()));
        holder.follows.setText(context.getString(R.string.user_info_follows, user.getFollowCount()));
        holder.fans.setText(context.getString(R.string.user_info_fans, user.getFansCount()));
        holder.pets.setText(context.getString(R.string.user_info_pets, user.getPetCount()));
        // Compared with the signed-in user from the application instance, so the button hides only
        // on that user's own card.
        boolean self = AppUtils.isSameUser(user, MaoMaoApplication.getInstance().getCurrentUser());
        holder.followButton.setVisibility(self ? View.GONE : View.VISIBLE);
        // Only the exact string "true" marks the button selected; null or any other value shows
        // the unselected state. Visibility and selection are set on every bind, so a recycled
        // holder never keeps the previous user's state.
        holder.followButton.setSelected("true".equals(user.getIsFollowed()));
    }

    public class UserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView avatar;
        final TextView nickName;
        final TextView desc;
        final TextView posts;
        final TextView follows;
        final TextView fans;
        final TextView pets;
        final View followButton;

        UserHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imgview_user_avatar);
            nickName = itemView.findViewById(R.id.txtview_user_nick_name);
            desc = itemView.findViewById(R.id.txtview_user_desc);
            posts = itemView.findViewById(R.id.txtview_user_info_posts);
            follows = itemView.findViewById(R.id.txtview_user_info_follows);
            fans = itemView.findViewById(R.id.txtview_user_info_fans);
            pets = itemView.findViewById(R.id.txtview_user_info_pets);
            followButton = itemView.findViewById(R.id.btn_follow);
            // The avatar, the name and the row itself get no listener, so taps on them are not
            // reported.
            for (View v : new View[]{posts, follows, fans, pets, followButton}) {
                v.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemChildClick(v, this);
            }
        }
    }
}
