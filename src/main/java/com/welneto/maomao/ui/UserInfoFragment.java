/*
 * Shows the current user's profile as a sectioned list and sends edits back to the server.
 * refreshItems rebuilds the rows from the cached current user plus the real-name details, which
 * onRefresh fetches once when the view is first made. Tapping a row replaces this fragment with an
 * editor on the back stack; the mobile number has its own screen. markInfoUpdated raises a flag,
 * and the save menu action needs that flag before it posts the whole current user as JSON.
 * requestType is set just before each request is queued, and it tells onRequestComplete whether a
 * reply holds real info or the saved user.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.UserInfoAdapter;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.LevelVO;
import com.welneto.maomao.model.TypeVO;
import com.welneto.maomao.model.UserRealInfoVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    /**
     * Created in onCreate only when a user is signed in; refreshItems requires it to be non-null.
     */
    private UserInfoAdapter adapter;
    /**
     * Rows shown by the adapter. refreshItems clears and refills this same list, so the instance
     * handed to the adapter is never replaced.
     */
    private List<UserInfoAdapter.UserInfoItem> items = new ArrayList<UserInfoAdapter.UserInfoItem>();
    /**
     * Positions within items of the section header rows; they are rebuilt together with the rows.
     */
    private List<Integer> sectionPositions = new ArrayList<Integer>();
    /**
     * Real-name details from the server. They are null until a fetch succeeds or setRealInfo is
     * called, and until then the related rows show empty or not-submitted text.
     */
    private UserRealInfoVO realInfo;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by markInfoUpdated; while it is false the save action only shows a toast.
     */
    private boolean infoUpdated = false;

    // 105: retrieving real info, 120: updating user info
    private int requestType = 105;

    /**
     * Kept across view recreation so the list, its listeners and the first refresh are set up only
     * once.
     */
    private View rootView;

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnUserInfoUpdListener listener;

    public UserInfoFragment() {
    }

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * Rebuilds all sixteen rows in three sections and notifies the adapter. Header rows are the
     * one-argument items. Every other row pairs a title with a value and its title resource id,
     * which onItemClick uses to choose an editor. Headers land at positions 0, 6 and 12, because
     * they are followed by five, five and three rows. Needs a signed-in user and a non-null
     * adapter.
     */
    private void refreshItems() {
        UserVO userVO = MaoMaoApplication.getInstance().getCurrentUser();
        LevelVO levelVO = userVO.getLevel();
        TypeVO typeVO = userVO.getType();

        items.clear();
        sectionPositions.clear();

        // user real information
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_real_info)));
        // Records the position of the header just added, here 0.
        sectionPositions.add(items.size() - 1);

        // The mobile number comes from the user itself; the id number and real name come from
        // realInfo.
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_mobile_num),
                userVO.getMobile() == null ? "" : userVO.getMobile(), R.string.user_mobile_num));
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_id_num),
                realInfo == null ? "" : realInfo.getIdNum(), R.string.user_id_num));
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_real_name),
                realInfo == null ? "" : realInfo.getRealName(), R.string.user_real_name));

        // "male" and "female" map to their labels; any other value, null included, shows the
        // undefined label.
        String gender = userVO.getGender();
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_gender),
                "male".equals(gender) ? getString(R.string.user_gender_male) :
                        ("female".equals(gender) ? getString(R.string.user_gender_female) :
                                getString(R.string.user_gender_male_undefined)), R.string.user_gender));

        // Birthday keeps only the date part; the registration and last-login times below also keep
        // hours and minutes.
        String birthday = DateUtils.formatDate(
                DateUtils.parseDate(userVO.getBirthday()), "yyyy-MM-dd");
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_birthday),
                birthday, R.string.user_birthday));

        // platform account information
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_platform_info)));
        sectionPositions.add(items.size() - 1);

        // Without realInfo the status reads not submitted. Otherwise "true" reads verified,
        // "verifying" reads under review, and any other value reads not verified.
        String statusStr = getString(R.string.user_status_not_submit);
        if (realInfo != null) {
            String verifiedStatus = realInfo.getVerified();
            statusStr = "true".equals(verifiedStatus) ? getString(R.string.user_status_verified_true) :
                    ("verifying".equals(verifiedStatus) ? getString(R.string.user_status_verified_verifying) :
                            getString(R.string.user_status_verified_false));
        }
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_verify_status),
                statusStr, R.string.user_verify_status));
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_level),
                levelVO == null ? "" : levelVO.getName(), R.string.user_level));
        // The point count is turned into text by concatenating it with an empty string.
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_point),
                userVO.getPoint() + "", R.string.user_point));
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_type),
                typeVO == null ? "" : typeVO.getDesc(), R.string.user_type));

        String regDate = DateUtils.formatDate(DateUtils.parseDate(userVO.getRegisterDate()),
                "yyyy-MM-dd HH:mm");
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.user_register_dt),
                regDate, R.string.user_register_dt));

        // last login information
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.my_last_login_info)));
        sectionPositions.add(items.size() - 1);

        String lastLoginDate = DateUtils.formatDate(DateUtils.parseDate(userVO.getLastLoginDate()),
                "yyyy-MM-dd HH:mm");
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.my_last_login_dt),
                lastLoginDate, R.string.my_last_login_dt));
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.my_last_login_ip),
                userVO.getLastLoginIp(), R.string.my_last_login_ip));
        items.add(new UserInfoAdapter.UserInfoItem(getString(R.string.my_last_login_method),
                userVO.getLastLoginPlatform(), R.string.my_last_login_method));

        // Tells the list to redraw from the refilled rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Raises the flag the save action checks, then redraws the rows from the cached current user
     * so a change made to it shows at once.
     */
    public void markInfoUpdated() {
        infoUpdated = true;
        refreshItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; later calls, such as when the back stack returns here,
        // reuse the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_user_info_list, container, false);
            ListView listView = rootView.findViewById(R.id.user_info_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1,
                    R.color.swipe_refresh_color_2,
                    R.color.swipe_refresh_color_3);
            swipeRefreshLayout.setOnRefreshListener(this);

            // Posted so it runs after the layout is attached; it shows the spinner and starts the
            // real-info fetch the same way a pull would.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws if the host does not implement OnUserInfoUpdListener, so a wrong host fails as
        // soon as it attaches.
        try {
            listener = (OnUserInfoUpdListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUserInfoUpdListener");
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Same cast and message for platforms that call the Context overload.
        try {
            listener = (OnUserInfoUpdListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUserInfoUpdListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where the save action is added.
        setHasOptionsMenu(true);

        // With no signed-in user no adapter is made, and the list is left without one.
        if (MaoMaoApplication.getInstance().getCurrentUser() != null) {
            adapter = new UserInfoAdapter(activity, items, sectionPositions);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Save item with order 50, always shown in the action bar.
        menu.add(Menu.NONE, R.id.menuitem_save_userinfo_all, 50, R.string.title_action_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Replaces the real-name details and redraws the rows.
     */
    public void setRealInfo(UserRealInfoVO userRealInfoVO) {
        this.realInfo = userRealInfoVO;
        refreshItems();
    }

    @Override
    public void onRequestComplete(boolean successful, Object result, ResponseInfo respInfo) {
        super.onRequestComplete(successful, result, respInfo);
        // Stops the spinner for every reply, whether it succeeded or failed.
        swipeRefreshLayout.setRefreshing(false);
        if (successful) {
            switch (requestType) {
                case 105:
                    // A reply of another type leaves the earlier realInfo in place. Either way,
                    // pull-to-refresh is turned off after the first successful fetch.
                    if (result instanceof UserRealInfoVO) {
                        realInfo = (UserRealInfoVO)result;
                    }
                    swipeRefreshLayout.setEnabled(false);
                    // a reply that comes after a recreation finds this fragment gone
                    if (isAdded()) {
                        refreshItems();
                    }
                    break;

                case 120:
                    // The saved user replaces the cached one; the list is not redrawn here.
                    if (result instanceof UserVO) {
                        MaoMaoApplication.getInstance().setCurrentUser((UserVO) result);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch(requestType) {
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; items this fragment does not own are passed to the base
        // class.
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.menuitem_save_userinfo_all:
                // Save goes ahead only after markInfoUpdated and with a network connection; in
                // every other case a toast is shown and nothing is sent.
                if (infoUpdated == false) {
                    Toast.makeText(activity, R.string.toast_no_info_updated, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, getString(R.string.toast_no_network_connection),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The whole current user is sent as one JSON string under the userVO key,
                        // so the server receives every field, not just the edited one.
                        Gson gson = new Gson();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("userVO", gson.toJson(MaoMaoApplication.getInstance().getCurrentUser()));
                        ApiResponseHandler responseHandler = new ApiResponseHandler(activity, UserVO.class,
                                R.string.toast_user_info_upd_successful, R.string.toast_user_info_upd_failed);
                        responseHandler.setListener(this);
                        MultipartJsonRequest userInfoUpdateRequest = new MultipartJsonRequest(Request.Method.POST,
                                "https://www.petcare.example/app/rest/user/update", responseHandler, responseHandler, params);
                        // Set before queueing so the reply is treated as a saved user.
                        requestType = 120;
                        MaoMaoApplication.addToRequestQueue(userInfoUpdateRequest);
                        AppUtils.showProgressDialog(activity, R.string.loading_text_saving, true);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * The host must implement this, as onAttach checks, though it declares no methods.
     */
    public interface OnUserInfoUpdListener {
    }

    @Override
    public void onRefresh() {
        // Without a network no request is sent, so no reply will come to stop the spinner, and it
        // has to be stopped here.
        if (!AppUtils.isNetworkAvailable(activity)) {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
        } else {
            // The reply is parsed as UserRealInfoVO; the request carries no parameters.
            ApiResponseHandler realInfoRespHandler = new ApiResponseHandler(activity, UserRealInfoVO.class);
            realInfoRespHandler.setListener(this);
            MultipartJsonRequest getRealInfoRequest = new MultipartJsonRequest(Request.Method.POST,
                    "https://www.petcare.example/app/rest/user/getRealInfo",
                    realInfoRespHandler, realInfoRespHandler);
            requestType = 105;
            MaoMaoApplication.addToRequestQueue(getRealInfoRequest);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is identified by the tag on its view, not by its position; a view without a
        // UserInfoItem tag is ignored.
        Object obj = view.getTag();
        if (obj != null && obj instanceof UserInfoAdapter.UserInfoItem) {
            UserInfoAdapter.UserInfoItem item = (UserInfoAdapter.UserInfoItem)obj;
            int titleResId = item.getTitleResId();
            // The mobile row opens the captcha and auth-code screen; every other row opens the
            // general editor with its title id and the current real info.
            if (titleResId == R.string.user_mobile_num) {
                ModifyMobileFragment fragment = ModifyMobileFragment.newInstance();
                // Replaces this fragment in the container and adds the step to the back stack
                // under the class name. Pressing back, or ModifyMobileFragment's pop after a
                // successful change, returns here to the cached view. The four animations cover
                // entering, leaving and their reverse on back.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                                R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                        .replace(R.id.user_info_container, fragment, ModifyMobileFragment.class.getSimpleName())
                        .addToBackStack(ModifyMobileFragment.class.getSimpleName())
                        .commit();
            } else {
                // Same transaction shape for the general editor, tagged with its own class name.
                UserInfoEditFragment frag = UserInfoEditFragment.newInstance(titleResId, realInfo);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                                R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                        .replace(R.id.user_info_container, frag, UserInfoEditFragment.class.getSimpleName())
                        .addToBackStack(UserInfoEditFragment.class.getSimpleName())
                        .commit();
            }

        }
    }
}
