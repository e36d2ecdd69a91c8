/*
 * Creates a new pet or edits an existing one. The form is filled from the PetVO passed in the
 * arguments. Pet types are fetched over REST each time the view is created, and the save menu item
 * checks the input before posting the pet as JSON, with an optional avatar file. A new avatar
 * comes from the gallery or the camera, then goes through a crop activity whose bitmap is written
 * to a cache file; the breed comes from a picker activity. Every network reply ends in
 * onRequestComplete, which tells them apart by the extra code set on each handler (100 types, 110
 * add, 120 update, 115 delete). A null pet field means add mode: there is no delete item, and
 * saving posts to the add endpoint.
 */
package com.welneto.maomao.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.common.ui.DatePickerFragment;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.BreedVO;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.PetVO;
import com.welneto.maomao.model.TypeVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as listener for the delete dialog buttons, view clicks, spinner selection, the
 * avatar popup menu and the date picker. It also receives every ApiResponseHandler reply through
 * the onRequestComplete override.
 */
public class PetEditFragment extends BaseFragment implements DialogInterface.OnClickListener,
																		View.OnClickListener, AdapterView.OnItemSelectedListener,
																		PopupMenu.OnMenuItemClickListener, DatePickerFragment.OnDatePickedListener {
	
	/**
	 * The pet being edited, or null when adding. Saving changes this same object in place, and a
	 * successful add or update replaces it with the PetVO the server returns.
	 */
	private PetVO pet;
	/**
	 * Set only when the host activity implements PetEditListener and cleared in onDetach. When it
	 * is null, a completed request pops the back stack instead.
	 */
	private PetEditListener listener;
	/**
	 * Kept across onCreateView calls, so the layout is inflated and filled from the pet only once
	 * per fragment instance. Coming back to the fragment reuses the same views and whatever the
	 * user typed.
	 */
	private View rootView;
	private EditText nickNameEdit;
	private EditText weightEdit;
	private EditText adoptedDateEdit;
	private EditText birthdayEdit;
	private TextView breedText;

	private ImageView avatarView;
	
	private Spinner typeSpinner;
	private Spinner bloodLineSpinner;
	private Spinner sizeSpinner;
	
	/**
	 * Backs typeAdapter and holds the desc of each TypeVO in typeList at the same index, so a
	 * spinner position indexes typeList directly.
	 */
	private List<String> typeNames = new ArrayList<String>();
	private List<String> bloodLineNames = new ArrayList<String>();
	
	/**
	 * Replaced in onCreate by the size string array. The spinner position is the value stored as
	 * the pet's size.
	 */
	private List<String> sizeCategories = new ArrayList<String>();
	
	private List<TypeVO> typeList = new ArrayList<TypeVO>();
	private List<TypeVO> typeListCopy = new ArrayList<TypeVO>();

    /**
     * Breed picked during this session. Null means the pet keeps the breed it already has. It is
     * reset whenever the type spinner changes.
     */
    private BreedVO selectedBreed;
	
	private ArrayAdapter<String> typeAdapter;
	private ArrayAdapter<String> bloodLineAdapter;
	private ArrayAdapter<String> sizeAdapter;
	
	private MenuItem saveMenuItem;
	private MenuItem deleteMenuItem;
	
	/**
	 * Output location given to the camera. It is read back when request code 12 returns, and the
	 * result intent is not used in that case.
	 */
	private Uri cameraImageUri;

    /**
     * Cache file holding the cropped avatar. It is created on the first crop and overwritten by
     * later ones, attached to the save request when present, and deleted after a successful reply.
     */
    private String avatarTempPath;
	
	//to skip the auto initial item selection in the type spinner
	private boolean skipFirstTypeSelection = true;

    /**
     * Id of the date field that opened the picker. Both fields create the picker with the same
     * code 0, so onDateSet routes the chosen date by this id.
     */
    private int pendingDateFieldId;

	/**
	 * Pass null to open the form in add mode. The pet travels as a Serializable under "pet_vo" and
	 * is read back in onCreate.
	 */
	public static PetEditFragment newInstance(PetVO pet) {
		PetEditFragment fragment = new PetEditFragment();

		Bundle bundle = new Bundle();

		bundle.putSerializable("pet_vo", pet);

		fragment.setArguments(bundle);

		return fragment;
    }
	
	/**
	 * Runs after onCreate, so the three adapters already exist when they are bound here. On first
	 * creation typeNames is still empty, so the type selection made here is repeated in
	 * onRequestComplete once the types arrive.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_pet_crud, container, false);
			
			avatarView = rootView.findViewById(R.id.imgview_pet_avatar);
			avatarView.setOnClickListener(this);
			nickNameEdit = rootView.findViewById(R.id.edittxt_pet_nick_name);
			
			typeSpinner = rootView.findViewById(R.id.spinner_pet_type);
			typeSpinner.setAdapter(typeAdapter);
			typeSpinner.setOnItemSelectedListener(this);
			
			bloodLineSpinner = rootView.findViewById(R.id.spinner_pet_blood_line);
			bloodLineSpinner.setAdapter(bloodLineAdapter);
			bloodLineSpinner.setOnItemSelectedListener(this);
			
			weightEdit = rootView.findViewById(R.id.edittxt_pet_weight);
			
			sizeSpinner = rootView.findViewById(R.id.spinner_pet_size);
			sizeSpinner.setAdapter(sizeAdapter);
			
			adoptedDateEdit = rootView.findViewById(R.id.edittxt_pet_adopted_dt);
			adoptedDateEdit.setOnClickListener(this);

            breedText = rootView.findViewById(R.id.txtview_pet_breed);
            breedText.setOnClickListener(this);


			//don't show keyboard for the date field
			adoptedDateEdit.setKeyListener(null);
			
			birthdayEdit = rootView.findViewById(R.id.edittxt_pet_birthday);
			birthdayEdit.setOnClickListener(this);
			
			//don't show keyboard for the date field
			birthdayEdit.setKeyListener(null);
			
			if (pet != null) {
				nickNameEdit.setText(pet.getNickname());

                ImageInfoVO imageInfoVO = pet.getAvatar();

                // Shows the default drawable when the pet has no avatar; otherwise the pet's
                // stored uri is made absolute and loaded.
                ImageLoader.getInstance().displayImage(imageInfoVO == null?
                                    AppUtils.drawableUri(R.drawable.img_avatar_pet_default):
                                    AppUtils.toAbsoluteUrl(imageInfoVO.getUri()),
                                avatarView);

				typeSpinner.setSelection(typeNames.indexOf(pet.getType().getDesc()));
				
				// An existing pet is expected to carry a breed here, since getBreed() is
				// dereferenced without a check.
				breedText.setText(pet.getBreed().getDesc());
				
				sizeSpinner.setSelection(pet.getSize());
				
				weightEdit.setText(String.valueOf(pet.getWeight()));
				
				// The stored size is reduced modulo the category count, so with three categories a
				// stored 5 selects position 2. This selection replaces the one made two lines
				// earlier.
				int actualSize = pet.getSize() % sizeCategories.size();
				
				sizeSpinner.setSelection(actualSize);
				
				String adoptedDate = pet.getAdoptedDate();
				String birthday = pet.getBirthday();
				
				// Stored dates are parsed with DateUtils' default format and shown as yyyy-MM-dd,
				// which is the format the save step parses back.
				if (!AppUtils.isEmpty(adoptedDate)) {
					adoptedDateEdit.setText(DateUtils.formatDate(DateUtils.parseDate(adoptedDate), "yyyy-MM-dd"));
				} else {
					adoptedDateEdit.setText("");
				}
				
				if (!AppUtils.isEmpty(birthday)) {
					birthdayEdit.setText(DateUtils.formatDate(DateUtils.parseDate(birthday), "yyyy-MM-dd"));
				} else {
					birthdayEdit.setText("");
				}
			}
			
			// Only has an effect when the menu items already exist; it mirrors onResume so save,
			// and delete in edit mode, show again.
			if (saveMenuItem != null && (!saveMenuItem.isVisible())) {
				saveMenuItem.setVisible(true);
			}
			
			if (pet != null && deleteMenuItem != null && (!deleteMenuItem.isVisible())) {
				deleteMenuItem.setVisible(true);
			}
		}
		
		return rootView;
	}
	
	/**
	 * The handler parses the body as List<TypeVO> through the TypeToken. Extra code 100 routes the
	 * reply to the type branch of onRequestComplete. Called from onViewCreated, so types are
	 * fetched again on each view creation even though rootView is reused.
	 */
	public void loadPetTypes() {
		Type type = new TypeToken<List<TypeVO>>(){}.getType();
		
		ApiResponseHandler handler = new ApiResponseHandler(getActivity(), type);
		handler.setListener(this);
        handler.setExtraCode(100);
		
		MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET, "https://www.petcare.example/app/rest/type/getPetType", handler, handler);
		MaoMaoApplication.addToRequestQueue(request);
	}
	
	/**
	 * Request codes 11 (gallery), 12 (camera), 13 (crop) and 14 (breed picker) match the
	 * startActivityForResult calls in this class. Gallery and camera both lead on to a crop, and
	 * only the crop result changes the avatar. A result other than RESULT_OK goes to super and
	 * leaves every field unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2)
			Logger.debug(tag, "onActivityResult");
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// image picked from the gallery
				case 11:
					// The gallery result intent is dereferenced without a null check; its data Uri
					// is the picked image.
					Uri selectedImageUri = data.getData();
					
					startCrop(selectedImageUri);
					break;
				// photo taken with the camera
				case 12:
					// Crops the file the camera wrote to, which is the Uri stored just before the
					// capture started.
					startCrop(cameraImageUri);
					
					//add the captured picture to the gallery
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		            mediaScanIntent.setData(cameraImageUri);
		            activity.sendBroadcast(mediaScanIntent);
					break;
				// cropped image
				case 13:
					Bundle extras = null;
					
					if (data != null) {
						extras = data.getExtras();
						
						if (extras != null) {
							// The bitmap comes back inline under "data" because startCrop asks for
							// return-data, sized 200 by 200.
							Bitmap photo = (Bitmap) extras.get("data");
							
							// The path is created once and then reused, so a second crop
							// overwrites the first file.
							if (AppUtils.isEmpty(avatarTempPath)) {
								avatarTempPath = AppUtils.createCacheImagePath(activity);
							}
							
							if (AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2)
								Logger.debug(tag, "avatarTempPath: " + avatarTempPath);
							
							// Written to disk before display so the save step can upload it as a
							// file.
							AppUtils.saveBitmap(photo, avatarTempPath);
							
							avatarView.setImageBitmap(photo);
						}
					}
					break;

                // breed picked
                case 14:
                    if (AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Logger.debug(tag, "returned from item picker: ");
                        Logger.debug(tag, "Intent==null: " + (data == null));
                    }

                    if (data != null) {
                        Bundle bundle = data.getExtras();

                        if (AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            Logger.debug(tag, "bundle==null: " + (bundle == null));
                        }

                        if (bundle != null) {
                            // This key must match the one ItemPickerActivity uses when it returns
                            // the chosen BreedVO.
                            BreedVO breedVO = (BreedVO) bundle.getSerializable("com.welneto.maomao.extra_pet_breedvo");

                            if (AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                Logger.debug(tag, "breedVO==null: " + (breedVO == null));
                            }

                            if (breedVO != null) {
                                breedText.setText(breedVO.getDesc());

                                // Only selectedBreed is applied on save; breedText just displays
                                // it.
                                selectedBreed = breedVO;
                            }
                        }
                    }
                    break;

				default:
					super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Both overloads store the same listener. Platforms before API 23 only call the Activity form.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        if (activity instanceof PetEditListener) {
        	listener = (PetEditListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PetEditListener) {
        	listener = (PetEditListener) context;
        }
    }

	/**
	 * Asks the system crop action for a square (1:1) crop with a 200 by 200 bitmap returned inside
	 * the result intent. The result comes back through onActivityResult with code 13.
	 */
	public void startCrop(Uri capturedImageUri) {
        // call the standard crop action intent
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // indicate image type and Uri
        cropIntent.setDataAndType(capturedImageUri, "image/*");
        // set crop properties
        cropIntent.putExtra("crop", true);
        
        // indicate aspect of desired crop
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        // indicate output X and Y
        cropIntent.putExtra("outputX", 200);
        cropIntent.putExtra("outputY", 200);
        
        // retrieve data on return
        cropIntent.putExtra("return-data", true);
        // start the activity - we handle returning in onActivityResult
        
        startActivityForResult(cropIntent, 13);
    }
	
	/**
	 * Runs before onCreateView, so the adapters are ready when the spinners bind to them. The
	 * adapters wrap typeNames and sizeCategories directly, so later loads must refill typeNames in
	 * place rather than assign a new list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		if (getArguments() != null) {
			pet = (PetVO) getArguments().getSerializable("pet_vo");
		}
		
		typeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, typeNames);
		bloodLineAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, bloodLineNames);
		
		// Arrays.asList returns a fixed-size list, which is enough here because the categories
		// never change.
		sizeCategories = Arrays.asList(getResources().getStringArray(R.array.pet_size_category));
		
		sizeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, sizeCategories);
	}
	
	/**
	 * Save is always added, and delete only in edit mode. Orders 50 and 51 keep save before
	 * delete.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		
		saveMenuItem = menu.add(Menu.NONE, R.id.menuitem_save_pet, 50, R.string.title_action_save);
		saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (pet != null) {
			deleteMenuItem = menu.add(Menu.NONE, R.id.menuitem_del_pet, 51, R.string.title_action_delete);
			deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	/**
	 * Fetching types here, after the view exists, means the reply can update typeSpinner.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		loadPetTypes();
	}
	
	/**
	 * Delete only opens a confirmation dialog; the request is sent from onClick(DialogInterface,
	 * int). For save, each failed check shows a toast and returns true, so the event is consumed
	 * and nothing is sent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		
		switch (item.getItemId()) {
		
			case R.id.menuitem_del_pet:
				if (pet == null) {
					return true;
				}
				
				String petName = nickNameEdit.getText().toString();
				
				AlertDialog.Builder delBuilder = new AlertDialog.Builder(activity);
				delBuilder.setIcon(android.R.drawable.stat_sys_warning)
						.setTitle(R.string.del_diag_title)
						.setMessage(getString(R.string.del_diag_message, (AppUtils.isEmpty(petName) ? "" : petName)))
						.setPositiveButton(android.R.string.ok, this)
    			   .setNegativeButton(android.R.string.cancel, this);
				
				delBuilder.show();
				
				consumed = true;
				
				break;

			case R.id.menuitem_save_pet:
				// A position of -1 means no type is selected, for example when the type list is
				// still empty.
				int typeIndex = typeSpinner.getSelectedItemPosition();
				
				if (typeIndex < 0) {
					Toast.makeText(activity, R.string.toast_type_empty, Toast.LENGTH_SHORT).show();
					return true;
				}
				
				String nickName = nickNameEdit.getText().toString();
				if (AppUtils.isEmpty(nickName)) {
					Toast.makeText(activity, R.string.toast_nick_name_empty, Toast.LENGTH_SHORT).show();
					
					return true;
				}
				
				// An empty weight is saved as 0.0. Zero is accepted, negative values are rejected,
				// and unparseable text gets its own toast.
				double weight = 0.0;
				
				if (!AppUtils.isEmpty(weightEdit.getText().toString())) {
					try {
						weight = Double.parseDouble(weightEdit.getText().toString());
						
						if (weight < 0.0) {
							Toast.makeText(activity, R.string.toast_weight_incorrect, Toast.LENGTH_SHORT).show();
							
							return true;
						}
					} catch (NumberFormatException nfe) {
						Toast.makeText(activity, R.string.toast_weight_format_incorrect, Toast.LENGTH_SHORT).show();
						
						return true;
					}
				}
				
				String adoptedDateStr = adoptedDateEdit.getText().toString();
				String birthdayDateStr = birthdayEdit.getText().toString();
				
				Date adoptedDate = null;
				Date birthdayDate = null;
				
				// Dates are checked only when at least one is filled. A future date is rejected,
				// and so is an adoption date before the birthday. before() is strict, so adopting
				// on the birthday itself passes.
				if (!AppUtils.isEmpty(adoptedDateStr) || !AppUtils.isEmpty(birthdayDateStr)) {
					adoptedDate = AppUtils.isEmpty(adoptedDateStr) ? null : DateUtils.parseDate(adoptedDateStr, "yyyy-MM-dd");
					birthdayDate = AppUtils.isEmpty(birthdayDateStr) ? null : DateUtils.parseDate(birthdayDateStr, "yyyy-MM-dd");
					
					Date now = new Date();
					
					if (adoptedDate != null && now.before(adoptedDate)) {
						Toast.makeText(activity, R.string.toast_incorrect_adopted_dt, Toast.LENGTH_SHORT).show();
						
						return true;
					}
					
					if (birthdayDate != null && now.before(birthdayDate)) {
						Toast.makeText(activity, R.string.toast_incorrect_birthday_dt, Toast.LENGTH_SHORT).show();
						
						return true;
					}
					
					if (adoptedDate != null && birthdayDate != null
							&& AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Logger.debug(tag, "adoptedDt: " + adoptedDate.toString());
						Logger.debug(tag, "birthdayDt: " + birthdayDate.toString());
						Logger.debug(tag, "adoptedDt.before(birthdayDt): " + adoptedDate.before(birthdayDate));
					}
					
					if (adoptedDate != null && birthdayDate != null && adoptedDate.before(birthdayDate)) {
						Toast.makeText(activity, R.string.toast_incorrect_birthday_adopt_dt, Toast.LENGTH_SHORT).show();
						
						return true;
					}
				}
			
				Map<String, File> fileMap = new HashMap<String, File>();
				Map<String, String> params = new HashMap<String, String>();
				
				Gson gson = new Gson();
				
				// The avatar is attached under the key "1" only if the cropped file exists and is
				// not empty.
				if (!AppUtils.isEmpty(avatarTempPath)) {
					File avatarFile = new File(avatarTempPath);
					
					if (avatarFile.exists() && avatarFile.length() > 0L) {
						fileMap.put("1", avatarFile);
					}
				}
				
				// In edit mode the existing pet object is changed directly, so its fields hold the
				// new values from this point on.
				PetVO petVO;
				if (pet == null) {
					petVO = new PetVO();
				} else {
					petVO = pet;
				}

                //here the user may choose not to edit the breed, then the petVO should already contain a breed
                if (selectedBreed == null && petVO.getBreed() == null) {
                    Toast.makeText(activity, R.string.toast_breed_not_picked, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    if (selectedBreed != null) {
                        petVO.setBreed(selectedBreed);
                    }
                }

                // Safe to index because typeNames mirrors typeList position by position and
                // typeIndex was checked to be non-negative.
                petVO.setType(typeList.get(typeSpinner.getSelectedItemPosition()));
				
				petVO.setNickname(nickName);
				
				petVO.setWeight(weight);
				
				// The size is saved as the spinner position, the same value onCreateView reads
				// back with getSize().
				petVO.setSize(sizeSpinner.getSelectedItemPosition());
				
				// Dates are sent in the yyyyMMdd HH:mm:ss.SSS pattern, while the form shows
				// yyyy-MM-dd.
				petVO.setAdoptedDate(DateUtils.formatDate(adoptedDate, "yyyyMMdd HH:mm:ss.SSS"));
				petVO.setBirthday(DateUtils.formatDate(birthdayDate, "yyyyMMdd HH:mm:ss.SSS"));
				
				// The whole pet goes as a single JSON form field named "petVO".
				params.put("petVO", gson.toJson(petVO));
				
				// The reply is parsed as a PetVO, and the handler receives the success and failure
				// toast messages.
				ApiResponseHandler petHandler = new ApiResponseHandler(activity, PetVO.class, 
						R.string.toast_save_pet_successful, R.string.toast_save_pet_failed);
				
				// The extra code tells onRequestComplete whether this reply finishes an add (110)
				// or an update (120).
				if (pet == null) {
                    petHandler.setExtraCode(110);
				} else {
                    petHandler.setExtraCode(120);
				}
				
				petHandler.setListener(this);
				
				String targetUrl = (pet == null? "https://www.petcare.example/app/rest/pet/add":"https://www.petcare.example/app/rest/pet/update");
				
				// When there is no avatar, null is passed instead of an empty map.
				MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.POST, targetUrl, petHandler, petHandler, params, fileMap.size() > 0?fileMap:null);
				
				AppUtils.hideKeyboard(activity);
				
				AppUtils.showProgressDialog(activity, R.string.loading_text_saving, true);
				
				MaoMaoApplication.addToRequestQueue(request);
				
				consumed = true;
			
				break;
			default:
			consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}
	
	/**
	 * The menu items stay hidden while paused. onResume and onCreateView show them again, and
	 * delete only in edit mode.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (saveMenuItem != null && saveMenuItem.isVisible()) {
			saveMenuItem.setVisible(false);
		}
		
		if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
			deleteMenuItem.setVisible(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (saveMenuItem != null && (!saveMenuItem.isVisible())) {
			saveMenuItem.setVisible(true);
		}
		
		if (pet != null && deleteMenuItem != null && (!deleteMenuItem.isVisible())) {
			deleteMenuItem.setVisible(true);
		}
	}
	
	/**
	 * Callbacks to the host after a successful update, delete or add. Without a host that
	 * implements them, the fragment pops itself from the back stack.
	 */
	public interface PetEditListener {
		public void onPetUpdated();
		
		public void onPetDeleted();
		
		public void onPetAdded();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		listener = null;
	}
	
	/**
	 * Only the positive button sends the delete. pet is non-null here because the delete item
	 * exists only in edit mode, and its handler returns early when pet is null. Extra code 115
	 * routes the reply.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			ApiResponseHandler delHandler = new ApiResponseHandler(activity, R.string.toast_del_successful, R.string.toast_del_failed);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("petId", pet.getId());
			
			delHandler.setListener(this);
            delHandler.setExtraCode(115);
			
			MultipartJsonRequest request = 
					new MultipartJsonRequest(Request.Method.POST, "https://www.petcare.example/app/rest/pet/delete", delHandler, delHandler, params);
			
			AppUtils.showLoadingDialog(activity);
			
			MaoMaoApplication.addToRequestQueue(request);
		}
	}
	
	/**
	 * One handler for every reply. petCount is read before the switch, so the add and delete
	 * branches adjust the count as it stood when the reply arrived.
	 */
	@Override
    public void onRequestComplete(boolean successful, Object result, ResponseInfo responseInfo) {
		super.onRequestComplete(successful, result, responseInfo);
		
		int extraCode = responseInfo.getExtraCode();
		
		int petCount = MaoMaoApplication.getInstance().getCurrentUser().getPetCount();
		
		if (successful) {
			switch (extraCode) {
				// pet types loaded
				case 100:
					// Guards against a body that did not parse to a list; the spinner is left as
					// it was.
					if (!(result instanceof List<?>)) {
						Toast.makeText(activity, R.string.toast_bad_response_data, Toast.LENGTH_SHORT).show();
						
						break;
					}
					
					@SuppressWarnings("unchecked")
					List<TypeVO> loadedTypes = (List<TypeVO>) result;
					
					// clear and addAll keep the same list object, so the lists and adapters stay
					// bound to each other.
					typeList.clear();
					typeList.addAll(loadedTypes);
					
					fillTypeNames(typeList, typeNames);
					
					typeAdapter.notifyDataSetChanged();

					// the edited pet's type can only be selected once the types are known
					if (pet != null && pet.getType() != null) {
						typeSpinner.setSelection(typeNames.indexOf(pet.getType().getDesc()));
					}
					
					break;

                // pet added
                case 110: {
                    if (result instanceof PetVO) {
                        pet = (PetVO) result;
                    }

                    UserVO userVO = MaoMaoApplication.getInstance().getCurrentUser();
                    // Pre-increment: a count of 2 becomes 3, is set on the user and then saved
                    // through saveCurrentUser.
                    userVO.setPetCount(++petCount);

                    MaoMaoApplication.getInstance().saveCurrentUser();

                    if (listener != null) {
                        listener.onPetAdded();
                    } else {
                        //no listener attached: pop the fragment
                        getFragmentManager().popBackStack();
                    }

                    break;
                }

                // pet updated
                case 120:
                    if (result instanceof PetVO) {
                        pet = (PetVO) result;
                    }

                    if (listener != null) {
                        listener.onPetUpdated();
                    } else {
                        //no listener attached: pop the fragment
                        getFragmentManager().popBackStack();
                    }

                    break;
                // pet deleted
                case 115:
                    //NOT update the pet object when deleting

                    //decrease the pet count
                    if (petCount >= 1) {
                        UserVO userVO = MaoMaoApplication.getInstance().getCurrentUser();
                        userVO.setPetCount(--petCount);

                        MaoMaoApplication.getInstance().saveCurrentUser();
                    }

                    if (listener != null) {
                        listener.onPetDeleted();
                    } else {
                        //no listener attached: pop the fragment
                        getFragmentManager().popBackStack();
                    }

                    break;
				default:
			}
		}
		
		// a failed save keeps the new avatar for the next try
		if (successful && !AppUtils.isEmpty(avatarTempPath)) {
			// Runs after every successful reply, whichever extra code it carries.
			File avatarTempFile = new File(avatarTempPath);
			
			if (avatarTempFile.exists()) {
				avatarTempFile.delete();
			}
		}
	}
	
	/**
	 * Rebuilds the names in list order, which keeps each name at the same index as its TypeVO.
	 * Clearing first stops names piling up when types are loaded again.
	 */
	public void fillTypeNames(List<TypeVO> typeList, List<String> typeNameList) {
	
		typeNameList.clear();
		
		for (TypeVO typeVO:typeList) {
			typeNameList.add(typeVO.getDesc());
		}
		
	}

    /**
     * requestCode is ignored; the target field comes from pendingDateFieldId. Save later parses
     * the field text as yyyy-MM-dd.
     */
    @Override
    public void onDateSet(String dateFormatted, int requestCode) {
        if (pendingDateFieldId == R.id.edittxt_pet_adopted_dt) {
            adoptedDateEdit.setText(dateFormatted);
        } else if (pendingDateFieldId == R.id.edittxt_pet_birthday) {
            birthdayEdit.setText(dateFormatted);
        }
    }

    /**
     * The avatar opens a popup whose items are handled in onMenuItemClick. The breed picker opens
     * only when a type is selected and receives picker type 501 plus that type's id. Both date
     * fields share a single picker.
     */
    @Override
	public void onClick(View v) {
	
		int viewId = v.getId();
		
		switch (viewId) {
			case R.id.imgview_pet_avatar:
				PopupMenu popup = new PopupMenu(activity, v);
				MenuInflater popupMenuInflater = popup.getMenuInflater();
				popupMenuInflater.inflate(R.menu.popup_avatar_picker, popup.getMenu());
	
				popup.setOnMenuItemClickListener(this);
				popup.show();
				
				break;
				
			case R.id.txtview_pet_breed:
				//open picker to pick breed
				if (typeSpinner.getSelectedItemPosition() >= 0) {
					//pick the selected item from the typeSpinner 
					Intent breedPickerIntent = new Intent(activity, ItemPickerActivity.class);
					breedPickerIntent.putExtra("com.welneto.maomao.extra_picker_type", 501);
					breedPickerIntent.putExtra("com.welneto.maomao.extra_type_id", typeList.get(typeSpinner.getSelectedItemPosition()).getId());

                    startActivityForResult(breedPickerIntent, 14);
				} 
				
				break;
			case R.id.edittxt_pet_adopted_dt:
			case R.id.edittxt_pet_birthday:
                pendingDateFieldId = viewId;

                DatePickerFragment pickerFrag = DatePickerFragment.newInstance(0);
                pickerFrag.setListener(this);
                pickerFrag.show(getFragmentManager(), "datePicker");

                break;
			case R.id.btn_avatar_picker_img:
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
				photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				
				// resolveActivity returns null when no installed app handles the intent, and in
				// that case a toast is shown instead of starting the activity.
				if (photoPickerIntent.resolveActivity(activity.getPackageManager()) != null) {
					startActivityForResult(photoPickerIntent, 11);
				} else {
					Toast.makeText(activity, getString(R.string.no_app_to_perform_this_action), Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.btn_avatar_picker_cam:
				Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				cameraImageUri = AppUtils.getTempImageUri();
				
				camIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
				
				if (camIntent.resolveActivity(activity.getPackageManager()) != null) {
					startActivityForResult(camIntent, 12);
				} else {
					Toast.makeText(activity, getString(R.string.no_app_to_perform_this_action), Toast.LENGTH_SHORT).show();
				}
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Breeds belong to a type, so a type change after the first, skipped event clears the shown
	 * breed and selectedBreed, and the user has to pick again.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		int parentId = parent.getId();
		
		if (AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2)
			Logger.debug(tag, " item selected in :" + parentId);
				
		switch (parentId) {
			case R.id.spinner_pet_type:
				if (skipFirstTypeSelection) {
					skipFirstTypeSelection = false;
					
					return;
				}
				
				//clear and set the breed text to empty
				breedText.setText("");

                selectedBreed = null;

				break;
			default:
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Handles the avatar popup: the gallery uses request code 11 and the camera code 12. Unknown
	 * items return false so other handlers can take them.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean consumed = true;
		
		switch (item.getItemId()) {
			case R.id.btn_avatar_picker_img:
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
				photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				
				if (photoPickerIntent.resolveActivity(activity.getPackageManager()) != null) {
					startActivityForResult(photoPickerIntent, 11);
				} else {
					Toast.makeText(activity, getString(R.string.no_app_to_perform_this_action), Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.btn_avatar_picker_cam:
				// Without the CAMERA permission the user only gets a toast; nothing requests the
				// permission.
				if (android.support.v4.content.ContextCompat
						.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(activity, R.string.perm_camera_not_granted, Toast.LENGTH_LONG).show();

					break;
				}

				Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				// Each capture gets a new temp Uri, stored so the code 12 result can crop that
				// file.
				cameraImageUri = AppUtils.getTempImageUri();
				
				camIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
				
				if (camIntent.resolveActivity(activity.getPackageManager()) != null) {
					startActivityForResult(camIntent, 12);
				} else {
					Toast.makeText(activity, getString(R.string.no_app_to_perform_this_action), Toast.LENGTH_SHORT).show();
				}
				
				break;
			default:
				if (AppUtils.isDebug() && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2)
					Logger.debug(tag, "item selected in popup default");
				
				consumed = false;
		}
		
		return consumed;
	}
}
