/*
 * Home screen that shows messages in tabs, one per message type. onCreate reads the type list from
 * a Gson file in the app's files directory; onCreateView then builds an "all" tab with a null type
 * id followed by one tab per type, and hands both lists to a pager. If the file is missing, empty
 * or unreadable, a dialog whose OK button finishes the activity is shown, and only the "all" tab
 * is built. Activity results are passed on to the child page fragments; the options menu opens
 * search, and the floating button opens the new-message screen for logged-in users or a login
 * prompt otherwise.
 */
package com.welneto.maomao.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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
        // Built up front but shown only in the failure branches; its OK button finishes the host
        // activity.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setIcon(android.R.drawable.stat_sys_warning)
                .setTitle(R.string.alert_read_file_failed)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageHomeFragment.this.activity.finish();
                    }
                });
        File typeListFile = new File(activity.getFilesDir(), "message_typevo.gson");
        Type typeVOListType = new TypeToken<List<TypeVO>>() {}.getType();
        // A missing file and a zero-length file are both treated as failure.
        if (typeListFile.exists() && typeListFile.length() > 0) {
            messageTypes = AppUtils.readListFromJson(typeListFile, typeVOListType);
            if (messageTypes == null) {
                Logger.error(tag, "Message Type list is null after successfully read from file!");
                // Deleted so the unreadable file is not read again on the next start.
                typeListFile.delete();
                dialogBuilder.show();
            }
        } else {
            Logger.error(tag, "Message Type list VO file does not exist or is empty!");
            dialogBuilder.show();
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
            // The two lists stay parallel: tab i uses types.get(i) as its id and typeDescs.get(i)
            // as its title, with the null id at index 0 for all types.
            types.add(null);
            typeDescs.add(getString(R.string.type_all));
            // The type list stays null when the file could not be read
            if (messageTypes != null) {
                for (TypeVO typeVO : messageTypes) {
                    types.add(typeVO.getId());
                    typeDescs.add(typeVO.getDesc());
                }
            }
            // The child fragment manager owns the pages, which is why onActivityResult below
            // forwards results to them.
            HomePagerAdapter pagerAdapter = new HomePagerAdapter(getChildFragmentManager(), types, typeDescs);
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

        // Results delivered to this fragment are passed to every child page; the list can be null
        // when there are no child fragments.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        loadMessageTypes();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_msg_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(activity, SearchableActivity.class);
                intent.putExtra("com.welneto.maomao.extra_search_type", 301);
                startActivity(intent);
                break;
            default:
                // Items not handled here go to the superclass, whose result is returned.
                result = super.onOptionsItemSelected(item);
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
                UserVO loginUserVO = maomao.getCurrentUser();
                boolean loggedIn = maomao.isLoggedIn();
                // Extra debug logging only in debug builds at log level 13 or higher.
                if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
                    Logger.debug(tag, "userVO == null: " + (loginUserVO == null));
                }
                if (loggedIn && loginUserVO != null) {
                    Intent intent = new Intent(activity, NewMsgActivity.class);
                    startActivity(intent);
                } else {
                    AppUtils.showNeedLoginDialog(activity);
                }
                break;
            default:
                Logger.debug(tag, v.getId() + " clicked");
                break;
        }
    }
}
