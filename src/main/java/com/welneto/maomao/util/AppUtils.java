/*
 * Static helpers used across the app: time, distance and text formatting, input checks, Gson-based
 * JSON file storage, session cookie handling in SharedPreferences, image picking and scaling,
 * dialogs, keyboard and emoji UI, and share sheets. Session values live in a SharedPreferences
 * file picked per user id, with a shared default file used when the id is null or empty.
 * saveSessionId writes the JSESSIONID that getSessionId and addCookieHeader later read back.
 * rebuildSession reads the stored user_id, sends it through the application's Volley queue and
 * reports the outcome to an optional ApiResponseHandler. One static loadingDialog field connects
 * showProgressDialog to dismissLoadingDialog, and verbose logging is gated on isDebug and
 * getLogLevel, which return fixed values.
 */
package com.welneto.maomao.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.EmojiconAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.listener.LoginRedirectListener;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.ui.LoadingDialog;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.model.UserVO;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the only state is held in the three static fields below, so every
 * caller in the process shares it.
 */
public final class AppUtils {


    /**
     * Name of the SharedPreferences file used for session and login values when no user id is
     * given; each non-empty user id instead gets its own file named after the id.
     */
    private static String sharedPrefName = "maomao_shared_pref";

    private static String TAG = "Utils";

    /**
     * Holds the dialog opened most recently by showProgressDialog. Each show call overwrites it,
     * so dismissLoadingDialog can close only the latest one.
     */
    private static LoadingDialog loadingDialog = null;

    public static String drawableUri(int id) {
        return "drawable://" + id;
    }

    /**
     * Turns a server timestamp into a relative label (just now, seconds, minutes, hours) and into
     * a yyyy-MM-dd HH:mm date once it is a day old or more. Null or empty input is returned
     * unchanged. A null context is replaced by the application instance so that string resources
     * can still be loaded.
     */
    public static String formatPostTime(Context context, String postTime) {
        if (isEmpty(postTime)) {
            return postTime;
        }
        if (context == null) {
            context = MaoMaoApplication.getInstance();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
        // The ParsePosition overload reads from index 0 and declares no ParseException, so no try
        // block is needed here.
        Date date = format.parse(postTime, new ParsePosition(0));
        Date currentTime = new Date();
        // Elapsed milliseconds since the post; this is negative when the post time is ahead of the
        // device clock.
        long diff = currentTime.getTime() - date.getTime();
        // Future times and anything under ten seconds count as "just now"
        if (diff < 0 || diff / 1000 < 10) {
            postTime = context.getString(R.string.post_time_just_now);
        }
        else if (diff / 1000 < 60 && diff / 1000 > 0) {
            // Example: a diff of 35000 ms gives 35000 % 60000 / 1000 = 35 seconds.
            postTime = context.getString(R.string.post_time_secs_before, (int) (diff % (60 * 1000) / 1000));
        }
        else if (diff / (60 * 1000) < 60 && diff / (60 * 1000) > 0) {
            // Example: a diff of 1500000 ms gives 1500000 % 3600000 / 60000 = 25 minutes.
            postTime = context.getString(R.string.post_time_mins_before, (int) (diff % (60 * 60 * 1000) / (60 * 1000)));
        }
        else if (diff / (60 * 60 * 1000) < 24 && diff / (60 * 60 * 1000) >= 0) {
            // Example: a diff of 7200000 ms gives 7200000 % 86400000 / 3600000 = 2 hours. 86400000
            // still fits in an int, so the multiplication does not overflow.
            postTime = context.getString(R.string.post_time_hours_before, (int) (diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000)));
        } else {
            // Posts 24 hours old or older show their absolute date to the minute instead of a
            // relative label.
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            postTime = (format).format(date);
        }
        return postTime;
    }

    public static boolean isValidPhone(String phone) {
        // Accepts exactly 11 digits, where the first is 1 and the second is 3, 4, 5, 7 or 8. For
        // example, 13912345678 passes and 12912345678 fails. A null phone throws from matcher.
        Pattern p = Pattern.compile("^[1][34578][0-9]{9}$");
        return p.matcher(phone).matches();
    }

