/*
 * Lets the user pick one entry from a filterable list and returns it to the caller as the activity
 * result. The picker-type extra decides where entries come from. Type 501 fetches breeds for a pet
 * type id with a GET request whose handler reports back to onRequestComplete. Type 502 copies a
 * string-array resource. onCreate chooses the adapter over the shared items list and then posts
 * the first refresh. Swipe-to-refresh is disabled, so that post is the only load shown. Typing
 * filters the adapter, and tapping the search box's right-hand drawable clears the text.
 */
package com.welneto.maomao.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.CityAdapter;
import com.welneto.maomao.adapter.PetBreedAdapter;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.BreedVO;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 条目选择界面
 */
public class ItemPickerActivity extends BaseAppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, TextWatcher, View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * Serves as the loading indicator. onRequestComplete and the early returns in onRefresh switch
     * it off.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Backing list shared with the adapter. Entries are appended and announced with
     * notifyDataSetChanged, and nothing in this class removes them.
     */
    private List items = new ArrayList<>();
    private ArrayAdapter adapter;
    private EditText searchEditText;
    
    /**
     * Stays -1 unless the intent supplies a type. It selects the adapter, the data source, and the
     * result extra.
     */
    private int pickerType = -1;
    /**
     * Used only for type 501, where it is sent as the "petTypeId" request parameter.
     */
    private String petTypeId;

    @Override
    public void onRequestComplete(boolean success, Object data, ResponseInfo responseInfo) {
        super.onRequestComplete(success, data, responseInfo);
        // The spinner stops whether the request succeeded or failed.
        swipeRefreshLayout.setRefreshing(false);
        if (success) {
            // Only a non-empty List is appended. Failures and other result types leave the list
            // unchanged.
            if (data instanceof List) {
                List listData = (List) data;
                if (listData.size() > 0) {
                    items.addAll(listData);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The activated state marks the box as non-empty. onTouch only clears the text when the
        // box is activated.
        searchEditText.setActivated(!AppUtils.isEmpty(searchEditText.getText().toString()));
    
        // Matching goes through the adapter's own Filter, so each adapter class decides how the
        // text is compared.
        adapter.getFilter().filter(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }
        // This check runs before the type switch, so even the locally stored city list is not
        // loaded without a network.
        if (!AppUtils.isNetworkAvailable(this)) {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        // url and type stay empty and null unless the 501 branch fills them.
        String url = "";
        // 请求参数
        Map<String, String> params = new HashMap<>();
        // 结果处理
        Type type = null;
        switch (pickerType) {
            case 501:    // 品种
                url = "https://www.petapp.example/app/rest/type/getPetBreed";
                params.put("petTypeId", petTypeId);
                // The TypeToken keeps the generic List<BreedVO> type, so the handler can parse a
                // JSON array into typed breed objects.
                type = new TypeToken<List<BreedVO>>(){}.getType();
                break;
            case 502:    // 城市
                swipeRefreshLayout.setRefreshing(false);
                // Cities come from a resource array and need no request, so this branch returns
                // before any request is queued.
                items.addAll(Arrays.asList(getResources().getStringArray(R.array.city_list)));
                adapter.notifyDataSetChanged();
                return;
            default:
                Toast.makeText(this, R.string.invalid_parameter, Toast.LENGTH_SHORT).show();
                finish();
        }
        // The activity is both the context and the listener, so the parsed list comes back through
        // onRequestComplete.
        ApiResponseHandler handler = new ApiResponseHandler(this, type);
        handler.setListener(this);
        // The request goes on the application-wide queue and its response arrives asynchronously.
        MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.GET, url, handler, handler, params));
    }
    
    @Override
    public void onBackPressed() {
        // When the search box has focus, a back press only moves focus away. A second press then
        // leaves the screen.
        if (searchEditText.hasFocus()) {
            // 搜索输入框获取焦点时，点返回键，焦点切换到根视图
            findViewById(R.id.root_view).requestFocus();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_picker);
    
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
        swipeRefreshLayout.setOnRefreshListener(this);
        // 不启用下拉刷新
        swipeRefreshLayout.setEnabled(false);

        ListView list = (ListView) findViewById(R.id.item_picker_list);
        list.setOnItemClickListener(this);

        searchEditText = (EditText) findViewById(R.id.item_search);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnTouchListener(this);
        
        // 获取参数
        pickerType = getIntent().getIntExtra("com.welneto.maomao.extra_picker_type", -1);
        switch (pickerType) {
            case 501:    // 品种
                adapter = new PetBreedAdapter(this, items);
                petTypeId = getIntent().getStringExtra("com.welneto.maomao.extra_type_id");
                // Breed picking cannot build its request without a type id.
                if (petTypeId == null) {
                    Toast.makeText(this, R.string.invalid_parameter, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 502:    // 城市
                adapter = new CityAdapter(this, items);
                break;
            default:
                Toast.makeText(this, R.string.invalid_parameter, Toast.LENGTH_SHORT).show();
                finish();
        }
        // The adapter must be attached before the posted refresh runs, because onRequestComplete
        // and the city branch notify it.
        list.setAdapter(adapter);
    
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    
        // 让根视图获取焦点
        findViewById(R.id.root_view).requestFocus();
        
        // 自动刷新
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppUtils.hideKeyboard(this);
        Intent intent = new Intent();
        switch (pickerType) {
            case 501:    // 品种
                // The position comes from the adapter, not from items, so a tap on a filtered list
                // returns the entry shown at that row. putExtra needs BreedVO to be Serializable
                // or Parcelable.
                intent.putExtra("com.welneto.maomao.extra_pet_breedvo", (BreedVO) adapter.getItem(position));
                break;
            case 502:    // 城市
                intent.putExtra("com.welneto.maomao.extra_picked_city", (String) adapter.getItem(position));
                break;
            default:
                Toast.makeText(this, R.string.invalid_parameter, Toast.LENGTH_SHORT).show();
                finish();
        }
        // The caller receives RESULT_OK with the pick in the breed or the city extra, depending on
        // the picker type.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (v instanceof EditText) {
            switch (v.getId()) {
                case R.id.item_search:
                    EditText searchEdit = (EditText) v;
                    // getCompoundDrawables returns left, top, right and bottom in that order, so
                    // index 2 is the right drawable.
                    Drawable drawableRight = searchEdit.getCompoundDrawables()[2];
                    //如果右边没有图片，不再处理
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && drawableRight != null
                            && v.isActivated()
                            && event.getX() >= (searchEdit.getWidth() - drawableRight.getBounds().width())) {
                        searchEdit.setText("");
                        handled = true;
                    }
                    break;
            }
        }
        // Returning true consumes the event. Any other touch falls through to the EditText's
        // normal handling.
        return handled;
    }
}
