/*
 * Volley success and error listener that turns a server reply into a call on one
 * OnRequestCompleteListener, plus optional toasts. A successful reply must be a JSON envelope with
 * success, msg, data and total fields; data is passed on as text or mapped with Gson to a class or
 * type, depending on the constructor used. HTTP failures may resend the stored request once, or
 * first ask AppUtils to rebuild the session. MultipartJsonRequest stores the request here through
 * setRequest, which retrying needs, and success, result and responseInfo are reused across
 * attempts.
 */
package com.welneto.maomao.common.net;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.AppToast;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseHandler implements Response.ErrorListener, Response.Listener {
    private final String tag = this.getClass().getSimpleName();
    private Context context;
    private OnRequestCompleteListener listener;
    /**
     * Set true only after a success envelope's data has been parsed; reset by retry.
     */
    private boolean success = false;
    // message to deliver to upper layer
    private Object result;
    // request kept for retrying
    private String url;
    private Map<String, String> params;
    private Map<String, File> files;
    private String successMessage = "";
    private String failureMessage = "";
    private int messageMode = MESSAGE_SIMPLE;
    /**
     * Created lazily and then reused for every report from this handler, so the same instance
     * reaches the listener each time and an extra code set earlier survives later fills.
     */
    private ResponseInfo responseInfo;
    // -100 means no request has been registered yet
    private int method = -100;
    /**
     * Starts at 1 and retry decrements it, so once one retry has happened a further HTTP error
     * skips the retry branch and goes to the failure path.
     */
    private int retryTimesLeft = 1;
    private boolean showToast = true;

    private int parseMode = PARSER_MODE_JSONOBJECT;
    private Class responseClass;
    private Type responseType;

    public static final int PARSER_MODE_JSONOBJECT = 701;
    public static final int PARSER_MODE_GSON_CLASS = 705;
    public static final int PARSER_MODE_GSON_TYPE = 710;

    public static final int MESSAGE_SIMPLE = 1;
    public static final int MESSAGE_SERVER_ONLY = 2;
    public static final int MESSAGE_BOTH = 3;


    public ApiResponseHandler(Context context) {
        this(context, -1, -1, PARSER_MODE_JSONOBJECT);
    }

    public ApiResponseHandler(Context context, int successResId, int failureResId) {
        this(context, successResId, failureResId, PARSER_MODE_JSONOBJECT);
    }

    /**
     * Resource ids of -1 or 0 mean no message; a failed lookup is logged and leaves the message
     * empty, and a null context skips both lookups.
     */
    private ApiResponseHandler(Context context, int successResId, int failureResId, int mode) {
        this.context = context;
        parseMode = mode;
        if (this.context != null) {
            if (successResId != -1 && successResId != 0) {
                try {
                    successMessage = this.context.getString(successResId);
                } catch (Exception e) {
                    Logger.warn(tag, e.getMessage());
                }
            }
            if (failureResId != -1 && failureResId != 0) {
                try {
                    failureMessage = this.context.getString(failureResId);
                } catch (Exception e) {
                    Logger.warn(tag, e.getMessage());
                }
            }
        }
    }

    /**
     * The Gson constructors delegate first and then store the target class or type, which
     * parseJsonResponse reads only in the matching mode.
     */
    public ApiResponseHandler(Context context, Class responseClass) {
        this(context, -1, -1, PARSER_MODE_GSON_CLASS);
        this.responseClass = responseClass;
    }

    public ApiResponseHandler(Context context, Class responseClass, int successResId, int failureResId) {
        this(context, successResId, failureResId, PARSER_MODE_GSON_CLASS);
        this.responseClass = responseClass;
    }

    public ApiResponseHandler(Context context, Type responseType) {
        this(context, -1, -1, PARSER_MODE_GSON_TYPE);
        this.responseType = responseType;
    }

    public ApiResponseHandler(Context context, Type responseType, int successResId, int failureResId) {
        this(context, successResId, failureResId, PARSER_MODE_GSON_TYPE);
        this.responseType = responseType;
    }

    /**
     * Overwrites all four fields on each call, resetting the exception to null when null is
     * passed; extraCode is left untouched.
     */
    private void fillResponseInfo(int statusCode, int total, int errorCode, Exception exception) {
        if (responseInfo == null) {
            responseInfo = new ResponseInfo();
        }
        responseInfo.setStatusCode(statusCode);
        responseInfo.setTotalCount(total);
        responseInfo.setErrorCode(errorCode);
        responseInfo.setException(exception);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null networkResponse means no HTTP reply was received, as with a timeout or lost
        // connection; that case is handled in the else branch below.
        if (error.networkResponse != null) {
            if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
                Logger.debug(tag, "Network error status code: " + error.networkResponse.statusCode);
                Logger.debug(tag, "Network reTryTimes left: " + retryTimesLeft);
            }
            int statusCode = error.networkResponse.statusCode;
            // retry logic
            if (retryTimesLeft > 0) {
                // 599 hands this handler to AppUtils.rebuildSession; handleSessionRebuild turns a
                // rebuild outcome into a retry or a failure report.
                if (statusCode == 599) {
                    // need to rebuild session
                    AppUtils.rebuildSession(this, null);
                } else if (statusCode == 401 || statusCode == 403 || statusCode == 301 || statusCode == 302) {
                    // not successful
                    Logger.error(tag, "Retry failed with statusCode: " + error.networkResponse.statusCode);
                    // Auth and redirect codes are never retried, and when toasts are on this path
                    // shows the generic server error text rather than failureMessage.
                    if (showToast) {
                        AppToast.makeText(context, R.string.toast_server_error, Toast.LENGTH_SHORT).show();
                    }
                    if (listener != null) {
                        fillResponseInfo(error.networkResponse.statusCode, -1, 0, null);
                        listener.onRequestComplete(success, result, responseInfo);
                    }
                } else {
                    // Other codes retry only when setRequest has stored a request; e.g. a 500 on
                    // the first attempt is resent, and a second 500 reaches the failure branch.
                    if (method != -100) {
                        retry();
                    }
                }
            } else {
                // not successful
                if (showToast) {
                    String messageToShow = failureMessage;
                    if (AppUtils.isEmpty(failureMessage)) {
                        messageToShow = context.getString(R.string.toast_server_error);
                    }
                    AppToast.makeText(context, messageToShow, Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    fillResponseInfo(error.networkResponse.statusCode, -1, 0, null);
                    listener.onRequestComplete(success, result, responseInfo);
                } else {
                    Logger.error(tag, "retry completed, but OnRequestCompleteListener is null");
                }
            }
        } else {
            Logger.error(tag, "Error NetworkResponse is null");
            if (showToast) {
                String messageToShow = failureMessage;
                if (AppUtils.isEmpty(failureMessage)) {
                    messageToShow = context.getString(R.string.toast_bad_network);
                }
                AppToast.makeText(context, messageToShow, Toast.LENGTH_SHORT).show();
            }

            if (listener != null) {
                fillResponseInfo(ResponseInfo.STATUS_CODE_NETWORK_ERROR, -1, 0, null);
                listener.onRequestComplete(success, result, responseInfo);
            }
        }
    }

    public void retry() {
        // Clearing success and result keeps values from the failed attempt from reaching the
        // listener; total count goes back to -1 for the same reason.
        success = false;
        result = null;
        retryTimesLeft--;
        if (responseInfo != null) {
            responseInfo.setTotalCount(-1);
        }
        // Passing this handler as both listeners routes the new reply back here, and the
        // constructor calls setRequest again with the same values.
        MultipartJsonRequest request = new MultipartJsonRequest(method, url, this, this, params, files);
        MaoMaoApplication.addToRequestQueue(request);

        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "reTryTimes left before retrying: " + retryTimesLeft);
            Logger.debug(tag, "Retrying network operation");
        }
    }

    /**
     * Stored on the shared ResponseInfo; fillResponseInfo never clears it, so it reaches every
     * later report.
     */
    public void setExtraCode(int code) {
        if (responseInfo == null) {
            responseInfo = new ResponseInfo();
        }
        responseInfo.setExtraCode(code);
    }

    /**
     * Called from MultipartJsonRequest's constructor with the URL as given, before query
     * parameters are appended, so a retry builds it the same way.
     */
    public void setRequest(int method, String url, Map<String, String> params, Map<String, File> files) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.files = files;

    }

    public void setListener(OnRequestCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Object responseObj) {
        parseJsonResponse((JSONObject) responseObj);
    }

    public void parseJsonResponse(JSONObject responseJsonObj) {
        if (responseJsonObj != null) {
            Gson gson = new Gson();
            try {
                // getBoolean and getString throw JSONException when success or msg is missing,
                // landing in the catch below; a JSON null msg comes back as the text "null", which
                // the toast checks skip.
                Boolean successJson = responseJsonObj.getBoolean("success");
                String serverMessage = responseJsonObj.getString("msg");

                String messageToSuccessToast, messageToFailureToast;
                // Example: successMessage "Saved" and server msg "done" give the toast "Saved
                // done" under MESSAGE_BOTH, "done" under MESSAGE_SERVER_ONLY and "Saved" under the
                // default MESSAGE_SIMPLE.
                switch (messageMode) {
                    case MESSAGE_BOTH:
                        messageToSuccessToast = successMessage + " " + serverMessage;
                        messageToFailureToast = failureMessage + " " + serverMessage;
                        break;
                    case MESSAGE_SERVER_ONLY:
                        messageToSuccessToast = serverMessage;
                        messageToFailureToast = serverMessage;
                        break;
                    default:
                        messageToSuccessToast = successMessage;
                        messageToFailureToast = failureMessage;
                }

                if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
                    Logger.debug(tag, "Response Json String:" + responseJsonObj.toString());
                }

                if (successJson) {
                    // get throws JSONException when data is absent; a JSON null arrives as
                    // JSONObject.NULL rather than Java null, and Gson maps its text "null" to a
                    // null result.
                    final Object data = responseJsonObj.get("data");
                    switch (parseMode) {
                        case PARSER_MODE_GSON_CLASS:
                            if (data != null) {
                                result = gson.fromJson(data.toString(), responseClass);
                            }
                            break;
                        case PARSER_MODE_GSON_TYPE:
                            if (data != null) {
                                result = gson.fromJson(data.toString(), responseType);
                            }
                            break;
                        case PARSER_MODE_JSONOBJECT:
                        default:
                            // In this mode result is the data's JSON text as a String, not a
                            // JSONObject.
                            result = data.toString();
                    }
                    success = true;

                    if (showToast && !AppUtils.isEmpty(messageToSuccessToast) && !messageToSuccessToast.equalsIgnoreCase("null")) {
                        AppToast.makeText(context, messageToSuccessToast, Toast.LENGTH_SHORT).show();
                    }
                } else if (showToast && !AppUtils.isEmpty(messageToFailureToast) && !messageToFailureToast.equalsIgnoreCase("null")) {
                    AppToast.makeText(context, messageToFailureToast, Toast.LENGTH_SHORT).show();
                }

                if (listener != null) {
                    // getInt throws when total is missing or not numeric, which sends even a
                    // successful envelope to the catch below with the raw JSONObject as result.
                    fillResponseInfo(200, responseJsonObj.getInt("total"), 0, null);
                    int errorCode = 0;
                    try {
                        // optString gives an empty string when errorCode is absent, keeping 0;
                        // text such as "E12" fails to parse, keeps 0 and is recorded as the
                        // exception.
                        String errorCodeString = responseJsonObj.optString("errorCode");
                        if (!AppUtils.isEmpty(errorCodeString)) {
                            errorCode = Integer.parseInt(errorCodeString);
                        }
                    } catch (NumberFormatException e) {
                        Logger.error(tag, e.getMessage());
                        responseInfo.setException(e);
                    }
                    responseInfo.setErrorCode(errorCode);
                    listener.onRequestComplete(success, result, responseInfo);
                }
            } catch (JSONException | JsonSyntaxException e) {
                Logger.error(tag, e.getMessage());
                if (showToast) {
                    AppToast.makeText(context, context.getString(R.string.toast_bad_response_data), Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    // The listener gets the whole unparsed JSONObject and the exception, with
                    // status 200 and total -1.
                    result = responseJsonObj;
                    fillResponseInfo(200, -1, 0, e);
                    listener.onRequestComplete(success, result, responseInfo);
                }
            }
        } else {
            Logger.error(tag, "Error Response is null");
            if (showToast) {
                AppToast.makeText(context, context.getString(R.string.toast_bad_network), Toast.LENGTH_SHORT).show();
            }
            if (listener != null) {
                fillResponseInfo(ResponseInfo.STATUS_CODE_JSONOBJECT_NULL, -1, 0, null);
                listener.onRequestComplete(success, result, responseInfo);
            }
        }
    }

    public void setShowToast(boolean show) {
        showToast = show;
    }

    public void setMessageMode(int mode) {
        switch (mode) {
            case MESSAGE_SIMPLE:
            case MESSAGE_BOTH:
            case MESSAGE_SERVER_ONLY:
                messageMode = mode;
                break;
        }
    }

    public void handleSessionRebuild(boolean result) {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "rebuildSession result: " + result);
        }
        // A successful rebuild resends the stored request, which needs setRequest to have run;
        // otherwise the failure is reported with STATUS_CODE_REBUILD_SESSION_FAILURE.
        if (result && method != -100) {
            retry();
        } else {
            fillResponseInfo(ResponseInfo.STATUS_CODE_REBUILD_SESSION_FAILURE, -1, 0, null);
            if (listener != null) {
                listener.onRequestComplete(success, this.result, responseInfo);
            }
            // The relogin dialog needs an Activity, so other contexts get only the listener call.
            if (showToast && this.context instanceof Activity) {
                AppUtils.showConfirmDialog((Activity) context, R.string.need_relogin, R.string.login_info_time_out);
            }
        }
    }

    /**
     * Receives the handler's shared success flag, result and ResponseInfo; result may be a String,
     * a Gson-mapped object, the raw JSONObject or null, depending on mode and outcome.
     */
    public interface OnRequestCompleteListener {

        void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo);
    }
}
