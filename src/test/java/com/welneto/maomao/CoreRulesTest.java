/*
 * Checks, under Robolectric, the shared rules behind the screens. It covers how ApiResponseHandler
 * turns a JSON envelope or a network error into one listener call plus a toast, and how
 * MultipartJsonRequest builds its body, URL and Cookie header. It also covers how a stale session
 * id is replaced while a request is retried, and what the AppUtils and DateUtils helpers return.
 * Each handler under test is wired through handler(), which copies the listener's three arguments
 * into the fields success, result and info, so every assertion reads those fields after the parse
 * or after waitFor sees a reply.
 */
package com.welneto.maomao;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.welneto.maomao.common.listener.RecyclerViewScrollDetector;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.model.UserRealInfoVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the response envelope, the multipart body, the session and the helpers the screens
 * use.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest extends AppTestBase {
    /**
     * Set by the listener; tests that expect failure preset it to true first, so a false
     * afterwards proves the listener actually ran.
     */
    private boolean success;
    private Object result;
    /**
     * Stays null until the listener runs, which is why the session test can wait on it while the
     * queue delivers the reply.
     */
    private ResponseInfo info;

    /**
     * Installs a listener that records the latest outcome into the three fields and hands back the
     * same handler, so creating and wiring a handler fits in one expression.
     */
    private ApiResponseHandler handler(ApiResponseHandler handler) {
        handler.setListener((ok, data, responseInfo) -> {
            success = ok;
            result = data;
            info = responseInfo;
        });
        return handler;
    }

    @Test
    public void envelopeIsParsedIntoTheGivenClassOrReportedAsFailure() throws Exception {
        ApiResponseHandler handler = handler(new ApiResponseHandler(app(), UserVO.class));
        // The extra code set on the handler must reappear on the ResponseInfo given to the
        // listener, and again on a clone of that info.
        handler.setExtraCode(7);
        handler.parseJsonResponse(new JSONObject(
                "{success:true,msg:'',data:{id:'9',nickname:'Nina'},total:1,errorCode:'0'}"));
        assertTrue(success);
        assertEquals("Nina", ((UserVO) result).getNickname());
        assertEquals(7, info.getExtraCode());
        assertEquals(7, ((ResponseInfo) info.clone()).getExtraCode());

        // The same envelope without errorCode is still parsed as success.
        handler = handler(new ApiResponseHandler(app(), UserVO.class));
        handler.parseJsonResponse(new JSONObject("{success:true,msg:'',data:{id:'9',nickname:'Nina'},total:1}"));
        assertTrue(success);
        assertEquals("Nina", ((UserVO) result).getNickname());

        handler = handler(new ApiResponseHandler(app(), UserVO.class));
        // Preset to true so the assertion below shows that the listener reported failure.
        success = true;
        // data is an array where a UserVO object is expected, so parsing fails and the bad-data
        // toast is shown.
        handler.parseJsonResponse(new JSONObject("{success:true,msg:'',data:['Nina'],total:1,errorCode:'0'}"));
        assertFalse(success);
        assertEquals(app().getString(R.string.toast_bad_response_data), lastToast());

        handler = handler(new ApiResponseHandler(app(), UserVO.class));
        // With MESSAGE_SERVER_ONLY, a failed envelope shows the server's msg text itself as the
        // toast.
        handler.setMessageMode(ApiResponseHandler.MESSAGE_SERVER_ONLY);
        handler.parseJsonResponse(new JSONObject("{success:false,msg:'Not allowed',data:null,total:0,errorCode:'0'}"));
        assertFalse(success);
        assertEquals("Not allowed", lastToast());

        handler = handler(new ApiResponseHandler(app(), UserVO.class));
        // success:true with data null and no total or errorCode still shows the bad-data toast,
        // and the result handed to the listener is a JSONObject, not a UserVO.
        handler.parseJsonResponse(new JSONObject("{success:true,msg:'',data:null}"));
        assertEquals(app().getString(R.string.toast_bad_response_data), lastToast());
        assertTrue(result instanceof JSONObject);
    }

    @Test
    public void scrollDetectorReportsTheDirectionAndTheBottomOnceAtRest() {
        final List<String> calls = new ArrayList<>();
        // Each callback appends its name, so the order of all calls can be checked in one
        // comparison.
        RecyclerViewScrollDetector detector = new RecyclerViewScrollDetector() {
            public void onScrollUp(View view) { calls.add("up"); }
            public void onScrollDown(View view) { calls.add("down"); }
            public void onScrolledToBottom(View view) { calls.add("bottom"); }
        };
        // One 100 by 100 item in a list laid out at exactly 100 by 100 leaves the last item fully
        // visible, so the idle check can count the list as at its bottom.
        RecyclerView list = new RecyclerView(app());
        list.setLayoutManager(new LinearLayoutManager(app()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(item) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            public int getItemCount() { return 1; }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        // A positive dy reports down and a negative dy reports up; in this trace the bottom comes
        // only after the state change to idle, not from either onScrolled call.
        detector.onScrolled(list, 0, 20);
        detector.onScrolled(list, 0, -20);
        detector.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(Arrays.asList("down", "up", "bottom"), calls);
    }

    @Test
    public void aFailedConnectionIsReportedAsBadNetwork() {
        ApiResponseHandler handler = handler(new ApiResponseHandler(app()));
        // Preset to true so the assertion below shows that the error path reported failure.
        success = true;
        // A VolleyError with no network response is handled as a connection that never answered,
        // giving the bad-network toast.
        handler.onErrorResponse(new VolleyError("no route"));
        assertFalse(success);
        assertEquals(app().getString(R.string.toast_bad_network), lastToast());
    }

    @Test
    public void anExpiredSessionIsRebuiltAndTheRequestRetried() throws Exception {
        login("13800000002", "cat12345");
        // After a real login, the stored JSESSIONID is overwritten with a value the server will
        // not accept, so the next request meets an expired session.
        app().getSharedPreferences("maomao_shared_pref", Context.MODE_PRIVATE).edit().putString("JSESSIONID", "expired").commit();
        // Cleared so a result left from an earlier call cannot satisfy the checks below.
        result = null;
        ApiResponseHandler handler = handler(new ApiResponseHandler(app(), UserRealInfoVO.class));
        // The request goes through the app's queue, and the session rebuild and retry happen
        // there; the test sees only the final listener call.
        MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.POST,
                "https://www.petcare.example/app/rest/user/getRealInfo", handler, handler));
        waitFor(() -> info != null);
        assertTrue(success);
        assertTrue(result instanceof UserRealInfoVO);
        // The retry stored a fresh session id in place of the overwritten one.
        assertFalse("expired".equals(AppUtils.getSessionId(app(), null)));
    }

    @Test
    public void multipartBodyHoldsTextPartsFilePartsAndTheClosingBoundary() throws Exception {
        // A real JPEG file is written, so the body check below can look for its first bytes, the
        // JPEG start-of-image marker 0xFF 0xD8, right after the file part's headers.
        File image = new File(app().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("content", "hello");
        MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.POST, "http://x.example/app/rest/a",
                null, null, params, Collections.singletonMap("1", image));
        // The boundary is read back from the Content-Type header, so the test does not depend on
        // how it is generated.
        String boundary = request.getBodyContentType().split("boundary=")[1];
        String body = new String(request.getBody(), "ISO-8859-1");
        assertTrue(body.startsWith("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"content\"\r\n\r\nhello"));
        assertTrue(body.contains("name=\"1\"; filename=\"photo.jpg\"\r\nContent-Type:application/octet-stream\r\n\r\n\u00ff\u00d8"));
        // The body ends with the closing delimiter: the boundary followed by two dashes and a
        // CRLF.
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));

        Map<String, String> query = new HashMap<>();
        query.put("q", "a b");
        // For GET, params become a form-encoded query string, so the space in "a b" becomes '+'.
        assertEquals("http://x.example/s?q=a+b", new MultipartJsonRequest(Request.Method.GET,
                "http://x.example/s", null, null, query).getUrl());
    }

    @Test
    public void theSessionCookieIsKeptAndSent() throws Exception {
        Map<String, String> reply = new HashMap<>();
        reply.put("Set-Cookie", "JSESSIONID=abc123; Path=/");
        // Only the JSESSIONID value is kept from the Set-Cookie header; the Path attribute after
        // ';' is dropped.
        AppUtils.saveSessionId(reply, null);
        // The stored value is polled for rather than asserted at once, because saving may finish
        // after saveSessionId returns.
        waitFor(() -> "abc123".equals(AppUtils.getSessionId(app(), null)));
        // A new request reads the stored id and sends it as a Cookie header of exactly name=value.
        Map<String, String> headers = new MultipartJsonRequest(Request.Method.GET, "http://x.example/", null, null)
                .getHeaders();
        assertEquals("JSESSIONID=abc123", headers.get("Cookie"));
    }

    @Test
    public void helperRulesTheScreensRestOn() {
        // An 11-digit number starting 13 passes, while one whose second digit is 2, or one with
        // only 10 digits, fails.
        assertTrue(AppUtils.isValidPhone("13800000002"));
        assertFalse(AppUtils.isValidPhone("12800000002"));
        assertFalse(AppUtils.isValidPhone("1380000000"));

        String now = DateUtils.formatNow("yyyyMMdd HH:mm:ss.SSS");
        // A timestamp formatted now reads as "just now", while an old one such as 20200102
        // 03:04:05.000 is shown as 2020-01-02 03:04, dropping seconds and millis.
        assertEquals(app().getString(R.string.post_time_just_now), AppUtils.formatPostTime(app(), now));
        assertEquals("2020-01-02 03:04", AppUtils.formatPostTime(app(), "20200102 03:04:05.000"));

        // The relative path gets a base URL, and the size is inserted before the extension, so
        // a.jpg at 80 by 60 becomes a-80-60.jpg; a zero width returns the path unchanged.
        assertEquals("https://www.petservice.example/app/upload/a-80-60.jpg",
                AppUtils.getResizedImageUrl("upload/a.jpg", 80, 60));
        assertEquals("upload/a.jpg", AppUtils.getResizedImageUrl("upload/a.jpg", 0, 60));

        // Without a pattern, parseDate reads yyyyMMdd HH:mm:ss text and null gives null;
        // unparseable text with a pattern gives roughly the current time, checked to within one
        // minute.
        assertEquals("2024-03-05", DateUtils.formatDate(DateUtils.parseDate("20240305 10:00:00"), "yyyy-MM-dd"));
        assertNull(DateUtils.parseDate(null));
        assertTrue(Math.abs(DateUtils.parseDate("not a date", "yyyy").getTime() - System.currentTimeMillis()) < 60000);
    }
}
