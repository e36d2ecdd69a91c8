/*
 * Lists the pets owned by one user and, when that user is the one logged in, lets them add, edit
 * and delete pets. The user comes from the arguments bundle or else the current user. onRefresh
 * fetches the pets with extra code 100, and a delete from the long-press action mode is sent with
 * extra code 115. Both requests call back onRequestComplete, which tells them apart by that code.
 * Ownership is checked the same way in each place: someone is logged in and the shown user's id
 * equals the current user's id.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.PetListAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.PetVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPetListFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		PetListAdapter.OnPetItemClickListener {

	/**
	 * Shared with the adapter and changed in place; whole reloads replace its contents.
	 */
	private List<PetVO> pets = new ArrayList<PetVO>();
	private BPRecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private UserVO user;
	/**
	 * Set together with selectedPetId on long press; the delete action only checks that it is not
	 * negative.
	 */
	private int selectedPosition;
	private View rootView;
    /**
     * Id of the pet picked for deletion; the delete response removes entries by this id.
     */
    private String selectedPetId;

	public static UserPetListFragment newInstance(UserVO user) {
		UserPetListFragment frag = null;
        Bundle args = new Bundle();
        // Without a user, the current user is put in the arguments; if nobody is logged in either,
        // null is returned and an error is logged, so callers must expect null.
        if(user == null){
            if(MaoMaoApplication.getInstance().getCurrentUser() != null){
                frag = new UserPetListFragment();
                args.putSerializable("uservo" , MaoMaoApplication.getInstance().getCurrentUser());
                frag.setArguments(args);
            }else{
                Logger.error(UserPetListFragment.class.getSimpleName(), "data error! argument is null and user is not logged in");
            }
        }else{
    		frag = new UserPetListFragment();
			args.putSerializable("uservo", user);
        	frag.setArguments(args);
        }
		return frag;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is cached, so coming back from the edit or detail screen reuses the list
		// as it was and does not post the first load again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_pet_list, container, false);
	        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
			swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
			swipeRefreshLayout.setOnRefreshListener(this);
			FloatingActionButton addButton = rootView.findViewById(R.id.fab);
			// The add button works only for the owner of this list; for anyone else it is hidden.
			if (MaoMaoApplication.getInstance().isLoggedIn()
					&& user.getId().equals(MaoMaoApplication.getInstance().getCurrentUser().getId())) {
				addButton.setOnClickListener(this);
			} else {
				addButton.setVisibility(View.GONE);
			}
			recyclerView = rootView.findViewById(R.id.recyclerview);
			PetListAdapter adapter = new PetListAdapter(activity, pets);
			adapter.setOnPetItemClickListener(this);
			LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setAdapter(adapter);
			// Posting defers the first load until after the view setup, and the spinner shows
			// while it runs.
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(true);
					onRefresh();
				}
			});
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Falls back from the arguments to the logged-in user; with neither, the hosting activity
		// is finished and user stays null.
		if(args != null && args.getSerializable("uservo") != null){
			user = (UserVO) args.getSerializable("uservo");
		} else if(MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null){
			user = MaoMaoApplication.getInstance().getCurrentUser();
		} else {
			Logger.error(tag, "data error! no arguments and current user is not logged in");
			activity.finish();
		}
	}

	@Override
	public void onItemClick(View view, RecyclerView.ViewHolder holder) {
		int id = view.getId();
		PetVO pet = pets.get(holder.getAdapterPosition());
		switch(id){
			case R.id.petitem_container: {
				// The owner gets the editable screen and others the read-only PetDetailFragment;
				// both replace the container and go on the back stack, so back returns here.
				if (MaoMaoApplication.getInstance().isLoggedIn()
		                && user.getId().equals(MaoMaoApplication.getInstance().getCurrentUser().getId())) {
					PetEditFragment nextFrag= PetEditFragment.newInstance(pet);
					getFragmentManager().beginTransaction()
					        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
	                                R.anim.slide_in_from_left, R.anim.slide_out_to_right)
	                        .replace(R.id.fragment_container, nextFrag, PetEditFragment.class.getSimpleName())
					        .addToBackStack(PetEditFragment.class.getSimpleName())
					        .commit();
		        } else {
		            PetDetailFragment nextFrag= PetDetailFragment.newInstance(pet);
		            getFragmentManager().beginTransaction()
			                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
			                        R.anim.slide_in_from_left, R.anim.slide_out_to_right)
	                        .replace(R.id.fragment_container, nextFrag, PetDetailFragment.class.getSimpleName())
			                .addToBackStack(PetDetailFragment.class.getSimpleName())
			                .commit();
		        }
			}break;
		}
	}
 
	@Override
	public void onRequestComplete(boolean success, Object data, ResponseInfo responseInfo) {
		super.onRequestComplete(success, data, responseInfo);
		swipeRefreshLayout.setRefreshing(false);
		// The extra code set on each handler tells which request this answer belongs to: 100 for
		// the list, 115 for a delete.
		int type = responseInfo.getExtraCode();
		if(success){
	        switch(type){
	        	case 100: {
	        		if(data instanceof List){
						List<PetVO> loadedPets = (List<PetVO>)data;
						// The list is replaced, not merged; a non-list answer leaves it unchanged
						// but still ends loading.
						pets.clear();
						pets.addAll(loadedPets);
						recyclerView.getOuterAdapter().notifyDataSetChanged();
	        		}
					recyclerView.finishLoadingMore(true);
	            }break;
	            case 115:{
					// the list may have been refreshed since the pet was picked
					for (int i = pets.size() - 1; i >= 0; i--) {
						if (pets.get(i).getId().equals(selectedPetId)) {
							pets.remove(i);
							recyclerView.getOuterAdapter().notifyDataItemRemoved(i);
						}
					}
					recyclerView.finishLoadingMore(true);
				}
	        }
		}else{
	        // Only a failed list load stops the loading indicator with a failure; a failed delete
	        // leaves the list unchanged.
	        switch(type){
	        	case 100: {
					recyclerView.finishLoadingMore(false);
	            }break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder) {
		PetVO pet = pets.get(holder.getAdapterPosition());
		// A long press needs both an owner view and a pet whose master is the current user; the
		// press is consumed either way by returning true.
		if(pet != null && MaoMaoApplication.getInstance().isLoggedIn() && user.getId().equals(MaoMaoApplication.getInstance().getCurrentUser().getId())){
			UserVO master = pet.getMaster();
			String selfId = MaoMaoApplication.getInstance().getCurrentUser()==null?null:MaoMaoApplication.getInstance().getCurrentUser().getId();
			boolean selectable = master != null && master.getId().equals(selfId);
			if(selectable){
				selectedPetId = pet.getId();
				selectedPosition = holder.getAdapterPosition();
				getActivity().startActionMode(actionModeCallback);
			}
		}
		return true;
	}
	
	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_user_item_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.action_delete:
                	// A delete needs a picked pet. The POST carries its id, the handler is given
                	// success and failure message resources, and the action mode is closed right
                	// after queuing.
                	if(!AppUtils.isEmpty(selectedPetId) && selectedPosition>=0){
                		ApiResponseHandler responseHandler = new ApiResponseHandler(activity, R.string.toast_del_successful, R.string.toast_del_failed);
        				Map<String, String> params = new HashMap<>();
        				params.put("petId", selectedPetId);
        				responseHandler.setListener(UserPetListFragment.this);
        				responseHandler.setExtraCode(115);
        				MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.POST, "https://api.petservice.example/app/rest/pet/delete", responseHandler, responseHandler, params);
        				MaoMaoApplication.addToRequestQueue(request);
        				mode.finish();
                	}else {
                        Logger.error(tag, "Invalid selected pet id or selected position");
                	}
                    break;
                default:
                	// Unknown items return false so the framework may handle them.
                	handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) { }

    };

	@Override
	public void onRefresh() {
		if (AppUtils.isDebug()
				&& AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "refreshing");
		}
		// Without a network nothing is queued, so the spinner is stopped here instead of in
		// onRequestComplete.
		if (!AppUtils.isNetworkAvailable(activity)) {
			swipeRefreshLayout.setRefreshing(false);
			// inform user there's no data connection
			Toast.makeText(activity,
					getString(R.string.toast_no_network_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// Pets are fetched by the shown user's id, not the logged-in one, so other users'
			// lists can be viewed.
			params.put("ownerId", user.getId());
			Type listType = new TypeToken<List<PetVO>>() {}.getType();
			ApiResponseHandler responseHandler = new ApiResponseHandler(activity, listType);
			responseHandler.setListener(this);
			responseHandler.setExtraCode(100);
			MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET, "https://api.petservice.example/app/rest/pet/getPetsByUser",
					responseHandler, responseHandler, params);
			MaoMaoApplication.addToRequestQueue(request);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fab: {
			// Ownership is checked again at click time; PetEditFragment gets no pet.
			if (MaoMaoApplication.getInstance().isLoggedIn()
					&& user.getId().equals(MaoMaoApplication.getInstance().getCurrentUser().getId())) {
				PetEditFragment nextFrag= PetEditFragment.newInstance(null);
				getFragmentManager().beginTransaction()
				        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                                R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                        .replace(R.id.fragment_container, nextFrag, PetEditFragment.class.getSimpleName())
				        .addToBackStack(PetEditFragment.class.getSimpleName())
				        .commit();
			}

		}
			break;
		}
	}
}
