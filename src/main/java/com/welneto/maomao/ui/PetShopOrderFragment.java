/*
 * Lets a logged-in user book a pet shop's service by choosing one of their pets, giving a mobile
 * number, an arrival date and time and optional remarks, then submitting from the options menu.
 * newInstance stores the shop and the chosen service as serialized arguments, and onCreate reads
 * them back and refuses to go on if either is missing. onCreateView builds the form once and, when
 * the user has pets, starts a GET whose reply fills the shared pets and petNames lists behind the
 * spinner. Submitting checks the fields and posts an order that holds only ids. The reply is told
 * apart by its extra code, and a successful order pops this fragment.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.common.ui.DatePickerFragment;
import com.welneto.maomao.common.ui.TimePickerFragment;
import com.welneto.maomao.model.BaseOrderVO;
import com.welneto.maomao.model.PetShopSerVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.model.PetVO;
import com.welneto.maomao.model.ServiceOrderVO;
import com.welneto.maomao.model.TypeVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 宠物店服务提交订单的 Fragment.
 */
public class PetShopOrderFragment extends BaseFragment
        implements View.OnClickListener, DatePickerFragment.OnDatePickedListener,
        TimePickerFragment.OnTimeChosenListener {
    /**
     * The inflated layout is kept across onCreateView calls, so coming back from the back stack
     * reuses the same form and any values already entered instead of inflating again.
     */
    private View rootView;
    /**
     * Child 0 shows the pet spinner, child 1 is shown when the user has no pets or the reply lists
     * none, and child 2 is shown after a failed pet request.
     */
    private ViewAnimator viewAnimator;
    private ArrayAdapter<String> petSpinnerAdapter;
    private Spinner petSpinner;
    private EditText mobileEdit;
    private TextView arrivalDateView;
    private TextView arrivalTimeView;
    private EditText remarksEdit;

    /**
     * pets and petNames stay index-aligned: the spinner shows petNames, and its selected position
     * indexes pets when the order is built, so both lists are always refilled together.
     */
    private List<PetVO> pets = new ArrayList<PetVO>();
    /**
     * Backs the spinner adapter, which holds this same list object, so it is changed in place and
     * the adapter notified rather than replaced.
     */
    private List<String> petNames = new ArrayList<String>();
    /**
     * Set from the arguments in onCreate, which throws if either this or petShop is missing, so
     * both are non-null afterwards.
     */
    private PetShopSerVO petShopSer;
    private PetShopVO petShop;

    /**
     * Rejects a null shop or service here, so the failure surfaces at the caller; the values
     * travel under the keys "petshop_vo" and "petshop_svc_vo" that onCreate reads back, which also
     * lets the framework recreate the fragment with the same data.
     */
    public static PetShopOrderFragment newInstance(PetShopVO petShopVO, PetShopSerVO petShopSerVO) {
        if (petShopSerVO == null) {
            throw new IllegalArgumentException("PetShopSerVO can not be null!");
        }

        if (petShopVO == null) {
            throw new IllegalArgumentException("PetShopVO can not be null!");
        }

        PetShopOrderFragment fragment = new PetShopOrderFragment();

        Bundle initArgs = new Bundle();
        initArgs.putSerializable("petshop_vo", petShopVO);
        initArgs.putSerializable("petshop_svc_vo", petShopSerVO);
        fragment.setArguments(initArgs);

        return fragment;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor; data is
     * supplied only through newInstance's arguments.
     */
    public PetShopOrderFragment() {
        super();
    }

    /**
     * Builds the form only on the first successful call; later calls return the stored view
     * unchanged. Relies on onCreate having set petShopSer and petShop, and on the current user for
     * the default mobile number.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_ps_svc_order, container, false);

            MaoMaoApplication app = MaoMaoApplication.getInstance();
            final UserVO user = app.getCurrentUser();
            if (!app.isLoggedIn() || user == null) {
                AppUtils.showConfirmDialog(activity, R.string.need_login, R.string.login_info_time_out);
                // Returning early leaves every view field null, and the bare view is not kept, so
                // the form is built once the user is logged in.
                View bareView = rootView;
                rootView = null;
                return bareView;
            }

            viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewanimator);
            rootView.findViewById(R.id.btn_add_pet).setOnClickListener(this);
            rootView.findViewById(R.id.btn_retry).setOnClickListener(this);

            arrivalDateView = (TextView) rootView.findViewById(R.id.arrival_date);
            arrivalDateView.setOnClickListener(this);

            arrivalTimeView = (TextView) rootView.findViewById(R.id.arrival_time);
            arrivalTimeView.setOnClickListener(this);

            // The adapter is bound to petNames before showPetsOrEmpty runs, so the pet reply can
            // refill the list and notify without touching the spinner.
            petSpinnerAdapter = new ArrayAdapter<String> (activity, R.layout.simple_spinner_item, petNames);
            petSpinner = (Spinner) rootView.findViewById(R.id.spinner_pet_info);
            petSpinner.setAdapter(petSpinnerAdapter);
            // Must come after viewAnimator and the adapter are set, since it switches the animator
            // and may start the request whose reply updates the adapter.
            showPetsOrEmpty();

            mobileEdit = (EditText) rootView.findViewById(R.id.edittxt_mobile_num);
            // Prefilled with the account's mobile number; the user may edit it before submitting.
            mobileEdit.setText(user.getMobile());

            remarksEdit = (EditText) rootView.findViewById(R.id.customer_remarks);

            TextView totalPriceView = (TextView) rootView.findViewById(R.id.total_price);
            totalPriceView.setText(petShopSer.getServicePrice());

            TextView psSvcDescView = (TextView) rootView.findViewById(R.id.petshop_svc_desc);

            // Finds the service type's description by matching its id among the shop's types; if
            // none matches, svcTypeDesc stays null when passed to the format string.
            String svcTypeDesc = null;
            for (TypeVO vo : petShop.getPetshopSers()) {
                if (vo.getId().equals(petShopSer.getServiceTypeId())) {
                    svcTypeDesc = vo.getDesc();
                    break;
                }
            }

            // Fills the petshop_svc_desc format with the type description first and the service's
            // own description second.
            String svcDesc = getString(R.string.petshop_svc_desc, svcTypeDesc, petShopSer.getServiceDesc());
            psSvcDescView.setText(svcDesc);

        }
        return rootView;
    }

    /**
     * Sends a GET with ownerId set to the current user's id; the handler parses the reply as a
     * List<PetVO> and hands it to onRequestComplete, which refills the spinner.
     */
    public void loadPets() {
        // Logged only when debug is on and the log level is at least 13.
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.info(tag, "refreshing");
        }

        if (AppUtils.isNetworkAvailable(activity)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("ownerId", MaoMaoApplication.getInstance().getCurrentUser().getId());

            // The anonymous TypeToken subclass keeps the full generic type List<PetVO>, so Gson
            // can parse the JSON array into PetVO elements; List.class alone would lose the
            // element type.
            Type listType = new TypeToken<List<PetVO>>(){}.getType();
            ApiResponseHandler handler = new ApiResponseHandler(activity, listType, -1, R.string.toast_unable_to_get_pet);
            handler.setListener(this);
            // Extra code 100 is how onRequestComplete tells the pet-list reply apart from the order
            // submission (110).
            handler.setExtraCode(100);

            MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET,
                    "https://www.petservice.example/app/rest/pet/getPetsByUser", handler, handler, params);

            MaoMaoApplication.addToRequestQueue(request);
        } else {
            // no request is sent, so nothing else ends the retry's loading dialog
            AppUtils.dismissLoadingDialog();
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the pet count stored on the current user to skip the request when it is zero: a count
     * of 0 shows child 1 directly, any positive count shows the spinner and fetches the list.
     */
    private void showPetsOrEmpty() {
        MaoMaoApplication application = MaoMaoApplication.getInstance();
        if (application.getCurrentUser().getPetCount() > 0) {
            viewAnimator.setDisplayedChild(0);
            loadPets();
        } else {
            viewAnimator.setDisplayedChild(1);
        }
    }

    /**
     * Reads the shop and service back from the arguments and throws if either is missing, so
     * onCreateView and the submit path can use them without null checks; it also enables the
     * options menu that holds the submit action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            petShopSer = (PetShopSerVO) getArguments().getSerializable("petshop_svc_vo");
            petShop = (PetShopVO) getArguments().getSerializable("petshop_vo");
        }

        if (petShopSer == null) {
            throw new IllegalArgumentException("PetShopSerVO can not be null!");
        }

        if (petShop == null) {
            throw new IllegalArgumentException("PetShopVO can not be null!");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ps_svc_order, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The date is shown exactly as the picker gives it; submit removes its dashes and parses it as
     * yyyyMMdd, so it is expected in yyyy-MM-dd form.
     */
    @Override
    public void onDateSet(String date, int pickerId) {
        arrivalDateView.setText(date);
    }

    /**
     * The base class handles the reply first; the switch then uses the extra code set when each
     * request was built: 100 for the pet list and 110 for the submitted order.
     */
    @Override
    public void onRequestComplete(boolean ok, Object object, ResponseInfo responseInfo) {
        super.onRequestComplete(ok, object, responseInfo);

        switch(responseInfo.getExtraCode()) {
            case 100:
                if (ok) {
                    // A successful reply that is not a non-empty list ends at child 1, the same as
                    // having no pets; the inner break skips that for a non-empty list.
                    if (object instanceof List) {
                        // The unchecked cast rests on loadPets having given the handler the
                        // List<PetVO> type.
                        List<PetVO> petList = (List<PetVO>) object;
                        if (petList.size() > 0) {
                            pets.clear();
                            pets.addAll(petList);

                            petNames.clear();
                            for (PetVO p : pets) {
                                petNames.add(p.getNickname());
                            }

                            petSpinnerAdapter.notifyDataSetChanged();
                            viewAnimator.setDisplayedChild(0);
                            break;
                        }
                    }
                    viewAnimator.setDisplayedChild(1);
                } else {
                    viewAnimator.setDisplayedChild(2);
                }
                break;
            case 110:
                // isAdded guards against using the fragment manager after the fragment was
                // detached while the request ran; on success the back stack is popped. Case 110
                // then falls into default, which only breaks.
                if (ok && isAdded()) {
                    getFragmentManager().popBackStack();
                }
            default:
                break;
        }
    }

    /**
     * Each failed check shows a toast and returns true, consuming the menu event without sending
     * anything; the order is posted only when every check passes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_submit:
                if (mobileEdit == null) { // the form was not built: not logged in
                    AppUtils.showConfirmDialog(activity, R.string.need_login, R.string.login_info_time_out);
                    return true;
                }
                String mobileNum = mobileEdit.getText().toString();
                if (AppUtils.isEmpty(mobileNum) || !AppUtils.isValidPhone(mobileNum)) {
                    Toast.makeText(activity, R.string.toast_wrong_mobile_num_format, Toast.LENGTH_SHORT).show();
                    return true;
                }

                int position = petSpinner.getSelectedItemPosition();
                // INVALID_POSITION is returned when the spinner has no items, as when the user has
                // no pets or the list has not loaded.
                if (position == AdapterView.INVALID_POSITION) {
                    Toast.makeText(activity, R.string.toast_pet_required, Toast.LENGTH_SHORT).show();
                    return true;
                }

                String arrivalDate = arrivalDateView.getText().toString();
                if (AppUtils.isEmpty(arrivalDate)) {
                    Toast.makeText(activity, R.string.toast_date_required, Toast.LENGTH_SHORT).show();
                    return true;
                }

                String arrivalTime = arrivalTimeView.getText().toString();
                if (AppUtils.isEmpty(arrivalTime)) {
                    Toast.makeText(activity, R.string.toast_time_required, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // A date in yyyy-MM-dd form and a time in HH:mm form become "yyyyMMdd
                // HH:mm:00.000", matching the parse pattern below; the same string is sent as the
                // order's start date.
                String startDate = arrivalDate.replaceAll("-", "") + " " + arrivalTime + ":00.000";
                Date date = DateUtils.parseDate(startDate, "yyyyMMdd HH:mm:ss.SSS");
                // An arrival strictly earlier than the current moment is rejected; seconds are
                // always zero.
                if (date.before(new Date())) {
                    Toast.makeText(activity, R.string.toast_arrival_dt_incorrect, Toast.LENGTH_SHORT).show();
                    return true;
                }

                UserVO user = MaoMaoApplication.getInstance().getCurrentUser();
                BaseOrderVO baseOrderVO = new BaseOrderVO();
                baseOrderVO.setUnid(user.getId());
                baseOrderVO.setMobile(mobileNum);
                baseOrderVO.setStartDate(startDate);

                String remarks = remarksEdit.getText().toString();
                // Remarks are set only when non-empty, so an empty field leaves them unset on the
                // order.
                if (!AppUtils.isEmpty(remarks)) {
                    baseOrderVO.setRemarks(remarks);
                }

                ServiceOrderVO serviceOrderVO = new ServiceOrderVO();
                serviceOrderVO.setBaseorder(baseOrderVO);

                // The service, pet and shop are sent as fresh objects carrying only their ids
                // rather than the full objects held here; Gson's default settings omit fields that
                // are null.
                PetShopSerVO psServiceVO = new PetShopSerVO();
                psServiceVO.setId(petShopSer.getId());

                serviceOrderVO.setPsService(psServiceVO);

                PetVO petVO = new PetVO();
                // position indexes pets directly, which holds because pets and petNames are filled
                // together.
                petVO.setId(pets.get(position).getId());
                serviceOrderVO.setPet(petVO);

                PetShopVO petShopVO = new PetShopVO();
                petShopVO.setId(petShop.getId());
                serviceOrderVO.setPetShop(petShopVO);

                Map<String, String> params = new HashMap<String, String>();
                // The whole order is serialized to one JSON string sent under the form field
                // orderVO.
                params.put("orderVO", new Gson().toJson(serviceOrderVO));

                ApiResponseHandler handler = new ApiResponseHandler
                        (activity, R.string.toast_order_submit_successful, R.string.toast_order_submit_failed);
                // Code 110 makes onRequestComplete pop this fragment once the server accepts the
                // order.
                handler.setExtraCode(110);
                handler.setListener(this);

                MultipartJsonRequest request = new MultipartJsonRequest(
                        Request.Method.POST, "https://www.petservice.example/app/rest/order/saveSubmitOrder", handler, handler, params);

                AppUtils.showLoadingDialog(activity);
                MaoMaoApplication.addToRequestQueue(request);
                // The request is already queued here; the base class result is what the method
                // returns.
                result = super.onOptionsItemSelected(item);
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onTimeChosen(String time, int pickerId) {
        arrivalTimeView.setText(time);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_add_pet:
                // The editor replaces this fragment in fragment_container and goes on the back
                // stack, so pressing back returns here and onCreateView reuses the kept rootView.
                PetEditFragment fragment = PetEditFragment.newInstance(null);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_in_from_right,
                                R.anim.slide_out_to_left,
                                R.anim.slide_in_from_left,
                                R.anim.slide_out_to_right
                        )
                        .replace(R.id.fragment_container, fragment, PetEditFragment.class.getSimpleName())
                        .addToBackStack(PetEditFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.arrival_date:
                // Picker id 0 is passed; onDateSet and onTimeChosen ignore the id and only write
                // the chosen text.
                DatePickerFragment datePicker = DatePickerFragment.newInstance(0);
                datePicker.setListener(this);
                datePicker.show(getFragmentManager(), "datePicker");
                break;
            case R.id.arrival_time:
                TimePickerFragment timePicker = TimePickerFragment.newInstance(0);
                timePicker.setListener(this);
                timePicker.show(getFragmentManager(), "timePicker");
                break;
            case R.id.btn_retry:
                // The loading dialog is shown before the request; when offline, loadPets dismisses
                // it itself since no reply will arrive.
                AppUtils.showLoadingDialog(activity);
                loadPets();
                break;
        }

    }
}
