/*
 * Lists pet shops in pages of 20, either near the stored coordinates or in a city the user picks,
 * with pull-to-refresh and load-more. Every load goes through onRefresh, which builds a GET
 * request whose handler calls back onRequestComplete; the fields isRefresh, pageIndex and useCity
 * carry the mode between the two. onLoadingMore clears isRefresh so the next page is appended, and
 * onRequestComplete sets it back to true after each answer. The city label view is built in
 * onCreate and shown as an options-menu action view, and its text is the city sent to the server.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.PetShopListAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.ImageViewerActivity;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PetShopListFragment extends SwipeRefreshFragment implements
		View.OnClickListener, PetShopListAdapter.OnPetShopItemClickListener, BPRecyclerView.OnLoadingMoreListener {

	/**
	 * Backing list shared with the adapter; it is changed in place and then the recycler's outer
	 * adapter is notified.
	 */
	private List<PetShopVO> shops = new ArrayList<PetShopVO>();
	private BPRecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private View rootView;
	private TextView cityView;
	/**
	 * True means the next request replaces the list from page 0; false means it appends the next
	 * page. It is reset to true after every response and on the no-network path.
	 */
	private boolean isRefresh = true;
	/**
	 * Last page requested; after a refresh it is 0, and the next load-more sends index 1.
	 */
	private int pageIndex = 0;
	/**
	 * When true the list is queried by the city label's text, otherwise by location.
	 */
	private boolean useCity = false;

	private void reload() {
		// Clearing first empties the screen while the new first page loads; onRefresh then asks
		// for page 0 as long as isRefresh is true.
		shops.clear();
		recyclerView.getOuterAdapter().notifyDataSetChanged();
		refreshLayout.setRefreshing(true);
		onRefresh();
	}
	
	private void updateCityLabel(){
		String currentCity = MaoMaoApplication.getInstance().getCurrentCity();
		// Names shorter than two characters fall back to the default label. One of two trailing
		// suffix characters is dropped, so a five-character name ending in one shows as four
		// characters.
		if (!AppUtils.isEmpty(currentCity) && currentCity.length() > 1) {
			if (currentCity.endsWith("\u5e02") || currentCity.endsWith("\u53bf")) {
				currentCity = currentCity.substring(0,
						currentCity.length() - 1);
			}
			cityView.setText(currentCity);
		} else {
			currentCity = getString(R.string.spinner_item_position_default);
		}
		cityView.setText(currentCity);

	}

	@Override
	public void onLoadingMore() {
		isRefresh = false;
		onRefresh();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root view is kept across calls, so when the fragment's view is recreated the same
        // list comes back and the first load below is posted only once.
        if (rootView == null) {
	        rootView = inflater.inflate(R.layout.frag_petshop_list, container, false);
	        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
			refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
	        refreshLayout.setOnRefreshListener(this);
	        recyclerView = (BPRecyclerView)rootView.findViewById(R.id.recyclerview);
	        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
	        recyclerView.setLayoutManager(layoutManager);
	        recyclerView.setItemAnimator(new DefaultItemAnimator());
			PetShopListAdapter adapter = new PetShopListAdapter(activity, shops);
			adapter.setOnPetShopItemClickListener(this);
			recyclerView.setAdapter(adapter);
	        recyclerView.setOnLoadingMoreListener(this);
	        // Deferred through the layout's message queue so the spinner and the first request
	        // start after the view is set up.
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
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (AppUtils.isDebug()
				&& AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "onActivityResult");
		}
		// Only an OK result for request code 14, sent by onClick, is used here; any other result
		// or code goes to the superclass.
		switch (resultCode) {
		case Activity.RESULT_OK: {
			switch (requestCode) {
			case 14: {
				if (AppUtils.isDebug()
						&& AppUtils.getLogLevel() >= 13) {
					Logger.debug(tag, "returned from item picker: ");
					Logger.debug(tag,"Intent==null: " + (data == null));
				}
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (AppUtils.isDebug()
							&& AppUtils.getLogLevel() >= 13) {
						Logger.debug(tag,"bundle==null: " + (bundle == null));
					}
					if (bundle != null) {
						String newCity = bundle.getString("com.welneto.maomao.extra_picked_city");
						// A non-empty picked city switches to city mode and reloads from the first
						// page; an empty one leaves the list as it is.
						if (!AppUtils.isEmpty(newCity)) {
							cityView.setText(newCity);
							pageIndex = 0;
							useCity = true;
						    reload();
						}
					}
				}
			}
				break;
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
				break;
			}
		}; break;
		default: {
			super.onActivityResult(requestCode, resultCode, data);
		}
			break;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		cityView = (TextView) activity.getLayoutInflater().inflate(R.layout.spinner_fake, null);
		cityView.setMaxEms(getResources().getInteger(R.integer.petshop_spinner_max_chars));
		cityView.setOnClickListener(this);
		updateCityLabel();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.menu_petshop_list, menu);
		MenuItem cityItem = menu.add(Menu.NONE, R.id.txtview_city, 50, R.string.title_city);
		cityItem.setActionView(cityView)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onItemClick(View view, RecyclerView.ViewHolder holder) {
		final int id = view.getId();
		// getDataPosition turns the holder into an index into shops.
		PetShopVO petShop = shops.get(recyclerView.getDataPosition(holder));
		switch(id){
			case R.id.imgview_petshop_primary_img:{
				final String priImageId = petShop.getPriImageId();
				List<ImageInfoVO> images = petShop.getImages();
				final ArrayList<String> imgUris = new ArrayList<String>();
				String priImgUri = AppUtils.drawableUri(R.drawable.img_no_img_default);
				int priImgPos = 0;
				// All images are collected as absolute URLs in order, and priImgPos records where
				// the primary one landed; with images a, b and c and b primary, the viewer opens
				// at position 1. If no image id matches, priImgUri keeps the placeholder value and
				// nothing is opened below.
				if(!AppUtils.isEmpty(priImageId) && !AppUtils.isListEmpty(images)){
					for(ImageInfoVO img : images){
						String uri = AppUtils.toAbsoluteUrl(img.getUri());
						if(priImageId.equals(img.getId())){
							priImgUri = uri;
							priImgPos = imgUris.size();
						}
						imgUris.add(uri);
					}
				}
				
				//display the image in larger mode or do nothing
				if (!priImgUri.equals(AppUtils.drawableUri(R.drawable.img_no_img_default))) {
					Intent i = new Intent(activity, ImageViewerActivity.class);
					i.putStringArrayListExtra("com.welneto.maomao.extra_img_uri_list", imgUris);
					i.putExtra("com.welneto.maomao.extra_img_uri_list_cur_pos", priImgPos);
					activity.startActivity(i);
				}
			}break;
			case R.id.petshop_item_container:{
                Intent intent = new Intent(activity, PetshopDetailActivity.class);
                // The whole shop object is handed to the detail screen as an extra.
                intent.putExtra("com.welneto.maomao.extra_petshopvo", petShop);
                startActivity(intent);
			}break;
		}
	}

	@Override
	public void onRequestComplete(boolean success, Object data, ResponseInfo ri) {
		super.onRequestComplete(success, data, ri);
		refreshLayout.setRefreshing(false);
		if(success){
			if(data instanceof List){
				List<PetShopVO> loadedShops = (List<PetShopVO>)data;
				// An empty answer to a refresh still clears the list; an empty answer to a
				// load-more changes nothing.
				if(loadedShops.size() > 0 || isRefresh){
					if(isRefresh){
						shops.clear();
						shops.addAll(0, loadedShops);
						recyclerView.getOuterAdapter().notifyDataSetChanged();
					}else{
						shops.addAll(loadedShops);
						// Insertion starts where the old list ended: with 20 shops and 20 new
						// ones, items 20 to 39 are announced.
						recyclerView.getOuterAdapter().notifyItemRangeInserted(shops.size() - loadedShops.size(), loadedShops.size());
					}
				}
			}
			recyclerView.finishLoadingMore(true);
		}else{
			recyclerView.finishLoadingMore(false);
			// the page that failed is asked for again by the next load-more
			if(!isRefresh){
				pageIndex--;
			}
		}
		// Whatever the outcome, the next call to onRefresh is a full refresh unless onLoadingMore
		// clears this flag again.
		isRefresh = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search: {
			Intent i = new Intent(activity, SearchableActivity.class);
			i.putExtra("com.welneto.maomao.extra_search_type", 305);
			startActivity(i);
		};break;
		case R.id.action_position: {
			double lat = MaoMaoApplication.getInstance().getLatitude();
			double lng = MaoMaoApplication.getInstance().getLongitude();
			// Coordinates count as known only when both lie in -180 to 180; then the list switches
			// back to location mode at once. Otherwise locating is started and the check runs one
			// second later, when an empty current city means positioning failed.
			if(-180<=lat && lat<=180 && -180<=lng && lng<=180){
				useCity = false;
				updateCityLabel();
				onRefresh();
			}else{
				MaoMaoApplication.getInstance().startLocating();//start location monitor
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						useCity = false;
						updateCityLabel();
						if(AppUtils.isEmpty(MaoMaoApplication.getInstance().getCurrentCity())){
							Toast.makeText(activity, R.string.toast_position_failed, Toast.LENGTH_SHORT).show();
						}else{
							onRefresh();
						}
					}
				}, 1000);
			}
		};break;
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
        return true;
	}

	@Override
	public void onRefresh() {
		if (AppUtils.isDebug()
				&& AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "refreshing");
		}
		if (!AppUtils.isNetworkAvailable(activity)) {
			refreshLayout.setRefreshing(false);
			recyclerView.finishLoadingMore(false);
			// No request is sent, so the refresh and load-more indicators are stopped here and the
			// mode is reset as a response would reset it.
			isRefresh = true;
			// inform user there's no data connection
			Toast.makeText(activity,
					getString(R.string.toast_no_network_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			String uri;
			Map<String, String> params = new HashMap<String, String>();
			String city = cityView.getText().toString();
			if(!useCity){
				uri = "https://api.petservice.example/app/rest/petshop/getPetShopListByLocation";
				double lat = MaoMaoApplication.getInstance().getLatitude();
				double lng = MaoMaoApplication.getInstance().getLongitude();
				// Out-of-range coordinates are not sent; the request then goes out with only index
				// and count.
				if(-180<=lat && lat<=180 && -180<=lng && lng<=180){
					params.put("longitude", ""+lng);
					params.put("latitude", ""+lat);
				}
			}else {
				uri = "https://api.petservice.example/app/rest/petshop/getPetShopByCity";
				params.put("city", city);
			}
			
			// A refresh always asks for page 0; a load-more bumps pageIndex first, so from page 2
			// it asks for 3.
			if(isRefresh){
				params.put("index", "0");
				pageIndex = 0;
			}else {
				pageIndex++;
				params.put("index", "" + pageIndex);
			}
			params.put("count", "20");
			// The type token lets the handler parse the body as a list of PetShopVO, which
			// onRequestComplete expects.
			Type token = new TypeToken<List<PetShopVO>>() {}.getType();
			ApiResponseHandler handler = new ApiResponseHandler(activity, token);
			handler.setListener(this);
			MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET, uri, handler, handler, params);
			MaoMaoApplication.addToRequestQueue(request);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	// Stops the spinner so it is not left running while the fragment is paused.
    	refreshLayout.setRefreshing(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txtview_fake_spinner: {
			Intent i = new Intent(activity, ItemPickerActivity.class);
			i.putExtra("com.welneto.maomao.extra_picker_type", 502);
			// Request code 14 ties the picker's answer to the matching branch in onActivityResult.
			startActivityForResult(i, 14);
		}
			break;
		}
	}
}
