/*
 * Lists the services one pet shop offers for one service type and opens an order screen for the
 * service chosen, if a user is logged in. newInstance stores the shop and type id in the
 * arguments, onCreate reads them back, and onCreateView builds the list and starts the first load.
 * onRefresh sends one GET with the shop id and type id and no page parameters; onRequestComplete
 * appends the services returned and, after a successful reply, turns off both pull-to-refresh and
 * load-more.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.PetShopServiceAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.PetShopSerVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PetShopServiceFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
    PetShopServiceAdapter.OnServiceClickListener, BPRecyclerView.OnLoadingMoreListener {

    private View rootView;

    private SwipeRefreshLayout refreshLayout;
    private BPRecyclerView recyclerView;

    private List<PetShopSerVO> services = new ArrayList<>();

    /**
     * Shop and type read from the arguments; both are sent with every load and the shop is passed
     * on to the order screen.
     */
    private PetShopVO petShop;
    private String typeId;

    public static PetShopServiceFragment newInstance(PetShopVO petShop, String typeId) {
        PetShopServiceFragment fragment = new PetShopServiceFragment();
        Bundle args = new Bundle();
        // A null shop is rejected before the arguments are built; a null typeId is stored and sent
        // as it stands.
        if (null == petShop) {
            throw new IllegalArgumentException("PetShopVO can not be null!");
        }
        args.putSerializable("petshop_vo", petShop);
        args.putString("typeId", typeId);

        fragment.setArguments(args);
        return fragment;
    }

    public PetShopServiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onLoadingMore() {
        // No page index is kept, so a load-more repeats the same request.
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once; later calls return the kept view without starting another load.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_ps_svc_list, container, false);

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
            refreshLayout.setOnRefreshListener(this);

            recyclerView = (BPRecyclerView) rootView.findViewById(R.id.recyclerview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            PetShopServiceAdapter adapter = new PetShopServiceAdapter(activity, services);
            adapter.setOnServiceClickListener(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnLoadingMoreListener(this);

            // Posted so the indicator shows on a laid-out view before the first load.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments there is no shop to query, so a toast is shown and the hosting
        // activity is finished.
        if (null != getArguments()) {
            petShop = (PetShopVO) getArguments().getSerializable("petshop_vo");
            typeId = getArguments().getString("typeId");
        } else {
            Toast.makeText(activity, R.string.data_error, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    @Override
    public void onItemClick(View v, RecyclerView.ViewHolder holder) {
        switch (v.getId()) {
            case R.id.ps_service_appoint:

                MaoMaoApplication application = MaoMaoApplication.getInstance();
                UserVO user = application.getCurrentUser();
                // Login is checked at tap time, so browsing works while logged out.
                if (!application.isLoggedIn() || null == user) {
                    AppUtils.showNeedLoginDialog(activity);
                } else {
                    // The holder's data position selects the service; the order screen replaces
                    // the container and goes on the back stack.
                    PetShopOrderFragment orderFragment = PetShopOrderFragment.newInstance(petShop, services.get(recyclerView.getDataPosition(holder)));
                    getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                        .replace(R.id.fragment_container, orderFragment, PetShopOrderFragment.class.getSimpleName())
                        .addToBackStack(PetShopOrderFragment.class.getSimpleName())
                        .commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestComplete(boolean succeeded, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(succeeded, result, responseInfo);
        refreshLayout.setRefreshing(false);

        int extraCode = responseInfo.getExtraCode();

        if (succeeded) {
            switch (extraCode) {

                case 100:
                    // Pull-to-refresh is turned off too, since a refresh would also append the
                    // same services again.
                    refreshLayout.setEnabled(false);
                    // the reply holds all of the shop's services of this type: a load-more would append them again
                    recyclerView.setLoadingMoreEnabled(false);

                    if (result instanceof List) {
                        List<PetShopSerVO> loadedService = (List<PetShopSerVO>) result;
                        // Rows are appended after the existing ones: with an empty list and 5
                        // services returned, 5 rows are inserted at index 0. An empty reply
                        // changes nothing.
                        if (loadedService.size() > 0) {
                            services.addAll(loadedService);
                            recyclerView.getOuterAdapter().notifyItemRangeInserted(services.size() - loadedService.size(), loadedService.size());
                        }
                    }

                    recyclerView.finishLoadingMore(true);
                    break;

                default:
                    break;
            }
        } else { // failed
            switch (extraCode) {

                case 100:
                    // A failed load only ends the loading state; both gestures stay enabled, so
                    // the user can try again.
                    recyclerView.finishLoadingMore(false);
                    break;


                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }

        // Offline, both the refresh indicator and the load-more state are ended before the toast,
        // so neither keeps spinning.
        if (!AppUtils.isNetworkAvailable(activity)) {
            refreshLayout.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("psId", petShop.getId());
        params.put("typeId", typeId);

        Type type = new TypeToken<List<PetShopSerVO>>() {
        }.getType();
        ApiResponseHandler handler = new ApiResponseHandler(activity, type);
        handler.setExtraCode(100);
        handler.setListener(this);
        // GET with the same parameter map as a POST would use; the reply is parsed into a List of
        // PetShopSerVO by the handler.
        MultipartJsonRequest jsonArrayRequest = new MultipartJsonRequest(Request.Method.GET, "https://www.petapp.example/app/rest/petshop/getPetShopSerDetail", handler, handler, params);
        MaoMaoApplication.addToRequestQueue(jsonArrayRequest);
    }
}
