/*
 * Runs the start-up sequence and then opens the first real screen. After 500 ms it may check for a
 * newer version on Wi-Fi, then makes sure the message type list is cached in a file, then asks for
 * missing runtime permissions, and finally picks the welcome, main or login screen. Each step
 * calls the next from its own callbacks: network replies arrive in onRequestComplete, told apart
 * by extra code 901 or 100, the update dialog and download report through listeners, and the
 * permission answer returns under request code 52. Error dialogs built from dialogBuilder finish
 * the activity when OK is pressed.
 */
package com.welneto.maomao.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.download.ApkDownloadTask;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.CheckUpdateResult;
import com.welneto.maomao.model.TypeVO;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the listener for its error dialogs, the permission answer and the APK download.
 */
public class SplashActivity extends BaseAppCompatActivity implements
		DialogInterface.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
		ApkDownloadTask.DownloadListener {
	/**
	 * Shared error dialog; its OK button calls onClick, which finishes the activity, and it cannot
	 * be cancelled otherwise.
	 */
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Holds the first-start flag, the version code last started, the time of the last update check
	 * and a stored session value.
	 */
	private SharedPreferences prefs;

	/**
	 * Any force-update value other than the exact string "false", null included, makes the update
	 * forced: the dialog then has only OK, and the download task is told it is forced. Otherwise
	 * Cancel reaches the default branch and start-up carries on with ensureTypeData.
	 */
	private void showUpdateDialog(final CheckUpdateResult result) {
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ApkDownloadTask downloadTask = new ApkDownloadTask(
								SplashActivity.this, !"false".equals(result.getForceUpdate()),
								SplashActivity.this
						);
						downloadTask.execute(new String[]{"https://server.example/app/download/version/app_new.apk"});
						break;
					default:
						ensureTypeData();
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(android.R.string.ok, clickListener)
			   .setCancelable(false);
		boolean forceUpdate = false;
		if ("false".equals(result.getForceUpdate())) {
			forceUpdate = false;
		} else {
			forceUpdate = true;
		}

		if (! forceUpdate) {
			builder.setMessage(
					getString(R.string.found_new_version, result.getVersionName(),
							result.getUpdateDetails()
					)).setNegativeButton(android.R.string.cancel, clickListener);
		} else {
			builder.setMessage(
					getString(R.string.found_new_version_force_update, result.getVersionName(),
							result.getUpdateDetails()
					));
		}
		builder.show();
	}

	/**
	 * Adds the permission to the request list when it is not granted, and returns false only when
	 * it is missing and shouldShowRequestPermissionRationale is false; a granted permission
	 * returns true and is not added.
	 */
	private boolean checkPermission(List<String> permissions, String permission) {
		if (ContextCompat.checkSelfPermission(
				this, permission) != PackageManager.PERMISSION_GRANTED
				) {
			permissions.add(permission);
			if (! ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * With a non-empty cached type file, start-up moves straight on to permissions; otherwise the
	 * list must be fetched, which needs a network, and the reply is handled under extra code 100.
	 */
	private void ensureTypeData() {
		if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "ensureTypeData");
		}

		File startupDataFile = new File(getFilesDir(), "message_typevo.gson");
		if (startupDataFile.exists() && startupDataFile.length() > 0) {
			requestPermissions();
		} else {
			if (! AppUtils.isNetworkAvailable(this)) {
				dialogBuilder.setMessage(R.string.alert_need_network_connection_to_startup)
							 .show();
			} else {
				Type type = new TypeToken<List<TypeVO>>() {}.getType();
				ApiResponseHandler responseHandler = new ApiResponseHandler(this, type);
				responseHandler.setListener(this);
				MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET,
						"https://server.example/app/rest/type/getMessageType", responseHandler, responseHandler
				);
				responseHandler.setExtraCode(100);
				MaoMaoApplication.addToRequestQueue(request);
			}
		}
	}

	/**
	 * A first start, or a version code higher than the stored one, opens the welcome screen and
	 * stores the current version, so the welcome shows once per install or upgrade. Otherwise a
	 * logged-in state with a non-empty saved user file opens the main screen; anything else clears
	 * the login state and stored session id and opens login. Each branch finishes the splash
	 * screen.
	 */
	private void openNextScreen() {
		File uservoFile = new File(getFilesDir(), "uservo.gson");
		if (prefs.getBoolean("first_start", true)
				|| prefs.getInt("version_code", - 1) < AppUtils.getVersionCode(this)
				) {
			prefs.edit().putBoolean("first_start", false)
				 .putInt("version_code", AppUtils.getVersionCode(SplashActivity.this))
				 .apply();
			Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		} else {
			if (MaoMaoApplication.getInstance().isLoggedIn() && uservoFile.exists()
					&& uservoFile.length() > 0
					) {
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				MaoMaoApplication.getInstance().setLoggedIn(false);
				MaoMaoApplication.getInstance().setCurrentUser(null);
				prefs.edit().remove("JSESSIONID").apply();
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Every missing permission is requested in one batch under code 52; when none is missing the
	 * next screen opens at once.
	 */
	private void requestPermissions() {
		if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "checking permission");
		}
		List<String> permNeedExplain = new ArrayList<>();
		List<String> permNeedRequest = new ArrayList<>();
		if (! checkPermission(permNeedRequest, Manifest.permission.CAMERA)) {
			permNeedExplain.add(getString(R.string.perm_camera));
		}
		if (! checkPermission(permNeedRequest, Manifest.permission.ACCESS_FINE_LOCATION)) {
			permNeedExplain.add(getString(R.string.perm_network_location));
		}
		if (! checkPermission(permNeedRequest, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			permNeedExplain.add(getString(R.string.perm_external_storage));
		}
		if (! checkPermission(permNeedRequest, Manifest.permission.READ_PHONE_STATE)) {
			permNeedExplain.add(getString(R.string.perm_phone_state));
		}
		if (! checkPermission(permNeedRequest, Manifest.permission.GET_ACCOUNTS)) {
			permNeedExplain.add(getString(R.string.perm_get_contacts));
		}

		if (permNeedRequest.size() > 0) {
			ActivityCompat.requestPermissions(this,
					permNeedRequest.toArray(new String[permNeedRequest.size()]),
					52
			);
		} else {
			openNextScreen();
		}
	}

	/**
	 * The version is asked for only on Wi-Fi and only when at least a week has passed; in every
	 * other case start-up goes straight to ensureTypeData.
	 */
	private void checkForUpdate() {
		if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "checking update");
		}
		if (AppUtils.isWifiConnected(this)) {

			// Check at most once a week
			if ((System.currentTimeMillis() - prefs.getLong("last_check", 0)) >= 1000 * 3600
					* 24 * 7
					) {
				// The week is 1000 * 3600 * 24 * 7 = 604,800,000 ms, which fits in an int; with no
				// stored last_check the default 0 makes the gap the whole current time, so the
				// first start on Wi-Fi checks.
				Map<String, String> params = new HashMap<>();
				params.put("platform", "android");
				ApiResponseHandler responseHandler = new ApiResponseHandler(this,
						CheckUpdateResult.class
				);
				responseHandler.setListener(this);
				MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET,
						"https://server.example/app/rest/versioncheck", responseHandler, responseHandler, params
				);
				// One attempt with a 1000 ms timeout and no retries; a failure still leads on to
				// ensureTypeData.
				request.setRetryPolicy(new DefaultRetryPolicy(1000, 0, 0));
				responseHandler.setExtraCode(901);
				MaoMaoApplication.addToRequestQueue(request);
			} else {
				ensureTypeData();
			}

		} else {
			ensureTypeData();
		}
	}

	/**
	 * Cancelling the download is treated like declining the update.
	 */
	@Override
	public void onDownloadCancelled() {
		Toast.makeText(this, R.string.download_cancelled, Toast.LENGTH_SHORT)
			 .show();
		ensureTypeData();
	}

	@Override
	public void onRequestComplete(boolean isSuccess, Object result, final ResponseInfo responseInfo) {
		super.onRequestComplete(isSuccess, result, responseInfo);
		// Replies are routed by the extra code set when each request was made.
		switch (responseInfo.getExtraCode()) {
			case 901:
				if (isSuccess && result instanceof CheckUpdateResult) {
					// The check time is stored only after a successful reply, so a failed check is
					// tried again on the next start on Wi-Fi.
					prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
					CheckUpdateResult updateResult = (CheckUpdateResult) result;
					try {
						// The server sends the version code as text: "12" against an installed 11
						// shows the dialog, while an equal, lower or unparsable value continues
						// start-up.
						int onlineVersionCode = Integer.parseInt(updateResult.getVersionCode());
						if (onlineVersionCode > AppUtils.getVersionCode(this)) {
							showUpdateDialog(updateResult);
						} else {
							ensureTypeData();
						}
					} catch (NumberFormatException cve) {
						if (AppUtils.getLogLevel() >= 10) {
							Logger.error(tag, cve.getMessage());
						}
						ensureTypeData();
					}
				} else {
					ensureTypeData();
				}
				break;
			case 100:
				if (isSuccess) {
					try {
						File outfile = new File(getFilesDir(), "message_typevo.gson");
						// A list reply is written to the cache file that ensureTypeData looks for
						// on later starts; a reply of another type makes the cast fail and shows
						// the bad-data dialog.
						if (! AppUtils.writeListToFile((List) result, outfile)) {
							dialogBuilder.setMessage(R.string.alert_write_file_failed)
										 .show();
						} else {
							requestPermissions();
						}
					} catch (ClassCastException cce) {
						dialogBuilder.setMessage(R.string.toast_bad_response_data)
									 .show();
						Logger.error(tag, cce.getMessage());
						return;
					}
				} else {
					// Without the type list start-up stops here, and the dialog's OK finishes the
					// activity.
					dialogBuilder.setMessage(R.string.alert_network_request_failed)
								 .show();
					return;
				}
				break;
			default:
				Logger.debug(tag, "Default network request");
				break;
		}
	}

	@Override
	public void onDownloadFinished(boolean success, boolean forceUpdate) {
		// After a successful download the splash closes; a failed forced update also closes it,
		// while a failed optional one continues start-up.
		if (success) {
			finish();
		} else {
			Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT)
				 .show();
			if (forceUpdate) {
				finish();
			} else {
				ensureTypeData();
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setBackClosesScreen(false);

		prefs = getSharedPreferences("maomao_shared_pref", Context.MODE_PRIVATE);
		dialogBuilder = new AlertDialog.Builder(SplashActivity.this);
		dialogBuilder.setIcon(android.R.drawable.stat_sys_warning)
					 .setPositiveButton(android.R.string.ok, this)
					 .setCancelable(false);

		// Start-up begins 500 ms after creation, run on the looper of the thread that created the
		// handler.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkForUpdate();
			}
		}, 500
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
			Logger.debug(tag, "onRequestPermissionsResult");
		}
		switch (requestCode) {
			case 52:
				// An empty permissions array means the request was interrupted; in every case the
				// next screen opens afterwards, and at most one toast about denied permissions is
				// shown.
				if (permissions.length == 0) {
					Toast.makeText(SplashActivity.this, R.string.perm_request_interrupt,
							Toast.LENGTH_LONG
					).show();
				} else {
					for (int i = 0; i < grantResults.length; i ++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(
									SplashActivity.this, R.string.some_perms_not_granted,
									Toast.LENGTH_LONG
							).show();
							break;
						}
					}
				}
				openNextScreen();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