    /**
     * Checks if the input String is empty
     * @param text the input String
     * @return true if empty, false otherwise
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isListEmpty(List list) {
        // Returns true for null as well as for a list with no elements.
        return list == null || list.isEmpty();
    }


    public static boolean isAdmin() {
        UserVO user = MaoMaoApplication.getInstance().getCurrentUser();
        // Returns true only when a current user exists and its type has category user and name
        // admin. The string literals come first in each equals call, so a null category or name
        // yields false.
        return user != null && "user".equals(user.getType().getCategory()) && "admin".equals(user.getType().getName());
    }

    public static boolean isDigits(String text) {
        // matches must cover the whole string. Because the quantifier is *, an empty string counts
        // as digits, and a null text throws.
        return text.matches("\\d*");
    }

    /**
     * Checks if this is run on the main thread
     *
     * @return true if it is, false if not
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Adds a cookie field into the headers map for requests
     */
    public static void addCookieHeader(Map<String, String> headers, String userId) {
        // Puts the JSESSIONID stored for userId first in the Cookie header and keeps any existing
        // Cookie value after a semicolon. For example, a stored abc with an existing lang=zh gives
        // JSESSIONID=abc; lang=zh. The map is left untouched when no session id is stored.
        String cookieVal = getSessionId(MaoMaoApplication.getInstance(), userId);
        if (cookieVal == null || cookieVal.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("JSESSIONID");
        builder.append("=");
        builder.append(cookieVal);
        if (headers.containsKey("Cookie")) {
            builder.append("; ");
            builder.append(headers.get("Cookie"));
        }
        headers.put("Cookie", builder.toString());
    }

    /**
     * Reads an object from Json file
     *
     * @param srcFile the source file to read from
     * @param returnClass e.g. InitMetadata.class
     * @return an object
     */
    public static <T> T readObjectFromJson(File srcFile, Class<T> returnClass) {
        // Returns null when the file is missing or empty and when an IOException occurs. Malformed
        // JSON raises Gson's unchecked exception, which this catch does not handle.
        Gson gson = new Gson();
        T object = null;
        // isDebug returns false, so guards of this form are off and the verbose lines never run.
        if (isDebug() && getLogLevel() >= 13) {
            Logger.verbose(TAG, "Reading Object from Json");
        }
        if (srcFile.exists() && srcFile.length() > 0) {
            try (BufferedReader reader = new BufferedReader(new FileReader(srcFile))) {
                object = gson.fromJson(reader, returnClass);
                if (isDebug() && getLogLevel() >= 13) {
                    Logger.verbose(TAG, "Returning Object");
                }
            } catch (IOException e) {
                e.printStackTrace();
                object = null;
            }
        } else {
            Logger.error(TAG, "srcFile does not exist or is empty, returning null Object");
        }
        return object;
    }

    /**
     * Same flow as readObjectFromJson but takes a reflective Type, so generic lists keep their
     * element type, for example from a TypeToken of List of UserVO. The result is an unchecked
     * cast to the caller's T, which must match that Type. A missing or empty file returns null
     * without logging an error.
     */
    public static <T> T readListFromJson(File srcFile, Type returnType) {
        Gson gson = new Gson();
        T list = null;
        if (isDebug() && getLogLevel() >= 13) {
            Logger.verbose(TAG, "Reading List from Json");
        }

        if (srcFile.exists() && srcFile.length() > 0) {
            try (BufferedReader reader = new BufferedReader(new FileReader(srcFile))) {
                list = gson.fromJson(reader, returnType);
                if (isDebug() && getLogLevel() >= 13) {
                    Logger.verbose(TAG, "Returning List");
                }
            } catch (IOException e) {
                e.printStackTrace();
                list = null;
            }
        } else {
            if (isDebug() && getLogLevel() >= 13) {
                Logger.verbose(TAG, "Returning null List");
            }
            return null;
        }
        return list;
    }

    /**
     * Writes the list as JSON over the whole file and returns whether the write finished. A null
     * list means delete: the result is true when the file is null, absent or was deleted. If
     * writing throws, the partly written file is deleted and false is returned.
     */
    public static <T> boolean writeListToFile(List<T> list, File file) {
        if (isDebug() && getLogLevel() >= 13) {
            Logger.verbose(TAG, "Writing List");
        }
        boolean success = false;

        if (list == null) {
            Logger.debug(TAG, "Parameter List is null, deleting file");
            if (file == null || !file.exists() || file.delete()) {
                success = true;
            }
            return success;
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<List<T>>(){}.getType();
        FileOutputStream fos = null;
        try {
            // Append is false, so the file is truncated and afterwards holds only this list.
            fos = new FileOutputStream(file, false);
            fos.write(gson.toJson(list, listType).getBytes());
            success = true;

        } catch (IOException e) {
            Logger.error(TAG, "Error writing List to file! " + e.getMessage());
            file.delete();
            e.printStackTrace();
        }
        finally {
            // fos stays null when the stream could not be opened, so close runs only on a stream
            // that exists. A failure to close is logged and does not change the result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Error closing file! " + e.getMessage());
                }
            }
        }
        return success;
    }

