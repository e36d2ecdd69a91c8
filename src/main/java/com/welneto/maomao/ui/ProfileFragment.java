package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The personal tab: the logged-in user's card, where the user's own screens start, and the avatar
 * change. Screens that need a login send a guest to the login screen.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    public interface ProfileUpdateListener {
        void onUserUpdated();
    }

    private ProfileUpdateListener listener;
    private View rootView;
    private Uri cameraImageUri;
    private String pendingAvatarPath;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileUpdateListener) {
            listener = (ProfileUpdateListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_profile, container, false);
            int[] clickable = {R.id.imgview_user_avatar, R.id.txtview_user_nick_name, R.id.txtview_user_info_posts,
                    R.id.txtview_user_info_follows, R.id.txtview_user_info_fans, R.id.txtview_user_info_pets,
                    R.id.profile_user_info, R.id.profile_orders, R.id.profile_pictures, R.id.profile_at_me,
                    R.id.profile_comments, R.id.profile_likes, R.id.profile_about};
            for (int id : clickable) {
                rootView.findViewById(id).setOnClickListener(this);
            }
            rootView.findViewById(R.id.btn_follow).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showUser();
    }

    private void showUser() {
        UserVO user = loggedInUser();
        ImageView avatar = rootView.findViewById(R.id.imgview_user_avatar);
        File avatarFile = new File(activity.getFilesDir(), "user_avatar.jpg");
        if (user != null && avatarFile.exists()) {
            avatar.setImageBitmap(BitmapFactory.decodeFile(avatarFile.getPath()));
        } else {
            AppUtils.showAvatar(user, avatar);
        }
        ((TextView) rootView.findViewById(R.id.txtview_user_nick_name)).setText(user == null
                ? getString(R.string.text_click_to_login) : user.getNickname());
        ((TextView) rootView.findViewById(R.id.txtview_user_desc)).setText(user == null ? "" : user.getDesc());
        ((TextView) rootView.findViewById(R.id.txtview_user_info_posts)).setText(
                getString(R.string.user_info_posts, user == null ? 0 : user.getMessageCount()));
        ((TextView) rootView.findViewById(R.id.txtview_user_info_follows)).setText(
                getString(R.string.user_info_follows, user == null ? 0 : user.getFollowCount()));
        ((TextView) rootView.findViewById(R.id.txtview_user_info_fans)).setText(
                getString(R.string.user_info_fans, user == null ? 0 : user.getFansCount()));
        ((TextView) rootView.findViewById(R.id.txtview_user_info_pets)).setText(
                getString(R.string.user_info_pets, user == null ? 0 : user.getPetCount()));
    }

    private UserVO loggedInUser() {
        MaoMaoApplication app = MaoMaoApplication.getInstance();
        return app.isLoggedIn() ? app.getCurrentUser() : null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_about) {
            startActivity(new Intent(activity, AboutActivity.class));
            return;
        }
        UserVO user = loggedInUser();
        if (user == null) {
            AppUtils.showNeedLoginDialog(activity);
            return;
        }
        Intent intent = null;
        switch (v.getId()) {
            case R.id.imgview_user_avatar:
                PopupMenu popup = new PopupMenu(activity, v);
                popup.getMenuInflater().inflate(R.menu.popup_avatar_picker, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();
                break;
            case R.id.txtview_user_nick_name:
            case R.id.profile_user_info:
                intent = new Intent(activity, UserInfoActivity.class);
                break;
            case R.id.txtview_user_info_posts:
                intent = new Intent(activity, UserDetailActivity.class);
                intent.putExtra("com.welneto.maomao.extra_uservo", user);
                break;
            case R.id.txtview_user_info_follows:
            case R.id.txtview_user_info_fans:
                intent = new Intent(activity, UserListActivity.class);
                intent.putExtra("com.welneto.maomao.extra_user_list_type",
                        v.getId() == R.id.txtview_user_info_follows ? 120 : 121);
                break;
            case R.id.txtview_user_info_pets:
                intent = new Intent(activity, PetInfoActivity.class);
                break;
            case R.id.profile_orders:
                intent = new Intent(activity, OrderActivity.class);
                break;
            case R.id.profile_pictures:
                intent = new Intent(activity, UserPictureActivity.class);
                break;
            case R.id.profile_at_me:
                intent = new Intent(activity, AtUserListActivity.class);
                break;
            case R.id.profile_comments:
                intent = new Intent(activity, CmtUserListActivity.class);
                break;
            case R.id.profile_likes:
                intent = new Intent(activity, LikeUserListActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        cameraImageUri = item.getItemId() == R.id.btn_avatar_picker_cam ? AppUtils.getTempImageUri() : null;
        Intent intent = AppUtils.newImagePickerIntent(cameraImageUri);
        if (AppUtils.canResolveIntent(intent)) {
            startActivityForResult(intent, 11);
        } else {
            Toast.makeText(activity, R.string.no_app_to_perform_this_action, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = requestCode == 11 && resultCode == Activity.RESULT_OK
                ? AppUtils.getPickedImagePath(activity, data, cameraImageUri) : null;
        if (AppUtils.isEmpty(path) || !new File(path).exists()) {
            return;
        }
        pendingAvatarPath = path;
        Map<String, String> params = new HashMap<>();
        params.put("userVO", new Gson().toJson(MaoMaoApplication.getInstance().getCurrentUser()));
        Map<String, File> files = new HashMap<>();
        files.put("1", new File(path));
        ApiResponseHandler handler = new ApiResponseHandler(activity, UserVO.class,
                R.string.toast_user_info_upd_successful, R.string.toast_user_info_upd_failed);
        handler.setListener(this);
        AppUtils.showProgressDialog(activity, R.string.loading_text_uploading, true);
        MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.POST,
                "https://www.petcare.example/app/rest/user/update", handler, handler, params, files));
    }

    @Override
    public void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(success, result, responseInfo);
        if (success && result instanceof UserVO) {
            MaoMaoApplication.getInstance().setCurrentUser((UserVO) result);
            MaoMaoApplication.getInstance().saveCurrentUser();
            // The uploaded picture becomes the cached avatar that the login screen drops when
            // another user logs in.
            AppUtils.saveBitmap(AppUtils.decodeScaledBitmap(pendingAvatarPath),
                    new File(activity.getFilesDir(), "user_avatar.jpg").getPath());
            showUser();
            if (listener != null) {
                listener.onUserUpdated();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
