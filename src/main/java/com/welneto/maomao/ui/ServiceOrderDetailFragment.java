/*
 * Shows the details of one service order and lets the user confirm, complete or cancel it with
 * POST requests. The order arrives through the arguments bundle and is read in onCreate, which
 * throws if it is missing; populateViews then fills the views once, using the status string to
 * choose the labels and which controls show. onClick and onInputEntered queue the requests, each
 * tagged with an extra code, and onRequestComplete reads that code to update the views or leave
 * the screen and tell the host. The base order's status is shared state: onClick reads it to
 * choose the action, and a successful confirm rewrites it so the same button then completes.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.common.ui.InputDialogFragment;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.PetShopSerVO;
import com.welneto.maomao.model.PetVO;
import com.welneto.maomao.model.ServiceOrderVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServiceOrderDetailFragment extends BaseFragment implements View.OnClickListener, InputDialogFragment.InputListener {

    /**
     * Implemented by the host activity; called after the server accepts an action, with the base
     * order id and one of "confirmed", "completed" or "cancelled".
     */
    public interface OnOrderUpdateListener {
        void onOrderStatusChanged(String id, String status);
    }

    /**
     * Set in onAttach and cleared in onDetach, which is why every call site checks it for null.
     */
    private OnOrderUpdateListener listener;
    /**
     * Kept across view recreation so onCreateView inflates and populates the layout only once per
     * fragment instance.
     */
    private View rootView;
    /**
     * Held so its label can switch to the complete text after a confirm succeeds without
     * rebuilding the views.
     */
    private Button confirmButton;
    private TextView statusText;
    /**
     * Read from the arguments in onCreate; its base order status is changed in place after a
     * confirm, and onClick reads that status later.
     */
    private ServiceOrderVO serviceOrder;

    /**
     * Stores the order under "service_order_vo", the same key onCreate reads back.
     */
    public static ServiceOrderDetailFragment newInstance(ServiceOrderVO serviceOrder) {
        ServiceOrderDetailFragment fragment = new ServiceOrderDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("service_order_vo", serviceOrder);
        fragment.setArguments(args);
        return fragment;
    }

    public ServiceOrderDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment returns from the back stack, the cached view and its current labels
        // are reused instead of being inflated again from the order.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_svc_order_detail, container, false);
            populateViews();
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnOrderUpdateListener or attaching fails at once. The Activity
        // overload below runs the same check, so the host is checked whichever overload the
        // platform calls.
        if (context instanceof OnOrderUpdateListener) {
            listener = (OnOrderUpdateListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnOrderUpdateListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnOrderUpdateListener) {
            listener = (OnOrderUpdateListener) activity;
        }
        else {
            throw new RuntimeException(activity.toString() + " must implement OnOrderUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            serviceOrder = (ServiceOrderVO) getArguments().getSerializable("service_order_vo");
        }
        // Fails early because populateViews and the click handlers use serviceOrder without null
        // checks.
        if (serviceOrder == null) {
            throw new IllegalArgumentException("Service Order can not be null!");
        }
    }

    /**
     * The status string drives every choice here. For example, "submitted" shows the submitted
     * label, hides the reason row and keeps the action bar with its confirm label. A status
     * matching none of the branches leaves the status text as the layout sets it and keeps the
     * action bar visible.
     */
    private void populateViews() {
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        String status = serviceOrder.getBaseorder().getOrderStatus();
        statusText = (TextView) rootView.findViewById(R.id.order_status);
        if ("draft".equals(status)) {
            statusText.setText(getString(R.string.order_status_text,
                    getString(R.string.order_status_draft)));
        }
        else if ("submitted".equals(status)) {
            statusText.setText(getString(R.string.order_status_text,
                    getString(R.string.order_status_submitted)));
        }
        else if ("confirmed".equals(status)) {
            statusText.setText(getString(R.string.order_status_text,
                    getString(R.string.order_status_confirmed)));
        }
        else if ("completed".equals(status)) {
            statusText.setText(getString(R.string.order_status_text,
                    getString(R.string.order_status_completed)));
        }
        else if ("cancelled".equals(status)) {
            statusText.setText(getString(R.string.order_status_text,
                    getString(R.string.order_status_cancelled)));
        }
        else if ("timeout".equals(status)) {
            statusText.setText(getString(R.string.order_status_text,
                    getString(R.string.order_status_timeout)));
        }

        // Only cancelled orders show a reason; for every other status the whole reason container
        // is removed from the layout.
        if ("cancelled".equals(status)) {
            TextView tv = (TextView) rootView.findViewById(R.id.order_status_reason);
            tv.setText(serviceOrder.getBaseorder().getStatusReason());
        }
        else {
            rootView.findViewById(R.id.status_container).setVisibility(View.GONE);
        }

        // Finished orders and drafts offer no actions; confirmed orders can be completed
        if ("cancelled".equals(status) || "completed".equals(status) ||
                "timeout".equals(status) || "draft".equals(status)) {
            rootView.findViewById(R.id.order_action_bar).setVisibility(View.GONE);
        }
        else if ("confirmed".equals(status)) {
            // Only the label changes; onClick chooses the request by the order status, not by the
            // button text.
            confirmButton.setText(getString(R.string.btn_text_complete));
        }

        ((TextView) rootView.findViewById(R.id.order_num)).setText(
                serviceOrder.getBaseorder().getOrderNumber());
        // Pet and service are optional; when one is absent, its rows keep whatever the layout
        // holds. A present pet must carry a breed, because its description is read without a
        // check.
        PetVO pet = serviceOrder.getPet();
        if (pet != null) {
            ((TextView) rootView.findViewById(R.id.pet_info)).setText(
                    getString(R.string.pet_info, pet.getNickname(), pet.getBreed().getDesc()));

            ImageView imageView = (ImageView) rootView.findViewById(R.id.imgview_pet_img);
            ImageInfoVO avatar = pet.getAvatar();
            // With no avatar, a bundled default drawable is shown; otherwise the avatar's stored
            // URI is turned into an absolute URL before loading.
            String imageUri = avatar == null ?
                    AppUtils.drawableUri(R.drawable.img_avatar_male_default) :
                    AppUtils.toAbsoluteUrl(avatar.getUri());
            ImageLoader.getInstance().displayImage(imageUri, imageView);
        }

        PetShopSerVO psService = serviceOrder.getPsService();
        if (psService != null) {
            ((TextView) rootView.findViewById(R.id.service_category)).setText(
                    psService.getServiceDesc());
        }

        ((TextView) rootView.findViewById(R.id.customer_tel)).setText(
                serviceOrder.getBaseorder().getMobile());

        // The start date is parsed from the stored "yyyyMMdd HH:mm:ss.SSS" form and shown in the
        // shorter month-day hour:minute form.
        Date date = DateUtils.parseDate(serviceOrder.getBaseorder().getStartDate(),
                "yyyyMMdd HH:mm:ss.SSS");
        ((TextView) rootView.findViewById(R.id.arrival_time)).setText(
                DateUtils.formatDate(date, "M-dd HH:mm"));
        ((TextView) rootView.findViewById(R.id.total_price)).setText(
                psService == null ? null : psService.getServicePrice());
        ((TextView) rootView.findViewById(R.id.customer_remarks)).setText(
                serviceOrder.getBaseorder().getRemarks());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The status is read at click time, so a tap after a successful confirm, which set
                // "confirmed", sends the complete request. Any status other than "submitted" takes
                // the complete branch.
                String status = serviceOrder.getBaseorder().getOrderStatus();

                MultipartJsonRequest request;
                int extraCode;
                String url;

                Map<String, String> params = new HashMap<>();
                ApiResponseHandler handler;
                // A submitted order gets confirmed, a confirmed one gets completed
                if ("submitted".equals(status)) {
                    handler = new ApiResponseHandler(activity, -1,
                            R.string.toast_order_confirm_failed);
                    url = "https://www.petservice.example/app/rest/order/confirmOrder";
                    // The extra code travels with the response and tells onRequestComplete which
                    // action finished: 405 confirm, 415 complete, 410 cancel.
                    extraCode = 405;
                }
                else {
                    handler = new ApiResponseHandler(activity, -1,
                            R.string.toast_order_complete_failed);
                    url = "https://www.petservice.example/app/rest/order/completeOrder";
                    extraCode = 415;
                }

                params.put("baseOrderId", serviceOrder.getBaseorder().getId());
                // This fragment is the handler's listener, so results come back through
                // onRequestComplete.
                handler.setListener(this);
                // The handler is passed twice, as both the success and the error listener, so both
                // outcomes reach onRequestComplete through it.
                request = new MultipartJsonRequest(Request.Method.POST, url, handler, handler, params);
                // The extra code is set before the request is queued, so it is in place by the
                // time a response is handled.
                handler.setExtraCode(extraCode);

                AppUtils.showLoadingDialog(activity);
                MaoMaoApplication.addToRequestQueue(request);

                break;

            case R.id.btn_cancel:
                // Cancelling first asks for a reason of 5 to 100 characters; the text comes back
                // in onInputEntered, which sends the request.
                InputDialogFragment dialog = InputDialogFragment.newInstance(0);

                // Keeps any arguments newInstance already put in the bundle and adds the title and
                // the length limits to them.
                Bundle args = dialog.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                String title = getString(R.string.title_cancel_reason);
                args.putString("title", title);
                args.putInt("max_len", 100);
                args.putInt("min_len", 5);
                dialog.setArguments(args);

                dialog.setListener(this);
                // The dialog is added with its title as the tag and is not put on the back stack.
                getFragmentManager().beginTransaction().add(dialog, title).commit();
                break;

            default:
                break;
        }
    }

    @Override
    public void onInputEntered(String text, int id) {
        Map<String, String> params = new HashMap<>();
        params.put("baseOrderId", serviceOrder.getBaseorder().getId());
        params.put("reason", text);

        ApiResponseHandler handler = new ApiResponseHandler(activity, -1,
                R.string.toast_order_cancel_failed);
        handler.setListener(this);
        handler.setExtraCode(410);

        MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.POST,
                "https://www.petservice.example/app/rest/order/cancelOrder", handler, handler, params);
        AppUtils.showLoadingDialog(activity);
        MaoMaoApplication.addToRequestQueue(request);
    }

    @Override
    public void onRequestComplete(boolean succeeded, Object data, ResponseInfo extra) {
        // The base class handles the response first; the status changes below run only on success.
        super.onRequestComplete(succeeded, data, extra);
        // extra is dereferenced before the success check, so every response must carry a
        // ResponseInfo.
        int extraCode = extra.getExtraCode();
        // A result that arrives after the screen was left has no views or fragment manager to update.
        if (succeeded && isAdded()) {
            // 405: confirmed, 415: completed, 410: cancelled
            switch (extraCode) {
                // A confirm keeps the screen open and updates it in place. Setting the local
                // status to "confirmed" makes the next tap on the same button send a complete
                // request.
                case 405:
                    confirmButton.setText(getString(R.string.btn_text_complete));
                    statusText.setText(getString(R.string.order_status_text,
                            getString(R.string.order_status_confirmed)));
                    serviceOrder.getBaseorder().setOrderStatus("confirmed");
                    if (listener != null) {
                        listener.onOrderStatusChanged(serviceOrder.getBaseorder().getId(),
                                "confirmed");
                    }
                    break;

                // Completing or cancelling leaves the order with no actions left, so the host is
                // told and the screen is popped.
                case 415:
                    if (listener != null) {
                        listener.onOrderStatusChanged(serviceOrder.getBaseorder().getId(),
                                "completed");
                    }
                    getFragmentManager().popBackStack();
                    break;

                case 410:
                    if (listener != null) {
                        listener.onOrderStatusChanged(serviceOrder.getBaseorder().getId(),
                                "cancelled");
                    }
                    getFragmentManager().popBackStack();
                    break;

                default: break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means a response that arrives after detaching cannot call
        // into an activity that has gone.
        listener = null;
    }
}
