/*
 * Shows the logged-in user's service orders in a paged, pull-to-refresh list that two spinners
 * filter by finished state and time span, and lets the user confirm, complete or cancel an order.
 * onRefresh posts the filters, a page index and a page size of 20; every reply comes back through
 * onRequestComplete, routed by the extra code set on its handler: 100 for the list, and 405, 415
 * and 410 for confirm, complete and cancel. isFreshLoad and pageIndex are shared by onLoadingMore,
 * onRefresh and onRequestComplete: a load-more clears the flag and advances the page, and each
 * list reply, success or failure, sets the flag back to true. Status changes go through
 * updateOrderStatus, which drops an order from the list once its new status falls outside the type
 * filter.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.OrderAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.common.ui.InputDialogFragment;
import com.welneto.maomao.model.ServiceOrderVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
    , AdapterView.OnItemSelectedListener, OrderAdapter.OnOrderActionListener, InputDialogFragment.InputListener
    , BPRecyclerView.OnLoadingMoreListener {
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private BPRecyclerView recyclerView;
    private Spinner timeFilterSpinner, typeFilterSpinner;

    private List<ServiceOrderVO> orders = new ArrayList<>();

    /**
     * Index into orders of the row last clicked, set in onItemClick; onActivityResult and
     * onInputEntered act on it, and removeOrder and updateOrderStatus try it first before
     * scanning.
     */
    private int selectedPosition;
    // the order that the confirm, complete or cancel request in flight was sent for
    private ServiceOrderVO actionOrder;

    /**
     * True means the next onRefresh restarts at page 0 and replaces the list; false means it
     * fetches pageIndex and appends.
     */
    private boolean isFreshLoad = true;
    private int pageIndex = 0;

    public static OrderListFragment newInstance() {
        return new OrderListFragment();
    }

    @Override
    public void onLoadingMore() {
        // Clearing the flag first stops onRefresh from resetting pageIndex to 0, so after two
        // load-mores page 2 is requested and its rows are appended.
        isFreshLoad = false;
        ++pageIndex;
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept; later calls return the same hierarchy without
        // reattaching listeners or starting another load.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_order_list, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
            refreshLayout.setOnRefreshListener(this);

            recyclerView = (BPRecyclerView) rootView.findViewById(R.id.recyclerview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            OrderAdapter adapter = new OrderAdapter(activity, orders);
            adapter.setOnOrderActionListener(this);

            recyclerView.setAdapter(adapter);
            recyclerView.setOnLoadingMoreListener(this);

            List<String> orderTypes = Arrays.asList(getResources().getStringArray(R.array.order_filter_by_type));
            List<String> orderTimes = Arrays.asList(getResources().getStringArray(R.array.order_filter_by_time));
            timeFilterSpinner = (Spinner) rootView.findViewById(R.id.spinner_filter_by_time);
            typeFilterSpinner = (Spinner) rootView.findViewById(R.id.spinner_filter_by_type);
            ArrayAdapter<String> typeSpinnerAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, orderTypes);
            ArrayAdapter<String> timeSpinnerAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, orderTimes);
            timeFilterSpinner.setAdapter(timeSpinnerAdapter);
            typeFilterSpinner.setAdapter(typeSpinnerAdapter);

            // The selection listeners are attached in posted runs, after the view is first laid
            // out, so that the Spinner's report of its initial position is not taken as a filter
            // change that would clear the list and load a second time.
            timeFilterSpinner.post(new Runnable() {
                @Override
                public void run() {
                    timeFilterSpinner.setOnItemSelectedListener(OrderListFragment.this);
                }
            });

            typeFilterSpinner.post(new Runnable() {
                @Override
                public void run() {
                    typeFilterSpinner.setOnItemSelectedListener(OrderListFragment.this);
                }
            });

            // With no logged-in user nothing is loaded; the login dialog is shown instead.
            UserVO user = MaoMaoApplication.getInstance().getCurrentUser();
            if (MaoMaoApplication.getInstance().isLoggedIn() && null != user) {
                // Posted so the refresh indicator is shown on a laid-out view and onRefresh reads
                // the spinners' settled positions.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                });
            } else {
                AppUtils.showNeedLoginDialog(activity);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 17 is handled here; every other combination goes to the
        // superclass.
        switch (resultCode) {
            case Activity.RESULT_OK:

                String confirmedStatus = null, cancelledStatus = null, completedStatus = null;

                switch (requestCode) {

                    case 17:
                        if (null != data) {
                            confirmedStatus = data.getStringExtra("com.welneto.maomao.extra_order_action_confirmed");
                            cancelledStatus = data.getStringExtra("com.welneto.maomao.extra_order_action_cancelled");
                            completedStatus = data.getStringExtra("com.welneto.maomao.extra_order_action_completed");
                        }

                        // Each extra is compared with the string "true"; the first match in the
                        // order confirmed, cancelled, completed wins, and a missing intent leaves
                        // all three null so nothing changes. The order used is the one at
                        // selectedPosition, so the list must not have shifted since the click.
                        if ("true".equals(confirmedStatus)) { // confirm action
                            orders.get(selectedPosition).getBaseorder().setOrderStatus("confirmed");
                            updateOrderStatus(orders.get(selectedPosition).getBaseorder().getId(), "confirmed");
                        } else if ("true".equals(cancelledStatus)) { // cancel action
                            orders.get(selectedPosition).getBaseorder().setOrderStatus("cancelled");
                            updateOrderStatus(orders.get(selectedPosition).getBaseorder().getId(), "cancelled");
                        } else if ("true".equals(completedStatus)) {
                            // complete action
                            orders.get(selectedPosition).getBaseorder().setOrderStatus("completed");
                            updateOrderStatus(orders.get(selectedPosition).getBaseorder().getId(), "completed");
                        }

                        break;

                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View v, RecyclerView.ViewHolder holder) {
        // The holder's data position is stored so that later callbacks, including the dialog's
        // onInputEntered, know which order is meant.
        selectedPosition = recyclerView.getDataPosition(holder);

        switch (v.getId()) {

            case R.id.btn_confirm: // confirm button clicked

                String orderStatus = orders.get(selectedPosition).getBaseorder().getOrderStatus();
                String url = null;
                ApiResponseHandler handler = null;
                Map<String, String> params = new HashMap<>();

                // The confirm button serves two actions: a "submitted" order is confirmed (code
                // 405), any other status is completed (code 415), each with its own failure toast.
                if ("submitted".equals(orderStatus)) {

                    handler = new ApiResponseHandler(activity, -1, R.string.toast_order_confirm_failed);
                    url = "https://www.petapp.example/app/rest/order/confirmOrder";
                    handler.setExtraCode(405);

                } else {
                    handler = new ApiResponseHandler(activity, -1, R.string.toast_order_complete_failed);
                    url = "https://www.petapp.example/app/rest/order/completeOrder";
                    handler.setExtraCode(415);
                }

                // The order is kept in actionOrder so the reply updates the order the request was
                // sent for, even if selectedPosition changes while it is in flight.
                actionOrder = orders.get(selectedPosition);
                params.put("baseOrderId", actionOrder.getBaseorder().getId());

                handler.setListener(this);
                MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.POST, url, handler, handler, params);
                MaoMaoApplication.addToRequestQueue(request);
                break;

            case R.id.btn_cancel: // cancel button clicked

                // Cancelling only opens a reason dialog, limited to 5 to 100 characters and tagged
                // with its title; the request itself is sent from onInputEntered.
                InputDialogFragment dialogFragment = InputDialogFragment.newInstance(0);
                Bundle args = dialogFragment.getArguments();
                if (null == args) {
                    args = new Bundle();
                }
                String title = getString(R.string.title_cancel_reason);
                args.putString("title", title);
                args.putInt("max_len", 100);
                args.putInt("min_len", 5);
                dialogFragment.setArguments(args);

                dialogFragment.setListener(this);
                getFragmentManager().beginTransaction().add(dialogFragment, title).commit();
                break;

            case R.id.order_item:
                // The detail screen replaces the container and is put on the back stack, so Back
                // returns to this list.
                ServiceOrderDetailFragment fragment = ServiceOrderDetailFragment.newInstance(orders.get(selectedPosition));
                getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    .replace(R.id.fragment_container, fragment, ServiceOrderDetailFragment.class.getSimpleName())
                    .addToBackStack(ServiceOrderDetailFragment.class.getSimpleName())
                    .commit();
                break;

            default:
                break;
        }
    }

    public void removeOrder(String orderId) {
        // An empty id does nothing. The clicked row is checked first; otherwise the first order
        // with that id is removed, and no match leaves the list unchanged.
        if (!AppUtils.isEmpty(orderId)) {
            int index = -1;
            if (selectedPosition < orders.size() && orderId.equals(orders.get(selectedPosition).getBaseorder().getId())) {
                index = selectedPosition;
            } else {
                for (int i = 0; i < orders.size(); ++i) {
                    if (orderId.equals(orders.get(i).getBaseorder().getId())) {
                        index = i;
                        break;
                    }
                }
            }

            if (-1 != index) {
                orders.remove(index);
                // The adapter is told by data index, matching the index removed from orders.
                recyclerView.getOuterAdapter().notifyDataItemRemoved(index);
            }
        }
    }

    @Override
    public void onInputEntered(String cancelReason, int extraCode) {
        Map<String, String> params = new HashMap<>();
        // Reads selectedPosition again, so the order cancelled is the row clicked before the
        // dialog opened.
        actionOrder = orders.get(selectedPosition);
        params.put("baseOrderId", actionOrder.getBaseorder().getId());
        params.put("reason", cancelReason);

        ApiResponseHandler handler = new ApiResponseHandler(activity, -1, R.string.toast_order_cancel_failed);
        handler.setListener(this);
        handler.setExtraCode(410);

        MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.POST, "https://www.petapp.example/app/rest/order/cancelOrder", handler, handler, params);
        MaoMaoApplication.addToRequestQueue(request);
    }

    public void updateOrderStatus(String orderId, String newStatus) {
        // Does nothing if either argument is empty; the row is found the same way as in
        // removeOrder.
        if (!AppUtils.isEmpty(orderId) && !AppUtils.isEmpty(newStatus)) {
            int index = -1;
            if (selectedPosition < orders.size() && orderId.equals(orders.get(selectedPosition).getBaseorder().getId())) {
                index = selectedPosition;
            } else {
                for (int i = 0; i < orders.size(); ++i) {
                    if (orderId.equals(orders.get(i).getBaseorder().getId())) {
                        index = i;
                        break;
                    }
                }
            }

            if (-1 != index) {
                // Type filter position 0 lists unfinished orders, so cancelled, completed or
                // timeout rows are removed; position 1 lists finished ones, so draft, submitted or
                // confirmed rows are removed. Example: under filter 0, "confirmed" only redraws
                // the row, while "completed" removes it. Other positions keep every row.
                int spinnerSelectedPos = typeFilterSpinner.getSelectedItemPosition();
                if (0 == spinnerSelectedPos) { // unfinished
                    if ("cancelled".equals(newStatus)
                        || "completed".equals(newStatus)
                        || "timeout".equals(newStatus)) {
                        removeOrder(orders.get(index).getBaseorder().getId());
                        return;
                    }
                } else if (1 == spinnerSelectedPos) { // finished
                    if ("draft".equals(newStatus)
                        || "submitted".equals(newStatus)
                        || "confirmed".equals(newStatus)) {
                        removeOrder(orders.get(index).getBaseorder().getId());
                        return;
                    }
                }

                orders.get(index).getBaseorder().setOrderStatus(newStatus);
                recyclerView.getOuterAdapter().notifyDataItemChanged(index);
            }
        }
    }

    @Override
    public void onRequestComplete(boolean succeeded, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(succeeded, result, responseInfo);
        // The refresh indicator is stopped for every reply, whether list or action.
        refreshLayout.setRefreshing(false);

        int extraCode = responseInfo.getExtraCode();

        if (succeeded) {
            switch (extraCode) {

                case 100:
                    if (result instanceof List) {
                        List<ServiceOrderVO> loadedOrders = (List<ServiceOrderVO>) result;
                        // A fresh load replaces the list even when the page is empty, so an empty
                        // result clears it; a later page with rows is appended.
                        if (loadedOrders.size() > 0 || isFreshLoad) {
                            if (isFreshLoad) {
                                orders.clear();
                                orders.addAll(0, loadedOrders);
                                recyclerView.getOuterAdapter().notifyDataSetChanged();
                                recyclerView.scrollToPosition(0);

                                // Reattached because an earlier empty page may have detached it.
                                recyclerView.setOnLoadingMoreListener(this);
                            } else {
                                orders.addAll(loadedOrders);
                                // The insert range starts at the old size: with 20 rows and 20
                                // more loaded, 20 rows are inserted at index 20.
                                recyclerView.getOuterAdapter().notifyItemRangeInserted(orders.size() - loadedOrders.size(), loadedOrders.size());
                            }
                        } else {
                            // An empty later page means there are no more; detaching the listener
                            // stops further load-more requests until a fresh load succeeds.
                            if (!isFreshLoad) {
                                recyclerView.setOnLoadingMoreListener(null);
                            }
                        }
                    }

                    // The flag is restored so the next pull-to-refresh starts again from page 0.
                    recyclerView.finishLoadingMore(true);
                    isFreshLoad = true;
                    break;

                case 405:
                    // Action replies update actionOrder rather than selectedPosition, then let
                    // updateOrderStatus redraw or drop the row for the current filter.
                    actionOrder.getBaseorder().setOrderStatus("confirmed");
                    updateOrderStatus(actionOrder.getBaseorder().getId(), "confirmed");
                    break;

                case 415:
                    actionOrder.getBaseorder().setOrderStatus("completed");
                    updateOrderStatus(actionOrder.getBaseorder().getId(), "completed");
                    break;

                case 410:
                    actionOrder.getBaseorder().setOrderStatus("cancelled");
                    updateOrderStatus(actionOrder.getBaseorder().getId(), "cancelled");
                    break;

                default:
                    break;
            }
        } else { // failed
            switch (extraCode) {

                case 100:
                    recyclerView.finishLoadingMore(false);
                    // the page that failed is asked for again by the next load-more
                    if (!isFreshLoad) {
                        --pageIndex;
                    }
                    isFreshLoad = true;
                    break;

                // Action failures need no local work: the handler was built with the failure
                // message for its action.
                case 405:
                case 410:
                case 415:
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }

        // Offline during a load-more, the page advance is undone and the list is told the load
        // failed, so the same page is asked for again next time.
        if (!AppUtils.isNetworkAvailable(activity)) {
            refreshLayout.setRefreshing(false);
            if (!isFreshLoad) {
                --pageIndex;
                isFreshLoad = true;
                recyclerView.finishLoadingMore(false);
            }
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        UserVO user = MaoMaoApplication.getInstance().getCurrentUser();
        // Without a logged-in user there is no user id to send, so no request is made.
        if (!MaoMaoApplication.getInstance().isLoggedIn() || null == user) {
            refreshLayout.setRefreshing(false);
            AppUtils.showNeedLoginDialog(activity);
            return;
        }

        Map<String, String> params = new HashMap<>();

        // A fresh load always starts at page 0, whatever pageIndex held.
        if (isFreshLoad) {
            pageIndex = 0;
        }

        // Type filter position 0 sends isFinished "false", position 1 sends "true", and any other
        // position leaves the parameter out.
        int spinnerSelectedPos = typeFilterSpinner.getSelectedItemPosition();
        String isFinished = null;
        if (0 == spinnerSelectedPos) { // unfinished
            isFinished = "false";
        } else if (1 == spinnerSelectedPos) { // finished
            isFinished = "true";
        }

        // The window ends now and starts 1, 3, 6 or 12 months back for time positions 0 to 3; any
        // other position leaves fromDate null, so neither date is sent. Both use the pattern
        // "yyyyMMdd HH:mm:ss.SSS".
        spinnerSelectedPos = timeFilterSpinner.getSelectedItemPosition();
        String fromDate = null, endDate = null;
        Calendar calendar = Calendar.getInstance();
        endDate = DateUtils.formatDate(calendar.getTime(), "yyyyMMdd HH:mm:ss.SSS");
        if (0 == spinnerSelectedPos) { // one month ago
            calendar.add(Calendar.MONTH, -1);
            fromDate = DateUtils.formatDate(calendar.getTime(), "yyyyMMdd HH:mm:ss.SSS");
        } else if (1 == spinnerSelectedPos) { // three month ago
            calendar.add(Calendar.MONTH, -3);
            fromDate = DateUtils.formatDate(calendar.getTime(), "yyyyMMdd HH:mm:ss.SSS");
        } else if (2 == spinnerSelectedPos) { // six month ago
            calendar.add(Calendar.MONTH, -6);
            fromDate = DateUtils.formatDate(calendar.getTime(), "yyyyMMdd HH:mm:ss.SSS");
        } else if (3 == spinnerSelectedPos) { // one year ago
            calendar.add(Calendar.MONTH, -12);
            fromDate = DateUtils.formatDate(calendar.getTime(), "yyyyMMdd HH:mm:ss.SSS");
        }

        if (!AppUtils.isEmpty(isFinished)) {
            params.put("isFinished", isFinished);
        }

        if (!AppUtils.isEmpty(fromDate) && !AppUtils.isEmpty(endDate)) {
            params.put("fromDate", fromDate);
            params.put("endDate", endDate);
        }
        // Pages hold 20 orders; index is the page number, not a row offset.
        params.put("index", String.valueOf(pageIndex));
        params.put("count", String.valueOf(20));

        params.put("userId", user.getId());

        // The anonymous TypeToken keeps the generic type so the handler can parse the reply as a
        // List of ServiceOrderVO.
        Type type = new TypeToken<List<ServiceOrderVO>>() {
        }.getType();

        ApiResponseHandler handler = new ApiResponseHandler(activity, type);
        handler.setExtraCode(100);
        handler.setListener(this);

        MultipartJsonRequest jsonArrayRequest = new MultipartJsonRequest(Request.Method.POST, "https://www.petapp.example/app/rest/order/getOrderByUser", handler, handler, params);
        MaoMaoApplication.addToRequestQueue(jsonArrayRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the indicator so it is not left spinning when the fragment comes back.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spinner_filter_by_type:
            case R.id.spinner_filter_by_time:
                // A change to either filter clears the list at once and starts a fresh page-0 load
                // with the new filters.
                orders.clear();
                recyclerView.getOuterAdapter().notifyDataSetChanged();
                isFreshLoad = true;
                refreshLayout.setRefreshing(true);
                onRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
