/*
 * Runs the intro pager: one full-screen image per entry in the welcome image array, a row of dot
 * indicators, and a start button shown on reaching the last page. Page changes flow from the pager
 * listener into selectPage, which moves the enabled indicator. The start button chooses between
 * the login and main screens using the app login flag, the saved password preference and the saved
 * user file, and finishes this screen in both cases.
 */
package com.welneto.maomao.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.ViewPagerAdapter;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseAppCompatActivity {

    private Button startButton;
    /**
     * One per page, and only the current page's indicator is enabled.
     */
    private ImageView pageIndicators[];
    /**
     * Index of the page whose indicator is enabled.
     */
    private int currentPage;
    /**
     * Image array from resources. Its length sets the number of pages and indicators.
     */
    private TypedArray pageImages ;

    private void selectPage(int page) {
        // Ignores out-of-range pages and the current page. Re-selecting the current page would
        // otherwise disable the indicator it had just enabled.
        if(page < 0 || page > pageImages.length()-1 || currentPage == page) {
            return;
        }

        pageIndicators[page].setEnabled(true);
        pageIndicators[currentPage].setEnabled(false);
        currentPage = page;
    }

    /**
     * Reads pageImages, so it must run after onCreate obtains the array.
     */
    private void createPageIndicators() {
        LinearLayout container = (LinearLayout) findViewById(R.id.page_indicator_container);
        pageIndicators = new ImageView[pageImages.length()];
        for(int i = 0; i < pageImages.length(); i ++) {
            pageIndicators[i] =  new ImageView(this);
            pageIndicators[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pageIndicators[i].setImageResource(R.drawable.statlst_page_indicator);
            pageIndicators[i].setPadding(45,45, 45, 45);
            pageIndicators[i].setEnabled(false);
            pageIndicators[i].setTag(i);
            container.addView(pageIndicators[i]);
        }

        currentPage = 0;
        pageIndicators[currentPage].setEnabled(true);
    }

    public void clickHandler(View view) {
        switch(view.getId()) {
            case R.id.btn_start: {
                SharedPreferences pref = getSharedPreferences("maomao_shared_pref", MODE_PRIVATE);
                File file = new File(getFilesDir(), "uservo.gson");
                MaoMaoApplication app = MaoMaoApplication.getInstance();
                // Any one of these sends the user to login after clearing the app login state: not
                // logged in, an empty saved "passwd" preference, or a missing or empty saved user
                // file.
                if(!app.isLoggedIn() || AppUtils.isEmpty(pref.getString("passwd", "")) || !file.exists() || file.length() <= 0) {
                    app.setLoggedIn(false);
                    app.setCurrentUser(null);
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                    return;
                }

                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        setBackClosesScreen(false);
        pageImages = getResources().obtainTypedArray(R.array.welcome_imgs);
        createPageIndicators();
        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        List<View> pageViews = new ArrayList<>();
        List<String> pageTitles = new ArrayList<>();
        for(int i = 0; i < pageImages.length(); i++) {
            ImageView img = new ImageView(this);
            img.setImageDrawable(pageImages.getDrawable(i));
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews.add(img);
            // Page titles number the pages from 1.
            pageTitles.add(getString(R.string.page_title_welcome, i+1));
        }

        ViewPagerAdapter adapter = new ViewPagerAdapter (pageViews, pageTitles);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
                // The start button shows only while the last page is selected.
                if(position == pageImages.length()-1) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }
        });
        // Looked up after the listener is added. The listener runs only on later page changes, so
        // the field is set by then.
        startButton = (Button)findViewById(R.id.btn_start);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_welcome, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
