/*
 * Searches users, pet shops or messages page by page and lists the matches as plain text rows. A
 * submitted query resets the results and calls loadResults. loadResults sends a GET with the page
 * index, a page size of 20, the keywords and the chosen type. onRequestComplete appends each reply
 * to the list for the current type and to the shared display texts. Scrolling to the bottom asks
 * for the next page until an empty page sets reachedEnd; switching the type with the radio buttons
 * clears everything, and replies tagged with another type are dropped.
 */
package com.welneto.maomao.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.listener.AbsListViewScrollDetector;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for list clicks, radio button changes and search view text, and
 * receives network replies through onRequestComplete.
 */
public class SearchableActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener,
		SearchView.OnQueryTextListener {
	// Search types: 301 = users, 305 = pet shops, 310 = messages
	private int searchType;
	/**
	 * Zero-based page number sent as index: clearResults resets it to 0, each scroll to the bottom
	 * adds 1, and a failed request takes it back by 1.
	 */
	private int pageIndex = 0;
	/**
	 * Last submitted query, reused unchanged for every later page of the same search.
	 */
	private String keyWords;
	private int pendingIndex = -1;
	/**
	 * Only the list for the current searchType is filled, so its positions line up one to one with
	 * displayTexts and the list rows; onItemClick relies on this to pick the clicked item.
	 */
	private List<UserVO> users = new ArrayList<>();
	private List<PetShopVO> petShops = new ArrayList<>();
	private List<MessageVO> messages = new ArrayList<>();
	private ListView listView;
	/**
	 * Backing list of the adapter, holding the nickname, shop name or message content of each row;
	 * it is changed in place because the adapter keeps this same list.
	 */
	private List<String> displayTexts = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	/**
	 * Empty view of the list: child 0 holds the no-result hint and child 1 the loading error,
	 * chosen in onRequestComplete.
	 */
	private ViewAnimator viewAnimator;
	/**
	 * Set when a page comes back empty so scrolling stops asking for more; cleared again by
	 * clearResults.
	 */
	private boolean reachedEnd = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_searchable, menu);

		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView =
				(SearchView) menu.findItem(R.id.action_search_searchable).getActionView();
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));

		// Allows the SearchView to be expanded by default so the user can simply start typing.
		searchView.setIconified(false);
		// Allow listener callbacks to be triggered as the user types.
		searchView.setOnQueryTextListener(this);

		return true;
	}

	/**
	 * Returning true tells the SearchView the query is handled here, so its default submit action
	 * does not run; the old results are cleared first so page 0 starts a fresh list.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		this.keyWords = query;

		clearResults();
		AppUtils.showProgressDialog(this, R.string.loading_text_searching, true);
		loadResults();
		return true;
	}

	/**
	 * Returning false leaves typing to the SearchView; nothing is searched until the query is
	 * submitted.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		Logger.debug(tag, "onQueryTextChange: " + newText);
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchable);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		listView = (ListView) findViewById(R.id.listview);
		// The adapter wraps displayTexts itself, so later changes to that list appear after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1,
																 displayTexts
		);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(scrollListener);


		// Falls back to the user search when the starting intent carries no type.
		searchType = getIntent().getIntExtra("com.welneto.maomao.extra_search_type", 301);
		RadioButton rdoUser = (RadioButton) findViewById(R.id.search_type_user);
		rdoUser.setOnCheckedChangeListener(this);
		RadioButton rdoPetShop = (RadioButton) findViewById(R.id.search_type_petshop);
		rdoPetShop.setOnCheckedChangeListener(this);
		RadioButton rdoMessage = (RadioButton) findViewById(R.id.search_type_message);
		rdoMessage.setOnCheckedChangeListener(this);
		// Checking a radio button here fires onCheckedChanged, which calls clearResults and so
		// needs the adapter created above; a type other than the three listed checks no button.
		switch (searchType) {
			case 301:
				rdoUser.setChecked(true);
				break;
			case 305:
				rdoPetShop.setChecked(true);
				break;
			case 310:
				rdoMessage.setChecked(true);
				break;
		}

		viewAnimator = (ViewAnimator) findViewById(R.id.viewanimator_no_content_hint);
		TextView txtViewHint = (TextView) findViewById(R.id.txtview_no_content_hint);
		txtViewHint.setText(getString(R.string.no_result_hint));
		TextView txtViewLoadingError = (TextView) findViewById(R.id.txtview_loading_error);
		txtViewLoadingError.setText(getString(R.string.loading_error));
		// While displayTexts is empty the list shows viewAnimator in its place.
		listView.setEmptyView(viewAnimator);


		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Only the newly checked button acts; the button being unchecked also fires, with
		// isChecked false, and is ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
				case R.id.search_type_user:
					searchType = 301;
					break;
				case R.id.search_type_petshop:
					searchType = 305;
					break;
				case R.id.search_type_message:
					searchType = 310;
					break;
			}
			// the rows of the type picked before are not shown for this one
			clearResults();
		}
	}

	/**
	 * Resets paging and empties all three item lists together with the texts, so rows and items
	 * stay aligned; notifyDataSetChanged refreshes the list at once.
	 */
	private void clearResults() {
		pageIndex = 0;
		reachedEnd = false;
		users.clear();
		petShops.clear();
		messages.clear();
		displayTexts.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position check skips a click on a row with no matching item in the current list, and
		// such a click is not logged.
		switch (searchType) {
			case 301:
				if (position < users.size()) {
					Intent intent = new Intent(this, UserDetailActivity.class);
					intent.putExtra("com.welneto.maomao.extra_uservo", users.get(position));
					startActivity(intent);
				} else {
					return;
				}
				break;
			case 310:
				if (position < messages.size()) {
					Intent intent = new Intent(this, MsgDetailActivity.class);
					intent.putExtra("com.welneto.maomao.extra_messagevo", messages.get(position));
					startActivity(intent);
				} else {
					return;
				}
				break;
			case 305:
				if (position < petShops.size()) {
					Intent intent = new Intent(this, PetshopDetailActivity.class);
					intent.putExtra("com.welneto.maomao.extra_petshopvo", petShops.get(position));
					startActivity(intent);
				} else {
					return;
				}
				break;
		}
		Logger.debug(tag, "Listitem selected: " + position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// Returning false leaves the search item to the system.
			case R.id.action_search_searchable:
				Logger.debug(tag, "R.id.action_search_searchable selected");
				return false;
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the list reaches its bottom, the next page is requested unless the last reply was
	 * empty; for example, after pages 0 and 1 the next call asks for index 2.
	 */
	AbsListViewScrollDetector scrollListener = new AbsListViewScrollDetector() {
		@Override
		public void onScrolledToBottom(View v) {
			super.onScrolledToBottom(v);
			if (! reachedEnd) {
				pageIndex ++;
				loadResults();
			}
		}
	};

	private void loadResults() {
		if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "refreshing");
		}

		// All values go out as strings; the third page of a search sends index 2 and count 20.
		Map<String, String> params = new HashMap<>();
		params.put("index", pageIndex + "");
		params.put("count", "20");
		params.put("keyWords", keyWords);
		Type type;
		switch (searchType) {
			case 301:
				params.put("searchType", "searchuser");
				type = new TypeToken<List<UserVO>>(){}.getType();
				break;
			case 305:
				params.put("searchType", "searchpetshop");
				double lat = MaoMaoApplication.getInstance().getLatitude();
				double lng = MaoMaoApplication.getInstance().getLongitude();
				// -200 marks a failed location lookup
				if (lng != -200.0
						&& lat != -200.0) {
					// Coordinates are added only when both are known, so a shop search can also go
					// out without a location.
					params.put("longitude", lng + "");
					params.put("latitude", lat + "");
				} else {
					Logger.debug(tag, "Longitude: " + lng);
					Logger.debug(tag, "Latitude: " + lat);
				}
				type = new TypeToken<List<PetShopVO>>(){}.getType();
				break;
			case 310:
				params.put("searchType", "searchmessage");
				type = new TypeToken<List<MessageVO>>(){}.getType();
				break;
			default:
				params.put("searchType", "searchuser");
				type = new TypeToken<List<UserVO>>(){}.getType();
				break;
		}

		// The search type is stored as the reply's extra code, so onRequestComplete can tell apart
		// replies to a search of another type.
		ApiResponseHandler responseHandler = new ApiResponseHandler(this, type);
		responseHandler.setListener(this);
		responseHandler.setExtraCode(searchType);
		MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET,
				"https://server.example/app/rest/search", responseHandler, responseHandler, params);
		MaoMaoApplication.addToRequestQueue(request);
	}

	@Override
	public void onRequestComplete(boolean isSuccess, Object result, ResponseInfo responseInfo) {
		super.onRequestComplete(isSuccess, result, responseInfo);
		if (responseInfo.getExtraCode() != searchType) {
			// a reply to a search of the type picked before
			return;
		}

		// A non-empty page is appended to the current type's list and its texts to displayTexts;
		// an empty page only sets reachedEnd, which stops paging.
		if (isSuccess && result instanceof List) {
			List<?> resultList = (List<?>) result;
			switch (searchType) {
				case 301:
					if (resultList.size() > 0) {
						users.addAll((List<UserVO>) result);
						for (UserVO user : (List<UserVO>) result) {
							displayTexts.add(user.getNickname());
						}
						adapter.notifyDataSetChanged();
					} else {
						if (! reachedEnd) {
							reachedEnd = true;
						}
					}
					break;
				case 305:
					if (resultList.size() > 0) {
						petShops.addAll((List<PetShopVO>) result);
						for (PetShopVO petShop : (List<PetShopVO>) result) {
							displayTexts.add(petShop.getName());
						}
						adapter.notifyDataSetChanged();
					} else {
						reachedEnd = true;
					}
					break;
				case 310:
					if (resultList.size() > 0) {
						messages.addAll((List<MessageVO>) result);
						for (MessageVO msg : (List<MessageVO>) result) {
							displayTexts.add(msg.getContent());
						}
						adapter.notifyDataSetChanged();
					} else {
						reachedEnd = true;
					}
					break;
			}

			// Shows the no-result hint when nothing has been found at all.
			if (displayTexts.size() == 0) {
				viewAnimator.setDisplayedChild(0);
			}
		} else {
			if (pageIndex > 0) {
				// the failed page is asked for again next time
				pageIndex--;
			}
			// The error hint is chosen only when there are no rows yet; rows already shown stay,
			// and only the page index is taken back.
			if (displayTexts.size() == 0) {
				viewAnimator.setDisplayedChild(1);
			}
		}
	}
}
