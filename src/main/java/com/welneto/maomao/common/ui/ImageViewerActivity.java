/*
 * Builds one ImageView page per url from the intent, loads each with ImageLoader and shows them in
 * a pager starting at the requested position.
 */
package com.welneto.maomao.common.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Full screen viewer of a list of image urls, opened at the given position.
 */
public class ImageViewerActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        List<String> urls = getIntent().getStringArrayListExtra("com.welneto.maomao.extra_img_uri_list");
        // Without the extra, the pager simply has no pages.
        if (urls == null) {
            urls = new ArrayList<>();
        }
        List<View> pages = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Every image is requested here up front, not when its page becomes visible.
            ImageLoader.getInstance().displayImage(urls.get(i), image);
            pages.add(image);
            // Titles count from one: the second of five urls gets "2/5".
            titles.add((i + 1) + "/" + urls.size());
        }
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new ViewPagerAdapter(pages, titles));
        // Defaults to the first page when no position is passed.
        pager.setCurrentItem(getIntent().getIntExtra("com.welneto.maomao.extra_img_uri_list_cur_pos", 0));
    }
}
