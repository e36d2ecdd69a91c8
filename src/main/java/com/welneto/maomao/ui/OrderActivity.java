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
        OrderListFragment fragment = (OrderListFragment) f().a(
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
        a(mainToolbar);

        android.support.v7.app.a_2 actionBar = g();
        if(actionBar != null){
            actionBar.a(true);
        }

        MaoMaoApplication app = MaoMaoApplication.getInstance();
        UserVO user = app.getUser();
        if(app.isLoggedIn() && user != null) {


            OrderListFragment orderListFragment = OrderListFragment.newInstance();
            f().a()
               .a(R.id.fragment_container, orderListFragment, OrderListFragment.class.getSimpleName())
               .a();
        }else{
            AppUtils.showConfirmDialog(this, R.string.need_login, R.string.login_info_time_out);
        }
    }
}
