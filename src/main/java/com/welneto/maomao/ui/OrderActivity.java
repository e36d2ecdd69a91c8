/*
 * Shows the order list for the logged-in user in a fragment container. Status changes reported by
 * the order detail fragment are passed on to that list. Without a logged-in user, only a confirm
 * dialog is shown.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;

public class OrderActivity extends BaseAppCompatActivity implements ServiceOrderDetailFragment.OnOrderUpdateListener {



    @Override
    public void onOrderStatusChanged(String orderId, String orderStatus) {
        // Finds the list by the class-name tag given in onCreate. If no such fragment is attached,
        // the change is dropped.
        OrderListFragment fragment = (OrderListFragment) getSupportFragmentManager().findFragmentByTag(
                OrderListFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.updateOrderStatus(orderId, orderStatus);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        Toolbar mainToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        MaoMaoApplication app = MaoMaoApplication.getInstance();
        UserVO user = app.getCurrentUser();
        // The list needs both the logged-in flag and a non-null current user.
        if(app.isLoggedIn() && user != null) {


            // A recreated activity gets its list fragment back from the fragment manager.
            if (savedInstanceState == null) {
                OrderListFragment orderListFragment = OrderListFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                   .add(R.id.fragment_container, orderListFragment, OrderListFragment.class.getSimpleName())
                   .commit();
            }
        }else{
            AppUtils.showConfirmDialog(this, R.string.need_login, R.string.login_info_time_out);
        }
    }
}