    /**
     * Counterpart of writeListToFile for any object, serialized by Gson from its runtime class.
     * The null-object delete rule is the same. On a write error it returns false but leaves the
     * file in place, unlike writeListToFile, which deletes it.
     */
    public static boolean writeObjectToFile(Object obj, File file) {
        boolean success = false;
        if (obj == null) {
            Logger.debug(TAG, "Parameter object is null, deleting file");
            if (file == null || !file.exists() || file.delete()) {
                success = true;
            }
            return success;
        }

        Gson gson = new Gson();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            fos.write(gson.toJson(obj).getBytes());
            fos.flush();
            success = true;
        } catch (IOException e) {
            Logger.error(TAG, "Error writing object file! " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Error closing file! " + e.getMessage());
                }
            }
        }
        return success;
    }

    /**
     * Width of each of spanCount equal columns. It uses the shorter screen side, so the value is
     * the same in portrait and landscape. Example: side 1080, view padding 16 and 16, margins 0,
     * paddingSize 0, spacing 8, spanCount 3 gives (1080 - 32 - 32) / 3 = 338.
     */
    public static int getItemWidth(Context context, View view, int spanCount, int spacing, int paddingSize) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        int width = screenWidth <= screenHeight ? screenWidth : screenHeight;
        // Adjust for padding, margins, extra padding and the spacings between items
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        int itemWidth = (width - view.getPaddingLeft() - view.getPaddingRight() - margins.leftMargin - margins.rightMargin
                - paddingSize - (spanCount + 1)*spacing) / spanCount;
        // Clamps the result to between 0 and the screen side, so heavy padding cannot produce a
        // negative width.
        if (itemWidth < 0) {
            itemWidth = 0;
        } else if (itemWidth > width) {
            itemWidth = width;
        }
        return itemWidth;
    }

    /**
     * Gets the application version name
     */
    public static String getVersionName(Context context) {
        // Stays unknown when the package lookup fails.
        String versionName = "unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(context.getClass().toString(), "Package name not found",
                    e);
        }
        return versionName;
    }

    /**
     * Gets the application version code
     */
    public static int getVersionCode(Context context) {
        // Stays -1 when the package lookup fails, so callers can tell a failed lookup from a real
        // version code.
        int versionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(context.getClass().toString(), "Package name not found",
                    e);
        }
        return versionCode;
    }

    public static String parseSessionCookie(Map<String, String> headers) {
        // Takes the session value from a Set-Cookie header that starts with JSESSIONID. For
        // example, JSESSIONID=abc123; Path=/; HttpOnly gives abc123. Any other or missing header
        // yields an empty string.
        if (headers.containsKey("Set-Cookie") && headers.get("Set-Cookie").startsWith("JSESSIONID")) {
            String cookieValue = headers.get("Set-Cookie");
            if (AppUtils.isEmpty(cookieValue)) {
                return "";
            }
            String[] cookiePairs = cookieValue.split(";");
            // Splitting with a limit of 2 keeps any equals sign that appears inside the value
            // itself.
            return cookiePairs[0].split("=", 2)[1];
        }
        return "";
    }

    public static void saveSessionId(Map<String, String> headers, String userId) {
        // Stores the session id from the response headers in the user's file, or in the default
        // file when userId is null or empty.
        String sessionId = parseSessionCookie(headers);
        // Read from the same file selected below, because getSessionId applies the same userId
        // rule.
        String oldSessionId = getSessionId(MaoMaoApplication.getInstance(), userId);
        SharedPreferences sharedPref;
        if (userId == null || userId.equals(""))
            sharedPref = MaoMaoApplication.getInstance().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        else
            sharedPref = MaoMaoApplication.getInstance().getSharedPreferences(userId, Context.MODE_PRIVATE);
        // Writes only a non-empty id that differs from the stored one, so repeated responses
        // carrying the same cookie cause no write. apply saves asynchronously.
        if (sessionId != null && !sessionId.isEmpty() && !sessionId.equals(oldSessionId)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("JSESSIONID", sessionId);
            editor.apply();
        }
    }


    /**
     * Gets the current login status from SharedPreferences
     * @param context the app context
     * @return true if user is logged in, false otherwise
     */
    public static boolean isLoggedIn(Context context, String userId) {
        // Reads logged_in from the per-user or default file, chosen the same way as in
        // getSessionId. It returns false when the flag was never stored.
        SharedPreferences sharedPref;
        if (userId == null || userId.equals(""))
            sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        else
            sharedPref = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("logged_in", false);
    }


    public static String getSessionId(Context context, String userId) {
        SharedPreferences sharedPref;
        if (userId == null || userId.equals(""))
            sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        else
            sharedPref = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no session id has been saved in this file.
        // addCookieHeader relies on that to skip the header.
        return sharedPref.getString("JSESSIONID", "");
    }

    public static void putLoginPlatform(final Map<String, String> params) {
        // Leaves loginPlatform set to android whatever value the caller had put in the map.
        if (params.containsKey("loginPlatform")) {
            params.remove("loginPlatform");
        }
        params.put("loginPlatform", "android");
    }

    public static void rebuildSession() {
        // Rebuilds with no callback, reading user_id from the default preference file.
        rebuildSession(null, null);
    }

    public static void rebuildSession(final ApiResponseHandler handler, final String userId) {
        // Asks the server to rebuild the session for the stored user id. The handler, when
        // present, gets false on any of these: no login, no stored user_id, a network error, a
        // JSON error, or a success flag that is false. It gets true only when the response has
        // success true. The two early failures are reported before returning, but the network
        // outcomes arrive later through Volley's listeners.
        if (isDebug() && getLogLevel() >= 13) {
            Logger.verbose(TAG, "Rebuilding session");
        }

        Map<String, String> map = new HashMap<String, String>();

        // The application object's login check runs before any preference lookup, so a logged-out
        // app never sends the request.
        if (!MaoMaoApplication.getInstance().isLoggedIn()) {
            Logger.error(TAG, "User is not logged in");
            if (handler != null) {
                handler.handleSessionRebuild(false);
            }
            return ;
        }
        Context context = MaoMaoApplication.getInstance();
        SharedPreferences sharedPref;
        if (userId == null || userId.equals(""))
            sharedPref = context.getSharedPreferences(AppUtils.sharedPrefName, context.MODE_PRIVATE);
        else
            sharedPref = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
        // user_id comes from the file chosen by userId and is empty when it was never stored.
        String id = sharedPref.getString("user_id", "");
        if (id.isEmpty()) {
            Logger.error(TAG, "No userID found from spref file");
            if (handler != null) {
                handler.handleSessionRebuild(false);
            }
            return ;
        }

        // Passed in the params map given to MultipartJsonRequest together with the GET method.
        map.put("userId", id);

        MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET, "https://www.petservice.example/app/rest/buildsession",
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "Error rebuilding sesion");
                        if (handler != null) {
                            handler.handleSessionRebuild(false);
                        }
                    }
                },
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isDebug() && getLogLevel() >= 13) {
                            Logger.verbose(TAG, "Building session response json:" + response.toString());
                        }
                        try {
                            // getBoolean throws JSONException when success is missing or is not a
                            // boolean. The catch below then reports false.
                            if (response.getBoolean("success") == true) {
                                // success
                                if (handler != null) {
                                    handler.handleSessionRebuild(true);
                                }
                            } else {
                                // fail
                                if (handler != null) {
                                    handler.handleSessionRebuild(false);
                                }
                            }
                        } catch (JSONException e) {
                            if (handler != null) {
                                handler.handleSessionRebuild(false);
                            }
                            e.printStackTrace();
                        }
                    }
                }, map);
        // Only queued here; the listeners above run later, when the shared queue delivers the
        // response.
        MaoMaoApplication.addToRequestQueue(request);

    }

    public static LoadingDialog showProgressDialog(Activity activity, int messageResId, boolean cancellable) {
        // Shows a dialog with no title, the message taken from messageResId, and the cancellable
        // flag as passed. It is also kept in loadingDialog for dismissLoadingDialog.
        loadingDialog = LoadingDialog.show(activity, null, activity.getString(messageResId), true, cancellable);
        return loadingDialog;
    }

    public static LoadingDialog showLoadingDialog(Activity activity) {
        // Cancellable dialog showing the standard loading text.
        return showProgressDialog(activity, R.string.loading_text_loading, true);
    }



    public static void dismissLoadingDialog() {
        // When no dialog is held it only clears the field, so calling it twice is a no-op the
        // second time.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, and true only when the active one
        // reports connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // isNetworkAvailable is checked first, so the && stops before getType is read when there
        // is no active network.
        return isNetworkAvailable(context) && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isFileUri(String imageUri) {
        return !isEmpty(imageUri) && imageUri.startsWith("file://");
    }

    public static boolean isContentUri(String imageUri) {
        return !isEmpty(imageUri) && imageUri.startsWith("content://");
    }

    /**
     * Creates a temporary image path to store most recent captured image.
     * @return the file path, or <code>null</code> if the path cannot be resolved.
     */
    public static String getTempImagePath() {
        // The name is JPEG_ followed by a yyyyMMdd_HHmmss timestamp, so two captures within the
        // same second map to the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String filePath = null;
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        try {
            // getCanonicalPath may throw IOException. The method then returns null, and
            // getTempImageUri turns that into a null Uri.
            filePath = path.getCanonicalPath() + File.separator + String.format("JPEG_%1$s.jpg", timeStamp);
        } catch (IOException e) {
            if (getLogLevel() >= 10) {
                Logger.error(TAG, "ERROR getting temp image path " + e.getMessage());
            }
        }
        return filePath;
    }

    /**
     * Intent of the camera when a picture should be taken into cameraOutput, else of the gallery.
     */
    public static Intent newImagePickerIntent(Uri cameraOutput) {
        if (cameraOutput != null) {
            // With EXTRA_OUTPUT set, the camera writes the full-size image to cameraOutput instead
            // of returning it in the result intent.
            return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
        }
        // A pick over external image content lets the user choose any stored image, and the
        // result's data is a content URI.
        return new Intent(Intent.ACTION_PICK, null).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    }

    /**
     * The file of a picture taken into cameraOutput, or else of the one picked in the gallery.
     */
    public static String getPickedImagePath(Context context, Intent data, Uri cameraOutput) {
        if (cameraOutput != null) {
            // For camera captures the path comes straight from the file URI given to the camera,
            // so the result intent is ignored.
            return cameraOutput.getPath();
        }
        // Gallery results are resolved through the media store to a file path. The result is null
        // when no intent came back.
        return data == null ? null : getPathFromUri(context, data.getData());
    }

    /**
     * Shows the user's avatar, or the default one.
     */
    public static void showAvatar(UserVO user, android.widget.ImageView view) {
        // A null user or null avatar shows the built-in default drawable. Otherwise the avatar's
        // relative uri is made absolute with toAbsoluteUrl.
        ImageLoader.getInstance().displayImage(user == null || user.getAvatar() == null
                ? drawableUri(R.drawable.img_avatar_male_default) : toAbsoluteUrl(user.getAvatar().getUri()), view);
    }

    public static Uri getTempImageUri() {
        String tempImagePath = getTempImagePath();
        // Returns null when the DCIM path could not be resolved. Otherwise it is a file URI,
        // suited to newImagePickerIntent's cameraOutput.
        return isEmpty(tempImagePath) ? null : Uri.fromFile(new File(tempImagePath));
    }

    /**
     * Decodes an image so its longer side is at most 1000 pixels, keeping the aspect ratio.
     * Example: 4000 by 3000 gives scale max(3, 4) = 4 and a 1000 by 750 thumbnail. Images within
     * 1000 on both sides are decoded at full size.
     */
    public static Bitmap decodeScaledBitmap(String imagePath) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(imagePath, options);

        int imageSize = 1000;
        if (options.outHeight > imageSize || options.outWidth > imageSize) {

            float scale = Math.max(options.outHeight / (float) imageSize, options.outWidth / (float) imageSize);
            // The full image is decoded first, then scaled. OPTIONS_RECYCLE_INPUT recycles the
            // full-size bitmap, so only the scaled one is kept.
            return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath),
                    Math.round(options.outWidth / scale), Math.round(options.outHeight / scale),
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } else {
            return BitmapFactory.decodeFile(imagePath);
        }
    }

    public static String createCacheImagePath(Context context) {
        // Uses the same timestamp naming as getTempImagePath, but in the private cache directory.
        // Only a path is built; no file is created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File path = context.getCacheDir();
        File file = new File(path, String.format("JPEG_%1$s.jpg", timeStamp));
        return file.getAbsolutePath();
    }

    public static String formatDistance(Context context, long distance) {
        // Below 1000 the meters are passed as a long. From 1000 upward, kilometers are passed as a
        // double, e.g. 1500 gives 1.5. Rounding and units come from the string resources.
        if (distance < 1000) {
            return context.getString(R.string.distance_meter, distance);
        } else {
            return context.getString(R.string.distance_kilometer, distance / 1000D);
        }
    }

    /**
     * get absolute filepath from uri.
     */
    public static String getPathFromUri(Context context, Uri contentUri) {
        // Queries the media store's DATA column for the URI and returns the first row's value. It
        // returns null when the context or URI is null, when no cursor comes back, or when the
        // cursor has no rows.
        String filePath = null;
        if (context != null && contentUri != null) {

            String[] proj = { MediaStore.Images.Media.DATA };
            CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
            // loadInBackground runs the query synchronously on the calling thread.
            // getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks the
            // DATA column.
            Cursor cursor = loader.loadInBackground();
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Builds the url of a resized image by inserting the size before the file extension.
     */
    public static String getResizedImageUrl(String uri, int width, int height) {
        // Example: images/a.jpg with 200 and 100 gives the base URL plus images/a-200-100.jpg.
        // Without a dot, the size is added at the end. An empty uri or a non-positive size returns
        // the uri unchanged and still relative.
        if (!isEmpty(uri) && width > 0 && height > 0) {
            StringBuilder sb = new StringBuilder();
            int lastDot = uri.lastIndexOf('.');
            sb.append("https://www.petservice.example/app/")
                    .append(lastDot < 0 ? uri : uri.substring(0, lastDot)).append("-").append(width).append("-")
                    .append(height).append(lastDot < 0 ? "" : uri.substring(lastDot));
            uri = sb.toString();
        }
        return uri;
    }

    /**
     * Addes query params to url.
     */
    public static String appendQueryParams(int method, String url, Map<String, String> params) {

        StringBuilder sb = new StringBuilder();
        // Only GET requests with a non-empty params map get a query string; everything else
        // returns url untouched. Values are URL-encoded as UTF-8, but keys are appended raw. For
        // example, {q=a b} gives url?q=a+b, with pairs in the map's iteration order.
        if (method == Request.Method.GET && params != null && !params.isEmpty()) {
            try {

                sb.append(url).append("?");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    sb.append(entry.getKey())
                            .append("=")
                            .append(entry.getValue() == null ? null
                                    : URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
                }
                // Drops the & left after the last pair.
                if (sb.length() > 1 && sb.charAt(sb.length()-1) == '&') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                url = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "Error geting real url " + e.getMessage());
            }
        }
        return url;
    }

    public static boolean isDebug() {
        // Fixed to false, so every isDebug() && getLogLevel() >= 13 guard in this class is off.
        return false;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static int getLogLevel() {
        // Fixed at 10. getTempImagePath's level-10 error log runs, while the level-13 verbose logs
        // would need a higher value.
        return 10;
    }

    public static void showNeedLoginDialog(Activity context) {
        // need_login becomes the message and need_login_to_continue the title, following
        // showConfirmDialog's content-then-title parameter order.
        showConfirmDialog(context, R.string.need_login, R.string.need_login_to_continue);
    }

    public static void showConfirmDialog(Activity context,
                                         int contentResourceId,
                                         int titleResourceId) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        // One LoginRedirectListener handles both buttons. Telling OK from cancel is left to that
        // listener.
        final LoginRedirectListener listener = new LoginRedirectListener(context);
        builder.setIcon(android.R.drawable.ic_menu_info_details).setMessage(contentResourceId)
                .setTitle(titleResourceId)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.show();
    }

    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans only the processes this app is allowed to see. It returns null when the list is
        // null or no entry has this pid.
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    public static void hideKeyboard(Activity activity) {
        // A window token from the focused view is needed, so nothing happens without a focused
        // view.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * show keyboard with an edit text
     *
     * @param view the edit text view
     */
    public static void showKeyboard(View view, Activity activity) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is requested first, because the input method serves the focused view.
            view.requestFocus();
            inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

        }
    }

    /**
     * setup emoji popup with a gridView
     */
    public static void setupEmojiGrid(Context context, GridView gridView, EmojiconAdapter.OnEmojiconClickedListener listener) {
        // Logs and returns without touching the grid when the context, grid or listener is null.
        if (context == null || gridView == null) {
            Logger.error(TAG, "Invalid parameter! context or gridView is null");
            return;
        }
        if (listener == null) {
            Logger.error(TAG, "onEmojiconClickedListener is null!");
            return;
        }
        // The categories are joined in the order People, Nature, Objects, Places, Symbols, and the
        // grid shows them in that order.
        List emojicons = new ArrayList();
        emojicons.addAll(Arrays.asList(com.rockerhieu.emojicon.emoji.People.DATA));
        emojicons.addAll(Arrays.asList(com.rockerhieu.emojicon.emoji.Nature.DATA));
        emojicons.addAll(Arrays.asList(com.rockerhieu.emojicon.emoji.Objects.DATA));
        emojicons.addAll(Arrays.asList(com.rockerhieu.emojicon.emoji.Places.DATA));
        emojicons.addAll(Arrays.asList(com.rockerhieu.emojicon.emoji.Symbols.DATA));
        EmojiconAdapter emojiAdapter = new EmojiconAdapter(context, emojicons);
        emojiAdapter.setOnEmojiconClickedListener(listener);
        gridView.setAdapter(emojiAdapter);
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getSize gives pixels and may leave out areas used by system decoration, so it can be
        // smaller than the physical panel.
        wm.getDefaultDisplay().getSize(point);
        return point.x;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return point.y;
    }

    /**
     * Creates a predictable String from the input String, e.g. for comparison purposes or access to
     * a caching system
     *
     * @param input the String to create a unique value from
     * @return the unique String value
     */
    public static String md5(String input) {
        // Null or empty input is returned as is. Any exception yields an empty string.
        if (isEmpty(input)) {
            return input;
        }
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            byte[] bytes = algorithm.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // ORing with 0x100 forces three hex digits, so leading zeros survive. For example,
                // 0x0a becomes 10a and substring(1, 3) gives 0a. The result is always 32 lowercase
                // hex characters.
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            input = sb.toString();
        } catch (Exception e) {
            Logger.error(TAG, "Error getting md5 string");
            e.printStackTrace();
            input = "";
        }
        return input;
    }

    public static SpannableString buildImageSpanText(Context context, String text, int resourceId) {
        SpannableString resultText = null;
        // Returns null for a null context or text. Otherwise it appends a space and places the
        // drawable over that last character, so Hi becomes "Hi " with the image spanning index 2
        // to 3.
        if (context != null && text != null) {
            ImageSpan imageSpan = new ImageSpan(context, resourceId, ImageSpan.ALIGN_BOTTOM);
            StringBuilder sb = new StringBuilder(text);
            sb.append(" ");
            resultText = new SpannableString(sb);
            resultText.setSpan(imageSpan, sb.length() - 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return resultText;
    }

    /**
     * Share message with all possible channels.
     */
    public static void shareMessage(final Context context, final MessageVO message) {

        // Returns without showing anything when the context or message is null.
        if (context == null || message == null) {
            return;
        }
        // Builds a OnekeyShare sheet with the app name as title, a link to the message's page, the
        // content plus a tail line, and the first image when it has a uri. An extra entry opens
        // the system chooser with the same text.
        final OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(context.getString(R.string.app_name));
        // The message id fills the %1$s slot of the page link, which is also set as the shared url
        // below.
        String url = String.format("http://www.petservice.example/app/rest/message/showMessage/%1$s", message.getId());
        oks.setTitleUrl(url);


        // line.separator is the platform's line break, placed between the content and the tail
        // string.
        final String text = message.getContent() + System.getProperty("line.separator") + context.getString(R.string.share_content_tail);

        // site is the displayed name of app
        oks.setSite(context.getString(R.string.app_name));
        oks.setSiteUrl("http://www.petservice.example");

        oks.setText(text);
        oks.setUrl(url);

        List<ImageInfoVO> images = message.getImages();
        // Only the first image is shared, and only when its uri is non-empty.
        if (!AppUtils.isListEmpty(images) && !AppUtils.isEmpty(images.get(0).getUri())) {
            oks.setImageUrl(AppUtils.toAbsoluteUrl(images.get(0).getUri()));
        }

        // The same bitmap serves as both logo arguments.
        Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_more);
        oks.setCustomerLogo(enableLogo, enableLogo, context.getResources().getString(R.string.share_item_use_system_share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //前往系统界面分享
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                // resolveActivity returns null when no app accepts a text/plain send. A toast is
                // shown then instead of starting an intent that no app can handle.
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share_chooser_title)));
                } else {
                    Toast.makeText(context, context.getString(R.string.no_app_to_perform_this_action), Toast.LENGTH_SHORT).show();
                }
            }
        });


        oks.show(context);
    }

    public static String toAbsoluteUrl(String uri) {
        return !isEmpty(uri) ? "https://www.petservice.example/app/" + uri : uri;
    }

    /**
     * Share pet shop with all possible channels.
     */
    public static void sharePetShop(final Context context, final PetShopVO petShop) {

        // Returns without showing anything when the context or shop is null.
        if (context == null || petShop == null) {
            return;
        }

        // Same flow as shareMessage, but both links point to the site home page. The text is the
        // name, then city, region and street joined with no separator, then the tail line.
        final OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(context.getString(R.string.app_name));
        oks.setTitleUrl("http://www.petservice.example");


        final String text = petShop.getName() + System.getProperty("line.separator") + petShop.getCity() + petShop.getRegion()
                + petShop.getStreet() + System.getProperty("line.separator") + context.getString(R.string.share_content_tail);

        // site is the displayed name of app
        oks.setSite(context.getString(R.string.app_name));
        oks.setSiteUrl("http://www.petservice.example");

        oks.setText(text);
        oks.setUrl("http://www.petservice.example");

        // Use primary image first
        if (!isEmpty(petShop.getPriImageId())) {
            String priImageId = petShop.getPriImageId();
            List<ImageInfoVO> images = petShop.getImages();
            if (!isEmpty(priImageId) && !isListEmpty(images)) {
                for (ImageInfoVO image: images) {
                    if (priImageId.equals(image.getId())) {
                        oks.setImageUrl(AppUtils.toAbsoluteUrl(image.getUri()));
                        break;
                    }
                }
            }
        // Otherwise use the first image
        } else {
            List<ImageInfoVO> images = petShop.getImages();
            if (!AppUtils.isListEmpty(images) && !AppUtils.isEmpty(images.get(0).getUri())) {
                oks.setImageUrl(AppUtils.toAbsoluteUrl(images.get(0).getUri()));
            }
        }

        Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_more);
        oks.setCustomerLogo(enableLogo, enableLogo, context.getResources().getString(R.string.share_item_use_system_share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //前往系统界面分享
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share_chooser_title)));
                } else {
                    Toast.makeText(context, context.getString(R.string.no_app_to_perform_this_action), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shows the sheet built above; the system-share entry reuses the same text.
        oks.show(context);
    }

    public static boolean isValidIdCard(String idCard) {

        // Accepts 17 digits followed by a digit or X/x, or else 15 digits. Only the shape is
        // checked, for example 11010519491231002X passes.
        if (!isEmpty(idCard) && idCard.matches("([0-9]{17}([0-9]|[Xx]))|([0-9]{15})")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSameUser(UserVO u1, UserVO u2) {
        // Returns false when either user is null; otherwise the ids are compared with equals.
        return u1 != null && u2 != null && u1.getId().equals(u2.getId());
    }

    public static void saveBitmap(Bitmap image, String filename) {

        // Writes a JPEG at quality 100, replacing any existing file. Errors are logged and
        // swallowed, so callers get no sign of failure.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename, false))) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (Exception e) {
            Logger.error(TAG, "Error saving image " + (e.getMessage()));
        }
    }

    public static boolean canResolveIntent(Intent intent) {
        // Returns false for a null intent. Otherwise the intent is resolved through the
        // application's package manager, so it does not need an Activity.
        return intent != null && intent.resolveActivity(MaoMaoApplication.getInstance().getPackageManager()) != null;
    }
}
