/*
 * Runs the main screen as a FragmentTabHost with three tabs, each tagged with its fragment class's
 * simple name. onTabChanged uses that tag to set the toolbar title. hasBackStack and onBackPressed
 * use it to find the current tab's fragment, checking its child back stack before the activity's
 * own. Back pops the innermost stack that has entries, or moves the task to the background when
 * none has. ShareSDK is started in onCreate and stopped in onDestroy.
 */
package com.welneto.maomao.ui;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import com.welneto.maomao.R;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseAppCompatActivity
                          implements TabHost.OnTabChangeListener, ProfileFragment.ProfileUpdateListener
{
	/**
	 * Set in initTabs. The back-stack methods read its current tab tag.
	 */
	private FragmentTabHost tabHost;

	/**
	 * Builds one tab per title, matching index i against the drawable array and tabHomeClasses.
	 * The title array must not have more entries than those three classes or the drawables.
	 */
	private void initTabs() {
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		List<String>  titles= new ArrayList<>( Arrays.asList(  getResources().getStringArray(R.array.tab_title_value_list) ));
		TypedArray drawableList = getResources().obtainTypedArray(R.array.tab_title_drawable_list);
		Class[] tabHomeClasses = {MessageHomeFragment.class, PetShopListFragment.class, ProfileFragment.class};
		for(int i = 0; i < titles.size(); i++){
            TextView  tabTitleView =  new TextView(this);
            
            tabTitleView.setText(titles.get(i));
            tabTitleView.setCompoundDrawablesWithIntrinsicBounds(null,drawableList.getDrawable(i),null,null);
            tabTitleView.setGravity(Gravity.CENTER);
            tabTitleView.setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this, R.color.color_statlst_tab_text));
            // The size is read in pixels and applied with COMPLEX_UNIT_PX so it is not scaled a
            // second time.
            tabTitleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_tab_text_size));
            
            // The tag is the fragment class's simple name, which onTabChanged and the back-stack
            // code compare against.
            TabHost.TabSpec tSpec = tabHost.newTabSpec(tabHomeClasses[i].getSimpleName()).setIndicator(tabTitleView);
            tabHost.addTab(tSpec, tabHomeClasses[i], null);
		}
		
		// The TypedArray is released once every drawable has been read.
		drawableList.recycle();
		
		tabHost.setOnTabChangedListener(this);
	}
	
	@Override
	public void onTabChanged(String tabId) {
	    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		// An unmatched tag leaves the title unchanged.
		if(MessageHomeFragment.class.getSimpleName().equals(tabId)){
			if(actionBar != null){
			    actionBar.setTitle(getString(R.string.home_page));
			}
		}else if(PetShopListFragment.class.getSimpleName().equals(tabId)){
			if(actionBar != null){
			    actionBar.setTitle(getString(R.string.petshop));
			}
		}else if(ProfileFragment.class.getSimpleName().equals(tabId)){
			if(actionBar != null){
			    actionBar.setTitle(getString(R.string.personal));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar mainToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);

        initTabs();

        //在使用SDK各个功能之前都需要调用，如果不调用相关功能不可用。
        cn.sharesdk.framework.ShareSDK.initSDK(this);

        //非调试模式下关闭ShareSDK的调试输出
        if(AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "initing shareSDK");
        }else{
            cn.sharesdk.framework.ShareSDK.closeDebug();
        }
    }




    /*************************Menu Implement**********************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Logger.debug(tag, item.getTitle() + " is selected in default!");

        return super.onOptionsItemSelected(item);
    }


    /*****************************ProfileUpdateListener*********************************************/
    @Override
    public void onUserUpdated() {


    }




    //----------------------- backstack------------------------------------------------------

    @Override
    public boolean hasBackStack() {

        String currentTab = tabHost.getCurrentTabTag();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // Expects a fragment to be attached under the current tab's tag.
        android.support.v4.app.FragmentManager childFragmentManager = fm.findFragmentByTag(currentTab).getChildFragmentManager();

        // True when either the tab fragment's child stack or the activity's stack has entries.
        return childFragmentManager.getBackStackEntryCount()>0||fm.getBackStackEntryCount() > 0;
    }

    @Override
    public void onBackPressed() {

        // This log runs at level 12 or above, one lower than the other debug logs.
        if(AppUtils.isDebug() && AppUtils.getLogLevel() >= 12){
            Logger.info(tag, "onBackPressed");
        }
        AppUtils.hideKeyboard(this);

        String currentTab = tabHost.getCurrentTabTag();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentManager childFragmentManager = fm.findFragmentByTag(currentTab).getChildFragmentManager();

        // The child stack is popped first, so navigation nested inside a tab unwinds before
        // activity-level entries.
        if (childFragmentManager.getBackStackEntryCount() > 0){
            childFragmentManager.popBackStack();
            
        }else if (fm.getBackStackEntryCount() > 0){
            fm.popBackStack();
        }else{
            // With no entries on either stack, the task moves to the background rather than
            // finishing.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cn.sharesdk.framework.ShareSDK.stopSDK(this);
    }
}
