package com.welneto.maomao;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.welneto.maomao.stub.StubServer;
import com.welneto.maomao.ui.LoginActivity;
import com.welneto.maomao.ui.MainActivity;
import com.welneto.maomao.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a fresh stand-in server: the server is reached through the JVM's https
 * proxy settings, as on a device whose traffic goes through a proxy, and its certificate is trusted
 * as a CA installed on the device. Only https: requests have a route, so one sent in clear fails.
 */
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port. Each test gets a fresh server.
        server = StubServer.start(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // JVM-wide, so every HttpsURLConnection made afterwards trusts the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tls().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so no permission request stops a flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start, resume and visible. idle then runs what
        // those posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Starts the activity that the given one started last, the way the system would.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Consumes the intent, so the same start cannot be followed twice.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // Built from the started intent, so its extras reach the activity.
        return start(expected, next);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the first start (which fetches the message types) up to the welcome screen.
     */
    protected static void firstStart() throws Exception {
        final SplashActivity splash = start(SplashActivity.class);
        // peek leaves the intent in place. The next line then drops it, so a later follow does not
        // see it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Logs in through the login screen and returns the main screen it opens.
     */
    protected static MainActivity login(String mobile, String password) throws Exception {
        final LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.mobile_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.passwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, MainActivity.class);
    }

    /**
     * Switches the main screen's tab by clicking its indicator in the tab bar.
     */
    protected static void tab(MainActivity main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        idle();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Clicks a button of the last dialog shown.
     */
    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both support and platform AlertDialogs. The latest dialog must be one of them.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /**
     * Lets the main looper run and the network threads answer until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Limit of 10 s.
        if (!waitFor(condition, 10000)) {
            throw new AssertionError("timed out waiting");
        }
    }

    /**
     * As waitFor, giving up quietly after the given time.
     */
    protected static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Advances the looper clock 20 ms so delayed posts run, while the sleep gives the
            // network threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked before the deadline, so a condition that holds on the last pass still
            // succeeds.
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Prints the screen's class and visible texts and writes its picture to target/screens/NAME.png.
     * Pictures need the native graphics mode.
     */
    protected static void shot(Activity activity, String name) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out. A zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getName() + " (" + file + ")");
        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
    }

    /**
     * The texts of the visible text views of the activity's window, in layout order.
     */
    protected static List<String> texts(Activity activity) {
        // Lets pending posts run so the texts are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Points the https proxy at a port where nothing listens, or back at the stand-in. */
    protected void serverReachable(boolean reachable) {
        // Port 1 has nothing listening, so connections are refused.
        System.setProperty("https.proxyPort", reachable ? String.valueOf(server.getPort()) : "1");
    }

    /**
     * Static. Holds the network info saved by the last online(false), and is null before any.
     */
    private static NetworkInfo network;

    /** Takes the device off the network, or puts it back on. */
    protected static void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going off saves the active network. Coming back restores that saved one.
        network = on ? network : manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    /** Pulls the refresh layout under root and waits until the refresh has ended. */
    protected static void pullToRefresh(View root, SwipeRefreshLayout.OnRefreshListener listener) throws Exception {
        final SwipeRefreshLayout refresh = root.findViewById(R.id.swipe_refresh_layout);
        // Sets the spinner and calls the listener directly, as a swipe would. The wait ends when
        // the app's refresh code clears it.
        refresh.setRefreshing(true);
        listener.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }
}
