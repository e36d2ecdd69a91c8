package com.welneto.maomao.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.c;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.HomePagerAdapter;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.TypeVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MessageHomeFragment extends BaseFragment implements View.OnClickListener {
    // UI component references
    private View rootView;

    // Member variables
    private List<TypeVO> messageTypes;

    // Private methods
    private void loadMessageTypes() {
        c.a_2 dialogBuilder = new c.a_2(activity);
        dialogBuilder.c(android.R.drawable.stat_sys_warning)
                .b(R.string.alert_read_file_failed)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageHomeFragment.this.activity.finish();
                    }
                });
        File typeListFile = new File(activity.getFilesDir(), "message_typevo.gson");
        Type typeVOListType = new TypeToken<List<TypeVO>>() {}.getType();
        if (typeListFile.exists() && typeListFile.length() > 0) {
            messageTypes = (List<TypeVO>) AppUtils.readListFromJson(typeListFile, typeVOListType);
            if (messageTypes == null) {
                Logger.error(logTag, "Message Type list is null after successfully read from file!");
                typeListFile.delete();
                dialogBuilder.c();
            }
        } else {
            Logger.error(logTag, "Message Type list VO file does not exist or is empty!");
            dialogBuilder.c();
        }
    }

    // Public methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_home, container, false);

            ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpager);
            List<String> types = new ArrayList<>();
            List<String> typeDescs = new ArrayList<>();
            types.add(null);
            typeDescs.add(a(R.string.type_all));
            // The type list stays null when the file could not be read
            if (messageTypes != null) {
                for (TypeVO typeVO : messageTypes) {
                    types.add(typeVO.getId());
                    typeDescs.add(typeVO.getDesc());
                }
            }
            HomePagerAdapter pagerAdapter = new HomePagerAdapter(k(), types, typeDescs);
            pager.setAdapter(pagerAdapter);
            TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_titles);
            tabLayout.setupWithViewPager(pager);

            rootView.findViewById(R.id.fab).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragments = k().e();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        c(true);
        loadMessageTypes();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_msg_list, menu);
    }

    @Override
    public boolean a(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(activity, SearchableActivity.class);
                intent.putExtra("com.welneto.maomao.extra_search_type", 301);
                a(intent);
                break;
            default:
                result = super.a(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // Start NewMsgActivity only if login user information is available.
                MaoMaoApplication maomao = MaoMaoApplication.getInstance();
                UserVO loginUserVO = maomao.getLoginUser();
                boolean loggedIn = maomao.isLoggedIn();
                if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
                    Logger.debug(logTag, "userVO == null: " + (loginUserVO == null));
                }
                if (loggedIn && loginUserVO != null) {
                    Intent intent = new Intent(activity, NewMsgActivity.class);
                    a(intent);
                } else {
                    AppUtils.showNeedLoginDialog(activity);
                }
                break;
            default:
                Logger.debug(logTag, v.getId() + " clicked");
                break;
        }
    }
}
