/*
 * Edits one field of the current user's profile, chosen by itemId, which holds the string resource
 * id of that field's label: real name, ID number, gender or birthday. onCreateView sets up either
 * the shared text field or the gender spinner and shows it through a ViewAnimator. The save menu
 * item writes birthday and gender to the locally stored user and closes the screen at once. Real
 * name and ID number are sent to the server as JSON, and onRequestComplete passes the returned
 * info to the host before closing. The host activity must implement OnUserInfoUpdateListener.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.common.ui.DatePickerFragment;
import com.welneto.maomao.model.UserRealInfoVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoEditFragment extends BaseFragment implements DatePickerFragment.OnDatePickedListener {

    /**
     * Implemented by the host: onUserProfileUpdated follows a local gender or birthday save, and
     * onRealInfoUpdated receives the server's copy after a name or ID change.
     */
    public interface OnUserInfoUpdateListener {
        void onUserProfileUpdated();
        void onRealInfoUpdated(UserRealInfoVO newInfo);
    }

    private static final String ARG_ITEM_ID = "item_id";
    private static final String ARG_USER_REAL_INFO = "user_real_info";

    /**
     * This is 0 when no arguments were given, in which case none of the field cases match.
     */
    private int itemId;
    /**
     * Fetched from the application in the constructor; onCreateView reads gender and birthday from
     * it, and onDateSet writes the birthday back to it.
     */
    private UserVO currentUser;
    /**
     * May be null when the user has no real info yet; onOptionsItemSelected creates an empty one
     * before the first save.
     */
    private UserRealInfoVO userRealInfo;
    private OnUserInfoUpdateListener listener;
    private EditText inputField;
    private Spinner genderSpinner;

    public static UserInfoEditFragment newInstance(int id, UserRealInfoVO userRealInfo) {
        UserInfoEditFragment fragment = new UserInfoEditFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, id);
        args.putSerializable(ARG_USER_REAL_INFO, userRealInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public UserInfoEditFragment() {
        currentUser = MaoMaoApplication.getInstance().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_user_info_crud, container, false);

        ViewAnimator viewAnimator = rootView.findViewById(R.id.view_animator_user_info);
        inputField = rootView.findViewById(R.id.edittxt_user_info_text);
        // Child 0 of the animator holds the text field and child 1 holds the spinner; only gender
        // uses the spinner.
        switch (itemId) {
            case R.string.user_real_name:
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                inputField.setText(userRealInfo == null ? "" : userRealInfo.getRealName());
                // The real name is limited to 20 characters while typing.
                inputField.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(20)});
                viewAnimator.setDisplayedChild(0);
                break;

            // No input type or length limit is set for the ID number; the format is checked only
            // on save.
            case R.string.user_id_num:
                inputField.setText(userRealInfo == null ? "" : userRealInfo.getIdNum());
                viewAnimator.setDisplayedChild(0);
                break;

            case R.string.user_gender:
                genderSpinner = rootView.findViewById(R.id.spinner_user_info_chooser);
                List<String> genders = Arrays.asList(getResources().getStringArray(R.array.gender_type));
                ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, genders);
                genderSpinner.setAdapter(genderAdapter);
                String gender = currentUser.getGender();
                // Maps the stored gender to a spinner position: "male" to 1, "female" to 2, and
                // anything else, including null, to 0. The save branch reverses the same mapping.
                int position = "male".equals(gender) ? 1 : "female".equals(gender) ? 2 : 0;
                genderSpinner.setSelection(position);
                viewAnimator.setDisplayedChild(1);
                break;

            case R.string.user_birthday:
                // The birthday is picked from a dialog instead of typed
                inputField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerFragment dialog = DatePickerFragment.newInstance(0);
                        dialog.setListener(UserInfoEditFragment.this);
                        dialog.show(getFragmentManager(), "datePicker");
                    }
                });
                // Removing the key listener stops typing, so only the date picker can change the
                // value.
                inputField.setKeyListener(null);
                Date date = DateUtils.parseDate(currentUser.getBirthday());
                String dateStr = DateUtils.formatDate(date, "yyyy-MM-dd");
                inputField.setText(dateStr);
                viewAnimator.setDisplayedChild(0);
                break;

            default: break;
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnUserInfoUpdateListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnUserInfoUpdateListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnUserInfoUpdateListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnUserInfoUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the save and clear items appear.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            itemId = getArguments().getInt(ARG_ITEM_ID);
            userRealInfo = (UserRealInfoVO) getArguments().getSerializable(ARG_USER_REAL_INFO);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Orders 50 and 51 place save ahead of clear, and both always show in the action bar.
        MenuItem item = menu.add(Menu.NONE, R.id.menuitem_save_userinfo, 50,
                R.string.title_action_save);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, R.id.menuitem_clear_userinfo, 51,
                R.string.title_action_clear);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onDateSet(String date, int requestCode) {
        // The picker returns "yyyy-MM-dd"; it is converted to "yyyyMMdd HH:mm:ss" for the stored
        // user. The birthday is set on the user as soon as it is picked, and saving only persists
        // it.
        String apiDate = DateUtils.formatDate(DateUtils.parseDate(date, "yyyy-MM-dd"),
                "yyyyMMdd HH:mm:ss");
        inputField.setText(date);
        currentUser.setBirthday(apiDate);
        MaoMaoApplication.getInstance().getCurrentUser().setBirthday(apiDate);
    }

    @Override
    public void onRequestComplete(boolean result, Object data, ResponseInfo extra) {
        super.onRequestComplete(result, data, extra);

        // Only a UserRealInfoVO payload counts as a real-info update; that class is the one the
        // save handler is built with.
        if (result) {
            if (data instanceof UserRealInfoVO) {
                listener.onRealInfoUpdated((UserRealInfoVO) data);
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action hides the keyboard first.
        AppUtils.hideKeyboard(activity);

        int id = item.getItemId();

        // Read for every menu item, even when the spinner rather than the text field is on screen.
        String value = inputField.getText().toString();

        UserVO user = MaoMaoApplication.getInstance().getCurrentUser();
        // Makes sure there is an object for the name or ID setters to write into.
        if (userRealInfo == null) {
            userRealInfo = new UserRealInfoVO();
        }

        switch (id) {
            case R.id.menuitem_save_userinfo:
                switch (itemId) {
                    case R.string.user_real_name:
                        userRealInfo.setRealName(value);
                        break;

                    case R.string.user_id_num:
                        // An invalid ID shows a toast and returns true, which keeps the screen
                        // open and sends nothing.
                        if (AppUtils.isValidIdCard(value)) {
                            userRealInfo.setIdNum(value);
                        } else {
                            Toast.makeText(activity, R.string.toast_id_num_format_incorrect, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        break;

                    // The birthday was already written to the user in onDateSet, so nothing is
                    // copied here.
                    case R.string.user_birthday:
                        break;

                    case R.string.user_gender:
                        int selected = genderSpinner.getSelectedItemPosition();
                        // Position 0 saves the gender as null, the reverse of the mapping in
                        // onCreateView.
                        user.setGender(selected == 1 ? "male" : selected == 2 ? "female" : null);
                        break;

                    // An unknown field id hands the event to the base class without saving.
                    default:
                        return super.onOptionsItemSelected(item);
                }

                // Birthday and gender are saved locally and close the screen here; name and ID
                // changes are sent to the server, whose reply closes it in onRequestComplete.
                if (itemId == R.string.user_birthday || itemId == R.string.user_gender) {
                    MaoMaoApplication.getInstance().saveCurrentUser();
                    listener.onUserProfileUpdated();
                    getFragmentManager().popBackStack();
                } else {
                    Map<String, String> params = new HashMap<>();
                    // The whole real-info object goes as JSON under "realInfoVO". When only the
                    // name is edited, the ID number from the arguments is sent along with it
                    // unchanged.
                    params.put("realInfoVO", new Gson().toJson(userRealInfo));
                    ApiResponseHandler handler = new ApiResponseHandler(activity, UserRealInfoVO.class,
                            R.string.toast_user_info_upd_successful, R.string.toast_user_info_upd_failed);
                    handler.setListener(this);
                    MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.POST,
                            "https://www.petcare.example/app/rest/user/updateRealInfo", handler, handler, params));
                }

                return true;

            case R.id.menuitem_clear_userinfo:
                // Clear empties only the text field; the spinner and the stored user stay as they
                // are.
                inputField.setText("");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment no longer holds the host activity.
        listener = null;
    }
}
