/*
 * Handles sign-in by phone number and password, or through QQ, WeChat or Weibo via ShareSDK. On
 * success it stores the returned user in the application and opens MainActivity. The touch, focus
 * and text listeners share focusedField to know which input is being edited, and together they
 * keep each input's activated state and clear icon in step. A password hash kept in
 * SharedPreferences is reused for later logins until the user edits or clears the password field.
 * Both login paths end in performNetworkRequest, and onRequestComplete handles the reply.
 * Third-party logins first pass through the platform callbacks onComplete, onError and onCancel,
 * with oauthType recording which platform was chosen.
 */
package com.welneto.maomao.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.common.ui.LoadingDialog;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseAppCompatActivity
						   implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher, View.OnClickListener, PlatformActionListener {

	private EditText mobileNumInput;
	private EditText passwordInput;

	/**
	 * Opened in onCreate from a private preferences file. It keeps mobile_num, the hashed passwd
	 * and user_id across launches.
	 */
	private SharedPreferences prefs;

	/**
	 * Set in onFocusChange to 0 for the phone input or 1 for the password input, on gaining and on
	 * losing focus alike. It stays -1 until either input's focus changes.
	 */
	private int focusedField = -1;

	/**
	 * Set in onClick to 331 for QQ, 332 for WeChat or 333 for Weibo, and -1 until a third-party
	 * button is pressed. onComplete uses it to pick the platform's keys, and showLoginFailedToast
	 * uses it to pick the message.
	 */
	private int oauthType = -1;

	/**
	 * Created on the first showLoadingDialog call and reused after that, so only one dialog
	 * instance exists.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Shows the loading dialog, then queues a multipart request. One handler is passed as both the
	 * success and the error callback; it parses the reply as UserVO and reports back to this
	 * activity.
	 */
	private void performNetworkRequest(int method, String uri, Map<String, String> parameterMap){
		if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "performNetworkRequest");
		}
		showLoading();

		ApiResponseHandler responseHandler = new ApiResponseHandler(this, UserVO.class);
		responseHandler.setListener(this);
		responseHandler.setMessageMode(ApiResponseHandler.MESSAGE_SERVER_ONLY);

		MultipartJsonRequest multipartJsonRequest = new MultipartJsonRequest(method, uri, responseHandler, responseHandler, parameterMap);
		MaoMaoApplication.addToRequestQueue(multipartJsonRequest);
	}



	private void showToast(int strId){
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any oauthType other than the three platform codes, including -1, falls through to the
	 * generic login-failed message.
	 */
	private void showLoginFailedToast() {
		switch (this.oauthType) {
			case 331:
				showToast(R.string.toast_thirdparty_login_qq_failed);
				break;
			case 332:
				showToast(R.string.toast_thirdparty_login_wechat_failed);
				break;
			case 333:
				showToast(R.string.toast_thirdparty_login_weibo_failed);
				break;
			default:
				showToast(R.string.toast_login_failed);
				break;
		}
	}

	/**
	 * Android views may only be touched on the main thread, so calls made from other threads are
	 * posted there first.
	 */
	private void showLoading(){
		if(!AppUtils.isMainThread()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoadingDialog();
				}
			});
		}else{
			showLoadingDialog();
		}
	}

	private void showLoadingDialog(){
		// The dialog is created on first use; later calls just show the existing instance again.
		if(loadingDialog == null){
			loadingDialog = LoadingDialog.show(this,
					null,
					getString(R.string.loading_text_logging_in),
					true,
					false);
		}else{
			loadingDialog.show();
		}
	}

	private void dismissLoading(){
		if(!AppUtils.isMainThread()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
				}
			});
		}else{
			dismissLoadingDialog();
		}
	}

	private void dismissLoadingDialog(){
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
	}

	/**
	 * 清空输入框里的手机号和密码，以及SharePrefs里存的手机号和密码。
	 */
	private void clearSavedCredentials(){
		// Clearing the fields also fires the TextWatcher callbacks. If the password field still
		// held the stored hash while focused, beforeTextChanged removes passwd as well.
		mobileNumInput.setText("");
		passwordInput.setText("");
	    prefs.edit().remove("mobile_num").remove("passwd").apply();
	}



	@Override
	public void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo) {
		// The dialog is dismissed before the success check, so it closes on failure too.
		super.onRequestComplete(success, result, responseInfo);
		dismissLoading();

		if (success && result instanceof UserVO) {

			UserVO user = (UserVO) result;
			String mobileNumStr = mobileNumInput.getText().toString().trim();
			String passStr = passwordInput.getText().toString().trim();
			String passSpref = prefs.getString("passwd", "").trim();

			// If the saved user_id differs from the returned id, the cached avatar file is
			// deleted. A different account then does not reuse the previous user's picture.
			if(!prefs.getString("user_id", "").equals(user.getId())){
				String fileName = getFilesDir() + File.separator + "user_avatar.jpg";
				File f = new File(fileName);
				f.delete();
			}

			MaoMaoApplication.getInstance().setCurrentUser(user);
			MaoMaoApplication.getInstance().setLoggedIn(true);

			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putString("user_id", user.getId());
			// The phone number and password are stored only when both fields are non-empty.
			// Third-party logins skip this, because onClick clears the fields before starting.
			if (!AppUtils.isEmpty(mobileNumStr) && !AppUtils.isEmpty(passStr)) {
				prefEdit.putString("mobile_num", mobileNumStr);

				if(AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
					Logger.debug(tag, "passStr from spref: " + (AppUtils.isEmpty(passSpref) ? "empty" : "set"));
					Logger.debug(tag, "passwd from edittext: " + (AppUtils.isEmpty(passStr) ? "empty" : "set"));
				}

				// The hash is written only when none is stored yet. If the field still shows the
				// stored hash H, then passSpref is H and nothing is rewritten. If the user retyped
				// the password, beforeTextChanged has already removed passwd, so md5 of the new
				// text is saved.
				if(AppUtils.isEmpty(passSpref) && !AppUtils.isEmpty(passStr)) {
					prefEdit.putString("passwd", AppUtils.md5(passwordInput.getText().toString()));
				}
			}

			prefEdit.apply();

			// MainActivity opens only after the user has been persisted. If saving fails, the user
			// stays on this screen and sees a toast.
			if(!MaoMaoApplication.getInstance().saveCurrentUser()){
				Toast.makeText(this, getString(R.string.alert_write_file_failed), Toast.LENGTH_SHORT).show();
			}else{
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}

		} else {
			if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
				Logger.debug(tag, "login failed!!!");
			}
		}
	}

	//--------------TextWatcher------------------------

	@Override
	public void afterTextChanged(Editable s) {
		// Only the input recorded in focusedField is updated. It is activated while it holds text,
		// which onTouch requires before the clear icon acts.
		switch (focusedField) {
		case 0:
			mobileNumInput.setActivated(!AppUtils.isEmpty(mobileNumInput.getText().toString()));		
			break;		
		case 1:
			passwordInput.setActivated(!AppUtils.isEmpty(passwordInput.getText().toString()));
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// The password field is first filled with the stored hash in onCreate. When that exact
		// hash is about to change, the stored value is removed and the field emptied, so the user
		// types a new password rather than editing the hash. On the nested setText call, passwd is
		// already gone, so the check fails and the calls stop.
		if (focusedField == 1) {
			String passStr = prefs.getString("passwd", "");
			String passwd = s.toString();
			if (!AppUtils.isEmpty(passStr) && !AppUtils.isEmpty(passwd) && passStr.equals(s.toString()) ) {
				prefs.edit().remove("passwd").apply();
				passwordInput.setText("");
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	//--------------OnTouchListener---------------


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 共同区域就是focus当前点击的EditText，并且点击区域在删除键区域，开始删除，删除之前把prefs里的password也删除
		if (v instanceof EditText) {
			// The touch clears the field only on ACTION_UP, and only when a right-hand drawable
			// exists, the field is activated and x falls within that drawable's width from the
			// right edge. Example: a 600 px field with a 48 px icon clears for x >= 552. Any other
			// touch returns false, so the EditText handles it as usual.
			boolean consumeEvent = true;
			EditText clickedEditText = (EditText) v;
			Drawable[] drawables = clickedEditText.getCompoundDrawables();
			if (event.getAction() == MotionEvent.ACTION_UP && drawables[2] != null && v.isActivated()
					&& event.getX() >= (clickedEditText.getWidth() - drawables[2].getBounds().width())) {
				// Clearing the password also drops the stored hash, so the next login hashes
				// whatever is typed.
				if (v.getId() == R.id.passwd) {
					// 删除prefs里的密码
					prefs.edit().remove("passwd").apply();
				}
				clickedEditText.setText("");
			} else {
				consumeEvent = false;
			}
			return consumeEvent;
		}
		return false;
	}


	//--------------OnFocusChangeListener----------------
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v instanceof EditText) {
			EditText focusedEditText = (EditText) v;
			// The field is activated only while it is focused and non-empty, so the clear icon
			// works only on the focused field.
			focusedEditText.setActivated(hasFocus && !AppUtils.isEmpty(focusedEditText.getText().toString()));
			switch (v.getId()) {
			case R.id.mobile_num:
				focusedField = 0;
				break;
			case R.id.passwd:
				focusedField = 1;
				break;
			}
		}
	}

	//--------------------------------

	public void clickHandler(View view){


		String passwd = passwordInput.getText().toString();
		String mobileNum = mobileNumInput.getText().toString();
		switch (view.getId()){
			case R.id.btn_register:
				startActivity(new Intent(this, RegisterActivity.class));
				break;
			case R.id.btn_login:

				// Login needs a phone number that passes isValidPhone and a password of at least 6
				// characters. Each failed check only shows a toast, and nothing is sent.
				if(AppUtils.isEmpty(mobileNum) || !AppUtils.isValidPhone(mobileNum)){
					Toast.makeText(this, getString(R.string.toast_wrong_mobile_num_format), Toast.LENGTH_SHORT).show();

				}else if(!AppUtils.isEmpty(passwd) && passwd.length() >= 6){

					AppUtils.hideKeyboard(this);

					Map<String, String> keyValuesParametersMap = new HashMap<String, String>();
					keyValuesParametersMap.put("loginName", mobileNumInput.getText().toString());

					//如果能在sPref里取出一个密码，就使用那个密码，如果取不出来就用现在输入框里的这个passwd传给后台
                    /**
                     * 修改密码框内容时，beforeTextChanged会在内容与sPref里记录的密码相同时把它删除，
					 * 所以执行到这个login的click事件中时，string读出来是空，就使用现在输入的密码。
                     */
					String recordedPass = prefs.getString("passwd", "");
					// The stored value is already an MD5 hash, so it is sent unchanged. Otherwise
					// the typed text is hashed here.
					keyValuesParametersMap.put("password", AppUtils.isEmpty(recordedPass) ? AppUtils.md5(passwd) : recordedPass);
					performNetworkRequest(Request.Method.POST, "https://www.petshop.example/app/rest/login", keyValuesParametersMap);
				}else{
					Toast.makeText(this, getString(R.string.toast_passwd_len_too_short, 6), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_reset_pwd:
				startActivity(new Intent(this, ResetPwdActivity.class));
				break;
			case R.id.btn_check_without_login:
				// Browsing without an account clears both the logged-in flag and the current user
				// before opening MainActivity.
				MaoMaoApplication.getInstance().setLoggedIn(false);
				MaoMaoApplication.getInstance().setCurrentUser(null);

				startActivity(new Intent(this, MainActivity.class));
				finish();
				break;
		}
	}

	@Override
	public void onBackPressed() {

		// Back moves the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);

	}

	@Override
	public void onCancel(Platform platform, int action) {
		if(AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "onCancel");
		}
		switch (oauthType){
			case 1:
				break;
		}
		// The platform's stored account is removed after a cancel.
		platform.removeAccount();
	}

	@Override
	public void onClick(View v) {
		// Each third-party button clears the saved credentials and records its platform code.
		// showUser(null) then requests the user's profile, which comes back through onComplete,
		// onError or onCancel with this activity set as listener.
		Platform platform = null;
		switch (v.getId()){
			case R.id.wechet_login:
				clearSavedCredentials();
				oauthType = 332;
				platform = cn.sharesdk.framework.ShareSDK.getPlatform(LoginActivity.this, Wechat.NAME);
				break;
			case R.id.qq_login:
				clearSavedCredentials();
				oauthType = 331;
				platform = cn.sharesdk.framework.ShareSDK.getPlatform(LoginActivity.this, QQ.NAME);
				break;
			case R.id.webo_login:
				clearSavedCredentials();
				oauthType = 333;
				platform = cn.sharesdk.framework.ShareSDK.getPlatform(LoginActivity.this, SinaWeibo.NAME);
				break;
			default:
				break;
		}

		if(platform != null){
			platform.setPlatformActionListener(this);
			platform.showUser(null);
		}

	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> userInfo) {

		if(AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "onComplete");
			Logger.debug(tag, "Action Type "+ action);
			Logger.debug(tag, "OauthCallBackType: "+ oauthType);
			Logger.debug(tag, "platform.getDb().getUserId() "+ platform.getDb().getUserId());
			if( userInfo != null && userInfo.size() > 0 ){
				for (Map.Entry entry : userInfo.entrySet()) {
					Logger.debug(tag, "item.getKey(): "+entry.getKey());
					Logger.debug(tag, "item.getValue(): "+entry.getValue());
				}
			}

		}
		// 8: 获取用户信息的操作
		if(action == Platform.ACTION_USER_INFOR && userInfo != null && userInfo.size() > 0) {
			// Only a user-info action with a non-empty map leads to a server login. Any other
			// result takes the failure branch below.
			Map<String, String> keyValuesMap = new HashMap<>();
			switch(oauthType){
				case 332:

					// WeChat uses unionid from the profile as the account id, whereas Weibo and QQ
					// use the platform's stored user id.
					keyValuesMap.put("unid", (String) userInfo.get("unionid"));
					keyValuesMap.put("avatarUrl", (String) userInfo.get("headimgurl"));
					keyValuesMap.put("nickName", (String) userInfo.get("nickname"));

					String gender = null;
					// A sex value of 1 maps to male and 2 maps to female. Any other value leaves
					// gender null, so the gender key is not sent.
					switch ((Integer) userInfo.get("sex")) {
						case 1:
							gender = "male";
							break;
						case 2:
							gender = "female";
							break;
					}
					if (!AppUtils.isEmpty(gender)) keyValuesMap.put("gender", gender);

					keyValuesMap.put("loginType", "wechatlogin");

					performNetworkRequest(Request.Method.POST, "https://www.petshop.example/app/rest/thirdPartylogin", keyValuesMap);

					break;
				case 333:

					keyValuesMap.put("unid", platform.getDb().getUserId());
					keyValuesMap.put("nickName", (String) userInfo.get("name"));
					keyValuesMap.put("avatarUrl", (String) userInfo.get("avatar_large"));

					String weiboGender = null;
					String weiboGenderParam = (String) userInfo.get("gender");
					if (!AppUtils.isEmpty(weiboGenderParam)) {
						// Weibo sends "m" or "f". Any other or empty value leaves the gender key
						// out.
						switch (weiboGenderParam) {
							case "m":
								weiboGender = "male";
								break;
							case "f":
								weiboGender = "female";
								break;
						}
					}
					if (!AppUtils.isEmpty(weiboGender)) {
						keyValuesMap.put("gender", weiboGender);
					}

					keyValuesMap.put("loginType", "weibologin");

					performNetworkRequest(Request.Method.POST, "https://www.petshop.example/app/rest/thirdPartylogin", keyValuesMap);

					break;


				case 331:
					keyValuesMap.put("unid", platform.getDb().getUserId());
					keyValuesMap.put("nickName", (String) userInfo.get("nickname"));
					keyValuesMap.put("avatarUrl", (String) userInfo.get("figureurl_qq_2"));

					String qqGender = null;
					String qqGenderParam = (String) userInfo.get("gender");
					// QQ sends gender as a Chinese word, and only the two matched strings produce
					// a gender parameter.
					if (!AppUtils.isEmpty(qqGenderParam)) {
						switch (qqGenderParam) {
							case "\u7537": //男
								qqGender = "male";
								break;
							case "\u5973": //女
								qqGender = "female";

								break;
						}
						if (!AppUtils.isEmpty(qqGender)) {
							keyValuesMap.put("gender", qqGender);
						}
					}

					keyValuesMap.put("loginType", "qqlogin");


					performNetworkRequest(Request.Method.POST, "https://www.petshop.example/app/rest/thirdPartylogin", keyValuesMap);

					break;
			}
		}else{
			// On failure the platform account is removed and the toast is shown on the main
			// thread, because this callback may arrive on another thread.
			platform.removeAccount();
			if(AppUtils.isMainThread()){
				showLoginFailedToast();
			}else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoginFailedToast();
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		setBackClosesScreen(false);

		Toolbar loginToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(loginToolbar);

		// Must run before the inputs are filled, because the saved values are read from these
		// preferences.
		prefs = getSharedPreferences("maomao_shared_pref", MODE_PRIVATE);

		mobileNumInput = (EditText) findViewById(R.id.mobile_num);
		passwordInput = (EditText) findViewById(R.id.passwd);

		mobileNumInput.setText(prefs.getString("mobile_num", ""));
		// The password field receives the stored hash, not the real password. beforeTextChanged
		// and clickHandler rely on this to recognise the hash and reuse it.
		passwordInput.setText(prefs.getString("passwd", ""));

		// Both inputs share this activity as their touch, focus and text listener, and
		// focusedField tells the text callbacks which input changed.
		mobileNumInput.setOnTouchListener(this);
		mobileNumInput.setOnFocusChangeListener(this);
		mobileNumInput.addTextChangedListener(this);

		passwordInput.setOnTouchListener(this);
		passwordInput.setOnFocusChangeListener(this);
		passwordInput.addTextChangedListener(this);

		findViewById(R.id.wechet_login).setOnClickListener(this);

		findViewById(R.id.qq_login).setOnClickListener(this);

		findViewById(R.id.webo_login).setOnClickListener(this);

		//在使用SDK各个功能之前都需要调用，如果不调用相关功能不可用。
		cn.sharesdk.framework.ShareSDK.initSDK(this);

		//非调试模式下关闭ShareSDK的调试输出
		if(AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "initing shareSDK");
		}else{
			cn.sharesdk.framework.ShareSDK.closeDebug();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the SDK that onCreate started for this activity.
		cn.sharesdk.framework.ShareSDK.stopSDK(this);
	}



	@Override
	public void onError(final Platform platform, final int action, Throwable throwable) { //action是出错的操作类型
		if(AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "onError");
			Logger.debug(tag, "onError action: "+ action);
			Logger.debug(tag, "OauthCallBackType: "+ oauthType);
			Logger.debug(tag, "onError throwable: " + throwable.getMessage());
		}

		// Only a failed user-info request is reported to the user. Errors from other actions are
		// just logged in debug mode.
		if(action == Platform.ACTION_USER_INFOR) {
			platform.removeAccount();
			if(AppUtils.isMainThread()) {
				showLoginFailedToast();
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoginFailedToast();
					}
				});
			}
		}
	}
}
