/*
 * Shows a pet shop received through the intent as a header above a pull-to-refresh, paged list of
 * its comments, and lets a logged-in user post, rate and delete comments. onCreate builds the
 * views and header, then posts a refresh that calls onRefresh. onRefresh, the send button and
 * deleteComment each queue a network request whose handler calls back onRequestComplete, which
 * tells the replies apart by extra codes 100 (list), 110 (add) and 115 (delete). The comments list
 * is shared with the adapter, so each change to it is followed by an adapter notify call. Paging
 * state lives in firstPage and lastCommentDate; onLoadingMore sets them just before calling
 * onRefresh, and onRequestComplete sets firstPage back to true after every reply.
 */
package com.welneto.maomao.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.EmojiconAdapter;
import com.welneto.maomao.adapter.PetShopCommentAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.listener.RecyclerViewScrollDetector;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.common.ui.ImageViewerActivity;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.PetShopCommentVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.model.TypeVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PetshopDetailActivity extends BaseAppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener,
		View.OnFocusChangeListener,
		EmojiconAdapter.OnEmojiconClickedListener,
		PetShopCommentAdapter.OnItemViewClickListener,
		BPRecyclerView.OnLoadingMoreListener {

	/**
	 * The view which takes the focus away from the comment input
	 */
	private View rootView;

	/**
	 * The keyboard for emoji images
	 */
	private ViewGroup emojiKeyboard;
	/**
	 * Its activated state tracks whether emojiKeyboard is shown; every path that shows or hides
	 * the grid also sets this flag.
	 */
	private ImageView emojiToggle;
	/**
	 * The edit text for user to input his/her comments
	 */
	private EditText commentInput;
	/**
	 * Read from the intent in onCreate; after each successful reply its comment count is
	 * overwritten with comments.size().
	 */
	private PetShopVO petShop;

	/**
	 * The user's own rating sent with a new comment; it is visible while the comment input has
	 * focus, and a rating of 0 is sent as 3.0.
	 */
	private RatingBar myRatingBar;

	private SwipeRefreshLayout swipeRefresh;

	private BPRecyclerView recyclerView;

	/**
	 * The same list object is handed to PetShopCommentAdapter, so it is changed only here and the
	 * adapter is notified after each change.
	 */
	private List<PetShopCommentVO> comments = new ArrayList<PetShopCommentVO>();

	/**
	 * True means the next onRefresh sends no startDate and replaces the whole list; false means it
	 * appends a page starting at lastCommentDate.
	 */
	private boolean firstPage = true;

	/**
	 * true only if all the comments are loaded and no more comments to get with current timestamp
	 */
	private boolean noMoreComments = false;

	/**
	 * Index into comments of the comment chosen for deletion; -1 means none is chosen and
	 * deleteComment sends nothing.
	 */
	private int selectedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_petshop_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// get swipe refresh layout
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color_1,
				R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
		swipeRefresh.setOnRefreshListener(this);

		// get recycler view
		recyclerView = (BPRecyclerView) findViewById(R.id.bp_recyclerview);
		// add adapter
		PetShopCommentAdapter adapter = new PetShopCommentAdapter(this, comments);

		adapter.setListener(this);
		recyclerView.setAdapter(adapter);
		// add layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.setOnLoadingMoreListener(this);

		commentInput = (EditText) findViewById(R.id.comment_text);
		commentInput.setOnFocusChangeListener(this);
		commentInput.setOnClickListener(this);
		findViewById(R.id.imgview_send_comment).setOnClickListener(this);
		rootView = findViewById(R.id.petshop_detail_root);

		emojiKeyboard = (RelativeLayout) findViewById(R.id.emoji_keyboard);
		AppUtils.setupEmojiGrid(this, (GridView) findViewById(R.id.emoji_grid), this);
		emojiToggle = (ImageView) findViewById(R.id.imgview_insert_emoj);
		emojiToggle.setOnClickListener(this);
		findViewById(R.id.imgview_del_emoji).setOnClickListener(this);

		// Without the shop extra the screen shows an error and finishes without building the
		// header; the posted refresh below then stops at the null check in onRefresh.
		petShop = (PetShopVO) getIntent().getSerializableExtra("com.welneto.maomao.extra_petshopvo");
		myRatingBar = (RatingBar) findViewById(R.id.petshop_my_rating);
		if (petShop != null) {
			setupHeader();
		} else {
			Toast.makeText(this, R.string.data_error, Toast.LENGTH_SHORT).show();
			finish();
		}


		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Moves focus to the root view so the comment input is not the focused view when the
		// screen opens.
		rootView.requestFocus();

		// Setting the refreshing state from code does not invoke the refresh listener, so
		// onRefresh is called directly to load the first page; posting defers both until the
		// layout is attached.
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
				onRefresh();
			}
		});
	}

	/**
	 * stickyHeader is the copy in the activity layout that scrollListener shows or hides;
	 * stickyHeaderInflated is a second copy added as a list header, and updateCommentCounts fills
	 * both.
	 */
	private View stickyHeader;
	private View stickyHeaderInflated;

	/**
	 * Fills a header view from petShop fields, adds it and the sticky copy as list headers, and
	 * refreshes the count rows.
	 */
	private void setupHeader() {
		View header = getLayoutInflater().inflate(R.layout.petshop_detail_header,
				recyclerView, false);
		ImageView imgview = (ImageView) header.findViewById(R.id.imgview_petshop_primary_img);

		String priImageId = petShop.getPriImageId();
		final List<ImageInfoVO> images = petShop.getImages();
		final ArrayList<String> imageUris = new ArrayList<String>();
		String thumbnailUri = AppUtils.drawableUri(R.drawable.img_no_img_default);
		int thumbnailPos = 0;

		// URLs are collected only when a primary image id is set; thumbnailPos is the primary
		// image's index in that list, e.g. images a, b, c with primary b give thumbnailPos 1, so
		// the viewer opens on the second image.
		if (!AppUtils.isEmpty(priImageId) && !AppUtils.isListEmpty(images)) {
			for (ImageInfoVO imgInfo : images) {
				String imageUrl = AppUtils.toAbsoluteUrl(imgInfo.getUri());
				if (priImageId.equals(imgInfo.getId())) {
					thumbnailUri = imageUrl;
					thumbnailPos = imageUris.size();
				}

				imageUris.add(imageUrl);
			}
		}

		// Equality with the placeholder URI means no image matched the primary id; only a matched
		// image is made clickable.
		if (!thumbnailUri.equals(AppUtils.drawableUri(R.drawable.img_no_img_default))) {
			ImageLoader.getInstance().displayImage(thumbnailUri, imgview);
			final int curPos = thumbnailPos;
			imgview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PetshopDetailActivity.this, ImageViewerActivity.class);
					i.putStringArrayListExtra("com.welneto.maomao.extra_img_uri_list", imageUris);
					i.putExtra("com.welneto.maomao.extra_img_uri_list_cur_pos", curPos);
					startActivity(i);
				}
			});
		} else {
			ImageLoader.getInstance().displayImage(AppUtils.drawableUri(R.drawable.img_no_img_default), imgview);
		}

		RatingBar avgRatingBar = (RatingBar) header.findViewById(R.id.petshop_avg_rating);
		TextView petShopNameTxt = (TextView) header.findViewById(R.id.petshop_name);
		// The verified flag is a string, and only the exact value "true" adds the badge icon.
		if ("true".equals(petShop.getVerified())) {
			petShopNameTxt.setText(AppUtils.buildImageSpanText(this, petShop.getName(), R.drawable.ic_verified));
		} else {
			petShopNameTxt.setText(petShop.getName());
		}
		TextView petShopOwnerTxt = (TextView) header.findViewById(R.id.petshop_owner);
		UserVO owner = petShop.getOwner();
		petShopOwnerTxt.setText(owner == null ? getString(R.string.default_name) : owner.getNickname());
		TextView addrTxtview = (TextView) header.findViewById(R.id.petshop_addr);
		addrTxtview.setTextColor(ContextCompat.getColor(this, R.color.text_link_blue));
		addrTxtview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		addrTxtview.getPaint().setAntiAlias(true);

		String region = petShop.getRegion();
		String addr = petShop.getStreet();
		// Null parts become empty text, e.g. region null and street "Main St" give "Main St".
		String concatedAddr = (region == null ? "" : region) + (addr == null ? "" : addr);
		SpannableString addrSpan = new SpannableString(concatedAddr);
		addrSpan.setSpan(
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// The map opens only when a street exists; %f gives six decimals, e.g.
						// geo:31.200000,121.500000?q= followed by the encoded street.
						if (!AppUtils.isEmpty(petShop.getStreet())) {
							Intent mapIntent = new Intent(Intent.ACTION_VIEW);
							String geo = String.format("geo:%1$f,%2$f", petShop.getLatitude(), petShop.getLongitude());
							String street = petShop.getStreet();
							if (!AppUtils.isEmpty(street)) {
								geo = geo + String.format("?q=%1$s", Uri.encode(street));
							}
							mapIntent.setData(Uri.parse(geo));
							// When no installed app handles geo URIs, a toast is shown instead of
							// starting an activity that would fail.
							if (mapIntent.resolveActivity(getPackageManager()) == null) {
								Toast.makeText(PetshopDetailActivity.this, getString(R.string.no_app_to_perform_this_action), Toast.LENGTH_SHORT).show();
							} else {
								startActivity(mapIntent);
							}
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						// The base span draws the text as a link; this overrides only its colour.
						ds.setColor(ContextCompat.getColor(PetshopDetailActivity.this, R.color.at_highlight_blue));
					}
				}
				, 0, addrSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		addrTxtview.setText(addrSpan);
		// Without LinkMovementMethod the TextView never passes taps to the ClickableSpan.
		addrTxtview.setMovementMethod(LinkMovementMethod.getInstance());

		((TextView) header.findViewById(R.id.petshop_open_hours)).setText(petShop.getOpenHours());
		((TextView) header.findViewById(R.id.petshop_has_veter)).setText(
				"true".equals(petShop.getHasVeter()) ? getString(R.string.petshop_has_veter_true)
						: getString(R.string.petshop_has_veter_false));
		((TextView) header.findViewById(R.id.petshop_discount)).setText(String.valueOf(petShop.getVipDiscount()));
		((TextView) header.findViewById(R.id.petshop_tel)).setText(petShop.getTelNum());
		((TextView) header.findViewById(R.id.petshop_desc)).setText(petShop.getDesc());
		avgRatingBar.setRating(petShop.getAvgRating());

		final List<TypeVO> petshopSers = petShop.getPetshopSers();
		if (!AppUtils.isListEmpty(petshopSers)) {
			ViewGroup categoryPanel = (ViewGroup) header.findViewById(R.id.petshop_service_category_container);
			// Each service type becomes a tappable icon that opens PSSvcListActivity with the type
			// id and the shop; the scroll strip stays hidden when the shop has no types.
			for (final TypeVO type : petshopSers) {
				View categoryItem = getLayoutInflater().inflate(R.layout.petshop_service_category, categoryPanel, false);
				ImageView icon = (ImageView) categoryItem.findViewById(R.id.petshop_service_category_icon);
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(PetshopDetailActivity.this, PSSvcListActivity.class);
						i.putExtra("com.welneto.maomao.extra_type_id", type.getId());
						i.putExtra("com.welneto.maomao.extra_petshopvo", petShop);
						startActivity(i);
					}
				});
				ImageLoader.getInstance().displayImage(AppUtils.toAbsoluteUrl(type.getImgUri()), icon);
				((TextView) categoryItem.findViewById(R.id.petshop_service_category_desc)).setText(type.getDesc());
				categoryPanel.addView(categoryItem);
			}

			header.findViewById(R.id.petshop_service_category_scrollview).setVisibility(View.VISIBLE);
		}

		// The shop header is added first and the sticky copy second, so the shop header is
		// position 0, which scrollListener relies on.
		recyclerView.addHeaderView(header);

		stickyHeader = findViewById(R.id.detail_sticky_header);
		stickyHeaderInflated = getLayoutInflater().inflate(R.layout.detail_sticky_header, recyclerView, false);
		recyclerView.addHeaderView(stickyHeaderInflated);

		updateCommentCounts();
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Looks up the count views both in the activity layout and in the inflated sticky copy so both
	 * show the same text; forward and like counts are blanked and only the comment count is filled
	 * from petShop.
	 */
	private void updateCommentCounts() {
		TextView fwdCountTxtView = (TextView) findViewById(R.id.detail_header_fwd_count);
		TextView cmtCountTxtView = (TextView) findViewById(R.id.detail_header_cmt_count);
		TextView likeCountTxtView = (TextView) findViewById(R.id.detail_header_like_count);
		TextView stickyFwdCountTxtView = (TextView) stickyHeaderInflated.findViewById(R.id.detail_header_fwd_count);
		TextView stickyCmtCountTxtView = (TextView) stickyHeaderInflated.findViewById(R.id.detail_header_cmt_count);
		TextView stickyLikeCountTxtView = (TextView) stickyHeaderInflated.findViewById(R.id.detail_header_like_count);
		String commentCount = getString(R.string.comment_count, petShop.getCommentCount());
		fwdCountTxtView.setText("");
		cmtCountTxtView.setText(commentCount);
		likeCountTxtView.setText("");
		stickyFwdCountTxtView.setText("");
		stickyCmtCountTxtView.setText(commentCount);
		stickyLikeCountTxtView.setText("");

		cmtCountTxtView.setOnClickListener(this);
		stickyCmtCountTxtView.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_petshop_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases handled here leave consumed as true; other items defer to the superclass.
		boolean consumed = true;

		switch (item.getItemId()) {
			case R.id.petshop_detail_action_share:
				AppUtils.sharePetShop(this, petShop);
				break;

			case android.R.id.home:
				finish();
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}

		return consumed;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgview_del_emoji:
				// Sends a single DEL key-down to the input so it deletes the same way a
				// soft-keyboard backspace does.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				commentInput.dispatchKeyEvent(event);
				break;

			case R.id.imgview_insert_emoj:
				if (emojiKeyboard != null && emojiKeyboard.getVisibility() == View.VISIBLE) {
					emojiKeyboard.setVisibility(View.GONE);
					AppUtils.showKeyboard(commentInput, this);
					emojiToggle.setActivated(false);
				} else {
					// The soft keyboard is hidden first and the grid shown after 300 ms, so the
					// two do not appear together while the keyboard closes.
					AppUtils.hideKeyboard(this);
					myRatingBar.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							emojiKeyboard.setVisibility(View.VISIBLE);
							emojiToggle.setActivated(true);
						}
					}, 300);
				}
				break;

			case R.id.comment_text:
				// Tapping the input closes the emoji grid so only the soft keyboard is open.
				emojiKeyboard.setVisibility(View.GONE);
				emojiToggle.setActivated(false);
				break;

			case R.id.imgview_send_comment:
				// Sending needs a logged-in user, non-blank text and a network; each failed check
				// shows a message and queues no request.
				if (!MaoMaoApplication.getInstance().isLoggedIn() || MaoMaoApplication.getInstance().getCurrentUser() == null) {
					AppUtils.showNeedLoginDialog(this);
					break;
				}

				if (commentInput == null || AppUtils.isEmpty(commentInput.getText().toString())) {
					Toast.makeText(this, getString(R.string.toast_comment_blank), Toast.LENGTH_SHORT).show();
					break;
				}

				if (!AppUtils.isNetworkAvailable(this)) {
					Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
					break;
				}

				String commentText = commentInput.getText().toString();
				if (AppUtils.isEmpty(commentText)) {
					Toast.makeText(this, R.string.toast_comment_blank, Toast.LENGTH_SHORT).show();
					break;
				}

				Map<String, String> params = new HashMap<>();
				params.put("content", commentText);
				params.put("psId", petShop.getId());
				// A rating of 0 counts as unset and is sent as "3.0"; 4.5 stars are sent as "4.5".
				params.put("rating", "" + (myRatingBar == null || myRatingBar.getRating() == 0f ? 3.0F : myRatingBar.getRating()));

				ApiResponseHandler responseHandler = new ApiResponseHandler(this,
						R.string.toast_comment_successful, R.string.toast_comment_failed);
				responseHandler.setListener(this);
				// Code 110 routes the reply in onRequestComplete to the post-comment branch.
				responseHandler.setExtraCode(110);

				MultipartJsonRequest multipartRequest = new MultipartJsonRequest(Request.Method.POST,
						"https://www.petapp.example/app/rest/petshopCom/add", responseHandler, responseHandler, params);

				MaoMaoApplication.addToRequestQueue(multipartRequest);
				break;

			// The three count views only write a debug log when clicked.
			case R.id.detail_header_fwd_count:
				Logger.debug(tag, "foreward count clicked");
				break;

			case R.id.detail_header_cmt_count:
				Logger.debug(tag, "comment count clicked");
				break;

			case R.id.detail_header_like_count:
				Logger.debug(tag, "like count clicked");
				break;
		}
	}

	/**
	 * Once the first list item has scrolled out of sight, stickyHeader becomes visible, otherwise it is hidden
	 */
	private RecyclerViewScrollDetector scrollListener = new RecyclerViewScrollDetector() {
		@Override
		public void onScrolled(RecyclerView rv, int dx, int dy) {
			super.onScrolled(rv, dx, dy);

			if (stickyHeader != null) {
				// Position 0 is the shop header, so any first visible position of 1 or more means
				// it has scrolled out and the sticky row is shown.
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() >= 1) {
					stickyHeader.setVisibility(View.VISIBLE);
				} else {
					stickyHeader.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Hides the emoji keyboard or clears the input focus before leaving the screen
	 */
	@Override
	public void onBackPressed() {
		if (emojiKeyboard != null && emojiKeyboard.getVisibility() == View.VISIBLE) {
			emojiKeyboard.setVisibility(View.GONE);
			emojiToggle.setActivated(false);
		} else if (commentInput.hasFocus()) {
			rootView.requestFocus();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
			case R.id.comment_text:
				// The rating bar is visible only while the input has focus, and any focus change
				// closes the emoji grid.
				myRatingBar.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				if (emojiKeyboard.getVisibility() == View.VISIBLE) {
					emojiKeyboard.setVisibility(View.GONE);
					emojiToggle.setActivated(false);
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the listener that was added in onCreate.
		recyclerView.removeOnScrollListener(scrollListener);
	}

	@Override
	public void onEmojiSelected(Emojicon e) {
		if (commentInput != null && e != null) {
			int start = commentInput.getSelectionStart();
			int end = commentInput.getSelectionEnd();
			// A negative selection means the input has no cursor, so the emoji is appended;
			// otherwise it replaces the selection, with min and max handling backward selections,
			// e.g. start 5 and end 2 replace characters 2 to 5.
			if (start < 0) {
				commentInput.append(e.getEmoji());
			} else {
				commentInput.getText().replace(Math.min(start, end),
						Math.max(start, end), e.getEmoji(), 0, e.getEmoji().length());
			}
		}
	}

	@Override
	public void onRequestComplete(boolean successful, Object result, ResponseInfo extra) {
		super.onRequestComplete(successful, result, extra);

		int reqCode = extra.getExtraCode();
		// The refresh spinner is stopped for every reply, successful or not.
		swipeRefresh.setRefreshing(false);

		if (successful) {
			switch (reqCode) {
				case 100:
					if (result instanceof List) {
						List commentList = (List) result;
						// An empty later page only sets noMoreComments; an empty first page still
						// clears the list.
						if (commentList.size() > 0 || firstPage) {
							if (firstPage) {
								comments.clear();
								// A first page replaces everything and notifies the outer adapter;
								// a later page is appended and announced as a range, e.g. 50
								// existing plus 20 new gives notifyItemRangeInserted(50, 20).
								comments.addAll(0, commentList);
								recyclerView.getOuterAdapter().notifyDataSetChanged();
							} else {
								comments.addAll(commentList);
								recyclerView.getWrappedAdapter().notifyItemRangeInserted(comments.size() - commentList.size(), commentList.size());
							}

							// The stored comment count becomes the number of comments currently
							// loaded.
							petShop.setCommentCount(comments.size());
						} else if (!noMoreComments) {
							noMoreComments = true;
						}
					}

					recyclerView.finishLoadingMore(true);
					break;

				// After a post, the input, rating, keyboard, focus and emoji grid are reset, and
				// the list is requested again so the new comment appears.
				case 110:
					petShop.setCommentCount(comments.size());
					// clear input text
					commentInput.setText("");
					myRatingBar.setRating(0f);
					AppUtils.hideKeyboard(this);
					rootView.requestFocus();
					// update cmt list
					swipeRefresh.setRefreshing(true);
					if (emojiKeyboard != null && emojiKeyboard.getVisibility() == View.VISIBLE) {
						emojiKeyboard.setVisibility(View.GONE);
						emojiToggle.setActivated(false);
					}
					onRefresh();
					break;

				case 115:
					// selectedPosition indexes comments, and the same index is passed to the
					// wrapped adapter.
					comments.remove(selectedPosition);
					recyclerView.getWrappedAdapter().notifyItemRemoved(selectedPosition);
					petShop.setCommentCount(comments.size());

					recyclerView.finishLoadingMore(true);
					break;
			}

			// Count rows are refreshed after any successful reply.
			updateCommentCounts();
		} else {
			switch (reqCode) {
				case 100:
					// A failed list load ends the load-more state as failed; failed posts and
					// deletes take no action here.
					recyclerView.finishLoadingMore(false);
					break;
			}
		}

		// Reset after every reply so a later pull-to-refresh starts again from the first page.
		firstPage = true;
	}

	@Override
	public void onLoadingMore() {
		// The date of the last loaded comment becomes the cursor for the next page; with no
		// comments loaded, a full first-page load is made instead.
		if (comments.size() > 0) {
			lastCommentDate = comments.get(comments.size() - 1).getCommentDate();
			firstPage = false;
		} else {
			firstPage = true;
		}
		onRefresh();
	}

	private String lastCommentDate;

	@Override
	public void onRefresh() {
		if (petShop == null) {
			Logger.error(tag, "petShopVO is null!");
			swipeRefresh.setRefreshing(false);
			return;
		}

		// The debug log is written only in debug builds with log level 13 or higher.
		if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "refreshing");
		}

		// Without a network, both the spinner and the load-more state are stopped and paging
		// restarts at the first page.
		if (!AppUtils.isNetworkAvailable(this)) {
			swipeRefresh.setRefreshing(false);
			recyclerView.finishLoadingMore(false);
			firstPage = true;
			Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		// Only later pages send startDate; each request asks for at most 50 comments.
		if (!firstPage) {
			params.put("startDate", lastCommentDate);
		}
		params.put("psId", petShop.getId());
		params.put("count", "50");

		// Gson needs the full generic type to parse the reply into a list of comments.
		Type type = new TypeToken<List<PetShopCommentVO>>() {
		}.getType();
		ApiResponseHandler responseHandler = new ApiResponseHandler(this, type);
		responseHandler.setListener(this);
		// Code 100 routes the reply to the list branch of onRequestComplete.
		responseHandler.setExtraCode(100);

		MultipartJsonRequest multipartRequest = new MultipartJsonRequest(Request.Method.GET,
				"https://www.petapp.example/app/rest/petshopCom/getComsBypsId", responseHandler, responseHandler, params);

		MaoMaoApplication.addToRequestQueue(
				multipartRequest);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_petshop_cmt_item_action, menu);
		menu.setHeaderTitle(R.string.context_menu_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;

		// Without a logged-in user the item is reported as handled and nothing is done.
		if (!MaoMaoApplication.getInstance().isLoggedIn() || MaoMaoApplication.getInstance().getCurrentUser() == null) {
			return consumed;
		}

		BPRecyclerView.ItemContextInfo menuInfo = (BPRecyclerView.ItemContextInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.action_delete:
				// The position comes from the ItemContextInfo that BPRecyclerView attaches to the
				// menu.
				selectedPosition = menuInfo.position;
				deleteComment();
				break;
			default:
				consumed = super.onContextItemSelected(item);
				break;
		}

		return consumed;
	}

	@Override
	public void onItemViewClick(View v, RecyclerView.ViewHolder holder) {
		int itemId = v.getId();

		// getDataPosition converts the holder's adapter position to an index into comments.
		int position = recyclerView.getDataPosition(holder);
		final PetShopCommentVO comment = comments.get(position);

		Intent i = null;
		switch (itemId) {
			case R.id.imgview_user_avatar:
			case R.id.txtview_poster_name:
				i = new Intent(this, UserDetailActivity.class);
				i.putExtra("com.welneto.maomao.extra_uservo", comment.getUser());
				startActivity(i);
				break;

			case R.id.comment_item:
				// The context menu is offered only to the comment's author or an admin; the list
				// is registered just for this one call and unregistered right after, so no other
				// path opens the menu.
				if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
					if (AppUtils.isSameUser(comment.getUser(), MaoMaoApplication.getInstance().getCurrentUser()) || AppUtils.isAdmin()) {
						registerForContextMenu(recyclerView);
						recyclerView.showContextMenuForChild(v);
						unregisterForContextMenu(recyclerView);
					}
				}
				break;
		}
	}

	/**
	 * Sends the chosen comment's id; the reply, with code 115, removes that comment from the list
	 * in onRequestComplete.
	 */
	private void deleteComment() {
		if (selectedPosition == -1) {
			Logger.error(tag, "Invalid selected position");
			return;
		}

		Map<String, String> params = new HashMap<>();

		params.put("psComId", comments.get(selectedPosition).getId());

		ApiResponseHandler responseHandler = new ApiResponseHandler(this,
				R.string.toast_del_successful, R.string.toast_del_failed);
		responseHandler.setListener(this);
		responseHandler.setExtraCode(115);

		MultipartJsonRequest multipartRequest = new MultipartJsonRequest(Request.Method.POST,
				"https://www.petapp.example/app/rest/petshopCom/delete", responseHandler, responseHandler, params);

		MaoMaoApplication.addToRequestQueue(multipartRequest);
	}
}
